/*
 * Maps a key size in bits to one NIST curve in two forms. getEccParameters uses the key box's
 * curve enum, and getECParameterSpec resolves the standard curve name to a JCA ECParameterSpec
 * through the installed providers. The size is checked only in the constructor, so every instance
 * that gets built holds one of the five supported curves.
 */
package com.selrifen.skb.provider;

import com.selrifen.skb.parameters.EccParameters;

import java.security.AlgorithmParameters;
import java.security.InvalidParameterException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * A NIST prime curve chosen by its size in bits (192, 224, 256, 384 or 521).
 */
public class SkbEcParameterSpec implements AlgorithmParameterSpec {
    private final int keySize;
    private final EccParameters.Curve curve;
    private final String curveName;

    public SkbEcParameterSpec(int keySize) {
        this.keySize = keySize;
        // Any other size throws here, for example 255 or 512, so an unsupported size never reaches
        // the key box.
        switch (keySize) {
            case 192: curve = EccParameters.Curve.SKB_ECC_CURVE_NIST_192; curveName = "secp192r1"; break;
            case 224: curve = EccParameters.Curve.SKB_ECC_CURVE_NIST_224; curveName = "secp224r1"; break;
            case 256: curve = EccParameters.Curve.SKB_ECC_CURVE_NIST_256; curveName = "secp256r1"; break;
            case 384: curve = EccParameters.Curve.SKB_ECC_CURVE_NIST_384; curveName = "secp384r1"; break;
            case 521: curve = EccParameters.Curve.SKB_ECC_CURVE_NIST_521; curveName = "secp521r1"; break;
            default: throw new InvalidParameterException("Unsupported EC key size: " + keySize);
        }
    }

    public EccParameters getEccParameters() {
        return new EccParameters(curve);
    }

    /** Size of the curve in bits. */
    public int getKeySize() {
        return keySize;
    }

    /** The curve from the first installed provider whose EC parameters know it. */
    ECParameterSpec getECParameterSpec() {
        Exception last = null;
        // Providers are tried in installed order. One that lacks EC parameters or the named curve
        // throws, and the next is tried. If none succeeds, the last failure becomes the cause.
        for (Provider provider : Security.getProviders()) {
            try {
                AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC", provider);
                parameters.init(new ECGenParameterSpec(curveName));
                return parameters.getParameterSpec(ECParameterSpec.class);
            } catch (Exception e) {
                last = e;
            }
        }
        throw new IllegalStateException("Curve not available: " + curveName, last);
    }
}
