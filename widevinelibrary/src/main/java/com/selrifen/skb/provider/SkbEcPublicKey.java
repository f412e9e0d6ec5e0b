/*
 * EC public key whose point W is split from a byte array holding X followed by Y, kept with its
 * curve parameters.
 */
package com.selrifen.skb.provider;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

final class SkbEcPublicKey extends AbstractSkbPublicKey implements ECPublicKey {
    private static final long serialVersionUID = 1L;

    private final ECParameterSpec ecParamSpec;
    private final ECPoint w;

    SkbEcPublicKey(String algName, ECParameterSpec ecParamSpec, byte[] encoded) {
        super(algName);
        this.ecParamSpec = ecParamSpec;

        // Halves the array: for 64 bytes, bytes 0-31 become X and 32-63 become Y, each read as
        // unsigned big-endian. With an odd length the final byte is left out.
        byte[] xb = new byte[encoded.length / 2];
        byte[] yb = new byte[encoded.length / 2];
        System.arraycopy(encoded, 0, xb, 0, xb.length);
        System.arraycopy(encoded, xb.length, yb, 0, yb.length);
        w = new ECPoint(new BigInteger(1, xb), new BigInteger(1, yb));
    }

    @Override // ECPublicKey
    public ECParameterSpec getParams() {
        return ecParamSpec;
    }

    @Override // ECPublicKey
    public ECPoint getW() {
        return w;
    }
}
