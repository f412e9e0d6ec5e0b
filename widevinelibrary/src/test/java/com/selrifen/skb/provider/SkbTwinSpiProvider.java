/*
 * A test-only provider that the tests pass straight to getInstance instead of registering it. It
 * maps four service names to SPI objects: two ciphers, an ECDH key agreement and a SHA256WITHECDSA
 * signature. Each Service overrides newInstance to call the SPI constructor directly with an
 * algorithm string, instead of the default reflective construction from the class name, so the
 * class name given to Service only labels it.
 */
package com.selrifen.skb.provider;

import java.security.Provider;

/** Reaches the provider classes that stand beside the registered ones, each under a service of its own. */
final class SkbTwinSpiProvider extends Provider {
    SkbTwinSpiProvider() {
        super("twins", 1.0, "unregistered twins");
        // "AES" maps to the generic SkbCipherSpi. The tests rely on that name alone meaning
        // AES/ECB without padding.
        putService(new Service(this, "Cipher", "AES", SkbCipherSpi.class.getName(), null, null) {
            public Object newInstance(Object parameter) {
                return new SkbCipherSpi("AES");
            }
        });
        putService(new Service(this, "Cipher", "AESTWIN", SkbAesCipherSpi.class.getName(), null, null) {
            public Object newInstance(Object parameter) {
                return new SkbAesCipherSpi();
            }
        });
        putService(new Service(this, "KeyAgreement", "ECDH", SkbKeyAgreementSpi.class.getName(), null, null) {
            public Object newInstance(Object parameter) {
                return new SkbKeyAgreementSpi("ECDH");
            }
        });
        putService(new Service(this, "Signature", "SHA256WITHECDSA", SkbSignature.class.getName(), null, null) {
            public Object newInstance(Object parameter) {
                return new SkbSignature("SHA256WITHECDSA");
            }
        });
    }
}
