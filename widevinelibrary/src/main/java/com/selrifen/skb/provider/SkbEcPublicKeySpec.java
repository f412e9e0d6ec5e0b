package com.selrifen.skb.provider;

import com.selrifen.skb.SecureData;

import java.security.PublicKey;
import java.security.spec.KeySpec;

/**
 * EC public key given by its point (X followed by Y) or by the private key it belongs to.
 */
public class SkbEcPublicKeySpec implements KeySpec {
    private final String algorithm;
    private final SkbEcParameterSpec params;
    private final byte[] xy;

    /**
     * Reads the point from the private key's secure data in the ECC binary layout of the given
     * curve, so params must belong to that key.
     */
    public SkbEcPublicKeySpec(String algorithm, SkbEcParameterSpec params, SkbPrivateKey privateKey)
            throws Exception {
        this(algorithm, params, privateKey.getSecureData().getPublicKey(
                SecureData.DataFormat.SKB_DATA_FORMAT_ECC_BINARY, params.getEccParameters()));
    }

    public SkbEcPublicKeySpec(String algorithm, SkbEcParameterSpec params, byte[] xy) {
        this.algorithm = algorithm;
        this.params = params;
        // Copied, so later changes to the caller's array do not alter this spec.
        this.xy = xy.clone();
    }

    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * The key in X.509 form where an installed provider can give it, else as this provider's key.
     */
    public PublicKey getPublicKey() {
        // Builds a new key on each call, and the curve lookup walks the installed providers every
        // time.
        return new SkbEcPublicKey(algorithm, params.getECParameterSpec(), xy).tryGetInX509Format();
    }
}
