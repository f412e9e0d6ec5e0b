/*
 * Imports secret keys into the secure engine for one algorithm fixed at construction, and exports
 * engine-held keys again as SkbExportedKeySpec. Each import path first checks the incoming
 * algorithm name against that fixed one through checkKeySpecAlgorithm. Raw bytes then go through
 * generateSecretKeyFromPlain, which turns them into engine data inside an SkbSecretKey. Exported
 * specs are handed straight to SkbSecretKey. Engine failures are rethrown as the JCA exception
 * type each method declares.
 */
package com.selrifen.skb.provider;

import com.selrifen.skb.Cipher;
import com.selrifen.skb.Engine;
import com.selrifen.skb.SecureData;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.util.Locale;

@SuppressWarnings("javadoc")
final class SkbSecretKeyFactorySpi extends SecretKeyFactorySpi {
	
	/**
	 * Compared with getFormat() case-sensitively in engineGenerateSecret, but ignoring case in
	 * engineTranslateKey.
	 */
	static final String SECRET_KEY_FORMAT = "RAW";

	/**
	 * Names the constructor accepts after upper-casing; any other name makes Algo.valueOf throw
	 * IllegalArgumentException, so no instance is created for it.
	 */
	enum Algo {
		AES,
		DES,
		DESEDE,
		HMACSHA1,
		HMACSHA224,
		HMACSHA256,
		HMACSHA384,
		HMACSHA512,
		HMACMD5
	}

	private final Algo algorithm;
	
	SkbSecretKeyFactorySpi(String algorithm) {
		SkbIntegrity.selfIntegrityChecking();
		// Locale.ENGLISH keeps the upper-casing independent of the device locale, e.g. "DESede"
		// becomes "DESEDE" everywhere, where a Turkish locale would map a lowercase i to a dotted
		// capital and break valueOf.
		this.algorithm = Algo.valueOf(algorithm.toUpperCase(Locale.ENGLISH));
	}

	private void checkKeySpecAlgorithm(String keySpecAlgorithm) throws InvalidKeySpecException {
		try {
			// A null name (NullPointerException) or an unknown name (IllegalArgumentException) is
			// swallowed and ends in the same InvalidKeySpecException as a mismatch; e.g. an AES
			// factory rejects a spec named HmacSHA1.
			if (algorithm == Algo.valueOf(keySpecAlgorithm.toUpperCase(Locale.ENGLISH))) {
				return;
			}
		} catch (Exception e) {}
		throw new InvalidKeySpecException("Unsupported key algorithm: " + keySpecAlgorithm);
	}
	
	private SecretKey generateSecretKeyFromPlain(String algorithm, byte[] key) throws InvalidKeySpecException {
		try {
			// Asks the engine to take the bytes as raw byte data under the null cipher algorithm
			// with no unwrapping key; any engine failure becomes InvalidKeySpecException.
			SecureData secureData = Engine.createDataFromWrapped(key, SecureData.DataType.SKB_DATA_TYPE_BYTES, SecureData.DataFormat.SKB_DATA_FORMAT_RAW, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_NULL, null, null);
			return new SkbSecretKey(algorithm, secureData);
		} catch (Exception e) {
			throw new InvalidKeySpecException("Failed to import secret key", e);
		}
	}
	
	@Override
	protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
		if (keySpec instanceof SkbExportedKeySpec) {
			final SkbExportedKeySpec exportedKeySpec = (SkbExportedKeySpec) keySpec;
			try {
				checkKeySpecAlgorithm(exportedKeySpec.getAlgorithm());
				// Any failure, including the mismatch exception thrown just above, is rewrapped
				// below with it as the cause.
				return new SkbSecretKey(exportedKeySpec.getAlgorithm(), exportedKeySpec.getEncoded());
			} catch (Exception e) {
				throw new InvalidKeySpecException("Failed to import secret key", e);
			}
		} else if (keySpec instanceof SecretKeySpec) {
			final SecretKeySpec secretKeySpec = (SecretKeySpec) keySpec;
			if (SECRET_KEY_FORMAT.equals(secretKeySpec.getFormat())) {
				checkKeySpecAlgorithm(secretKeySpec.getAlgorithm());
				// The key is labelled with the factory's enum name, not the spec's spelling: a
				// spec named "HmacSHA256" yields a key whose algorithm is "HMACSHA256".
				return generateSecretKeyFromPlain(algorithm.toString(), secretKeySpec.getEncoded());
			} else {
				throw new InvalidKeySpecException("Unsupported SecretKeySpec format: " + secretKeySpec.getFormat());
			}
		} else if (algorithm == Algo.DES && keySpec instanceof DESKeySpec) {
			return generateSecretKeyFromPlain(algorithm.toString(), ((DESKeySpec) keySpec).getKey());
		} else if (algorithm == Algo.DESEDE && keySpec instanceof DESedeKeySpec) {
			return generateSecretKeyFromPlain(algorithm.toString(), ((DESedeKeySpec) keySpec).getKey());
		} else {
			throw new InvalidKeySpecException("Unsupported keySpec: " + keySpec.getClass());
		}
	}

	@Override
	protected KeySpec engineGetKeySpec(SecretKey key, Class keySpecClass) throws InvalidKeySpecException {
		// Only the exported form of an engine-held key is offered, and only when the key's
		// algorithm matches this factory.
		if (SkbExportedKeySpec.class.equals(keySpecClass) && key instanceof SkbSecretKey) {
			checkKeySpecAlgorithm(key.getAlgorithm());
			try {
				return new SkbExportedKeySpec(key.getAlgorithm(), ((SkbSecretKey) key).exportKey());
			} catch (Exception e) {
				throw new InvalidKeySpecException("Failed to export key", e);
			}
		} else {
			throw new InvalidKeySpecException("Cannot convert key " + key.getClass() + " to key spec " + keySpecClass);
		}
	}

	@Override
	protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
		// Null and keys already held by the engine pass through unchanged, without the algorithm
		// check.
		if (key == null || key instanceof SkbSecretKey) {
			return key;
		} else if (SECRET_KEY_FORMAT.equalsIgnoreCase(key.getFormat())) {
			final byte[] encoded = key.getEncoded();
			if (encoded == null) {
				throw new InvalidKeyException("Key does not export encoding: " + key.getClass());
			} else {
				try {
					checkKeySpecAlgorithm(key.getAlgorithm());
					// Unlike engineGenerateSecret, the new key keeps the incoming key's own
					// algorithm string.
					return generateSecretKeyFromPlain(key.getAlgorithm(), encoded);
				} catch (Exception e) {
					throw new InvalidKeyException(e);
				}
			}
		} else {
			throw new InvalidKeyException("Unsupported key format: " + key.getFormat());
		}
	}
}
