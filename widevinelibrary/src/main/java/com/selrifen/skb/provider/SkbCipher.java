/*
 * Carries out block-cipher, RSA, ECC ElGamal and AES key-wrap operations for the javax.crypto
 * Cipher framework by handing work to the SKB Engine, with keys held only as SkbSecureKey secure
 * data. The constructor fixes the algorithm and its default mode and padding, which engineSetMode
 * and engineSetPadding may change before an engineInit overload gathers an IV and parameters and
 * calls init. init maps algorithm, mode, padding and key size to a Cipher.CipherAlgorithm, checks
 * that the operation mode allows that transformation, creates the engine Cipher for encrypt or
 * decrypt, and makes a random IV when one is needed. Data moves only in single-part engineDoFinal
 * calls, which apply PKCS5 padding in Java and pass the stored IV on each call. engineWrap and
 * engineUnwrap reuse the algorithm chosen at init through SecureData wrap and
 * Engine.createDataFromWrapped.
 */
package com.selrifen.skb.provider;

import com.selrifen.skb.Cipher;
import com.selrifen.skb.Engine;
import com.selrifen.skb.SecureData;
import com.selrifen.skb.parameters.AesUnwrapParameters;
import com.selrifen.skb.parameters.AesWrapParameters;
import com.selrifen.skb.parameters.CipherParameters;
import com.selrifen.skb.parameters.WrappingParameters;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * SkbCipher implements the SkbProvider Cipher operations. It is instantiated by the
 * Cipher framework.
 */
final class SkbCipher extends CipherSpi {
    /**
     * Algorithms that setRandomIv and the IV-reading engineInit overloads treat as block ciphers,
     * so only these take an IV from a spec or get a random one.
     */
    private static final Set<Algorithm> BLOCK_CIPHERS = new HashSet<>(
            Arrays.asList(Algorithm.AES, Algorithm.DES, Algorithm.DESEDE));
    /**
     * Modes that need an IV; with a block cipher in one of these modes, init either takes the IV
     * from the caller or makes one, and decryption without one fails.
     */
    private static final Set<Mode> MODES_WITH_IV = new HashSet<>(
            Arrays.asList(Mode.CBC, Mode.CTR));

    /**
     * Mode used when the caller's transformation names only the algorithm, as in
     * Cipher.getInstance("AES"), which gives ECB.
     */
    private static final Map<Algorithm, Mode> DEFAULT_MODE_MAP = new HashMap<>();
    private static final Map<Algorithm, Padding> DEFAULT_PADDING_MAP = new HashMap<>();

    private static final List<Integer> AES_KEY_SIZES;

    /**
     * Maps mode, then AES key size in bits, to the engine algorithm; ECB, CBC and CTR are the only
     * modes keyed here, so AES with any other mode finds no entry and setSkbAlgorithm rejects it.
     */
    private static final Map<Mode, Map<Integer, Cipher.CipherAlgorithm>> AES_SKB_ALGORITHM_MAP;
    /**
     * Maps mode, then DES or DESEDE, to the engine algorithm; only ECB and CBC are keyed, so DES
     * in CTR mode is rejected.
     */
    private static final Map<Mode, Map<Algorithm, Cipher.CipherAlgorithm>> DES_SKB_ALGORITHM_MAP;

