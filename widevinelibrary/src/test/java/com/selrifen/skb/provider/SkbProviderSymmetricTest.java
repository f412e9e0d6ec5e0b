/*
 * Tests the symmetric services of SkbProvider: secret-key import and export, key generation, block
 * ciphers, key wrapping, MACs, digests and a password-protected key store. Each operation runs
 * through the provider under test, and its bytes are compared with the same operation run through
 * Bouncy Castle on the same raw key material. Keys for the provider are always built by its own
 * SecretKeyFactory in skbKey, while the reference gets a plain SecretKeySpec of the same bytes.
 * Equal output therefore shows that the provider's key object holds exactly those bytes. setUp
 * registers a fresh provider before every test.
 */
package com.selrifen.skb.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The selriFen provider's symmetric services, checked against Bouncy Castle's results. */
@RunWith(RobolectricTestRunner.class)
public class SkbProviderSymmetricTest {
    /**
     * The reference is passed straight to getInstance and never added to Security, so lookups that
     * name no provider cannot reach it.
     */
    private static final Provider REFERENCE = new BouncyCastleProvider();
    /**
     * Replaced before each test. skbKey and every getInstance call that names the provider use it.
     */
    private Provider provider;

    @Before
    public void setUp() throws Exception {
        // A provider left by another Robolectric sandbox holds classes of that sandbox.
        Security.removeProvider(SkbProvider.PROVIDER_NAME);
        // The removal matters because Security.addProvider does nothing and returns -1 when a
        // provider of the same name is already installed. Without it, the earlier sandbox's
        // instance would stay in place.
        provider = new SkbProvider();
        Security.addProvider(provider);
    }

    /**
     * Fresh SecureRandom bytes for each call, so no test depends on fixed vectors. A length of 0
     * gives an empty array.
     */
    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /**
     * Builds the key through the provider's own SecretKeyFactory, so the result is the provider's
     * key type rather than a SecretKeySpec. The algorithm name both picks the factory and labels
     * the spec.
     */
    SecretKey skbKey(String algorithm, byte[] raw) throws Exception {
        return SecretKeyFactory.getInstance(algorithm, provider).generateSecret(new SecretKeySpec(raw, algorithm));
    }

    @Test
    public void providerInfoCarriesKeyBoxFlagsVersionAndProperties() {
        // Each fact is matched as a substring, so the order of lines in the info text may change.
        // The whole text is the assertion message, so a failure shows it.
        String info = provider.getInfo();
        assertTrue(info, info.contains("Flags: 0x0000001f"));
        assertTrue(info, info.contains("SKB API version: 5.2.0"));
        assertTrue(info, info.contains("Export key version: 1"));
        assertTrue(info, info.contains("Key cache capacity: 0"));
    }

    @Test
    public void secretKeyFactoryImportsExportsAndImportsAgain() throws Exception {
        // Each case pairs an algorithm with its raw key length in bytes. For example, DESede takes
        // 24 bytes, which is three 8-byte DES keys.
        String[][] cases = {{"AES", "16"}, {"DES", "8"}, {"DESede", "24"}, {"HmacSHA256", "32"}};
        for (String[] c : cases) {
            byte[] raw = random(Integer.parseInt(c[1]));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(c[0], provider);
            SecretKey key = factory.generateSecret(new SecretKeySpec(raw, c[0]));
            // Converting the provider key to SkbExportedKeySpec and feeding that spec back to
            // generateSecret checks the round trip. The re-imported AES key must report a size of
            // 16, the length of the original raw bytes.
            SkbExportedKeySpec exported = (SkbExportedKeySpec) factory.getKeySpec(key, SkbExportedKeySpec.class);
            SecretKey again = factory.generateSecret(exported);
            assertEquals(raw.length, ((SkbSecretKey) again).getSize());
            // Only the HMAC case also checks key content: both MACs sign the raw key bytes
            // themselves as data, and the results must be equal.
            if (c[0].equals("HmacSHA256")) {
                Mac mac = Mac.getInstance(c[0], provider);
                mac.init(again);
                Mac reference = Mac.getInstance(c[0], REFERENCE);
                reference.init(new SecretKeySpec(raw, c[0]));
                assertArrayEquals(reference.doFinal(raw), mac.doFinal(raw));
            }
        }
    }

