/*
 * Stand-in for the secure key box SDK's EccParameters, which can't be had here: the curve of an EC key, used to generate, sign, agree and decrypt.
 */
package com.selrifen.skb.parameters;

public class EccParameters implements CipherParameters, WrappingParameters, GenerateParameters,
        KeyAgreementParameters, SignExtensionParameters {

    public enum Curve {
        SKB_ECC_CURVE_NIST_192, SKB_ECC_CURVE_NIST_224, SKB_ECC_CURVE_NIST_256,
        SKB_ECC_CURVE_NIST_384, SKB_ECC_CURVE_NIST_521
    }

    private final Curve curve;

    public EccParameters(Curve curve) {
        this.curve = curve;
    }

    public Curve getCurve() {
        return curve;
    }
}