    static {
        DEFAULT_MODE_MAP.put(Algorithm.AES, Mode.ECB);
        DEFAULT_MODE_MAP.put(Algorithm.DES, Mode.ECB);
        DEFAULT_MODE_MAP.put(Algorithm.DESEDE, Mode.ECB);
        DEFAULT_MODE_MAP.put(Algorithm.ECCELGAMAL, Mode.NONE);
        DEFAULT_MODE_MAP.put(Algorithm.RSA, Mode.NONE);
        DEFAULT_MODE_MAP.put(Algorithm.AESWRAP, Mode.NONE);

        DEFAULT_PADDING_MAP.put(Algorithm.AES, Padding.PKCS5PADDING);
        DEFAULT_PADDING_MAP.put(Algorithm.DES, Padding.PKCS5PADDING);
        DEFAULT_PADDING_MAP.put(Algorithm.DESEDE, Padding.PKCS5PADDING);
        DEFAULT_PADDING_MAP.put(Algorithm.ECCELGAMAL, Padding.NOPADDING);
        DEFAULT_PADDING_MAP.put(Algorithm.RSA, Padding.PKCS1PADDING);
        DEFAULT_PADDING_MAP.put(Algorithm.AESWRAP, Padding.NOPADDING);

        // Allowed AES key sizes in bits, checked against the key's byte size times eight, so a
        // 16-byte key gives 128.
        AES_KEY_SIZES = Arrays.asList(128, 192, 256);

        AES_SKB_ALGORITHM_MAP = new HashMap<>();

        Map<Integer, Cipher.CipherAlgorithm> ecbAlgorithms = new HashMap<>();
        ecbAlgorithms.put(128, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_ECB);
        ecbAlgorithms.put(192, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_192_ECB);
        ecbAlgorithms.put(256, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_256_ECB);

        Map<Integer, Cipher.CipherAlgorithm> cbcAlgorithms = new HashMap<>();
        cbcAlgorithms.put(128, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_CBC);
        cbcAlgorithms.put(192, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_192_CBC);
        cbcAlgorithms.put(256, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_256_CBC);

        Map<Integer, Cipher.CipherAlgorithm> ctrAlgorithms = new HashMap<>();
        ctrAlgorithms.put(128, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_CTR);
        ctrAlgorithms.put(192, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_192_CTR);
        ctrAlgorithms.put(256, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_256_CTR);

        AES_SKB_ALGORITHM_MAP.put(Mode.ECB, ecbAlgorithms);
        AES_SKB_ALGORITHM_MAP.put(Mode.CBC, cbcAlgorithms);
        AES_SKB_ALGORITHM_MAP.put(Mode.CTR, ctrAlgorithms);

        DES_SKB_ALGORITHM_MAP = new HashMap<>();

        Map<Algorithm, Cipher.CipherAlgorithm>desEcbAlgorithms = new HashMap<>();
        desEcbAlgorithms.put(Algorithm.DES, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_DES_ECB);
        desEcbAlgorithms.put(Algorithm.DESEDE, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_TRIPLE_DES_ECB);

        Map<Algorithm, Cipher.CipherAlgorithm>desCbcAlgorithms = new HashMap<>();
        desCbcAlgorithms.put(Algorithm.DES, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_DES_CBC);
        desCbcAlgorithms.put(Algorithm.DESEDE, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_TRIPLE_DES_CBC);

        DES_SKB_ALGORITHM_MAP.put(Mode.ECB, desEcbAlgorithms);
        DES_SKB_ALGORITHM_MAP.put(Mode.CBC, desCbcAlgorithms);
    }

    private final Algorithm algorithm;

    /**
     * Engine algorithm chosen by setSkbAlgorithm at each init; engineWrap and engineUnwrap also
     * pass it to the engine, so they need a completed init.
     */
    private Cipher.CipherAlgorithm skbAlgorithm = null;
    /**
     * Extra engine parameters, set only from an SkbEcParameterSpec and used by createCipher and by
     * ECC ElGamal unwrapping.
     */
    private CipherParameters skbParameters = null;
    /**
     * Engine cipher built by initCipher only for ENCRYPT_MODE and DECRYPT_MODE; wrap and unwrap
     * modes do not create one.
     */
    private Cipher cipher;
    private AlgorithmParameters params;
    /**
     * Key from the last init; its byte size drives algorithm choice and RSA and ECC output sizes.
     */
    private SkbSecureKey key;
    private int opmode;

    private Mode mode;
    private Padding padding;

    /**
     * Block size in bytes set by setSkbAlgorithm: 16 for AES and 8 for DES and DESEDE; it sizes
     * random IVs and PKCS5 padding.
     */
    private int blockSize;

    /**
     * IV for CBC and CTR, cleared by every engineInit and then taken from the caller or generated;
     * it is passed to the engine on each processBuffer call and used for wrapping.
     */
    private byte[] iv;

    /**
     * This is a constructor - we do not support sub-classing SkbCipher.
     */
    SkbCipher(String algorithmName) {
        // The integrity check runs before anything else in the object is set up.
        SkbIntegrity.selfIntegrityChecking();
        //initialise from algorithm name
        algorithm = Algorithm.valueOf(algorithmName.toUpperCase(Locale.ENGLISH));
        // Mode and padding start from the per-algorithm defaults and are only checked against the
        // algorithm later, in init.
        mode = DEFAULT_MODE_MAP.get(algorithm);
        padding = DEFAULT_PADDING_MAP.get(algorithm);
    }

    /**
     * Sets the mode of this cipher.
     */
    @Override
    protected void engineSetMode(final String modeName) throws NoSuchAlgorithmException {
        try {
            // Any failure, including an unknown name or a null argument, is reported as
            // NoSuchAlgorithmException; a known mode that the algorithm cannot use is only
            // rejected at init.
            mode = Mode.valueOf(modeName.toUpperCase(Locale.ENGLISH));
        } catch (Exception e) {
            throw new NoSuchAlgorithmException("Unsupported cipher mode: " + modeName);
        }
    }

