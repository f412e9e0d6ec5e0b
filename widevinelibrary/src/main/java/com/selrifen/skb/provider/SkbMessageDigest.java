/*
 * Adapts the engine's digest transform to the Java MessageDigestSpi contract. The constructor maps
 * a standard algorithm name to an engine algorithm and builds a transform from it, the update
 * methods feed bytes into that transform, and engineDigest reads the result and then replaces the
 * transform through engineReset so the same instance can start a new hash. Checked engine
 * exceptions are wrapped in RuntimeException because the SPI methods cannot declare them.
 */
package com.selrifen.skb.provider;

import com.selrifen.skb.Engine;
import com.selrifen.skb.Transform;
import com.selrifen.skb.parameters.DigestTransformParameters;

import java.security.MessageDigestSpi;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class SkbMessageDigest extends MessageDigestSpi
{
    /**
     * Keys are upper-case names, so a lookup of "sha-256" matches only after the constructor
     * upper-cases it.
     */
    static final Map<String, Transform.DigestAlgorithm> SKB_ALGORITHM_MAP;
    
    static {
        SKB_ALGORITHM_MAP = new HashMap<String, Transform.DigestAlgorithm>();
        SkbMessageDigest.SKB_ALGORITHM_MAP.put("SHA-1", Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA1);
        SkbMessageDigest.SKB_ALGORITHM_MAP.put("SHA-224", Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA224);
        SkbMessageDigest.SKB_ALGORITHM_MAP.put("SHA-256", Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA256);
        SkbMessageDigest.SKB_ALGORITHM_MAP.put("SHA-384", Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA384);
        SkbMessageDigest.SKB_ALGORITHM_MAP.put("SHA-512", Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA512);
        SkbMessageDigest.SKB_ALGORITHM_MAP.put("MD5", Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_MD5);
    }
    
    private final DigestTransformParameters params;
    private Transform transform;
    
    SkbMessageDigest(final String algorithm) {
        SkbIntegrity.selfIntegrityChecking();
        // English locale keeps upper-casing independent of the device locale; a name not in the
        // map yields null, which is passed on to the parameters as is.
        final Transform.DigestAlgorithm skbAlgorithm = SkbMessageDigest.SKB_ALGORITHM_MAP.get(algorithm.toUpperCase(Locale.ENGLISH));
        this.params = new DigestTransformParameters(skbAlgorithm);
        try {
            this.transform = Engine.createTransform(Transform.TransformType.SKB_TRANSFORM_TYPE_DIGEST, this.params);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    protected void engineReset() {
        try {
            // Resetting builds a new transform from the same parameters instead of clearing the
            // old one.
            this.transform = Engine.createTransform(Transform.TransformType.SKB_TRANSFORM_TYPE_DIGEST, this.params);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    protected void engineUpdate(final byte input) {
        try {
            // The transform only accepts arrays, so the single byte is wrapped in a one-element
            // array.
            final byte[] buf = { input };
            this.transform.addBytes(buf);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    protected void engineUpdate(final byte[] buf, final int off, final int len) {
        try {
            this.transform.addBytes(buf, off, len);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    protected byte[] engineDigest() {
        try {
            // first call with null only queries the output size
            final byte[] digestBuffer = new byte[this.transform.getOutput(null)];
            this.transform.getOutput(digestBuffer);
            // Resetting after reading matches MessageDigest's rule that digest() leaves the object
            // ready for new input.
            this.engineReset();
            return digestBuffer;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
