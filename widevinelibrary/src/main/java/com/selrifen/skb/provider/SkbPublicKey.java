/*
 * Base class for the engine's public keys. It adds a way to obtain a standard X.509-encoded copy
 * through any installed provider.
 */
package com.selrifen.skb.provider;

import java.security.KeyFactory;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;

abstract class SkbPublicKey extends SkbKey implements PublicKey {
    private static final long serialVersionUID = 1L;

    SkbPublicKey(String algorithm) {
        super(algorithm);
    }

    /**
     * Tries installed providers in preference order. Each provider's key factory for this
     * algorithm translates the key, and an X.509-encoded result is parsed again into a fresh
     * public key. Any exception moves on to the next provider, and if none succeeds the key itself
     * is returned.
     */
    PublicKey tryGetInX509Format() {
        for(Provider provider : Security.getProviders()) {
            try {
                KeyFactory keyFactory = KeyFactory.getInstance(this.getAlgorithm(), provider);
                PublicKey encodedKey = (PublicKey)keyFactory.translateKey(this);
                if (encodedKey.getFormat().equals("X.509")) {
                    return keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey.getEncoded()));
                }
            } catch(Exception e) {
                // provider cannot handle this key; try the next one
            }
        }

        return this;
    }
}