    /**
     * Sets the padding mechanism of this cipher.
     */
    @Override
    protected void engineSetPadding(final String paddingName) throws NoSuchPaddingException {
        try {
            // As with modes, a padding that parses but does not suit the algorithm is only
            // rejected when init calls setSkbAlgorithm or verifyAlgorithmAndOpmode.
            padding = Padding.valueOf(paddingName.toUpperCase(Locale.ENGLISH));
        } catch (Exception e) {
            throw new NoSuchPaddingException("Unsupported cipher padding: " + paddingName);
        }
    }

    private String getTransformation() {
        // Uses the enum names, so messages read like "AES/CBC/PKCS5PADDING" rather than the
        // caller's spelling.
        return String.format("%s/%s/%s", algorithm, mode, padding);
    }

    /**
     * Picks the engine algorithm from algorithm, mode, padding and key size, and sets blockSize as
     * a side effect, so it must run before setRandomIv and before any doFinal. Any combination
     * without a match leaves skbAlgorithm null and ends in NoSuchAlgorithmException.
     */
    private void setSkbAlgorithm() throws NoSuchAlgorithmException, InvalidKeyException {
        skbAlgorithm = null;

        switch (algorithm) {
            case AES:
            case DES:
            case DESEDE:
                // The value for AES; the DES branch overwrites it with 8.
                blockSize = 16;
                // The key reports its size in bytes; for example a 24-byte key gives 192 bits,
                // which is valid for AES and DESEDE but not for DES.
                int keySize = key.getSize() * 8;

                if (algorithm == Algorithm.AES && AES_SKB_ALGORITHM_MAP.containsKey(mode)) {
                    if (!AES_KEY_SIZES.contains(keySize)) {
                        throw new InvalidKeyException("Invalid AES key size: " + keySize);
                    }
                    skbAlgorithm = AES_SKB_ALGORITHM_MAP.get(mode).get(keySize);
                } else if ((algorithm == Algorithm.DES || algorithm == Algorithm.DESEDE) &&
                        DES_SKB_ALGORITHM_MAP.containsKey(mode)) {
                    blockSize = 8;

                    // DES needs exactly 64 bits and DESEDE 128 or 192, the two- and three-key
                    // forms.
                    if ((algorithm == Algorithm.DES && keySize != 64) ||
                            (algorithm == Algorithm.DESEDE && (keySize != 128 && keySize != 192))) {
                        throw new InvalidKeyException("Invalid " + algorithm.toString() + " key size: " + keySize);
                    }

                    skbAlgorithm = DES_SKB_ALGORITHM_MAP.get(mode).get(algorithm);
                }
                break;

            case RSA:
                // RSA accepts only NONE or ECB as mode; any other mode leaves the algorithm unset
                // and is reported below.
                if (mode != Mode.NONE && mode != Mode.ECB) {
                    break;
                }

                if (padding == Padding.NOPADDING) {
                    skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA;
                } else if (padding == Padding.PKCS1PADDING) {
                    skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_1_5;
                } else if (padding == Padding.OAEPWITHMD5ANDMGF1PADDING) {
                    skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP_MD5;
                } else if (padding == Padding.OAEPWITHSHA1ANDMGF1PADDING) {
                    skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP;
                } else if (padding == Padding.OAEPWITHSHA224ANDMGF1PADDING) {
                    skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA224;
                } else if (padding == Padding.OAEPWITHSHA256ANDMGF1PADDING) {
                    skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA256;
                } else if (padding == Padding.OAEPWITHSHA384ANDMGF1PADDING) {
                    skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA384;
                } else if (padding == Padding.OAEPWITHSHA512ANDMGF1PADDING) {
                    skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA512;
                }
                break;

            case ECCELGAMAL:
                if (mode == Mode.NONE && padding == Padding.NOPADDING) {
                    skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_ECC_ELGAMAL;
                }
                break;

            case AESWRAP:
                // AESWRAP needs NONE and NOPADDING and an AES-sized key, so a 20-byte key fails
                // with InvalidKeyException even though the algorithm was found.
                if (mode == Mode.NONE && padding == Padding.NOPADDING) {
                    skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_NIST_AES;

                    if (!AES_KEY_SIZES.contains(key.getSize() * 8)) {
                        throw new InvalidKeyException("Invalid AES key size: " + key.getSize() * 8);
                    }
                }
                break;
        }

        if (skbAlgorithm == null) {
            throw new NoSuchAlgorithmException("Unsupported cipher transformation: " + getTransformation());
        }
    }

