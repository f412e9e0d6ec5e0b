/*
 * Stand-in for the secure key box SDK's PrimeDhParameters, which can't be had here: the prime and generator of a Diffie-Hellman key agreement.
 */
package com.selrifen.skb.parameters;

import java.math.BigInteger;

public class PrimeDhParameters implements KeyAgreementParameters {
    private final BigInteger p;
    private final BigInteger g;

    public PrimeDhParameters(BigInteger p, BigInteger g) {
        this.p = p;
        this.g = g;
    }

    public BigInteger getP() {
        return p;
    }

    public BigInteger getG() {
        return g;
    }
}
