/*
 * Adapts the native engine reached through Engine to the javax.crypto.CipherSpi contract.
 * javax.crypto.Cipher builds an instance from an algorithm name, may set mode and padding, and
 * must call an engineInit overload before doFinal, wrap or unwrap. Each init clears the IV, reads
 * any IV or EC parameters, then runs a fixed chain: setSkbAlgorithm picks the engine algorithm,
 * verifyAlgorithmAndOpmode checks it against the operation, initCipher creates the engine Cipher
 * for encryption or decryption, and setRandomIv supplies a missing CBC/CTR IV. The one-shot
 * doFinal, wrap and unwrap calls read the key, engine algorithm, IV and parameters that init left
 * in fields; partial updates are refused.
 */
package com.selrifen.skb.provider;

import com.selrifen.skb.Cipher;
import com.selrifen.skb.Engine;
import com.selrifen.skb.SecureData;
import com.selrifen.skb.parameters.AesUnwrapParameters;
import com.selrifen.skb.parameters.AesWrapParameters;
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

import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * SkbCipherSpi is a crypto plugin of SKB for Java, which provides {@code javax.crypto.CipherSpi} implementation for:
 * <ul>
 * <li>AES: MODE: ECB, CBC, CTR, CMLA / PADDING: NOPADDING, ISO10126PADDING (CBC only)</li>
 * <li>DES: MODE: ECB, CBC / PADDING: NOPADDING</li>
 * <li>Triple DES: MODE: ECB, CBC / PADDING: NOPADDING</li>
 * <li>RSA: MODE: NONE, ECB, CMLA / PADDING: NOPADDING, PKCS1PADDING, OAEPWITHMD5ANDMGF1PADDING, OAEPWITHSHA1ANDMGF1PADDING,
 * OAEPWITHSHA224ANDMGF1PADDING, OAEPWITHSHA256ANDMGF1PADDING, OAEPWITHSHA384ANDMGF1PADDING, OAEPWITHSHA512ANDMGF1PADDING</li>
 * <li>ECCELGAMAL: MODE: NONE / PADDING: NOPADDING</li>
 * <li>AESWRAP: MODE: NONE / PADDING: NOPADDING</li>
 * </ul>
 */
final class SkbCipherSpi extends javax.crypto.CipherSpi {

    /**
     * Parsed from the uppercased name given to the constructor; it is fixed for the life of the
     * instance.
     */
    static enum Algo {
        AES, DES, DESEDE, RSA, ECCELGAMAL, AESWRAP
    }
    private enum Mode {
        NONE, CBC, CTR, ECB, CMLA
    }

    /**
     * PKCS5PADDING is accepted by engineSetPadding, but no branch of setSkbAlgorithm maps it, so
     * any init with it fails.
     */
    private enum Pad {
        NOPADDING,
        ISO10126PADDING,
        PKCS1PADDING,
        PKCS5PADDING,
        OAEPWITHMD5ANDMGF1PADDING,
        OAEPWITHSHA1ANDMGF1PADDING,
        OAEPWITHSHA224ANDMGF1PADDING,
        OAEPWITHSHA256ANDMGF1PADDING,
        OAEPWITHSHA384ANDMGF1PADDING,
        OAEPWITHSHA512ANDMGF1PADDING
    }

    /**
     * Only these get a block size, and only these take an IV from init or a generated one in CBC
     * or CTR.
     */
    private static final Set<Algo> BLOCK_CIPHERS = new HashSet<Algo>(Arrays.asList(Algo.AES, Algo.DES, Algo.DESEDE));
    private static final Set<Mode> MODES_WITH_IV = new HashSet<Mode>(Arrays.asList(Mode.CBC, Mode.CTR));

