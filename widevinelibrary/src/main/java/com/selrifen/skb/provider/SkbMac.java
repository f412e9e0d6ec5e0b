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

/**
 * JCA compatible wrapper around possible SKB MAC operations.
 */
final class SkbMac extends MacSpi {
    /**
     * Constant names must equal the upper-cased JCA algorithm name, because the constructor
     * resolves them with valueOf. Every constant needs an entry in both maps below, or
     * construction fails.
     */
    enum MacAlgorithm {
        HMACSHA1,
        HMACSHA224,
        HMACSHA256,
        HMACSHA384,
        HMACSHA512,
        HMACMD5,
        AESCMAC
    }

    /**
     * MAC lengths in bytes, which engineDoFinal truncates to. For example HMACSHA256 gives 32
     * bytes, and AESCMAC gives 16, one AES block.
     */
    private static final Map<MacAlgorithm, Integer> MAC_LENGTH_MAP = new HashMap<>();
    static {
        MAC_LENGTH_MAP.put(MacAlgorithm.HMACSHA1, 20);
        MAC_LENGTH_MAP.put(MacAlgorithm.HMACSHA224, 28);
        MAC_LENGTH_MAP.put(MacAlgorithm.HMACSHA256, 32);
        MAC_LENGTH_MAP.put(MacAlgorithm.HMACSHA384, 48);
        MAC_LENGTH_MAP.put(MacAlgorithm.HMACSHA512, 64);
        MAC_LENGTH_MAP.put(MacAlgorithm.HMACMD5, 16);
        MAC_LENGTH_MAP.put(MacAlgorithm.AESCMAC, 16);
    }

    private static final Map<MacAlgorithm, Transform.SignatureAlgorithm> SKB_ALGORITHM_MAP = new HashMap<>();
    static {
        SKB_ALGORITHM_MAP.put(MacAlgorithm.HMACSHA1, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_HMAC_SHA1);
        SKB_ALGORITHM_MAP.put(MacAlgorithm.HMACSHA224, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_HMAC_SHA224);
        SKB_ALGORITHM_MAP.put(MacAlgorithm.HMACSHA256, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_HMAC_SHA256);
        SKB_ALGORITHM_MAP.put(MacAlgorithm.HMACSHA384, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_HMAC_SHA384);
        SKB_ALGORITHM_MAP.put(MacAlgorithm.HMACSHA512, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_HMAC_SHA512);
        SKB_ALGORITHM_MAP.put(MacAlgorithm.HMACMD5, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_HMAC_MD5);
        SKB_ALGORITHM_MAP.put(MacAlgorithm.AESCMAC, Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_AES_128_CMAC);
    }

    /**
     * Shared by every transform this object creates. engineInit stores the key here, so
     * engineReset rebuilds the transform with the last initialized key.
     */
    private final SignTransformParameters signTransformParams;
    private final int truncationLength;
    /**
     * Null until engineInit. An update or doFinal before that fails with a NullPointerException
     * wrapped in RuntimeException.
     */
    private Transform transform;

    /**
     * Derives the appropriate SKB MAC algorithm from the provided parameter. The used algorithm
     * name will be converted to upper case and matched against available {@link MacAlgorithm} enum
     * value names. Note that in case the algorithm name does not point at one of the supported
     * type, then {@link IllegalArgumentException} will be thrown.
     */
    SkbMac(String macAlgo) {
        SkbIntegrity.selfIntegrityChecking();

        // A fixed locale keeps upper-casing independent of the default locale, so "HmacSHA256"
        // always becomes "HMACSHA256". An unknown name throws IllegalArgumentException.
        final MacAlgorithm algo = MacAlgorithm.valueOf(macAlgo.toUpperCase(Locale.ENGLISH));
        this.signTransformParams = new SignTransformParameters(SKB_ALGORITHM_MAP.get(algo), null /* key */);
        // Unboxing throws NullPointerException if the constant has no length entry.
        this.truncationLength = MAC_LENGTH_MAP.get(algo);
    }

    /**
     * See {@link #engineUpdate(byte[], int, int)}, but in this case only a single byte is provided.
     */
    @Override
    protected void engineUpdate(byte ch) {
        try {
            byte[] array = {ch};
            transform.addBytes(array);
        } catch (Exception e) {
            // MacSpi update methods declare no checked exceptions, so engine failures are rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Incrementally updates the internal state of the underlying {@link Transform} instance to
     * perform MAC calculation with the provided bytes. See also {@link #engineDoFinal()}.
     */
    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        try {
            transform.addBytes(input, offset, len);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Retrieves the final MAC value. The number of bytes depends on the selected MAC algorithm and
     * value size truncation setting. Please refer to
     * {@link javax.crypto.Mac#init(Key, AlgorithmParameterSpec)} for further details.
     */
    @Override
    protected byte[] engineDoFinal() {
        try {
            // The first call, with null, is used only to learn the output size. The second call
            // fills a buffer of exactly that size.
            final int length = transform.getOutput(null);
            byte[] output = new byte[length];
            transform.getOutput(output);

            // Output shorter than the expected MAC length fails instead of being returned short.
            // Longer output keeps only its leading bytes, for example the first 32 of 64.
            if (length < truncationLength) {
                throw new RuntimeException("Generated MAC length unexpectedly small: " + length);
            } else if (length > truncationLength) {
                byte[] result = new byte[truncationLength];
                System.arraycopy(output, /* srcPos */ 0, result, /* destPos */ 0, truncationLength);

                return result;
            } else {
                return output;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns static MAC value size for the selected algorithm. Note that the returned value
     * is the truncation length chosen in the constructor.
     */
    @Override
    protected int engineGetMacLength() {
        return this.truncationLength;
    }

    /**
     * Resets the object (incl. the underlying {@link Transform} object) for further MAC
     * calculations.
     */
    @Override
    protected void engineReset() {
        try {
            // Discards any partial input by starting a fresh transform with the same parameters
            // and key.
            transform = Engine.createTransform(Transform.TransformType.SKB_TRANSFORM_TYPE_SIGN, signTransformParams);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Initializes wrapped {@link Transform} object with the provided key. Note that any passed
     * parameters (see also {@link javax.crypto.Mac#init(Key, AlgorithmParameterSpec)}) will cause
     * {@link InvalidAlgorithmParameterException} exception.
     */
    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Only a key is accepted. Any parameter spec is rejected before the key is looked at.
        if (params != null) {
            throw new InvalidAlgorithmParameterException("No parameters are supported");
        }

        if (key instanceof SkbSecretKey) {
            SkbSecretKey skbKey = (SkbSecretKey) key;
            // The key must be set on the shared parameters before the transform is created, and
            // later resets depend on it staying there.
            signTransformParams.setKey(skbKey.getSecureData());
            try {
                this.transform = Engine.createTransform(Transform.TransformType.SKB_TRANSFORM_TYPE_SIGN, signTransformParams);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            throw new InvalidKeyException("Unsupported key class: " + key.getClass());
        }
    }
}
