/*
 * Imports RSA or EC keys into the SKB and exports SKB private keys as opaque specs; which
 * algorithm is used is fixed at construction. Each private key spec type is turned into SecureData
 * through Engine.createDataFromWrapped with the null cipher algorithm, then wrapped in an
 * SkbPrivateKey: exported SKB bytes, PKCS#8 RSA bytes, or an EC scalar repacked by
 * encodeEcPrivateKey. Public EC keys come only from SkbEcPublicKeySpec. engineTranslateKey sends
 * foreign PKCS#8 private keys back through engineGeneratePrivate.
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

final class SkbKeyFactorySpi extends KeyFactorySpi {
	static final String PKCS8_KEY_FORMAT = "PKCS#8";

	// Supported algorithms.
	enum Algo {
		RSA, EC
	};

	private final Algo algorithm;

	SkbKeyFactorySpi(String algorithm) {
		SkbIntegrity.selfIntegrityChecking();
		// Locale.ENGLISH keeps upper-casing independent of the default locale. valueOf throws for
		// any name other than RSA or EC, so an unknown name makes construction fail.
		this.algorithm = Algo.valueOf(algorithm.toUpperCase(Locale.ENGLISH));
	}

	// Encode an EC private key in a format understood by the SKB.
	private static byte[] encodeEcPrivateKey(byte[] privateKey, ECParameterSpec params) {
		// Wrap the private key in format expected by the SKB. The key bytes
		// are right-aligned after a 4-byte header holding the field size
		// in bits, in big-endian.
		BigInteger fieldSize = BigInteger.valueOf(params.getCurve().getField().getFieldSize());
		// Worked example: a 256-bit field gives 32 key bytes, so wrapped is 36 bytes long.
		// BigInteger 256 encodes as {0x01, 0x00}, which lands at offsets 2 and 3. The scalar fills
		// the last 32 bytes. A 521-bit field gives (521 + 7) / 8 = 66.
		int keySize = (fieldSize.intValue() + 7) / 8;
		byte[] wrapped = new byte[keySize + 4];
		Arrays.fill(wrapped, (byte) 0);
		// The scalar is right-aligned, so a shorter scalar leaves zero padding between the header
		// and its first byte.
		System.arraycopy(privateKey, 0, wrapped, wrapped.length - privateKey.length, privateKey.length);
		byte[] sizeBytes = fieldSize.toByteArray();
		System.arraycopy(sizeBytes, 0, wrapped, 4 - sizeBytes.length, sizeBytes.length);
		return wrapped;
	}

	/**
	 * Passes only when the spec's algorithm name matches this factory's algorithm, ignoring case.
	 * An unknown or null name makes valueOf throw, which is swallowed, so every mismatch ends in
	 * the same InvalidKeySpecException.
	 */
	void checkKeySpecAlgorithm(String specAlgName) throws InvalidKeySpecException {
		try {
			Algo specAlg = Algo.valueOf(specAlgName.toUpperCase(Locale.ENGLISH));
			if (algorithm == specAlg) {
				return;
			}
		} catch (Exception e) {
			// Do nothing.
		}
		throw new InvalidKeySpecException("Unsupported key algorithm: " + specAlgName);
	}

	@Override
	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
		if (algorithm == Algo.EC && keySpec instanceof SkbEcPublicKeySpec) {
			SkbEcPublicKeySpec spec = (SkbEcPublicKeySpec) keySpec;
			checkKeySpecAlgorithm(spec.getAlgorithm());
			// Returns the public key already held by the spec; nothing is imported into the SKB
			// here.
			return spec.getPublicKey();
		}

		throw new InvalidKeySpecException("Unsupported key specification format: " + keySpec.getClass());
	}

	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
		try {
			// This branch runs for either algorithm; checkKeySpecAlgorithm is what stops an RSA
			// export from being loaded by an EC factory.
			if (keySpec instanceof SkbExportedKeySpec) {
				SkbExportedKeySpec spec = (SkbExportedKeySpec) keySpec;
				checkKeySpecAlgorithm(spec.getAlgorithm());
				return new SkbPrivateKey(spec.getAlgorithm(), spec.getEncoded());
			} else if (algorithm == Algo.RSA && keySpec instanceof PKCS8EncodedKeySpec) {
				PKCS8EncodedKeySpec spec = (PKCS8EncodedKeySpec) keySpec;
				// The PKCS#8 bytes are imported as plain data: the null cipher algorithm and null
				// parameters mean no unwrapping key is involved.
				SecureData keyData = Engine.createDataFromWrapped(spec.getEncoded(), SecureData.DataType.SKB_DATA_TYPE_RSA_PRIVATE_KEY,
						SecureData.DataFormat.SKB_DATA_FORMAT_PKCS8, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_NULL, null, null);
				return new SkbPrivateKey(algorithm.toString(), keyData);
			} else if (algorithm == Algo.EC && keySpec instanceof ECPrivateKeySpec) {
				ECPrivateKeySpec spec = (ECPrivateKeySpec) keySpec;
				byte[] keyBytes = encodeEcPrivateKey(spec.getS().toByteArray(), spec.getParams());
				SecureData keyData = Engine.createDataFromWrapped(keyBytes, SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY, SecureData.DataFormat.SKB_DATA_FORMAT_ECC_BINARY,
						Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_NULL, null, null);
				return new SkbPrivateKey(algorithm.toString(), keyData);
			}
		} catch (Exception e) {
			// Any failure inside the try, including the InvalidKeySpecException from
			// checkKeySpecAlgorithm, is rewrapped here with the message about import.
			throw new InvalidKeySpecException("Failed to import key", e);
		}

		// Reached when the spec type does not fit this factory's algorithm, for example an
		// ECPrivateKeySpec given to an RSA factory.
		throw new InvalidKeySpecException("Unsupported key spec class: " + keySpec.getClass());
	}

	@SuppressWarnings("unchecked")
	@Override
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpecClass) throws InvalidKeySpecException {
		// The only supported conversion is an SkbPrivateKey into an SkbExportedKeySpec holding its
		// exported bytes.
		if (SkbExportedKeySpec.class.equals(keySpecClass) && key instanceof SkbPrivateKey) {
			try {
				return (T) new SkbExportedKeySpec(key.getAlgorithm(), ((SkbPrivateKey) key).exportKey());
			} catch (Exception e) {
				throw new InvalidKeySpecException("Failed to export key", e);
			}
		}

		throw new InvalidKeySpecException("Cannot convert key " + key.getClass() + " to key spec " + keySpecClass);
	}

	@Override
	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		if (key == null || key instanceof SkbPrivateKey) { // Already an SKB key.
			return key;
		} else if (key instanceof PrivateKey) { // A private key that's not from this provider.
			// Trace for an EC factory: a foreign PKCS#8 key becomes a PKCS8EncodedKeySpec, which
			// matches no EC branch. engineGeneratePrivate throws, and that failure is rethrown
			// here as InvalidKeyException.
			if (PKCS8_KEY_FORMAT.equalsIgnoreCase(key.getFormat())) {
				try {
					return engineGeneratePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
				} catch (InvalidKeySpecException e) {
					throw new InvalidKeyException("Failed to translate key", e);
				}
			} else {
				throw new InvalidKeyException("Unsupported key format: " + key.getFormat());
			}
		} else { // Other key types are not supported by the SKB.
			throw new InvalidKeyException("Unsupported key class: " + key.getClass());
		}
	}
}