    @Test
    public void exportedBytesNotMadeByAnExportAreRefused() throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("AES", provider);
        // 64 random bytes are not in the export format, so the import must fail. The message is
        // read from getCause, so the factory must wrap the underlying error in
        // InvalidKeySpecException rather than throw it directly.
        InvalidKeySpecException error = assertThrows(InvalidKeySpecException.class,
                () -> factory.generateSecret(new SkbExportedKeySpec("AES", random(64))));
        assertTrue(error.getCause().getMessage(), error.getCause().getMessage().startsWith("SKB Error: invalid format"));
    }

    @Test
    public void keyGeneratorMakesKeysOfAcceptedSizesAndRefusesOthers() throws Exception {
        // Each triple is the algorithm, the size in bits passed to init, and the expected size in
        // bytes. The bytes include DES parity bits, so DESede 112 gives 16 (not 14) and 168 gives
        // 24 (not 21).
        Object[][] cases = {{"AES", 128, 16}, {"AES", 256, 32}, {"DES", 64, 8}, {"DESede", 112, 16},
                {"DESede", 168, 24}, {"HmacSHA512", 512, 64}};
        for (Object[] c : cases) {
            KeyGenerator generator = KeyGenerator.getInstance((String) c[0], provider);
            generator.init((Integer) c[1]);
            assertEquals(c[0] + "/" + c[1], c[2], ((SkbSecretKey) generator.generateKey()).getSize());
        }
        KeyGenerator aes = KeyGenerator.getInstance("AES", provider);
        // 100 bits is not an accepted AES size. Any RuntimeException passes, including
        // InvalidParameterException, which extends IllegalArgumentException.
        assertThrows(RuntimeException.class, () -> aes.init(100));
    }

    @Test
    public void blockCiphersEqualTheReferenceAndDecryptBack() throws Exception {
        // Each case is the transformation, key algorithm, key length and plaintext length.
        // NoPadding block modes get whole-block lengths such as 32 or 48. Padded modes get lengths
        // such as 21 or 13 so the padding is exercised. A 24-byte AES key gives AES-192.
        String[][] cases = {{"AES/ECB/NoPadding", "AES", "16", "32"}, {"AES/ECB/PKCS5Padding", "AES", "24", "21"},
                {"AES/CBC/NoPadding", "AES", "32", "48"}, {"AES/CBC/PKCS5Padding", "AES", "16", "37"},
                {"AES/CTR/NoPadding", "AES", "16", "32"}, {"DES/CBC/PKCS5Padding", "DES", "8", "13"},
                {"DESede/ECB/PKCS5Padding", "DESede", "24", "19"}, {"DESede/CBC/NoPadding", "DESede", "24", "16"}};
        for (String[] c : cases) {
            byte[] raw = random(Integer.parseInt(c[2]));
            byte[] plain = random(Integer.parseInt(c[3]));
            // The IV must be one block long: 16 bytes for AES, 8 bytes for DES and DESede.
            int block = c[1].equals("AES") ? 16 : 8;
            // ECB takes no IV, so a null spec is passed and init sees no parameters.
            IvParameterSpec iv = c[0].contains("ECB") ? null : new IvParameterSpec(random(block));
            Cipher reference = Cipher.getInstance(c[0], REFERENCE);
            // The same IV object goes to both ciphers, so their ciphertexts can be compared byte
            // for byte.
            reference.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, c[1]), iv);
            Cipher cipher = Cipher.getInstance(c[0], provider);
            SecretKey key = skbKey(c[1], raw);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] encrypted = cipher.doFinal(plain);
            assertArrayEquals(c[0], reference.doFinal(plain), encrypted);
            // The same cipher object is re-initialised for decryption, which checks that it resets
            // after doFinal and accepts the IV again.
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            assertArrayEquals(c[0], plain, cipher.doFinal(encrypted));
        }
        byte[] raw = random(16);
        // The IV-replacement check runs on its own fresh CBC cipher with a new 16-byte key.
        assertALaterIvIsUsed(Cipher.getInstance("AES/CBC/NoPadding", provider), skbKey("AES", raw), raw);
    }

    /** A cipher first given AlgorithmParameters and then an IV encrypts under that IV. */
    private static void assertALaterIvIsUsed(Cipher cipher, SecretKey key, byte[] raw) throws Exception {
        // No provider is named here, so these parameters come from whichever installed provider
        // serves AES AlgorithmParameters.
        AlgorithmParameters earlier = AlgorithmParameters.getInstance("AES");
        earlier.init(new IvParameterSpec(random(16)));
        IvParameterSpec iv = new IvParameterSpec(random(16));
        // Two inits in a row with different IVs. The second must fully replace the first, or the
        // ciphertext would not match the reference, which only ever sees iv.
        cipher.init(Cipher.ENCRYPT_MODE, key, earlier);
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        Cipher reference = Cipher.getInstance("AES/CBC/NoPadding", REFERENCE);
        reference.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "AES"), iv);
        // 32 bytes is exactly two AES blocks, as NoPadding requires.
        byte[] plain = random(32);
        byte[] encrypted = cipher.doFinal(plain);
        assertArrayEquals(reference.doFinal(plain), encrypted);
        // Decrypting with the same iv must give back the plaintext, which confirms that the later
        // IV is kept in both directions.
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        assertArrayEquals(plain, cipher.doFinal(encrypted));
    }

    @Test
    public void twinCiphersTakeTheirDefaultsNamesInAnyLocaleAndALaterIv() throws Exception {
        // Passed directly to getInstance and never registered. It reaches the cipher SPI classes
        // through names of its own.
        Provider twins = new SkbTwinSpiProvider();
        byte[] raw = random(16);
        SecretKey key = skbKey("AES", raw);
        byte[] block = random(16);
        // "AES" alone is AES/ECB without padding, the one ECB form the class maps.
        Cipher plain = Cipher.getInstance("AES", twins);
        // No IV or parameters are given, which suits ECB.
        plain.init(Cipher.ENCRYPT_MODE, key);
        Cipher reference = Cipher.getInstance("AES/ECB/NoPadding", REFERENCE);
        reference.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "AES"));
        assertArrayEquals(reference.doFinal(block), plain.doFinal(block));

        // The Turkish default locale upper-cases "i" to a dotted capital İ. Name matching that
        // uses the default locale would turn "NoPadding" into "NOPADDİNG" and miss the mode, so
        // these lookups must be locale independent.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertALaterIvIsUsed(Cipher.getInstance("AES/CBC/NoPadding", twins), key, raw);
            // "AESTWIN" reaches SkbAesCipherSpi, while "AES" above reaches the generic
            // SkbCipherSpi. Both must honour a later IV.
            assertALaterIvIsUsed(Cipher.getInstance("AESTWIN/CBC/NoPadding", twins), key, raw);
        } finally {
            // Restored in finally so that later tests run under the original locale even when an
            // assertion fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void wrappedSecretKeysUnwrapToKeysThatStillWork() throws Exception {
        // This is the key being wrapped. expected is its reference ECB encryption of plain, so
        // every unwrapped key must reproduce it.
        byte[] raw = random(16);
        SecretKey wrapped = skbKey("AES", raw);
        byte[] plain = random(32);
        Cipher check = Cipher.getInstance("AES/ECB/NoPadding", REFERENCE);
        check.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "AES"));
        byte[] expected = check.doFinal(plain);

        // Each case is a transformation and a marker for whether it takes an IV. AESWRAP and ECB
        // take none.
        String[][] cases = {{"AESWRAP", null}, {"AES/ECB/NoPadding", null}, {"AES/CBC/NoPadding", "iv"},
                {"AES/CTR/NoPadding", "iv"}};
        for (String[] c : cases) {
            // A 32-byte KEK, so the wrapping key differs in size from the 16-byte key it wraps.
            byte[] kekRaw = random(32);
            SecretKey kek = skbKey("AES", kekRaw);
            IvParameterSpec iv = c[1] == null ? null : new IvParameterSpec(random(16));
            Cipher cipher = Cipher.getInstance(c[0], provider);
            cipher.init(Cipher.WRAP_MODE, kek, iv);
            byte[] blob = cipher.wrap(wrapped);
            // With CBC NoPadding, the 16-byte key is exactly one block, so the blob is 32 bytes:
            // 16 bytes of IV followed by 16 bytes of ciphertext.
            if (iv != null) {
                // The IV leads; the rest is the key under the JDK's own cipher of that mode.
                assertArrayEquals(c[0], iv.getIV(), Arrays.copyOf(blob, 16));
                Cipher jdk = Cipher.getInstance(c[0]);
                jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kekRaw, "AES"), iv);
                assertArrayEquals(c[0], raw, jdk.doFinal(blob, 16, blob.length - 16));
            }
            // Unwrapping needs the same IV that was used for wrapping.
            cipher.init(Cipher.UNWRAP_MODE, kek, iv);
            Key unwrapped = cipher.unwrap(blob, "AES", Cipher.SECRET_KEY);
            // The unwrapped key goes to the provider's own cipher, so it must be a key object that
            // the provider accepts, not just the right bytes.
            Cipher use = Cipher.getInstance("AES/ECB/NoPadding", provider);
            use.init(Cipher.ENCRYPT_MODE, unwrapped);
            assertArrayEquals(c[0], expected, use.doFinal(plain));
        }
        // A key that the reference wrapped with AES key wrap (RFC 3394) unwraps too.
        byte[] kekRaw = random(16);
        // Here the reference wraps under a 16-byte KEK, so unwrapping a blob the provider did not
        // make is also covered.
        Cipher referenceWrap = Cipher.getInstance("AESWrap", REFERENCE);
        referenceWrap.init(Cipher.WRAP_MODE, new SecretKeySpec(kekRaw, "AES"));
        byte[] blob = referenceWrap.wrap(new SecretKeySpec(raw, "AES"));
        Cipher unwrap = Cipher.getInstance("AESWRAP", provider);
        // The KEK is imported through skbKey, so the provider's unwrap path works from its own key
        // type.
        unwrap.init(Cipher.UNWRAP_MODE, skbKey("AES", kekRaw));
        Cipher use = Cipher.getInstance("AES/ECB/NoPadding", provider);
        use.init(Cipher.ENCRYPT_MODE, unwrap.unwrap(blob, "AES", Cipher.SECRET_KEY));
        assertArrayEquals(expected, use.doFinal(plain));
    }

    @Test
    public void macsEqualTheReference() throws Exception {
        // All HMAC variants use 32-byte keys. AESCMAC uses a 16-byte AES key under the key
        // algorithm "AES".
        String[] names = {"HmacSHA1", "HmacSHA224", "HmacSHA256", "HmacSHA384", "HmacSHA512", "HmacMD5", "AESCMAC"};
        byte[] data = random(100);
        for (String name : names) {
            String keyAlgorithm = name.equals("AESCMAC") ? "AES" : name;
            byte[] raw = random(name.equals("AESCMAC") ? 16 : 32);
            Mac reference = Mac.getInstance(name, REFERENCE);
            reference.init(new SecretKeySpec(raw, keyAlgorithm));
            Mac mac = Mac.getInstance(name, provider);
            mac.init(skbKey(keyAlgorithm, raw));
            // The provider sees the 100 bytes in two updates of 40 and 60, while the reference
            // takes them in one doFinal. Chunked input must give the same tag.
            mac.update(data, 0, 40);
            mac.update(data, 40, 60);
            assertArrayEquals(name, reference.doFinal(data), mac.doFinal());
        }
    }

    @Test
    public void digestsEqualTheReference() throws Exception {
        byte[] data = random(300);
        for (String name : new String[] {"SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", "MD5"}) {
            MessageDigest digest = MessageDigest.getInstance(name, provider);
            // The first byte goes through the single-byte update and the other 299 through the
            // array update, which covers both paths.
            digest.update(data[0]);
            digest.update(data, 1, data.length - 1);
            assertArrayEquals(name, MessageDigest.getInstance(name, REFERENCE).digest(data), digest.digest());
        }
    }

    @Test
    public void keyStoreKeepsSecretKeysUnderItsPassword() throws Exception {
        byte[] raw = random(16);
        char[] password = "store secret".toCharArray();
        // load with a null stream creates an empty store. The password is still passed.
        KeyStore store = KeyStore.getInstance(SkbProvider.KEYSTORE_TYPE, provider);
        store.load(null, password);
        // The entry password equals the store password. The chain is null because the entry is a
        // secret key.
        store.setKeyEntry("content", skbKey("AES", raw), password, null);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        store.store(saved, password);

        KeyStore loaded = KeyStore.getInstance(SkbProvider.KEYSTORE_TYPE, provider);
        // The key is read back from the serialised bytes, not from the store object, so the saved
        // form must carry the key.
        loaded.load(new ByteArrayInputStream(saved.toByteArray()), password);
        Key key = loaded.getKey("content", password);
        assertNotNull(key);
        byte[] plain = random(16);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", provider);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        Cipher reference = Cipher.getInstance("AES/ECB/NoPadding", REFERENCE);
        reference.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "AES"));
        assertArrayEquals(reference.doFinal(plain), cipher.doFinal(plain));

        KeyStore wrong = KeyStore.getInstance(SkbProvider.KEYSTORE_TYPE, provider);
        // KeyStore.load reports a wrong password as an IOException, so loading the same bytes with
        // "guess" must throw it.
        assertThrows(IOException.class,
                () -> wrong.load(new ByteArrayInputStream(saved.toByteArray()), "guess".toCharArray()));
    }
}
