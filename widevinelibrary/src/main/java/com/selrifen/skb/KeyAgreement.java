/*
 * Declares a native key-agreement object that returns its own public key as plain bytes but
 * returns the computed secret as a SecureData handle rather than as a byte array.
 */
package com.selrifen.skb;

public class KeyAgreement extends Wrapper {

	public KeyAgreement(long handle) {
		super(handle);
	}

	public enum KeyAgreementAlgorithm {
		SKB_KEY_AGREEMENT_ALGORITHM_ECDH,
		SKB_KEY_AGREEMENT_ALGORITHM_ECDH_STATIC,
		SKB_KEY_AGREEMENT_ALGORITHM_PRIME_DH
	};

	public static final int SKB_KEY_AGREEMENT_MAXIMAL_SECRET_SIZE = 0;


	public native byte[] getPublicKey() throws SkbException;

	public native SecureData computeSecret(byte[] otherPublicKey,
			int secretMaxSize) throws SkbException;

	protected native void finalize() throws Throwable;
}
