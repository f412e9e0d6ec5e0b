/*
 * Tests the selriFen provider's asymmetric services against Bouncy Castle: the provider under test
 * does one side of each operation and the reference provider checks it from the other. setUp
 * registers a fresh SkbProvider before every test and builds one 2048-bit RSA key pair shared by
 * all tests, which importRsa turns into a provider key. Signatures are judged by verifying with
 * the reference, and secret keys by encrypting one zero block with each and comparing the results,
 * so a key is judged by what it encrypts. The cases cover key import and export, key generation,
 * RSA and ECDSA signing, ECDH and DH agreement, RSA decryption and EC ElGamal decryption.
 */
package com.selrifen.skb.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.agreement.DHStandardGroups;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/** The selriFen provider's RSA, EC and DH services, checked against Bouncy Castle on the other side. */
@RunWith(RobolectricTestRunner.class)
public class SkbProviderAsymmetricTest {
    /**
     * Passed by object to getInstance, so those lookups reach Bouncy Castle whatever providers are
     * registered.
     */
    private static final Provider REFERENCE = new BouncyCastleProvider();
    /**
     * Static, so the 2048-bit generation runs once per class run even though JUnit makes a new
     * instance for each test.
     */
    private static KeyPair rsa;
    private Provider provider;

    @Before
    public void setUp() throws Exception {
        // Removing by name first lets the fresh instance register, since addProvider does nothing
        // when a provider of that name is already installed.
        Security.removeProvider(SkbProvider.PROVIDER_NAME);
        provider = new SkbProvider();
        Security.addProvider(provider);
        if (rsa == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", REFERENCE);
            generator.initialize(2048);
            rsa = generator.generateKeyPair();
        }
    }

    private PrivateKey importRsa() throws Exception {
        // The reference key's PKCS#8 bytes go through the provider's KeyFactory, so signing and
        // decryption use the provider's own key object.
        return KeyFactory.getInstance("RSA", provider).generatePrivate(new PKCS8EncodedKeySpec(rsa.getPrivate().getEncoded()));
    }

