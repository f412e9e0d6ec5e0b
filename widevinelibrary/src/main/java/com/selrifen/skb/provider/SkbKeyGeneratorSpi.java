package com.selrifen.skb.provider;

import com.selrifen.skb.Engine;
import com.selrifen.skb.SecureData;
import com.selrifen.skb.parameters.RawBytesParameters;

import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Generates symmetric keys as random bytes inside the SKB. engineInit with a key size is the only
 * init that succeeds.
 */
final class SkbKeyGeneratorSpi extends KeyGeneratorSpi {
	// Supported algorithms.
	enum Algo {
		AES,	// AES: default assign key bit size or 128
		DES,	// DES: default assigned key bit size or 64
		DESede,	// Triple DES : default key bit size or 192
		HMACSHA1,// HMAC with SHA1: default assign key bit size or 160
		HMACSHA224,// HMAC with SHA224: default assign key bit size or 224
		HMACSHA256, // HMAC with SHA256: default assign key bit size or 256
		HMACSHA384, // HMAC with SHA384: default assign key bit size or 384
		HMACSHA512, // HMAC with SHA512: default assign key bit size or 512
		HMACMD5, // HMAC with MD5: default assign key bit size or 128
	}

	private static final Map<Algo, Integer> DEFAULT_KEY_SIZES = new HashMap<Algo, Integer>();

	static {
		DEFAULT_KEY_SIZES.put(Algo.AES, 128);
		DEFAULT_KEY_SIZES.put(Algo.DES, 64);
		DEFAULT_KEY_SIZES.put(Algo.DESede, 192);
		DEFAULT_KEY_SIZES.put(Algo.HMACSHA1, 160);
		DEFAULT_KEY_SIZES.put(Algo.HMACSHA224, 224);
		DEFAULT_KEY_SIZES.put(Algo.HMACSHA256, 256);
		DEFAULT_KEY_SIZES.put(Algo.HMACSHA384, 384);
		DEFAULT_KEY_SIZES.put(Algo.HMACSHA512, 512);
		DEFAULT_KEY_SIZES.put(Algo.HMACMD5, 128);
	}

	private final Algo algorithm;
	private final RawBytesParameters generateParameters;
	//In the engineInit function, setting key bit size or using default key bit size, call Engine.generateSecureData API to generate
	//required size key in engineGenerateKey()

	//Initial generateParameters by algorithm key required bit size info
	SkbKeyGeneratorSpi(String algorithm) {
		SkbIntegrity.selfIntegrityChecking();
		// valueOf is case-sensitive here, so the name must match exactly, including DESede. Every
		// constant needs a DEFAULT_KEY_SIZES entry, or unboxing on the next line throws
		// NullPointerException.
		this.algorithm = Algo.valueOf(algorithm);
		int keyBitSize = DEFAULT_KEY_SIZES.get(this.algorithm);
		// Rounds bits up to bytes. For example, DESede 192 gives 24 bytes and HMACSHA1 160 gives
		// 20.
		generateParameters = new RawBytesParameters((keyBitSize + 7) / 8);
	}

	@Override
	protected SecretKey engineGenerateKey() {
		//Generate secureData with initialized generateParameters
		try {
			// Uses the byte count current at call time, so a later engineInit affects only keys
			// generated afterwards.
			SecureData secureData = Engine.generateSecureData(SecureData.DataType.SKB_DATA_TYPE_BYTES, generateParameters);
			return new SkbSecretKey(algorithm.toString(), secureData);
		} catch (Exception e) {
			throw new RuntimeException("Failed to generate key", e);
		}
	}

	@Override
	protected void engineInit(SecureRandom secureRandom) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec algorithmParameterSpec, SecureRandom secureRandom) {
		throw new UnsupportedOperationException(); // Custom parameters are not supported.
	}

	//Set key bit size for key generation
	@Override
	protected void engineInit(int keySizeInBits, SecureRandom secureRandom) {
		if (keySizeInBits <= 0 || keySizeInBits % 8 != 0) {
			//keySizeInBits should be a positive multiple of 8
			throw new InvalidParameterException("Key size in bits must be a positive multiple of 8");
		}
		// keySizeInBits is already a multiple of 8, so the rounding changes nothing. For example,
		// 256 gives 32.
		int byteCount = (keySizeInBits + 7) / 8;
		// Set byte count of this algorithm key.
		generateParameters.setByteCount(byteCount);
	}
}