    /**
     * Used when the transformation names only the algorithm, e.g. "RSA" acts as
     * RSA/NONE/PKCS1PADDING and "AES" as AES/ECB/NOPADDING.
     */
    private static final Map<Algo, Mode> DEFAULT_MODE_MAP = new HashMap<Algo, Mode>();
    private static final Map<Algo, Pad> DEFAULT_PADDING_MAP = new HashMap<Algo, Pad>();
    static {
        DEFAULT_MODE_MAP.put(Algo.AES,          Mode.ECB);
        DEFAULT_MODE_MAP.put(Algo.DES,          Mode.ECB);
        DEFAULT_MODE_MAP.put(Algo.DESEDE,       Mode.ECB);
        DEFAULT_MODE_MAP.put(Algo.ECCELGAMAL,   Mode.NONE);
        DEFAULT_MODE_MAP.put(Algo.RSA,          Mode.NONE);
        DEFAULT_MODE_MAP.put(Algo.AESWRAP,      Mode.NONE);

        DEFAULT_PADDING_MAP.put(Algo.AES,         Pad.NOPADDING);
        DEFAULT_PADDING_MAP.put(Algo.DES,         Pad.NOPADDING);
        DEFAULT_PADDING_MAP.put(Algo.DESEDE,      Pad.NOPADDING);
        DEFAULT_PADDING_MAP.put(Algo.ECCELGAMAL,  Pad.NOPADDING);
        DEFAULT_PADDING_MAP.put(Algo.RSA,         Pad.PKCS1PADDING);
        DEFAULT_PADDING_MAP.put(Algo.AESWRAP,     Pad.NOPADDING);
    }

    private static final List<Integer> AES_KEY_SIZES = Arrays.asList(128, 192, 256);
    /**
     * Keyed by mode, then by AES key length in bits; CMLA has no entry because its engine
     * algorithm does not depend on key length.
     */
    private static final Map<Mode, Map<Integer, Cipher.CipherAlgorithm>> AES_SKB_ALGORITHM_MAP;

    static {
        AES_SKB_ALGORITHM_MAP = new HashMap<Mode, Map<Integer, Cipher.CipherAlgorithm>>();

        Map<Integer, Cipher.CipherAlgorithm> aesEcbMap = new HashMap<Integer, Cipher.CipherAlgorithm>();
        aesEcbMap.put(128, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_ECB);
        aesEcbMap.put(192, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_192_ECB);
        aesEcbMap.put(256, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_256_ECB);

        Map<Integer, Cipher.CipherAlgorithm> aesCbcMap = new HashMap<Integer, Cipher.CipherAlgorithm>();
        aesCbcMap.put(128, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_CBC);
        aesCbcMap.put(192, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_192_CBC);
        aesCbcMap.put(256, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_256_CBC);

        Map<Integer, Cipher.CipherAlgorithm> aesCtrMap = new HashMap<Integer, Cipher.CipherAlgorithm>();
        aesCtrMap.put(128, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_CTR);
        aesCtrMap.put(192, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_192_CTR);
        aesCtrMap.put(256, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_256_CTR);

        AES_SKB_ALGORITHM_MAP.put(Mode.ECB, aesEcbMap);
        AES_SKB_ALGORITHM_MAP.put(Mode.CBC, aesCbcMap);
        AES_SKB_ALGORITHM_MAP.put(Mode.CTR, aesCtrMap);
    }

    private final Algo algorithm;
    /**
     * Chosen anew by setSkbAlgorithm on every init; wrap and unwrap also pass it to the engine.
     */
    private Cipher.CipherAlgorithm skbAlgorithm;
    /**
     * Set only when init receives an SkbEcParameterSpec; any other init leaves the previous value
     * in place.
     */
    private com.selrifen.skb.parameters.CipherParameters skbParameters;
    /**
     * Created by initCipher only for encryption and decryption; wrap and unwrap do not use it.
     */
    private Cipher cipher;

    private AlgorithmParameters params;
    private SkbSecureKey key;
    /**
     * One of the javax.crypto.Cipher mode constants; verifyAlgorithmAndOpmode rejects any other
     * value.
     */
    private int opmode;

    private Mode mode;
    private Pad padding;
    /**
     * Assigned only for AES (16) and DES or DESEDE (8), so it stays 0 for the other algorithms and
     * before the first init.
     */
    private int blockSize;
    /**
     * Passed to the engine on every doFinal, so repeated doFinal calls after one init reuse the
     * same IV.
     */
    private byte[] iv;

    SkbCipherSpi(String algo) {

        //self integrity checking
        SkbIntegrity.selfIntegrityChecking();
        this.skbAlgorithm = null;
        this.skbParameters = null;
        // Locale.ENGLISH keeps the uppercasing locale-independent; a name that is not an Algo
        // constant makes valueOf throw IllegalArgumentException.
        this.algorithm = Algo.valueOf(algo.toUpperCase(Locale.ENGLISH));
        // These defaults hold until javax.crypto.Cipher calls engineSetMode or engineSetPadding
        // for a full transformation string.
        this.mode = DEFAULT_MODE_MAP.get(algorithm);
        this.padding = DEFAULT_PADDING_MAP.get(algorithm);
    }

