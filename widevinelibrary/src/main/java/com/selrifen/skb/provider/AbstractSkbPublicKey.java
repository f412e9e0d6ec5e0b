/*
 * Base for this provider's public keys, adding a way to obtain an equivalent X.509-format key from
 * another installed provider.
 */
package com.selrifen.skb.provider;

import java.security.KeyFactory;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;

abstract class AbstractSkbPublicKey extends SkbKey implements PublicKey {
    private static final long serialVersionUID = 1L;

    AbstractSkbPublicKey(String algName) {
        super(algName);
    }

    /**
     * Tries installed providers in preference order: the first KeyFactory that translates this key
     * to X.509 format wins, and that key's encoding is decoded afresh. Any exception moves on to
     * the next provider, and if none succeeds this key itself is returned.
     */
    PublicKey tryGetInX509Format() {
        for (Provider provider : Security.getProviders()) {
            try {
                KeyFactory kf = KeyFactory.getInstance(getAlgorithm(), provider);
                PublicKey translatedKey = (PublicKey) kf.translateKey(this);
                if (translatedKey.getFormat().equals("X.509")) {
                    X509EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(translatedKey.getEncoded());
                    return kf.generatePublic(encodedKeySpec);
                }
            } catch (Exception e) {
                // do nothing
            }
        }
        return this;
    }
}
