/*
 * Java-side declarations for a native cipher object. The constructor hands a native handle to
 * Wrapper, and every operation, including finalization, is a native method, so all cryptographic
 * work and all range checking happen outside Java. The nested enums and the flag name the
 * algorithms, padding modes and directions passed to the native layer. SecureData.wrap also takes
 * a CipherAlgorithm from here, which ties key wrapping to this list.
 */
package com.selrifen.skb;

import com.selrifen.skb.parameters.CipherParameters;

public class Cipher extends Wrapper {

	/**
	 * The handle is passed on to Wrapper unchanged; nothing in this class checks it.
	 */
	public Cipher(long handle) {
		super(handle);
	}

	public enum CbcPadding {
		SKB_CBC_PADDING_TYPE_NONE, SKB_CBC_PADDING_TYPE_XMLENC
	};

	public enum CipherAlgorithm {
		SKB_CIPHER_ALGORITHM_NULL, SKB_CIPHER_ALGORITHM_AES_128_ECB,
		SKB_CIPHER_ALGORITHM_AES_128_CBC, SKB_CIPHER_ALGORITHM_AES_128_CTR,
		SKB_CIPHER_ALGORITHM_AES_128_GCM, SKB_CIPHER_ALGORITHM_AES_128_CCM,
		SKB_CIPHER_ALGORITHM_RSA_1_5, SKB_CIPHER_ALGORITHM_RSA_OAEP_MD5,
		SKB_CIPHER_ALGORITHM_RSA_OAEP, SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA224,
		SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA256,
		SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA384,
		SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA512,
		SKB_CIPHER_ALGORITHM_ECC_ELGAMAL, SKB_CIPHER_ALGORITHM_AES_192_ECB,
		SKB_CIPHER_ALGORITHM_AES_192_CBC, SKB_CIPHER_ALGORITHM_AES_192_CTR,
		SKB_CIPHER_ALGORITHM_AES_192_GCM, SKB_CIPHER_ALGORITHM_AES_192_CCM,
		SKB_CIPHER_ALGORITHM_AES_256_ECB, SKB_CIPHER_ALGORITHM_AES_256_CBC,
		SKB_CIPHER_ALGORITHM_AES_256_CTR, SKB_CIPHER_ALGORITHM_AES_256_GCM,
		SKB_CIPHER_ALGORITHM_AES_256_CCM, SKB_CIPHER_ALGORITHM_DES_ECB,
		SKB_CIPHER_ALGORITHM_DES_CBC, SKB_CIPHER_ALGORITHM_TRIPLE_DES_ECB,
		SKB_CIPHER_ALGORITHM_TRIPLE_DES_CBC, SKB_CIPHER_ALGORITHM_RSA,
		SKB_CIPHER_ALGORITHM_NIST_AES, SKB_CIPHER_ALGORITHM_AES_CMLA,
		SKB_CIPHER_ALGORITHM_RSA_CMLA, SKB_CIPHER_ALGORITHM_XOR,
		SKB_CIPHER_ALGORITHM_SPECK_64_128_ECB,
		SKB_CIPHER_ALGORITHM_SPECK_64_128_CBC,
		SKB_CIPHER_ALGORITHM_SPECK_64_128_CTR
	}

	public enum CipherDirection {
		SKB_CIPHER_DIRECTION_ENCRYPT, SKB_CIPHER_DIRECTION_DECRYPT
	}

	public static final int SKB_CIPHER_FLAG_HIGH_SPEED = 0x1;

	/**
	 * Takes an input range, the IV, an output array and an output offset; the ranges these describe
	 * are checked only in native code.
	 */
	public native int processBuffer(byte[] input, int inputOffset, int inputLength,
			byte[] iv, byte[] output, int outputOffset)
			throws SkbException;

	/**
	 * Takes the whole array, unlike processBuffer, which takes an offset and a length.
	 */
	public native void processAad(byte[] data) throws SkbException;

	public native void processFinal(CipherParameters params)
			throws SkbException;

	/**
	 * Overrides Object.finalize with a native body, which the JVM may run once the object is
	 * unreachable; no Java code in this class releases the handle.
	 */
	protected native void finalize() throws Throwable;
}
