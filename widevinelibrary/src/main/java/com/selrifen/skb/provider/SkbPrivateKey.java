package com.selrifen.skb.provider;

import com.selrifen.skb.SecureData;

import java.security.PrivateKey;

/**
 * RSA or EC private key held by the key box as SecureData.
 */
public final class SkbPrivateKey extends SkbSecureKey implements PrivateKey {
    private static final long serialVersionUID = 1L;

    /**
     * Takes SecureData the engine already holds; the algorithm name is not checked here.
     */
    public SkbPrivateKey(String algorithm, SecureData secureData) {
        super(algorithm, secureData);
    }

    /**
     * Rebuilds a key from bytes produced by exportKey.
     */
    SkbPrivateKey(String algorithm, byte[] exported) throws Exception {
        // Any failure while importing the exported bytes propagates as a checked Exception.
        super(algorithm, exported);
    }
}
