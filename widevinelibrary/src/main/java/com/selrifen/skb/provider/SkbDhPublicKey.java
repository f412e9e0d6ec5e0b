/*
 * Diffie-Hellman public key holding the public value Y together with the group parameters it was
 * created with.
 */
package com.selrifen.skb.provider;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

final class SkbDhPublicKey extends AbstractSkbPublicKey implements DHPublicKey {
    private static final long serialVersionUID = 1L;

    private final DHParameterSpec dhParamSpec;
    private final BigInteger Y;

    SkbDhPublicKey(String algName, byte[] encoded, DHParameterSpec dhParamSpec) {
        super(algName);
        // The encoded bytes are read as an unsigned big-endian number, so a leading 0xFF byte
        // still yields a positive Y (e.g. {0xFF} is 255, not -1).
        Y = new BigInteger(1, encoded);
        this.dhParamSpec = dhParamSpec;
    }

    @Override // DHPublicKey
    public DHParameterSpec getParams() {
        return dhParamSpec;
    }

    @Override // DHPublicKey
    public BigInteger getY() {
        return Y;
    }

}