    /**
     * Checks that the transformation suits the operation mode: encryption allows only AES, DES or
     * DESEDE with NOPADDING or PKCS5PADDING, while decryption also allows RSA, ECC ElGamal and
     * AESWRAP. For wrapping, AES or DESEDE must use NOPADDING or ISO10126PADDING in CBC; for
     * unwrapping, AES or DESEDE may use NOPADDING, or PKCS5PADDING or ISO10126PADDING in any mode
     * except CTR, and RSA, ECC ElGamal and AESWRAP are also accepted. For example
     * AES/CBC/PKCS5Padding passes for unwrap but not for wrap.
     */
    private void verifyAlgorithmAndOpmode() throws NoSuchAlgorithmException, IllegalStateException {
        switch (opmode) {
            case javax.crypto.Cipher.ENCRYPT_MODE:
                if ((!(algorithm == Algorithm.AES || algorithm == Algorithm.DES || algorithm == Algorithm.DESEDE)
                        || !(padding == Padding.NOPADDING || padding == Padding.PKCS5PADDING))) {
                    throw new NoSuchAlgorithmException("Unsupported cipher transformation for ENCRYPT_MODE: " +
                            getTransformation());
                }
                break;

            case javax.crypto.Cipher.DECRYPT_MODE:
                if (!((algorithm == Algorithm.AES || algorithm == Algorithm.DES || algorithm == Algorithm.DESEDE)
                        && (padding == Padding.NOPADDING || padding == Padding.PKCS5PADDING)
                        || algorithm == Algorithm.RSA
                        || algorithm == Algorithm.ECCELGAMAL
                        || algorithm == Algorithm.AESWRAP)) {
                    throw new NoSuchAlgorithmException("Unsupported cipher transformation for DECRYPT_MODE: " +
                            getTransformation());
                }
                break;

            case javax.crypto.Cipher.WRAP_MODE:
                if (!((algorithm == Algorithm.AES || algorithm == Algorithm.DESEDE)
                        && !((padding != Padding.NOPADDING)
                            && (padding != Padding.ISO10126PADDING || mode != Mode.CBC))
                        || algorithm == Algorithm.AESWRAP)) {
                    throw new NoSuchAlgorithmException("Unsupported cipher transformation for WRAP_MODE: " +
                            getTransformation());
                }
                break;

            case javax.crypto.Cipher.UNWRAP_MODE:
                if (!((algorithm == Algorithm.AES || algorithm == Algorithm.DESEDE)
                        && !((padding != Padding.NOPADDING)
                            && (padding != Padding.PKCS5PADDING && padding != Padding.ISO10126PADDING || mode == Mode.CTR))
                        || algorithm == Algorithm.RSA
                        || algorithm == Algorithm.ECCELGAMAL
                        ||algorithm == Algorithm.AESWRAP)) {
                    throw new NoSuchAlgorithmException("Unsupported cipher transformation for UNWRAP_MODE: " +
                            getTransformation());
                }
                break;

            default:
                // Reached for opmode values outside the four Cipher constants; init turns this
                // exception into InvalidKeyException like the others.
                throw new IllegalStateException("Invalid operation mode: " + opmode);
        }
    }

    /**
     * For encrypt and decrypt this creates the engine cipher from the chosen algorithm, parameters
     * and key data; wrap and unwrap only check the key class, because they call the engine
     * directly at wrap or unwrap time.
     */
    private void initCipher() throws Exception {
        switch (opmode) {
            case javax.crypto.Cipher.ENCRYPT_MODE:
                if (key instanceof PrivateKey) {
                    throw new InvalidKeyException("Unsupported encryption key class: " + key.getClass());
                }

                cipher = Engine.createCipher(skbAlgorithm, Cipher.CipherDirection.SKB_CIPHER_DIRECTION_ENCRYPT, 0,
                        skbParameters, key.getSecureData());
                break;

            case javax.crypto.Cipher.DECRYPT_MODE:
                if (key instanceof PublicKey) {
                    throw new InvalidKeyException("Unsupported decryption key class: " + key.getClass());
                }

                cipher = Engine.createCipher(skbAlgorithm, Cipher.CipherDirection.SKB_CIPHER_DIRECTION_DECRYPT, 0,
                        skbParameters, key.getSecureData());
                break;

            case javax.crypto.Cipher.WRAP_MODE:
                if (key instanceof PrivateKey) {
                    throw new InvalidKeyException("Unsupported wrapping key class: " + key.getClass());
                }
                break;

            case javax.crypto.Cipher.UNWRAP_MODE:
                if (key instanceof PublicKey) {
                    throw new InvalidKeyException("Unsupported unwrapping key class: " + key.getClass());
                }
                break;
        }
    }

