/*
 * Exposes SkbSignatureSpi through java.security.Signature by subclassing Signature and forwarding
 * every engine method to one SkbSignatureSpi built from the same name. Calls on the public
 * Signature API, such as initSign, update and sign, therefore reach the spi's transform state in
 * that order. Verification and string parameters throw UnsupportedOperationException inside the
 * spi.
 */
package com.selrifen.skb.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

@SuppressWarnings("javadoc")
final class SkbSignatureSpiWrapper extends Signature {

	/**
	 * Created in the constructor, so an unknown name fails there with the spi's
	 * IllegalArgumentException before any other use.
	 */
	final SkbSignatureSpi skbSignatureSpi;

	SkbSignatureSpiWrapper(String algorithm) {
		super(algorithm);
		this.skbSignatureSpi = new SkbSignatureSpi(algorithm);
	}

	@Override
	protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		skbSignatureSpi.engineSetParameter(params);
	}

	@Override
	protected Object engineGetParameter(String param) {
		// Always ends in the spi's UnsupportedOperationException.
		return skbSignatureSpi.engineGetParameter(param);
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		skbSignatureSpi.engineInitSign(privateKey);
	}

	@Override
	protected void engineInitVerify(PublicKey publicKey) {
		// Verification is not available; the spi throws UnsupportedOperationException, as it does
		// for engineVerify below.
		skbSignatureSpi.engineInitVerify(publicKey);
	}

	@Override
	protected void engineSetParameter(String param, Object value) {
		skbSignatureSpi.engineSetParameter(param, value);
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		skbSignatureSpi.engineUpdate(b);
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
		skbSignatureSpi.engineUpdate(b, off, len);
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		return skbSignatureSpi.engineSign();
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) {
		return skbSignatureSpi.engineVerify(sigBytes);
	}
}