    private String getTransformation() {
        return String.format("%s/%s/%s", algorithm, mode, padding);
    }

    /**
     * Needs key to be set first, because the AES branch reads its size; any combination that no
     * branch matches leaves skbAlgorithm null and ends in NoSuchAlgorithmException.
     */
    private void setSkbAlgorithm() throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException {

        skbAlgorithm = null;

        switch (algorithm) {

        case AES:
            blockSize = 16;
            if (AES_SKB_ALGORITHM_MAP.containsKey(mode)) {
                // In ECB, CBC or CTR only NOPADDING passes, plus ISO10126PADDING in CBC; e.g.
                // AES/CTR/ISO10126PADDING throws NoSuchPaddingException here.
                if (padding != Pad.NOPADDING
                        && (mode != Mode.CBC || padding != Pad.ISO10126PADDING)) {
                    throw new NoSuchPaddingException(
                            "Unsupported padding for AES transformation: " + getTransformation());
                }
                // Size is in bytes: a 24-byte key gives 192 bits and so AES_192 in the chosen
                // mode, while a 20-byte key gives 160 and is rejected.
                int keyBits = key.getSize() * 8;
                if (AES_KEY_SIZES.contains(keyBits)) {
                    skbAlgorithm = AES_SKB_ALGORITHM_MAP.get(mode).get(keyBits);
                } else {
                    throw new InvalidKeyException("Invalid AES key size: " + keyBits);
                }
            } else if (mode == Mode.CMLA && padding == Pad.NOPADDING) {
                skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_CMLA;
            }
            break;
        case DES:
            blockSize = 8;
            if (mode == Mode.ECB && padding == Pad.NOPADDING) {
                skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_DES_ECB;
            } else if (mode == Mode.CBC && padding == Pad.NOPADDING) {
                skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_DES_CBC;
            }
            break;
        case DESEDE:
            blockSize = 8;
            if (mode == Mode.ECB && padding == Pad.NOPADDING) {
                skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_TRIPLE_DES_ECB;
            } else if (mode == Mode.CBC && padding == Pad.NOPADDING) {
                skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_TRIPLE_DES_CBC;
            }
            break;
        case ECCELGAMAL:
            if (mode == Mode.NONE && padding == Pad.NOPADDING) {
                skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_ECC_ELGAMAL;
            }
            break;
        case RSA:
            if (mode == Mode.CMLA && padding == Pad.NOPADDING) {
                skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_CMLA;
            } else if ((mode == Mode.NONE || mode == Mode.ECB)) {
            	if (padding == Pad.NOPADDING) {
                    skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA;
                } else if (padding == Pad.PKCS1PADDING) {
                    skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_1_5;
                } else if (padding == Pad.OAEPWITHMD5ANDMGF1PADDING) {
                    skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP_MD5;
                } else if (padding == Pad.OAEPWITHSHA1ANDMGF1PADDING) {
                    skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP;
                } else if (padding == Pad.OAEPWITHSHA224ANDMGF1PADDING) {
                    skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA224;
                } else if (padding == Pad.OAEPWITHSHA256ANDMGF1PADDING) {
                    skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA256;
                } else if (padding == Pad.OAEPWITHSHA384ANDMGF1PADDING) {
                    skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA384;
                } else if (padding == Pad.OAEPWITHSHA512ANDMGF1PADDING) {
                    skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA512;
                }
            }
            break;
        case AESWRAP:
            if (mode == Mode.NONE && padding == Pad.NOPADDING) {
                skbAlgorithm = Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_NIST_AES;
            }
        }

        if (skbAlgorithm == null) {
            throw new NoSuchAlgorithmException("Unsupported cipher transformation: " + getTransformation());
        }
    }

