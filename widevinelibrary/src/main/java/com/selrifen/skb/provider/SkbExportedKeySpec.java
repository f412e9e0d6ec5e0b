package com.selrifen.skb.provider;

import java.security.spec.KeySpec;

/**
 * A key as the key box exports it for persistent storage: the bytes can only be imported again
 * through this provider.
 */
public class SkbExportedKeySpec implements KeySpec {
    private final String algorithm;
    private final byte[] encoded;

    public SkbExportedKeySpec(String algorithm, byte[] encoded) {
        this.algorithm = algorithm;
        // Both the constructor and the getter copy, so neither the caller nor a reader can change
        // the stored bytes.
        this.encoded = encoded.clone();
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }
}
