/*
 * Imports and exports keys for one algorithm, RSA or EC, fixed at construction. Private keys come
 * in as PKCS#8 bytes for RSA, as ECPrivateKeySpec for EC, or as SkbExportedKeySpec for either, and
 * are loaded into SKB secure data held by SkbPrivateKey. Export goes out only as
 * SkbExportedKeySpec. Public keys are only passed through from SkbEcPublicKeySpec, and translation
 * turns other PKCS#8 private keys into SKB keys through the same import path.
 */
package com.selrifen.skb.provider;

import com.selrifen.skb.Cipher;
import com.selrifen.skb.Engine;
import com.selrifen.skb.SecureData;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Locale;

/**
 * Key factory for RSA and EC.
 */
final class SkbKeyFactory extends KeyFactorySpi {

	/**
	 * engineTranslateKey requires this format name and compares it ignoring case.
	 */
	static final String PKCS8_KEY_FORMAT = "PKCS#8";

	enum KeyAlgorithm {
		RSA,
		EC,
	}

	private final KeyAlgorithm algorithm;

	SkbKeyFactory(String algorithm) {
		SkbIntegrity.selfIntegrityChecking();
		// Matching ignores case, so "ec" selects EC; any other name makes valueOf throw
		// IllegalArgumentException.
		this.algorithm = KeyAlgorithm.valueOf(algorithm.toUpperCase(Locale.ENGLISH));
	}

	/**
	 * Passes when the name matches this factory's algorithm, ignoring case; a null or unknown name
	 * is caught and ends in the same InvalidKeySpecException as a mismatch.
	 */
	void checkKeySpecAlgorithm(String algorithm) throws InvalidKeySpecException {
		try {
			if (this.algorithm == KeyAlgorithm.valueOf(algorithm.toUpperCase(Locale.ENGLISH))) {
				return;
			}
		} catch (Exception e) {
			// Will raise an exception below
		}
		throw new InvalidKeySpecException("Unsupported key algorithm: " + algorithm);
	}

	@Override
	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
		// Only the EC factory produces public keys, and only by returning the key the spec already
		// holds.
		if(algorithm == KeyAlgorithm.EC && keySpec instanceof SkbEcPublicKeySpec) {
			checkKeySpecAlgorithm(((SkbEcPublicKeySpec)keySpec).getAlgorithm());
			return ((SkbEcPublicKeySpec)keySpec).getPublicKey();
		}
		throw new InvalidKeySpecException("Unsupported key specification format: " + keySpec.getClass());
	}

	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
		// Any exception inside this try, including a mismatch from checkKeySpecAlgorithm, comes
		// out wrapped as "Failed to import key".
		try {
			// An exported spec is re-imported as it stands for either factory algorithm, provided
			// its algorithm name matches.
			if (keySpec instanceof SkbExportedKeySpec){
				SkbExportedKeySpec exportedPrivateKey = (SkbExportedKeySpec) keySpec;
				checkKeySpecAlgorithm(exportedPrivateKey.getAlgorithm());
				return new SkbPrivateKey(exportedPrivateKey.getAlgorithm(), exportedPrivateKey.getEncoded());
			}

			if (algorithm == KeyAlgorithm.RSA && keySpec instanceof PKCS8EncodedKeySpec) {
				PKCS8EncodedKeySpec pkcs8 = (PKCS8EncodedKeySpec) keySpec;
				// The PKCS#8 bytes are loaded with the NULL cipher algorithm and no unwrapping key
				// or parameters.
				SecureData data = Engine.createDataFromWrapped(pkcs8.getEncoded(),
						SecureData.DataType.SKB_DATA_TYPE_RSA_PRIVATE_KEY,
						SecureData.DataFormat.SKB_DATA_FORMAT_PKCS8,
						Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_NULL, null, null);
				return new SkbPrivateKey(algorithm.toString(), data);
			} else if (algorithm == KeyAlgorithm.EC && keySpec instanceof ECPrivateKeySpec) {
				ECPrivateKeySpec pkcs8 = (ECPrivateKeySpec)keySpec;
				// encodeEcPrivateKey first lays out the scalar S in the binary format passed to
				// the engine.
				SecureData data = Engine.createDataFromWrapped(encodeEcPrivateKey(pkcs8.getS().toByteArray(), pkcs8.getParams()),
						SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY,
						SecureData.DataFormat.SKB_DATA_FORMAT_ECC_BINARY,
						Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_NULL, null, null);
				return new SkbPrivateKey(algorithm.toString(), data);
			}
		} catch (Exception e) {
			throw new InvalidKeySpecException("Failed to import key", e);
		}
		throw new InvalidKeySpecException("Unsupported key spec class: " + keySpec.getClass());
	}

	/**
	 * Builds a 4-byte big-endian field-size header, followed by the scalar right-aligned in
	 * (fieldSize + 7) / 8 bytes with leading zeros. For a 256-bit field the result is 36 bytes:
	 * the header 00 00 01 00, then 32 key bytes.
	 */
	private static byte[] encodeEcPrivateKey(byte[] privateKey, ECParameterSpec params) {
		BigInteger fieldSize = BigInteger.valueOf(params.getCurve().getField().getFieldSize());
		byte[] privateKeyWithCap = new byte[4 + (fieldSize.intValue() + 7) / 8];

		Arrays.fill(privateKeyWithCap, (byte)0);
		System.arraycopy(privateKey, 0, privateKeyWithCap, privateKeyWithCap.length - privateKey.length, privateKey.length);

		byte[] fieldSizeBytes = fieldSize.toByteArray();
		System.arraycopy(fieldSizeBytes, 0, privateKeyWithCap, 4 - fieldSizeBytes.length, fieldSizeBytes.length);

		return privateKeyWithCap;
	}

	@Override
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
		// Only an SKB private key can be exported, and only to SkbExportedKeySpec; any export
		// failure is wrapped.
		if (SkbExportedKeySpec.class.equals(keySpec) && key instanceof SkbPrivateKey) {
			try {
				return (T) new SkbExportedKeySpec(key.getAlgorithm(), ((SkbPrivateKey) key).exportKey());
			} catch (Exception e) {
				throw new InvalidKeySpecException("Failed to export key", e);
			}
		} else {
			throw new InvalidKeySpecException("Cannot convert key " + key.getClass() + " to key spec " + keySpec);
		}
	}

	@Override
	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		if (key == null) {
			return null;
		}
		// SKB keys pass through unchanged. Other private keys must be PKCS#8 and are re-imported,
		// which only the RSA factory accepts because the EC factory takes no PKCS8EncodedKeySpec.
		// Public keys are refused.
		if (key instanceof SkbPrivateKey) {
			return key;
		} else if (key instanceof PrivateKey) {
			if (!PKCS8_KEY_FORMAT.equalsIgnoreCase(key.getFormat())) {
				throw new InvalidKeyException("Unsupported key format: " + key.getFormat());
			}
			try {
				return engineGeneratePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
			} catch (InvalidKeySpecException e) {
				throw new InvalidKeyException("Failed to translate key", e);
			}
		} else {
			throw new InvalidKeyException("Unsupported key class: " + key.getClass());
		}
	}

}
