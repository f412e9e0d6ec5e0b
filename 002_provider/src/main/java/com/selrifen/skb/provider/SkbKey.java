package com.selrifen.skb.provider;

import java.security.Key;

/**
 * Base class of all SKB key types. All derived classes should derive either from
 * {@link javax.crypto.SecretKey} or {@link java.security.PrivateKey}. {@link #getFormat} always
 * returns {@code "SKB"} and {@link #getEncoded()} always throws
 * {@link UnsupportedOperationException}.
 * {@link #getAlgorithm} returns the provided algorithm name, which will not be checked! It is up to
 * the derived classes to initialize this parameter properly.
 */
abstract class SkbKey implements Key {
    private static final long serialVersionUID = 1L;
    private final String algorithm;

    SkbKey(String algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public final String getAlgorithm() {
        return algorithm;
    }

    @Override
    public final String getFormat() {
        return "SKB";
    }

    @Override
    public final byte[] getEncoded() {
        // Key material never leaves the engine as plain bytes, so encoding always fails.
        throw new UnsupportedOperationException();
    }
}
