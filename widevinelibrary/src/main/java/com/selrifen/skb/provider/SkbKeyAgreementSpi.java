package com.selrifen.skb.provider;

import com.selrifen.skb.KeyAgreement;
import com.selrifen.skb.SecureData;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;

/**
 * Runs ECDH or DH with a private key from this provider. The shared secret is only returned as an
 * SkbSecretKey, never as plain bytes.
 */
final class SkbKeyAgreementSpi extends KeyAgreementSpi {
	// Supported algorithms.
	enum Algo {
		ECDH, DH
	};

	private final Algo algorithm;
	private KeyAgreement keyAgreement;
	private int ecKeySize;
	private byte[] peerPublicKey;

	SkbKeyAgreementSpi(String algorithm) {
		SkbIntegrity.selfIntegrityChecking();
		this.algorithm = Algo.valueOf(algorithm.toUpperCase(Locale.ENGLISH));
	}

	@Override
	protected void engineInit(Key key, SecureRandom secureRandom) throws InvalidKeyException {
		if (algorithm == Algo.ECDH && key instanceof SkbEcPrivateKey) {
			SkbEcPrivateKey privateKey = (SkbEcPrivateKey) key;
			keyAgreement = privateKey.getKeyAgreement();
			// Converts bits to bytes per coordinate, rounded up. For example, 256 bits gives 32, so
			// the peer blob is 64 bytes, and 521 bits gives 66.
			ecKeySize = (privateKey.getKeySize() + 7) / 8;
		} else if (algorithm == Algo.DH && key instanceof SkbDhPrivateKey) {
			SkbDhPrivateKey privateKey = (SkbDhPrivateKey) key;
			keyAgreement = privateKey.getKeyAgreement();
		} else {
			throw new InvalidKeyException("Unsupported key class: " + key.getClass());
		}

		// Forgets the peer key from an earlier exchange, so doPhase must be called again after
		// each init.
		peerPublicKey = null;
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec algorithmParameterSpec, SecureRandom secureRandom) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected Key engineDoPhase(Key key, boolean isLastPhase) throws InvalidKeyException {
		if (algorithm == Algo.ECDH && key instanceof ECPublicKey) {
			ECPublicKey publicKey = (ECPublicKey) key;
			ECPoint w = publicKey.getW();
			// toByteArray may add a leading sign byte or come out shorter than the key size.
			// Copying only the low-order len bytes right-aligns each coordinate. For example, a
			// 33-byte x for a 32-byte size copies its last 32 bytes to offset 0.
			byte[] x = w.getAffineX().toByteArray();
			byte[] y = w.getAffineY().toByteArray();

			// Convert x,y into a single blob in a format supported by the SKB (concatenated x,y, fixed-size, unsigned,
			// big-endian).
			peerPublicKey = new byte[2 * this.ecKeySize];
			Arrays.fill(peerPublicKey, (byte) 0);
			int len = Math.min(ecKeySize, x.length);
			System.arraycopy(x, x.length - len, peerPublicKey, this.ecKeySize * 1 - len, len);
			len = Math.min(ecKeySize, y.length);
			System.arraycopy(y, y.length - len, peerPublicKey, this.ecKeySize * 2 - len, len);
		} else if (algorithm == Algo.DH && key instanceof DHPublicKey) {
			DHPublicKey publicKey = (DHPublicKey) key;
			peerPublicKey = publicKey.getY().toByteArray();

			// Make sure that the DH key is of the right length.
			int len = publicKey.getParams().getP().bitLength() / 8;
			if (peerPublicKey.length != len) {
				// If the key is too short, we need to prepend zeros.
				byte[] tmp = new byte[len];
				len = Math.min(len, peerPublicKey.length);
				System.arraycopy(peerPublicKey, peerPublicKey.length - len, tmp, tmp.length - len, len);
				peerPublicKey = tmp;

				// Array is already zero-initialized in Java.
				Arrays.fill(tmp, 0, tmp.length - len, (byte) 0);
			}
		} else {
			throw new InvalidKeyException("Unsupported key class: " + key.getClass());
		}

		// Only a single phase is supported. The peer key is stored and no intermediate key is
		// returned.
		if (isLastPhase) {
			return null;
		} else {
			throw new IllegalStateException("Intermediate secrets are not supported!");
		}
	}

	@Override
	protected byte[] engineGenerateSecret() {
		throw new UnsupportedOperationException("Plain keys not supported");
	}

	@Override
	protected SecretKey engineGenerateSecret(String algorithm) {
		try {
			SecureData secretData = keyAgreement.computeSecret(peerPublicKey, 0);
			// Apply slicing to the computed shared secret, if possible, so it can more easily be used with the
			// specified algorithm.
			SkbSlicing.Algo slicingAlgo = SkbSlicing.Algo.valueOf(algorithm);
			secretData = SkbSlicing.adjustSecureData(slicingAlgo, secretData);
			return new SkbSecretKey(SkbSlicing.getAlgoTypeStr(slicingAlgo), secretData);
		} catch (Exception e) {
			throw new RuntimeException("Failed to generate secret", e);
		}
	}

	@Override
	protected int engineGenerateSecret(byte[] sharedSecret, int offset) {
		throw new UnsupportedOperationException("Plain keys not supported");
	}
}
