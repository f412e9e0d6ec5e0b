/*
 * Creates a prime Diffie-Hellman private key inside the SKB engine as a key agreement object, and
 * derives the matching public key from it once, at construction.
 */
package com.selrifen.skb.provider;

import com.selrifen.skb.Engine;
import com.selrifen.skb.KeyAgreement;

import java.security.PrivateKey;
import java.security.PublicKey;

final class SkbDhPrivateKey extends SkbKey implements PrivateKey {

    private static final long serialVersionUID = 1L;

    private final PublicKey publicKey;
    private final KeyAgreement keyAgreement;

    SkbDhPrivateKey(String algorithm, SkbDhParameterSpec params) throws Exception {
        super(algorithm);
        this.keyAgreement = Engine.createKeyAgreement(
                KeyAgreement.KeyAgreementAlgorithm.SKB_KEY_AGREEMENT_ALGORITHM_PRIME_DH,
                params.getPrimeDhParams());
        // Builds the public key from the agreement's public value and the same DH parameters, so
        // getPublicKey returns this single object.
        this.publicKey = new SkbDhPublicKey(algorithm, keyAgreement.getPublicKey(), params.getDHParameterSpec())
                .tryGetInX509Format();
    }

    PublicKey getPublicKey() {
        return publicKey;
    }

    KeyAgreement getKeyAgreement() {
        return keyAgreement;
    }

}
