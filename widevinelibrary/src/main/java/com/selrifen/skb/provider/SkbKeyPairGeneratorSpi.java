/*
 * Generates EC, ECDH or DH key pairs from parameter specs that initialize stores and
 * generateKeyPair reads. EC private keys come straight from Engine.generateSecureData, and their
 * public half is obtained through an SkbEcPublicKeySpec built from the private key. ECDH and DH
 * pairs come from SkbEcPrivateKey and SkbDhPrivateKey, which supply their own public keys. The
 * SecureRandom arguments are never read.
 */
package com.selrifen.skb.provider;

import com.selrifen.skb.Engine;
import com.selrifen.skb.SecureData;
import com.selrifen.skb.parameters.EccParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Locale;

final class SkbKeyPairGeneratorSpi extends KeyPairGeneratorSpi {
	// Supported algorithms. EC is for standard EC keys, ECDH for ECDH and DH for 
	// Diffie-Hellman.
	enum Algo {
		EC, ECDH, DH
	}

	private final Algo algorithm;
	private SkbEcParameterSpec ecParamSpec;
	private SkbDhParameterSpec dhParamSpec;

	SkbKeyPairGeneratorSpi(String algorithm) {
		SkbIntegrity.selfIntegrityChecking();
		this.algorithm = Algo.valueOf(algorithm.toUpperCase(Locale.ENGLISH));
		ecParamSpec = null;
		dhParamSpec = null;
	}

	@Override
	public KeyPair generateKeyPair() {
		try {
			String name = algorithm.toString();
			if (algorithm == Algo.EC) {
				// If initialize was not called first, ecParamSpec is still null here. The
				// resulting exception is rewrapped by the catch below.
				EccParameters parameters = ecParamSpec.getEccParameters();
				SecureData secureData = Engine.generateSecureData(SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY, parameters);
				SkbPrivateKey privateKey = new SkbPrivateKey(name, secureData);
				SkbEcPublicKeySpec publicKeySpec = new SkbEcPublicKeySpec(name, ecParamSpec, privateKey);
				return new KeyPair(publicKeySpec.getPublicKey(), privateKey);
			} else if (algorithm == Algo.ECDH) {
				SkbEcPrivateKey privateKey = new SkbEcPrivateKey(name, ecParamSpec);
				return new KeyPair(privateKey.getPublicKey(), privateKey);
			} else if (algorithm == Algo.DH) {
				SkbDhPrivateKey privateKey = new SkbDhPrivateKey(name, dhParamSpec);
				return new KeyPair(privateKey.getPublicKey(), privateKey);
			} else {
				throw new RuntimeException("Operation not supported for algorithm: " + name);
			}
		} catch (Exception e) {
			// Every failure, including the unsupported-algorithm case just above, leaves as this
			// wrapping RuntimeException.
			throw new RuntimeException("Failed to generate key pair", e);
		}
	}

	@Override
	public void initialize(int keysize, SecureRandom secureRandom) {
		if (algorithm == Algo.EC || algorithm == Algo.ECDH) {
			// Only EC and ECDH accept a bare key size; DH must be initialized with an
			// SkbDhParameterSpec.
			this.ecParamSpec = new SkbEcParameterSpec(keysize);
		} else {
			throw new RuntimeException("Operation not supported for algorithm: " + algorithm.toString());
		}
	}

	@Override
	public void initialize(AlgorithmParameterSpec algorithmParameterSpec, SecureRandom secureRandom)
			throws InvalidAlgorithmParameterException {
		// The spec is stored by its class, not checked against the algorithm. For example, a DH
		// spec given to an EC generator sets dhParamSpec and leaves ecParamSpec untouched.
		if (algorithmParameterSpec instanceof SkbDhParameterSpec) {
			this.dhParamSpec = (SkbDhParameterSpec) algorithmParameterSpec;
		} else if (algorithmParameterSpec instanceof SkbEcParameterSpec) {
			this.ecParamSpec = (SkbEcParameterSpec) algorithmParameterSpec;
		} else {
			throw new InvalidAlgorithmParameterException(
					"Operation not supported for algorithm parameter class: " + algorithmParameterSpec.getClass());
		}
	}
}
