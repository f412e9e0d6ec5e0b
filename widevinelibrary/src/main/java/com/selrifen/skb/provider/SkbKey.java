/*
 * Abstract base for keys held inside the SKB: it keeps only an algorithm name, reports the format
 * "SKB" and refuses to hand out encoded key bytes.
 */
package com.selrifen.skb.provider;

import java.security.Key;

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
        throw new UnsupportedOperationException();
    }
}
