package com.selrifen.skb.provider;

import com.selrifen.skb.Engine;
import com.selrifen.skb.KeyAgreement;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Represents a EC private key part.
 */
final class SkbEcPrivateKey extends SkbKey implements PrivateKey {
    private static final long serialVersionUID = 1L;
    private final PublicKey publicKey;
    private final KeyAgreement keyAgreement;
    private final int keySize;

    /**
     * Creates the EC private key part together with an ECDH {@link KeyAgreement} object used
     * during key agreement phase. Note that the public key part will be taken from the
     * {@link KeyAgreement} object and stored internally.
     */
    SkbEcPrivateKey(String algorithm, SkbEcParameterSpec params) throws Exception {
        super(algorithm);
        // Each private key owns a newly created ECDH agreement object. The key pair comes from it
        // rather than from outside input.
        this.keyAgreement = Engine.createKeyAgreement(KeyAgreement.KeyAgreementAlgorithm.SKB_KEY_AGREEMENT_ALGORITHM_ECDH, params.getEccParameters());
        // The public half is always labelled "EC", whatever algorithm name this key carries.
        this.publicKey = (new SkbEcPublicKeySpec("EC", params, keyAgreement.getPublicKey())).getPublicKey();
        // Stored in bits. SkbKeyAgreement rounds it up to whole bytes to get the coordinate length.
        this.keySize = params.getKeySize();
    }

    int getKeySize() {
        return keySize;
    }

    /**
     * Returns stored public key part.
     */
    PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * Extracts {@link KeyAgreement} object that can be used with {@link SkbKeyAgreement} to achieve
     * SKB specific key agreement features.
     */
    KeyAgreement getKeyAgreement() {
        // The same instance is returned each time, so every SkbKeyAgreement initialized with this
        // key shares it.
        return keyAgreement;
    }
}