    /**
     * Runs after the cipher is set up, so blockSize is known. A block cipher in CBC or CTR with no
     * caller IV gets a random one of blockSize bytes for any mode but decryption; decryption
     * without an IV fails with InvalidKeyException.
     */
    private void setRandomIv() throws InvalidKeyException {
        if (iv == null && MODES_WITH_IV.contains(mode)) {
            if (opmode == javax.crypto.Cipher.DECRYPT_MODE || !BLOCK_CIPHERS.contains(algorithm)) {
                throw new InvalidKeyException("No IV specified for decryption");
            } else {
                try {
                    iv = Engine.getRandomBytes(blockSize);
                } catch (Exception e) {
                    throw new RuntimeException("Failed to get Random Bytes from SKB library", e);
                }
            }
        }
    }

    /**
     * Records the key and opmode, then runs algorithm selection, opmode checks and cipher creation
     * in that order, since each uses the state set by the one before; any failure from them is
     * wrapped in InvalidKeyException.
     */
    private void init(int opmode, Key key) throws InvalidKeyException {
        if (!(key instanceof SkbSecureKey)) {
            throw new InvalidKeyException("Unsupported key class: " + key.getClass());
        }

        this.key = (SkbSecureKey) key;
        this.opmode = opmode;

        try {
            setSkbAlgorithm();
            verifyAlgorithmAndOpmode();
            initCipher();
        } catch (Exception e) {
            throw new InvalidKeyException(e);
        }

        setRandomIv();
    }

    /**
     * Initialises this cipher with a key.
     */
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        //we use SKB/eSDK for random number generation
        //rather than the SecureRandom generator passed as a parameter

