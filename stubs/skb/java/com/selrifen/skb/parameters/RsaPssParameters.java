/*
 * Stand-in for the secure key box SDK's RsaPssParameters, which can't be had here: the salt of an RSA-PSS signature.
 */
package com.selrifen.skb.parameters;

public class RsaPssParameters implements SignExtensionParameters {
    private final int saltLength;
    private final byte[] salt;

    /** salt: a fixed salt, or null for a random one of saltLength bytes. */
    public RsaPssParameters(int saltLength, byte[] salt) {
        this.saltLength = saltLength;
        this.salt = salt;
    }

    public int getSaltLength() {
        return saltLength;
    }

    public byte[] getSalt() {
        return salt;
    }
}
