/*
 * Adapts the native engine's digest transform to the JCE MessageDigest interface for the SHA
 * family and MD5. The constructor looks up the algorithm, builds the digest parameters and creates
 * a first transform. Updates append bytes to it. engineDigest reads the result and then creates a
 * fresh transform, so the object can be reused for the next message.
 */
package com.selrifen.skb.provider;

import com.selrifen.skb.Engine;
import com.selrifen.skb.Transform;
import com.selrifen.skb.parameters.DigestTransformParameters;

import java.security.MessageDigestSpi;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class SkbMessageDigestSpi extends MessageDigestSpi {
    /**
     * Keys are upper-case names, and the provider registers one digest service per key. The
     * constructor upper-cases its input before the lookup, so an unlisted name yields a null
     * algorithm.
     */
    static final Map<String, Transform.DigestAlgorithm> SKB_ALGORITHM_MAP = new HashMap<>();

    static {
        SKB_ALGORITHM_MAP.put("SHA-1", Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA1);
        SKB_ALGORITHM_MAP.put("SHA-224", Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA224);
        SKB_ALGORITHM_MAP.put("SHA-256", Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA256);
        SKB_ALGORITHM_MAP.put("SHA-384", Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA384);
        SKB_ALGORITHM_MAP.put("SHA-512", Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA512);
        SKB_ALGORITHM_MAP.put("MD5", Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_MD5);
    }

    private final DigestTransformParameters params;

    private Transform transform;

    SkbMessageDigestSpi(String algorithm) {
        SkbIntegrity.selfIntegrityChecking();

        Transform.DigestAlgorithm digestAlgorithm = SKB_ALGORITHM_MAP.get(algorithm.toUpperCase(Locale.ENGLISH));
        this.params = new DigestTransformParameters(digestAlgorithm);

        try {
            this.transform = Engine.createTransform(Transform.TransformType.SKB_TRANSFORM_TYPE_DIGEST, params);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    protected void engineReset() {
        try {
            transform = Engine.createTransform(Transform.TransformType.SKB_TRANSFORM_TYPE_DIGEST, params);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    protected void engineUpdate(byte input) {
        try {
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


    @Override
    protected byte[] engineDigest() {
        try {
            // A null buffer first asks for the output size, for example 32 bytes for SHA-256, then
            // the second call fills the buffer.
            byte[] outputBuffer = new byte[transform.getOutput(null)];
            transform.getOutput(outputBuffer);

            // Resetting after reading meets the MessageDigest rule that a finished digest leaves
            // the object ready for a new message.
            engineReset();

            return outputBuffer;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }
}