        iv = null;
        // Without parameters, a CBC or CTR block cipher gets a random IV for encryption and fails
        // for decryption.
        init(opmode, key);
    }

    /**
     * Initialises this cipher with a key and a set of algorithm parameters.
     */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        //we use SKB/eSDK for random number generation
        //rather than the SecureRandom generator passed as a parameter

        iv = null;
        // AlgorithmParameters stored by an earlier init no longer apply.
        params = null;

        // EC parameters from this spec are kept for createCipher and for ECC ElGamal unwrapping.
        if (spec instanceof SkbEcParameterSpec) {
            skbParameters = ((SkbEcParameterSpec) spec).getEccParameters();
        }

        // An IV is read only for block ciphers in CBC or CTR; any other spec type there is
        // rejected, while a null spec leaves iv null so setRandomIv decides.
        if (spec != null && BLOCK_CIPHERS.contains(algorithm) && MODES_WITH_IV.contains(mode)) {
            if (spec instanceof IvParameterSpec) {
                iv = ((IvParameterSpec) spec).getIV();
            } else {
                throw new InvalidAlgorithmParameterException("Failed to find IV parameters");
            }
        }

        init(opmode, key);
    }

    /**
     * Initialises this cipher with a key and a set of algorithm parameters.
     */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        //we use SKB/eSDK for random number generation
        //rather than the SecureRandom generator passed as a parameter

        iv = null;
        // These parameters are kept as given and returned by engineGetParameters.
        this.params = params;
        if (params != null && BLOCK_CIPHERS.contains(algorithm) && MODES_WITH_IV.contains(mode)) {
            try {
                // Any AlgorithmParameters that cannot produce an IvParameterSpec are reported as
                // InvalidAlgorithmParameterException.
                iv = params.getParameterSpec(IvParameterSpec.class).getIV();
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException("Failed to find IV parameters");
            }
        }

        init(opmode, key);
    }

    /**
     * Returns the block size (in bytes).
     */
    @Override
    protected int engineGetBlockSize() {
        // Zero until an init has run setSkbAlgorithm.
        return blockSize;
    }

    /**
     * Returns the initialisation vector (IV).
     */
    @Override
    protected byte[] engineGetIV() {
        return iv;
    }

    /**
     * Returns the key size of the given key object in number of bits.
     * Note that the actual size of the given key object may be unavailable
     * in some implementation.
     *
     * @param key the key object.
     * @return the key size of the given key object.
     * @throws InvalidKeyException if key is invalid.
     */
    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // RSA public keys give the modulus length in bits, for example 2048.
        if (key instanceof RSAPublicKey) {
            return ((RSAPublicKey) key).getModulus().bitLength();
        }

        if (key instanceof ECPublicKey){
            ECParameterSpec params = ((ECPublicKey)key).getParams();
            if (params != null){
                // EC public keys give the field size of their curve; a key without curve
                // parameters makes this throw a RuntimeException.
                return params.getCurve().getField().getFieldSize();
            }

            throw new RuntimeException("No implicitly CA ECC parameters specified in SkbProvider");
        }

        // Secure keys give their byte size times eight; a size of zero or less falls through to
        // InvalidKeyException.
        if (key instanceof SkbSecureKey) {
            int size = ((SkbSecureKey) key).getSize();
            if (size > 0) {
                return 8 * size;
            }
        }

        throw new InvalidKeyException("Unsupported key class: " + key.getClass());
    }

    /**
     * Returns the the length (in bytes) that an output buffer would need to be
     * in order to hold the result of the next doFinal operation,
     * given the input length inputLen (in bytes).
     * This call takes into account padding.
     *
     * @param inputLen the input length (in bytes)
     * @return the required output buffer size (in bytes)
     */
    @Override
    protected int engineGetOutputSize(int inputLen) {
        // Every exception raised here, including the IllegalStateException for an unknown
        // combination, reaches the caller wrapped in a RuntimeException.
        try {
            switch (algorithm) {
                case AES:
                case DES:
                case DESEDE:
                case AESWRAP:
                    // Without padding, or when decrypting, the output is at most the input length,
                    // and the byte[] doFinal trims it to what was written.
                    if (padding == Padding.NOPADDING || opmode == javax.crypto.Cipher.DECRYPT_MODE) {
                        return inputLen;
                    } else if (padding == Padding.PKCS5PADDING || padding == Padding.ISO10126PADDING) {
                        // PKCS5 and ISO10126 always add between 1 and blockSize bytes: 13 bytes
                        // with 16-byte blocks give 16, and 16 bytes give 32.
                        return inputLen + blockSize - (inputLen % blockSize);
                    } else {
                        throw new IllegalStateException("Invalid call to engineGetOutputSize()." +
                                " Please report the issue. Opmode: " + opmode + ", transformation: " + getTransformation());
                    }

                case RSA:
                    // For a 256-byte secure key this is (2048 + 7) / 8 + 1 = 257 bytes.
                    return (engineGetKeySize(key) + 7) / 8 + 1;

                case ECCELGAMAL:
                    return key.getSize();

                default:
                    throw new IllegalStateException("Invalid call to engineGetOutputSize()." +
                            " Please report the issue. Opmode: " + opmode + ", transformation: " + getTransformation());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the parameters used with this cipher.
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        return params;
    }

    /**
     * Multi-part operations are not supported.
     * (Satisfies requirement of this class's superclass)
     */
    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        throw new UnsupportedOperationException("Multi-part encryption/decryption not supported");
    }

    /**
     * Multi-part operations are not supported.
     * (Satisfies requirement of this class's superclass)
     */
    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException {
        throw new UnsupportedOperationException("Multi-part encryption/decryption not supported");
    }

    /**
     * Encrypts or decrypts data in a single-part operation.
     * PKCS5 padding for block ciphers is applied and checked here.
     * (Satisfies requirement of this class's superclass)
     */
    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, IllegalStateException, BadPaddingException {
        // Transformations other than block ciphers with PKCS5PADDING are passed straight to the
        // engine, and the output buffer is trimmed to the bytes written.
        if ((algorithm != Algorithm.AES && algorithm != Algorithm.DES && algorithm != Algorithm.DESEDE)
                || padding != Padding.PKCS5PADDING) {
            byte[] output = new byte[engineGetOutputSize(inputLen)];
            int written = engineDoFinal(input, inputOffset, inputLen, output, 0);

            if (written < output.length) {
                byte[] trimmed = new byte[written];
                System.arraycopy(output, 0, trimmed, 0, written);
                output = trimmed;
            }

            return output;
        } else {
            switch (opmode) {
                case javax.crypto.Cipher.ENCRYPT_MODE:
                    // Encryption pads in Java: 13 bytes with blockSize 16 gain three bytes of
                    // value 3, then the full 16 bytes go to the engine in one call.
                    byte[] padded = new byte[engineGetOutputSize(inputLen)];
                    byte[] result = new byte[padded.length];
                    System.arraycopy(input, inputOffset, padded, 0, inputLen);
                    Arrays.fill(padded, inputLen, padded.length, (byte) (blockSize - (inputLen % blockSize)));
                    engineDoFinal(padded, 0, padded.length, result, 0);
                    return result;

                case javax.crypto.Cipher.DECRYPT_MODE:
                    // Decryption needs whole blocks, so 20 bytes with blockSize 16 are rejected
                    // before the engine is called.
                    if ((inputLen % blockSize) != 0) {
                        throw new IllegalBlockSizeException("last block incomplete in decryption");
                    }
                    byte[] output = new byte[inputLen];
                    engineDoFinal(input, inputOffset, inputLen, output, 0);
                    // The last byte gives the pad length; as a signed byte, values above 127 are
                    // negative and fail the range check, as do zero and anything above blockSize.
                    byte padByte = inputLen == 0 ? 0 : output[output.length - 1];
                    if (padByte > 0 && padByte <= blockSize) {
                        // Every pad byte must equal the pad length; for example 16 bytes ending in
                        // 04 04 04 04 return the first 12.
                        for (int i = inputLen - padByte; i < inputLen; i++) {
                            if (output[i] != padByte) {
                                throw new BadPaddingException("pad block corrupted");
                            }
                        }
                        return Arrays.copyOf(output, inputLen - padByte);
                    } else {
                        throw new BadPaddingException("pad block corrupted");
                    }

                default:
                    throw new IllegalStateException("Invalid opmode for " + algorithm.toString() + " with PKCS5Padding." +
                            " Please report the issue. Opmode: " + opmode);
            }
        }
    }

    /**
     * Encrypts or decrypts data in a single-part operation.
     * (Satisfies requirement of this class's superclass)
     */
    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        try {
            // The stored IV is passed on every call, so this works with what the engine cipher
            // created at init produces; wrap and unwrap modes have no engine cipher to use here.
            return cipher.processBuffer(input, inputOffset, inputLen, iv, output, outputOffset);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps the given SkbSecureKey with this cipher's key.
     * Only AES and DESede keys can be used for wrapping.
     */
    @Override
    protected byte[] engineWrap(Key key) throws InvalidKeyException {

        // The wrapping key comes from the last init, so init in WRAP_MODE must come first.
        SkbSecureKey ourKey = this.key;     // the encryption key to use for wrapping
        SkbSecureKey wrapKey;               // the key to be wrapped

        if (key instanceof SkbSecureKey) {
            wrapKey = (SkbSecureKey) key;
        } else {
            throw new InvalidKeyException("Unsupported wrapping key class: " + key.getClass());
        }

        // The wrapping key's own algorithm name is checked, not the transformation; a name outside
        // the enum makes valueOf throw IllegalArgumentException.
        Algorithm wrappingAlgorithm = Algorithm.valueOf(ourKey.getAlgorithm().toUpperCase(Locale.ENGLISH));

        if (wrappingAlgorithm != Algorithm.AES && wrappingAlgorithm != Algorithm.DESEDE) {
            throw new InvalidKeyException("Unsupported wrapping key algorithm: " + ourKey.getAlgorithm());
        }

        //create wrap parameters only if an IV is set
        AesWrapParameters parameters = (iv == null)? null: new AesWrapParameters(iv);

        byte[] wrapped;
        try {
            // The key to be wrapped does the wrapping with the algorithm chosen at init, the IV
            // when one is set, and the init key's data.
            wrapped = wrapKey.getSecureData().wrap(skbAlgorithm, parameters, ourKey.getSecureData());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return wrapped;
    }

    /**
     * Compares the caller's Cipher key-type constant with the type the wrapped algorithm needs,
     * such as SECRET_KEY for AES.
     */
    private void verifyCipherType(int expected, int actual) throws InvalidKeyException {
        //we just verify the type (Public/Private/Secret)
        if (expected != actual) {
            throw new InvalidKeyException("Invalid unwrap key type: " + actual);
        }
    }


    /**
     * Algorithm names accepted by the constructor, matched after upper-casing.
     */
    enum Algorithm {
        AES, DES, DESEDE, RSA, ECCELGAMAL, AESWRAP
    }

    /**
     * Unwraps a previously wrapped key and returns it as an SkbSecretKey
     * or, for RSA and EC keys, as an SkbPrivateKey.
     */
    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String algorithmName, int keyType)
            throws InvalidKeyException, NoSuchAlgorithmException {

        SkbKeys.KeyAlgorithm wrappedAlgorithm;
        try {
            // Unlike the constructor, this matches the name exactly with no case change, so it
            // must be spelled as a KeyAlgorithm constant.
            wrappedAlgorithm = SkbKeys.KeyAlgorithm.valueOf(algorithmName);
        } catch (Exception e) {
            throw new NoSuchAlgorithmException("Unsupported wrapped key algorithm: " + algorithmName);
        }

        SecureData.DataType dataType;
        SecureData.DataFormat dataFormat;
        // Each wrapped algorithm fixes the key type the caller must ask for and the engine data
        // type and format: raw bytes for symmetric keys, ECC binary for EC keys and PKCS8 for RSA.
        switch (wrappedAlgorithm) {
            case AES128:
            case AES192:
            case AES256:
            case AES:
            case DES:
            case DESede:
            case DESede2:
                verifyCipherType(javax.crypto.Cipher.SECRET_KEY, keyType);
                dataType = SecureData.DataType.SKB_DATA_TYPE_BYTES;
                dataFormat = SecureData.DataFormat.SKB_DATA_FORMAT_RAW;
                break;

            case EC:
            case ECDSA:
            case ECDH:
                verifyCipherType(javax.crypto.Cipher.PRIVATE_KEY, keyType);
                dataType = SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY;
                dataFormat = SecureData.DataFormat.SKB_DATA_FORMAT_ECC_BINARY;
                break;

            case RSA:
                verifyCipherType(javax.crypto.Cipher.PRIVATE_KEY, keyType);
                dataType = SecureData.DataType.SKB_DATA_TYPE_RSA_PRIVATE_KEY;
                dataFormat = SecureData.DataFormat.SKB_DATA_FORMAT_PKCS8;
                break;

            default:
                throw new NoSuchAlgorithmException("Unsupported wrapped key algorithm: " + algorithmName);
        }

        WrappingParameters parameters = null;

        // AES or DESEDE in ECB or CBC unwrap with an explicit padding type, both PKCS5 and
        // ISO10126 mapping to the XMLENC form; ECC ElGamal passes the parameters from init, and
        // other cases pass null.
        if ((algorithm == Algorithm.AES || algorithm == Algorithm.DESEDE)
                && (mode == Mode.ECB || mode == Mode.CBC)) {
            if (padding == Padding.ISO10126PADDING || padding == Padding.PKCS5PADDING) {
                parameters = new AesUnwrapParameters(Cipher.CbcPadding.SKB_CBC_PADDING_TYPE_XMLENC);
            } else if (padding == Padding.NOPADDING) {
                parameters = new AesUnwrapParameters(Cipher.CbcPadding.SKB_CBC_PADDING_TYPE_NONE);
            }
        } else if (algorithm == Algorithm.ECCELGAMAL) {
            parameters = (WrappingParameters)skbParameters;
        }

        SecureData data = null;
        try {
            // The engine unwraps with the init key and algorithm, then SkbKeys adjusts the result
            // for the wrapped algorithm.
            data = SkbKeys.adjustSecureData(wrappedAlgorithm,
                    Engine.createDataFromWrapped(wrappedKey, dataType, dataFormat, skbAlgorithm, parameters,
                            this.key.getSecureData()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        //we return SkbPrivateKey for RSA and EC private keys
        if (wrappedAlgorithm == SkbKeys.KeyAlgorithm.RSA ||
                                SkbKeys.isEC(wrappedAlgorithm)) {
            return new SkbPrivateKey(SkbKeys.getAlgoTypeStr(wrappedAlgorithm), data);
        } else {
            return new SkbSecretKey(SkbKeys.getAlgoTypeStr(wrappedAlgorithm), data);
        }
    }

    /**
     * Padding names accepted by engineSetPadding after upper-casing; which ones work depends on
     * algorithm and operation mode.
     */
    private enum Padding {
        NOPADDING, ISO10126PADDING, PKCS1PADDING, PKCS5PADDING,
        OAEPWITHMD5ANDMGF1PADDING, OAEPWITHSHA1ANDMGF1PADDING, OAEPWITHSHA224ANDMGF1PADDING,
        OAEPWITHSHA256ANDMGF1PADDING, OAEPWITHSHA384ANDMGF1PADDING, OAEPWITHSHA512ANDMGF1PADDING
    }

    /**
     * NONE is the default for RSA, ECC ElGamal and AESWRAP; ECB is also accepted for RSA.
     */
    private enum Mode {
        NONE, CBC, CTR, ECB
    }
}