	/**
	 * Runs after setSkbAlgorithm, so DES and DESEDE reaching here already have NOPADDING and AES
	 * with ISO10126PADDING is already in CBC.
	 */
	private void verifyAlgorithmAndOpmode() throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException {

		switch (opmode) {

		case javax.crypto.Cipher.ENCRYPT_MODE:
			// Encryption allows only DES, DESEDE and unpadded AES, CMLA included; RSA, ECCELGAMAL
			// and AESWRAP cannot encrypt.
			if (!(algorithm == Algo.DES
					|| algorithm == Algo.DESEDE
					|| (algorithm == Algo.AES && padding == Pad.NOPADDING))) {
				throw new NoSuchAlgorithmException("Unsupported cipher transformation for ENCRYPT_MODE: "
						+ getTransformation());
	        }
	        break;

		// Decryption excludes AES in CMLA or with padding and RSA in CMLA; every other algorithm
		// is allowed.
		case javax.crypto.Cipher.DECRYPT_MODE:
			if (!(algorithm == Algo.DES
					|| algorithm == Algo.DESEDE
					|| (algorithm == Algo.AES && mode != Mode.CMLA && padding == Pad.NOPADDING)
					|| (algorithm == Algo.RSA && mode != Mode.CMLA)
					|| algorithm == Algo.ECCELGAMAL
					|| algorithm == Algo.AESWRAP)) {
				throw new NoSuchAlgorithmException("Unsupported cipher transformation for DECRYPT_MODE: "
						+ getTransformation());
			}
			break;

		// Wrapping needs AES/CBC/ISO10126PADDING or AESWRAP, matching the two engine algorithms
		// engineWrap can use.
		case javax.crypto.Cipher.WRAP_MODE:
			if (!(algorithm == Algo.AES && padding == Pad.ISO10126PADDING)
					&& algorithm != Algo.AESWRAP) {
				throw new NoSuchAlgorithmException("Unsupported cipher transformation for WRAP_MODE: "
						+ getTransformation());
			}
			break;

		// Of the six algorithms only DES and DESEDE fail this test.
		case javax.crypto.Cipher.UNWRAP_MODE:
			if (algorithm != Algo.AES
					&& algorithm != Algo.RSA
					&& skbAlgorithm != Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_CMLA
					&& algorithm != Algo.ECCELGAMAL
					&& algorithm != Algo.AESWRAP) {
				throw new NoSuchAlgorithmException("Unsupported cipher transformation for UNWRAP_MODE: "
						+ getTransformation());
			}
			break;

		// init wraps this, like the checked exceptions above, in an InvalidKeyException.
		default:
			throw new IllegalStateException("Invalid operation mode: " + opmode);
		}
	}

    /**
     * Encryption and decryption get an engine Cipher with flags 0, the optional EC parameters and
     * the key's secure data; wrap and unwrap only check the key class here and work on the key
     * directly later.
     */
    private void initCipher() throws Exception {
        switch (opmode) {
            case javax.crypto.Cipher.ENCRYPT_MODE:
                if (key instanceof PrivateKey) {
                    throw new InvalidKeyException("Unsupported encryption key class: " + key.getClass());
                }
                cipher = Engine.createCipher(skbAlgorithm, Cipher.CipherDirection.SKB_CIPHER_DIRECTION_ENCRYPT, 0, skbParameters, key.getSecureData());
                break;
            case javax.crypto.Cipher.DECRYPT_MODE:
                if (key instanceof PublicKey) {
                    throw new InvalidKeyException("Unsupported decryption key class: " + key.getClass());
                }
                cipher = Engine.createCipher(skbAlgorithm, Cipher.CipherDirection.SKB_CIPHER_DIRECTION_DECRYPT, 0, skbParameters, key.getSecureData());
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
     * Runs after initCipher, which is safe because the IV is not given to the engine until doFinal
     * or wrap.
     */
    private void setRandomIv() throws InvalidKeyException {
        if (iv == null && MODES_WITH_IV.contains(mode)) {
            // Decryption cannot invent an IV, so CBC or CTR decryption without one from init
            // fails.
            if (opmode == javax.crypto.Cipher.DECRYPT_MODE || !BLOCK_CIPHERS.contains(algorithm)) {
                throw new InvalidKeyException("No IV specified for decryption");
            }
            try {
                // e.g. 16 random bytes for AES or 8 for DES; the caller must read them with getIV
                // to be able to decrypt.
                iv = Engine.getRandomBytes(blockSize);
            } catch (Exception e) {
                throw new RuntimeException("Failed to get Random Bytes from SKB library", e);
            }
        }
    }

    /**
     * Any failure before setRandomIv is rethrown as InvalidKeyException, the only checked
     * exception the engineInit overloads share.
     */
    private void init(int mode, Key key) throws InvalidKeyException {

        if (key instanceof SkbSecureKey) {
            // Key and opmode must be stored before the checks below, which read both fields.
            this.key = (SkbSecureKey) key;
            this.opmode = mode;
            try {
                setSkbAlgorithm();
                verifyAlgorithmAndOpmode();
                initCipher();
            } catch (Exception e) {
                throw new InvalidKeyException(e);
            }
            setRandomIv();
        } else {
            throw new InvalidKeyException("Unsupported key class: " + key.getClass());
        }
    }

    /**
     * Throws when the caller's key type differs from the type the wrapped algorithm requires.
     */
    private void verifyCipherType(int unwrapType, int cipher) throws InvalidKeyException {
        if (unwrapType != cipher) {
            throw new InvalidKeyException("Invalid unwrap key type: " + cipher);
        }
    }

    /**
     * Only the name is checked here, e.g. "cbc" becomes CBC; whether it suits the algorithm is
     * decided at init, and a null name also ends in NoSuchAlgorithmException.
     */
    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        try {
            this.mode = Mode.valueOf(mode.toUpperCase(Locale.ENGLISH));
        } catch (Exception e) {
            throw new NoSuchAlgorithmException("Unsupported cipher mode: " + mode);
        }
    }

    /**
     * An accepted name can still fail at init if setSkbAlgorithm has no mapping for it.
     */
    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        try {
            this.padding = Pad.valueOf(padding.toUpperCase(Locale.ENGLISH));
        } catch (Exception e) {
            throw new NoSuchPaddingException("Unsupported cipher padding: " + padding);
        }
    }

