package com.selrifen.skb.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The provider classes that stand beside the registered ones, each reached through a provider of its own. */
@RunWith(RobolectricTestRunner.class)
public class SkbProviderTwinSpiTest {
    private static final Provider REFERENCE = new BouncyCastleProvider();
    private final Locale locale = Locale.getDefault();
    private Provider provider;
    private Provider twins;

    @Before
    public void setUp() throws Exception {
        Security.removeProvider(SkbProvider.PROVIDER_NAME);
        provider = new SkbProvider();
        Security.addProvider(provider);
        twins = new Provider("twins", 1.0, "unregistered twins") {
            {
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
        };
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /** A cipher first given AlgorithmParameters and then an IV encrypts under that IV. */
    static void assertALaterIvIsUsed(Cipher cipher, SecretKey key, byte[] raw) throws Exception {
        AlgorithmParameters earlier = AlgorithmParameters.getInstance("AES");
        earlier.init(new IvParameterSpec(SkbProviderSymmetricTest.random(16)));
        IvParameterSpec iv = new IvParameterSpec(SkbProviderSymmetricTest.random(16));
        cipher.init(Cipher.ENCRYPT_MODE, key, earlier);
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        Cipher reference = Cipher.getInstance("AES/CBC/NoPadding", REFERENCE);
        reference.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "AES"), iv);
        byte[] plain = SkbProviderSymmetricTest.random(32);
        byte[] encrypted = cipher.doFinal(plain);
        assertArrayEquals(reference.doFinal(plain), encrypted);
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        assertArrayEquals(plain, cipher.doFinal(encrypted));
    }

    @Test
    public void twinCiphersTakeTheirDefaultsNamesInAnyLocaleAndALaterIv() throws Exception {
        byte[] raw = SkbProviderSymmetricTest.random(16);
        SecretKey key = SecretKeyFactory.getInstance("AES", provider).generateSecret(new SecretKeySpec(raw, "AES"));
        byte[] block = SkbProviderSymmetricTest.random(16);
        // "AES" alone is AES/ECB without padding, the one ECB form the class maps.
        Cipher plain = Cipher.getInstance("AES", twins);
        plain.init(Cipher.ENCRYPT_MODE, key);
        Cipher reference = Cipher.getInstance("AES/ECB/NoPadding", REFERENCE);
        reference.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "AES"));
        assertArrayEquals(reference.doFinal(block), plain.doFinal(block));

        Locale.setDefault(new Locale("tr", "TR"));
        assertALaterIvIsUsed(Cipher.getInstance("AES/CBC/NoPadding", twins), key, raw);
        assertALaterIvIsUsed(Cipher.getInstance("AESTWIN/CBC/NoPadding", twins), key, raw);
    }

    @Test
    public void twinAgreementAndSignaturesWorkOnEachKeysOwnCurve() throws Exception {
        // P-521 has 66-byte coordinates: the agreement must not cut them to 65.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDH", provider);
        generator.initialize(521);
        KeyPair ours = generator.generateKeyPair();
        KeyPair theirs = referenceEc("secp521r1");
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH", twins);
        agreement.init(ours.getPrivate());
        agreement.doPhase(theirs.getPublic(), true);
        SecretKey secret = agreement.generateSecret("AES256");
        KeyAgreement reference = KeyAgreement.getInstance("ECDH", REFERENCE);
        reference.init(theirs.getPrivate());
        reference.doPhase(KeyFactory.getInstance("EC", REFERENCE)
                .generatePublic(new X509EncodedKeySpec(ours.getPublic().getEncoded())), true);
        byte[] block = new byte[16];
        Cipher expected = Cipher.getInstance("AES/ECB/NoPadding", REFERENCE);
        expected.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(reference.generateSecret(), 32), "AES"));
        Cipher actual = Cipher.getInstance("AES/ECB/NoPadding", provider);
        actual.init(Cipher.ENCRYPT_MODE, secret);
        assertArrayEquals(expected.doFinal(block), actual.doFinal(block));

        assertEachKeySignsOnItsOwnCurve(provider, Signature.getInstance("SHA256WITHECDSA", twins));
        Locale.setDefault(new Locale("tr", "TR"));
        new SkbSignatureSpi("SHA256withECDSA");
    }

    static KeyPair referenceEc(String curve) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", REFERENCE);
        generator.initialize(new ECGenParameterSpec(curve));
        return generator.generateKeyPair();
    }

    /** One signature object signs with a P-256 key, then with a P-384 key; each verifies. */
    static void assertEachKeySignsOnItsOwnCurve(Provider provider, Signature signer) throws Exception {
        byte[] message = "message to sign".getBytes("UTF-8");
        for (String curve : new String[] {"secp256r1", "secp384r1"}) {
            KeyPair ec = referenceEc(curve);
            ECPrivateKey s = (ECPrivateKey) ec.getPrivate();
            PrivateKey key = KeyFactory.getInstance("EC", provider).generatePrivate(new ECPrivateKeySpec(s.getS(), s.getParams()));
            signer.initSign(key);
            signer.update(message);
            Signature verifier = Signature.getInstance("SHA256WITHECDSA", REFERENCE);
            verifier.initVerify(ec.getPublic());
            verifier.update(message);
            assertTrue(curve, verifier.verify(signer.sign()));
        }
    }
}
