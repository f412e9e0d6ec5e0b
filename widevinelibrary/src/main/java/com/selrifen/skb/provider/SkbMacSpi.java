/*
 * Adapts the native engine's sign transform to the JCE Mac interface for HMAC variants and
 * AES-CMAC. The constructor maps the algorithm name to a native signature algorithm and an
 * expected output length. engineInit puts an engine secret key into the shared parameters and
 * creates a transform, engineUpdate feeds bytes into it, and engineDoFinal reads the output and
 * trims it to the expected length. The transform field starts null, so engineInit must run before
 * update or final. engineReset rebuilds the transform from the same parameters, so the key stays
 * set across resets.
 */
package com.selrifen.skb.provider;

import com.selrifen.skb.Engine;
import com.selrifen.skb.Transform;
import com.selrifen.skb.parameters.SignTransformParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.MacSpi;

final class SkbMacSpi extends MacSpi {
    /**
     * The provider registers these constant names as its Mac algorithm names. The constructor
     * upper-cases a requested name and matches it with valueOf, so an unlisted name throws
     * IllegalArgumentException.
     */
    enum Algo {
        HMACSHA1,
        HMACSHA224,
        HMACSHA256,
        HMACSHA384,
        HMACSHA512,
        HMACMD5,
        AESCMAC;
    }

    /**
     * Expected MAC length in bytes per algorithm: the digest size for HMAC and 16 for AES-CMAC.
     * engineGetMacLength reports it and engineDoFinal cuts output to it.
     */
    private static final Map<Algo, Integer> MAC_LENGTH_MAP = new HashMap<>();
    private static final Map<Algo, Transform.SignatureAlgorithm> SKB_ALGORITHM_MAP = new HashMap<>();

    static {
        MAC_LENGTH_MAP.put(Algo.HMACSHA1, 20);
        MAC_LENGTH_MAP.put(Algo.HMACSHA224, 28);
        MAC_LENGTH_MAP.put(Algo.HMACSHA256, 32);
        MAC_LENGTH_MAP.put(Algo.HMACSHA384, 48);
        MAC_LENGTH_MAP.put(Algo.HMACSHA512, 64);
        MAC_LENGTH_MAP.put(Algo.HMACMD5, 16);
        MAC_LENGTH_MAP.put(Algo.AESCMAC, 16);

        SKB_ALGORITHM_MAP.put(Algo.HMACSHA1, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_HMAC_SHA1);
        SKB_ALGORITHM_MAP.put(Algo.HMACSHA224, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_HMAC_SHA224);
        SKB_ALGORITHM_MAP.put(Algo.HMACSHA256, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_HMAC_SHA256);
        SKB_ALGORITHM_MAP.put(Algo.HMACSHA384, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_HMAC_SHA384);
        SKB_ALGORITHM_MAP.put(Algo.HMACSHA512, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_HMAC_SHA512);
        SKB_ALGORITHM_MAP.put(Algo.HMACMD5, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_HMAC_MD5);
        SKB_ALGORITHM_MAP.put(Algo.AESCMAC, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_AES_128_CMAC);
    }

    private final SignTransformParameters signTransformParams;
    private final int truncationLength;

    private Transform transform;


    SkbMacSpi(String algorithm) {
        // The integrity check runs before any state is built.
        SkbIntegrity.selfIntegrityChecking();
        Algo hmacAlgo = Algo.valueOf(algorithm.toUpperCase(Locale.ENGLISH));

        // The key slot starts null and is filled by engineInit. engineReset reuses this same
        // parameters object.
        signTransformParams = new SignTransformParameters(SKB_ALGORITHM_MAP.get(hmacAlgo), null);
        truncationLength = MAC_LENGTH_MAP.get(hmacAlgo);
    }


    @Override
    protected byte[] engineDoFinal()  {
        try {
            // Two-call pattern: a null buffer asks only for the output size, then a buffer of that
            // size receives the bytes.
            int fullLength = transform.getOutput(null);
            byte[] fullOutputBuffer = new byte[fullLength];
            transform.getOutput(fullOutputBuffer);

            // For HMACSHA256 the expected length is 32. A 32-byte result is returned as is, a
            // longer one is cut to its first 32 bytes, and a shorter one is an error.
            if (fullLength >= truncationLength) {
                if (fullLength > truncationLength) {
                    byte[] truncatedOutputBuffer = new byte[truncationLength];
                    System.arraycopy(fullOutputBuffer, 0, truncatedOutputBuffer, 0, truncationLength);
                    return truncatedOutputBuffer;
                } else {
                    return fullOutputBuffer;
                }
            } else {
                throw new RuntimeException("Generated MAC length unexpectedly small: " + fullLength);
            }
        } catch(Exception e) {
            // Checked engine exceptions, and the length error above, are wrapped in
            // RuntimeException because engineDoFinal declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }


    @Override
    protected int engineGetMacLength() {
        return truncationLength;
    }


    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec algorithmParameterSpec) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Only a null parameter spec and an engine secret key are accepted. Any other key class is
        // refused with its class named in the message.
        if (algorithmParameterSpec == null) {
            if (key instanceof SkbSecretKey) {
                SkbSecretKey skbSecretKey = (SkbSecretKey)key;
                // The key is set on the shared parameters before the transform is created, so
                // later resets rebuild with the same key.
                signTransformParams.setKey(skbSecretKey.getSecureData());
                try {
                    transform = Engine.createTransform(Transform.TransformType.SKB_TRANSFORM_TYPE_SIGN, signTransformParams);
                } catch(Exception e) {
                    throw new RuntimeException(e);
                }
            } else {
                throw new InvalidKeyException("Unsupported key class: " + key.getClass());
            }
        } else {
            throw new InvalidAlgorithmParameterException("No parameters are supported");
        }
    }


    @Override
    protected void engineReset() {
        try {
            // A new transform replaces the old one, discarding all bytes added so far.
            transform = Engine.createTransform(Transform.TransformType.SKB_TRANSFORM_TYPE_SIGN, signTransformParams);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    protected void engineUpdate(byte input) {
        try {
            // The single byte is wrapped in a one-element array because the transform only takes
            // arrays.
            byte[] inputBuffer = new byte[1];
            inputBuffer[0] = input;
            transform.addBytes(inputBuffer);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        try {
            transform.addBytes(input, offset, len);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }
}