    private static KeyPair referenceEc(String curve) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", REFERENCE);
        generator.initialize(new ECGenParameterSpec(curve));
        return generator.generateKeyPair();
    }

    /** Encrypts with the SKB secret key and with the expected raw bytes, and compares. */
    private void assertSameAesKey(byte[] expectedRaw, Key key) throws Exception {
        // An all-zero 16-byte block: with ECB and no padding each cipher gives exactly one block,
        // and equal blocks show the two keys encrypt alike.
        byte[] block = new byte[16];
        Cipher reference = Cipher.getInstance("AES/ECB/NoPadding", REFERENCE);
        reference.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(expectedRaw, "AES"));
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", provider);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        assertArrayEquals(reference.doFinal(block), cipher.doFinal(block));
    }

    private void assertSignatureVerifies(String name, PrivateKey key, PublicKey publicKey) throws Exception {
        byte[] message = "message to sign".getBytes("UTF-8");
        Signature signer = Signature.getInstance(name, provider);
        signer.initSign(key);
        signer.update(message);
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance(name, REFERENCE);
        verifier.initVerify(publicKey);
        verifier.update(message);
        assertTrue(name, verifier.verify(signature));
        // The verifier is re-initialised, and a message differing in its last letter must fail,
        // which catches a verifier that accepts anything.
        verifier.initVerify(publicKey);
        verifier.update("message to sigN".getBytes("UTF-8"));
        assertFalse(name, verifier.verify(signature));
    }

    @Test
    public void keyFactoryImportsPrivateKeysAndExportsThemForImportAgain() throws Exception {
        KeyFactory rsaFactory = KeyFactory.getInstance("RSA", provider);
        PrivateKey imported = importRsa();
        // getKeySpec with SkbExportedKeySpec exports the key in the provider's own form, and
        // generatePrivate reads it back; signing with the result checks the round trip.
        SkbExportedKeySpec exported = rsaFactory.getKeySpec(imported, SkbExportedKeySpec.class);
        assertSignatureVerifies("SHA256WITHRSA", rsaFactory.generatePrivate(exported), rsa.getPublic());

        KeyPair ec = referenceEc("secp256r1");
        // The reference key is re-read as an ECPrivateKey so that its scalar and curve parameters
        // can form the ECPrivateKeySpec given to the provider.
        ECPrivateKey pkcs8 = (ECPrivateKey) KeyFactory.getInstance("EC", REFERENCE)
                .generatePrivate(new PKCS8EncodedKeySpec(ec.getPrivate().getEncoded()));
        KeyFactory ecFactory = KeyFactory.getInstance("EC", provider);
        PrivateKey ecKey = ecFactory.generatePrivate(new ECPrivateKeySpec(pkcs8.getS(), pkcs8.getParams()));
        PrivateKey again = ecFactory.generatePrivate(ecFactory.getKeySpec(ecKey, SkbExportedKeySpec.class));
        assertSignatureVerifies("SHA256WITHECDSA", again, ec.getPublic());
    }

    @Test
    public void keyPairGeneratorsGivePublicKeysTheReferenceAccepts() throws Exception {
        // Each row is an algorithm and a key size; the DH row has no size and is set up with the
        // 2048-bit group from RFC 3526 wrapped in SkbDhParameterSpec.
        String[][] cases = {{"EC", "192"}, {"EC", "256"}, {"EC", "384"}, {"ECDH", "192"}, {"DH", null}};
        for (String[] c : cases) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(c[0], provider);
            if (c[1] == null) {
                generator.initialize(new SkbDhParameterSpec(new DHParameterSpec(
                        DHStandardGroups.rfc3526_2048.getP(), DHStandardGroups.rfc3526_2048.getG())));
            } else {
                generator.initialize(Integer.parseInt(c[1]));
            }
            KeyPair pair = generator.generateKeyPair();
            // ECDH public keys are decoded by the reference EC KeyFactory, DH keys by its DH
            // factory.
            String family = c[0].equals("DH") ? "DH" : "EC";
            PublicKey decoded = KeyFactory.getInstance(family, REFERENCE)
                    .generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
            // The decoded key's algorithm must be DH for the DH row and EC for every EC and ECDH
            // row.
            assertEquals(c[0], family.equals("DH") ? "DH" : "EC", decoded.getAlgorithm());
            // Only EC rows sign; ECDH and DH keys are checked only for a public key the reference
            // can decode.
            if (c[0].equals("EC")) {
                assertSignatureVerifies("SHA256WITHECDSA", pair.getPrivate(), decoded);
            }
        }
    }

    @Test
    public void rsaAndEcdsaSignaturesVerifyWithTheReference() throws Exception {
        PrivateKey key = importRsa();
        // Each name is verified by the reference under the same name; the MGF1 names are RSA-PSS
        // signatures.
        for (String name : new String[] {"NONEWITHRSA", "SHA1WITHRSA", "SHA256WITHRSA", "SHA512WITHRSA",
                "SHA1WITHRSAANDMGF1", "SHA256WITHRSAANDMGF1", "SHA384WITHRSAANDMGF1"}) {
            assertSignatureVerifies(name, key, rsa.getPublic());
        }
        for (String curve : new String[] {"secp256r1", "secp521r1"}) {
            KeyPair ec = referenceEc(curve);
            ECPrivateKey s = (ECPrivateKey) ec.getPrivate();
            // The reference curve key is rebuilt in the provider from its scalar and parameters.
            PrivateKey ecKey = KeyFactory.getInstance("EC", provider).generatePrivate(new ECPrivateKeySpec(s.getS(), s.getParams()));
            for (String name : new String[] {"SHA1WITHECDSA", "SHA256WITHECDSA", "SHA512WITHECDSA"}) {
                assertSignatureVerifies(name, ecKey, ec.getPublic());
            }
            // MD5 has no ECDSA name elsewhere: the signature is the MD5 hash signed as it is.
            Signature md5 = Signature.getInstance("MD5WITHECDSA", provider);
            md5.initSign(ecKey);
            md5.update("message to sign".getBytes("UTF-8"));
            byte[] signature = md5.sign();
            // No provider is named, so the first registered provider offering NONEwithECDSA
            // verifies, over the MD5 digest given as the data.
            Signature verifier = Signature.getInstance("NONEwithECDSA");
            verifier.initVerify(ec.getPublic());
            verifier.update(MessageDigest.getInstance("MD5").digest("message to sign".getBytes("UTF-8")));
            assertTrue(curve, verifier.verify(signature));
        }
        // The same curve-switching check runs on a Signature from SkbTwinSpiProvider as well as
        // from the provider under test.
        assertEachKeySignsOnItsOwnCurve(Signature.getInstance("SHA256WITHECDSA", provider));
        assertEachKeySignsOnItsOwnCurve(Signature.getInstance("SHA256WITHECDSA", new SkbTwinSpiProvider()));
        Locale locale = Locale.getDefault();
        // Building the SPI under the Turkish locale, where case mapping of the letter i differs,
        // must not throw; finally restores the default locale even if it does.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            new SkbSignatureSpi("SHA256withECDSA");
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** One signature object signs with a P-256 key, then with a P-384 key; each verifies. */
    private void assertEachKeySignsOnItsOwnCurve(Signature signer) throws Exception {
        byte[] message = "message to sign".getBytes("UTF-8");
        for (String curve : new String[] {"secp256r1", "secp384r1"}) {
            KeyPair ec = referenceEc(curve);
            ECPrivateKey s = (ECPrivateKey) ec.getPrivate();
            // The second initSign uses a key on another curve, so a signer that stayed on P-256
            // would give a signature the P-384 reference rejects.
            signer.initSign(KeyFactory.getInstance("EC", provider).generatePrivate(new ECPrivateKeySpec(s.getS(), s.getParams())));
            signer.update(message);
            Signature verifier = Signature.getInstance("SHA256WITHECDSA", REFERENCE);
            verifier.initVerify(ec.getPublic());
            verifier.update(message);
            assertTrue(curve, verifier.verify(signer.sign()));
        }
    }

    @Test
    public void keyAgreementsEqualWhatTheReferenceComputesOnTheOtherSide() throws Exception {
        // P-521 has 66-byte coordinates: the agreement must not cut them to 65.
        for (int bits : new int[] {256, 521}) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDH", provider);
            generator.initialize(bits);
            KeyPair ours = generator.generateKeyPair();
            // The peer key comes from the reference on the matching named curve, so each side must
            // read the other's public key.
            KeyPair theirs = referenceEc(bits == 256 ? "secp256r1" : "secp521r1");
            assertAgreement(KeyAgreement.getInstance("ECDH", provider), ours, theirs);
            if (bits == 521) {
                // The twin provider's agreement is checked only on P-521, the curve with 66-byte
                // coordinates.
                assertAgreement(KeyAgreement.getInstance("ECDH", new SkbTwinSpiProvider()), ours, theirs);
            }
        }
        DHParameterSpec group = new DHParameterSpec(DHStandardGroups.rfc3526_2048.getP(), DHStandardGroups.rfc3526_2048.getG());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", provider);
        generator.initialize(new SkbDhParameterSpec(group));
        KeyPair ours = generator.generateKeyPair();
        KeyPairGenerator other = KeyPairGenerator.getInstance("DH", REFERENCE);
        other.initialize(group);
        assertAgreement(KeyAgreement.getInstance("DH", provider), ours, other.generateKeyPair());
    }

    private void assertAgreement(KeyAgreement agreement, KeyPair ours, KeyPair theirs) throws Exception {
        String name = agreement.getAlgorithm();
        // The provider side derives an AES256 secret key directly, while the reference computes
        // the raw shared secret from the opposite pair of keys.
        agreement.init(ours.getPrivate());
        agreement.doPhase(theirs.getPublic(), true);
        SecretKey secret = agreement.generateSecret("AES256");
        KeyAgreement reference = KeyAgreement.getInstance(name, REFERENCE);
        reference.init(theirs.getPrivate());
        // The provider's public key passes through its X.509 encoding, so the reference works on
        // its own key object.
        reference.doPhase(KeyFactory.getInstance(name.equals("DH") ? "DH" : "EC", REFERENCE)
                .generatePublic(new X509EncodedKeySpec(ours.getPublic().getEncoded())), true);
        // The first 32 bytes of the raw secret are the expected AES-256 key: a P-256 secret is
        // exactly 32 bytes, while a P-521 secret is 66 bytes and copyOf keeps the first 32.
        assertSameAesKey(Arrays.copyOf(reference.generateSecret(), 32), secret);
    }

    @Test
    public void rsaCipherDecryptsAndUnwrapsWhatTheReferenceEncrypted() throws Exception {
        PrivateKey key = importRsa();
        // The message is 16 bytes, so it can also serve as the expected AES-128 key when
        // unwrapped.
        byte[] message = "sixteen byte key".getBytes("UTF-8");
        String[][] cases = {{"RSA/ECB/PKCS1Padding", null}, {"RSA/ECB/OAEPWithSHA1AndMGF1Padding", "SHA-1"},
                {"RSA/ECB/OAEPWithSHA256AndMGF1Padding", "SHA-256"}, {"RSA/ECB/OAEPWithSHA512AndMGF1Padding", "SHA-512"}};
        for (String[] c : cases) {
            // For OAEP the reference uses the generic OAEPPadding name with an explicit spec
            // giving the same digest for OAEP and MGF1 and the default empty label.
            Cipher reference = Cipher.getInstance(c[1] == null ? c[0] : "RSA/ECB/OAEPPadding", REFERENCE);
            if (c[1] == null) {
                reference.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
            } else {
                reference.init(Cipher.ENCRYPT_MODE, rsa.getPublic(),
                        new OAEPParameterSpec(c[1], "MGF1", new MGF1ParameterSpec(c[1]), PSource.PSpecified.DEFAULT));
            }
            byte[] encrypted = reference.doFinal(message);
            Cipher cipher = Cipher.getInstance(c[0], provider);
            cipher.init(Cipher.DECRYPT_MODE, key);
            assertArrayEquals(c[0], message, cipher.doFinal(encrypted));
            // The same ciphertext is unwrapped into an AES key, which must encrypt as the message
            // bytes do when used as a key.
            cipher.init(Cipher.UNWRAP_MODE, key);
            assertSameAesKey(message, cipher.unwrap(encrypted, "AES", Cipher.SECRET_KEY));
        }
    }

    @Test
    public void eccElGamalDecryptsAndUnwrapsAPointEncryptedForTheKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", provider);
        generator.initialize(256);
        KeyPair pair = generator.generateKeyPair();
        // The ciphertext is built by hand on P-256 with Bouncy Castle's curve math: C1 = kG and C2
        // = M + kQ, both uncompressed, where Q is the provider key's public point.
        X9ECParameters curve = CustomNamedCurves.getByName("P-256");
        java.security.spec.ECPoint w = ((java.security.interfaces.ECPublicKey) pair.getPublic()).getW();
        ECPoint q = curve.getCurve().createPoint(w.getAffineX(), w.getAffineY());
        SecureRandom random = new SecureRandom();
        // M is a random multiple of G, normalised so its affine x can be read; decrypting with the
        // private scalar d gives M = C2 - dC1, and the cipher must return M's x.
        ECPoint m = curve.getG().multiply(new BigInteger(200, random)).normalize();
        BigInteger k = new BigInteger(200, random);
        byte[] c1 = curve.getG().multiply(k).getEncoded(false);
        byte[] c2 = m.add(q.multiply(k)).getEncoded(false);
        byte[] ciphertext = new byte[c1.length + c2.length];
        System.arraycopy(c1, 0, ciphertext, 0, c1.length);
        System.arraycopy(c2, 0, ciphertext, c1.length, c2.length);
        // M's x coordinate as a 32-byte field element is the expected decryption output.
        byte[] x = m.getAffineXCoord().getEncoded();

        Cipher cipher = Cipher.getInstance("ECCELGAMAL", provider);
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate(), new SkbEcParameterSpec(256));
        assertArrayEquals(x, cipher.doFinal(ciphertext));
        cipher.init(Cipher.UNWRAP_MODE, pair.getPrivate(), new SkbEcParameterSpec(256));
        // The key unwrapped as AES128 must match the first 16 of those 32 bytes.
        assertSameAesKey(Arrays.copyOf(x, 16), cipher.unwrap(ciphertext, "AES128", Cipher.SECRET_KEY));
    }
}