    /**
     * Without a spec a CBC or CTR block cipher gets a random IV for encryption and fails for
     * decryption.
     */
    @Override
    protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {

        // params is not cleared here, so engineGetParameters keeps returning what an earlier
        // AlgorithmParameters init stored.
        iv = null;
        init(mode, key);
    }

    @Override
    protected void engineInit(int mode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {

        iv = null;
        // AlgorithmParameters stored by an earlier init no longer apply.
        params = null;
        // These EC parameters feed the engine Cipher and, for ECCELGAMAL, later serve as unwrap
        // parameters.
        if (spec instanceof SkbEcParameterSpec) {
            skbParameters = ((SkbEcParameterSpec) spec).getEccParameters();
        }

        // For CBC or CTR block ciphers, the IV is read from the spec, and a non-null spec that is
        // not an IvParameterSpec is rejected.
        if (spec != null && BLOCK_CIPHERS.contains(algorithm) && MODES_WITH_IV.contains(this.mode)) {
            if (spec instanceof javax.crypto.spec.IvParameterSpec ) {
                javax.crypto.spec.IvParameterSpec ivSpec = (javax.crypto.spec.IvParameterSpec) spec;
                iv = ivSpec.getIV();
            } else {
                throw new InvalidAlgorithmParameterException("Failed to find IV parameters");
            }
        }

        // A null spec leaves iv null, so setRandomIv decides as in the overload without a spec.
        init(mode, key);
    }

    @Override
    protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {

        iv = null;
        // Stored and returned by engineGetParameters until a later init with an
        // AlgorithmParameterSpec clears it.
        this.params = params;

        // The IV is read only for CBC or CTR block ciphers; for other modes the parameters are
        // just stored.
        if (params != null && BLOCK_CIPHERS.contains(algorithm) && MODES_WITH_IV.contains(this.mode)) {
            try {
                iv = params.getParameterSpec(javax.crypto.spec.IvParameterSpec.class).getIV();
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException("Failed to find IV parameters");
            }
        }

        init(mode, key);
    }

    /**
     * 16 for AES and 8 for DES or DESEDE once initialized, otherwise 0.
     */
    @Override
    protected int engineGetBlockSize() {
        return blockSize;
    }

    /**
     * Returns the field itself, null until an init supplies or generates an IV.
     */
    @Override
    protected byte[] engineGetIV() {
        return iv;
    }

    /**
     * RSA public keys give the modulus bit length, EC public keys the curve field size (256 for a
     * 256-bit curve) and engine keys their byte size times 8; a size of 0 or less, or any other
     * class, is rejected.
     */
    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {

        if (key instanceof RSAPublicKey) {
            return ((RSAPublicKey) key).getModulus().bitLength();
        } else if (key instanceof ECPublicKey) {
        	ECParameterSpec params = ((ECPublicKey) key).getParams();
        	if (params == null) {
        		throw new RuntimeException("No implicitly CA ECC parameters specified in SkbProvider");
        	}
            return params.getCurve().getField().getFieldSize();
        } else if (key instanceof SkbSecureKey) {
            int size = ((SkbSecureKey) key).getSize();
            if (size > 0) {
                return size * 8;
            }
        }
        throw new InvalidKeyException("Unsupported key class: " + key.getClass());
    }

    /**
     * For padded encryption a full block is always added when the input is aligned, e.g. 20 bytes
     * with a 16-byte block give pad 12 and 32, while 32 bytes give 48.
     */
    @Override
    protected int engineGetOutputSize(int inputLen) {

        try {
            switch (algorithm) {
                case AES:
                case DES:
                case DESEDE:
                case AESWRAP:
                	// Padded decryption returns the input length as an upper bound, since removing
                	// padding only shortens the output.
                	if (padding != Pad.NOPADDING) {
                		if (opmode == javax.crypto.Cipher.DECRYPT_MODE) {
                			return inputLen;
                		}
                        int pad = blockSize - (inputLen % blockSize);
                        return inputLen + pad;
                	}
	                return inputLen;
                // this.key is always an SkbSecureKey, so this is bytes times 8 rounded back to
                // bytes; a 256-byte key gives 2048 bits, then 256, plus one for 257.
                case RSA:
                    int keySize = this.engineGetKeySize(this.key);
                    int keySizeByte = (keySize + 7) / 8;
                    return keySizeByte + 1;
                // The ECC ElGamal output length is taken as the key's size in bytes.
                case ECCELGAMAL:
                    return this.key.getSize();
                default:
                    throw new IllegalStateException("Invalid call to engineGetOutputSize(). Please report the issue. Opmode: " + opmode + ", transformation: " + getTransformation());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only an init with AlgorithmParameters sets this; a generated IV is never turned into
     * parameters, so callers get it from getIV.
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        return params;
    }

    /**
     * The engine runs each operation in one call, so the whole message must be passed to doFinal.
     */
    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        //Multiple part encryption/decryption is not supported
        throw new UnsupportedOperationException("Multi-part encryption/decryption not supported");
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException {
        //Multiple part encryption/decryption is not supported
        throw new UnsupportedOperationException("Multi-part encryption/decryption not supported");
    }

    /**
     * Allocates engineGetOutputSize bytes and, if the engine writes fewer, returns a copy trimmed
     * to the count it reports.
     */
    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {

        int outputSize = engineGetOutputSize(inputLen);
        byte[] output = new byte[outputSize];

        int realOutSize = engineDoFinal(input, inputOffset, inputLen, output, 0);

        if (realOutSize < outputSize) {
			byte[] retval = output;
			output = new byte[realOutSize];
			System.arraycopy(retval, 0, output, 0, realOutSize);
		}

        return output;
    }

    /**
     * Needs a prior encryption or decryption init, since cipher is created only there; engine
     * exceptions become RuntimeException.
     */
    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        try {
            return cipher.processBuffer(input, inputOffset, inputLen, iv, output, outputOffset);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps the given SKB key with the AES key this cipher was initialized with.
     * The current IV is used as wrapping parameter unless the mode is CTR.
     */
    @Override
    protected byte[] engineWrap(Key key) throws InvalidKeyException {

        // The key from init wraps; the argument is the key being wrapped.
        SkbSecureKey wrappingKey = this.key;

        if (key instanceof SkbSecureKey) {
            SkbSecureKey skbKey = (SkbSecureKey) key;

            // The wrapping key's own algorithm name must be AES, whatever transformation was
            // chosen; a name that is not an Algo constant makes valueOf throw
            // IllegalArgumentException.
            Algo wrappingAlgo = Algo.valueOf(wrappingKey.getAlgorithm().toUpperCase(Locale.ENGLISH));

            if (Algo.AES != wrappingAlgo) {
                throw new InvalidKeyException("Unsupported wrapping key algorithm: " + wrappingKey.getAlgorithm());
            }

            AesWrapParameters wrapParams = null;
            // CTR ignores the IV, and ECB or AESWRAP init leaves it null, so in those cases the
            // engine gets no wrap parameters.
            if (iv != null && mode != Mode.CTR) {
                wrapParams = new AesWrapParameters(iv);
            }

            try {
                // skbAlgorithm from init decides the scheme, e.g. AES_128_CBC for
                // AES/CBC/ISO10126PADDING with a 16-byte key, or NIST_AES for AESWRAP.
                return skbKey.getSecureData().wrap(skbAlgorithm, wrapParams, wrappingKey.getSecureData());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            throw new InvalidKeyException("Unsupported wrapping key class: " + key.getClass());
        }
    }

    /**
     * Unwraps a key of the given algorithm with the key this cipher was initialized with.
     *
     * @param cipherType : must be {@link javax.crypto.Cipher#SECRET_KEY} for AES/DES keys and
     *                     {@link javax.crypto.Cipher#PRIVATE_KEY} for EC and RSA keys
     */
    @Override
    protected Key engineUnwrap(byte[] wrapped, String wrappedKeyAlgorithm, int cipherType)
            throws InvalidKeyException, NoSuchAlgorithmException {

        // Unlike the other name lookups there is no uppercasing here, so the name must match an
        // SkbSlicing.Algo constant exactly; otherwise valueOf throws IllegalArgumentException.
        SkbSlicing.Algo wrappedAlgo = SkbSlicing.Algo.valueOf(wrappedKeyAlgorithm);

        SecureData.DataType keyType;
		SecureData.DataFormat keyFmt;
		switch (wrappedAlgo) {
		case AES128:
		case AES192:
		case AES256:
		case AES:
		case DES:
			verifyCipherType(cipherType, javax.crypto.Cipher.SECRET_KEY);
			keyType = SecureData.DataType.SKB_DATA_TYPE_BYTES;
			keyFmt = SecureData.DataFormat.SKB_DATA_FORMAT_RAW;
			break;
		case EC:
		case ECDH:
		case ECDSA:
			verifyCipherType(cipherType, javax.crypto.Cipher.PRIVATE_KEY);
			keyType = SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY;
			keyFmt = SecureData.DataFormat.SKB_DATA_FORMAT_ECC_BINARY;
			break;
		case RSA:
			verifyCipherType(cipherType, javax.crypto.Cipher.PRIVATE_KEY);
			keyType = SecureData.DataType.SKB_DATA_TYPE_RSA_PRIVATE_KEY;
			keyFmt = SecureData.DataFormat.SKB_DATA_FORMAT_PKCS8;
			break;
		default:
			throw new NoSuchAlgorithmException("Unsupported wrapped key algorithm: " + wrappedKeyAlgorithm);
		}

		// Wrapped RSA keys never get unwrap parameters; the rest get a CBC padding type for
		// AES/CBC, the init EC parameters for ECCELGAMAL, or none.
		WrappingParameters wrapParams = null;
		if (wrappedAlgo != SkbSlicing.Algo.RSA) {
			if (algorithm == Algo.AES && mode == Mode.CBC) {
				if (padding == Pad.ISO10126PADDING) {
					wrapParams = new AesUnwrapParameters(Cipher.CbcPadding.SKB_CBC_PADDING_TYPE_XMLENC);
				} else if (padding == Pad.NOPADDING) {
					wrapParams = new AesUnwrapParameters(Cipher.CbcPadding.SKB_CBC_PADDING_TYPE_NONE);
				}
			} else if (algorithm == Algo.ECCELGAMAL) {
				wrapParams = (WrappingParameters) skbParameters;
			}
		}

		SecureData secureData = null;
		try {
			secureData = Engine.createDataFromWrapped(wrapped, keyType, keyFmt, skbAlgorithm, wrapParams,
					key.getSecureData());
			// The SkbSlicing adjustment runs only for unpadded transformations other than AESWRAP.
			if (algorithm != Algo.AESWRAP && padding == Pad.NOPADDING) {
				secureData = SkbSlicing.adjustSecureData(wrappedAlgo, secureData);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// RSA and EC families come back as private keys, everything else as secret keys, both
		// typed by SkbSlicing.getAlgoTypeStr.
		if (wrappedAlgo == SkbSlicing.Algo.RSA || SkbSlicing.isEC(wrappedAlgo)) {
			return new SkbPrivateKey(SkbSlicing.getAlgoTypeStr(wrappedAlgo), secureData);
		}

		return new SkbSecretKey(SkbSlicing.getAlgoTypeStr(wrappedAlgo), secureData);
	}

}
