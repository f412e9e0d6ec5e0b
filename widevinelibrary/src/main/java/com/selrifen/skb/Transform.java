/*
 * Declares a native transform object; its enums name the digest, signature and transform kinds.
 * Input goes in through the addBytes overloads, as either a whole array or an offset-and-length
 * slice, or through addSecureData, which takes a SecureData object instead of bytes. getOutput
 * writes into an array the caller supplies and returns an int. Every method is native, so all
 * bounds and state checks happen there.
 */
package com.selrifen.skb;

public class Transform extends Wrapper {

	public Transform(long handle) {
		super(handle);
	}

	public enum DigestAlgorithm {
		SKB_DIGEST_ALGORITHM_SHA1, SKB_DIGEST_ALGORITHM_SHA224,
		SKB_DIGEST_ALGORITHM_SHA256, SKB_DIGEST_ALGORITHM_SHA384,
		SKB_DIGEST_ALGORITHM_SHA512, SKB_DIGEST_ALGORITHM_MD5
	};

	public enum SignatureAlgorithm {
		SKB_SIGNATURE_ALGORITHM_AES_128_CMAC,
		SKB_SIGNATURE_ALGORITHM_AES_192_CMAC,
		SKB_SIGNATURE_ALGORITHM_AES_256_CMAC,
		SKB_SIGNATURE_ALGORITHM_SPECK_64_128_CMAC,
		SKB_SIGNATURE_ALGORITHM_HMAC_SHA1,
		SKB_SIGNATURE_ALGORITHM_HMAC_SHA224,
		SKB_SIGNATURE_ALGORITHM_HMAC_SHA256,
		SKB_SIGNATURE_ALGORITHM_HMAC_SHA384,
		SKB_SIGNATURE_ALGORITHM_HMAC_SHA512,
		SKB_SIGNATURE_ALGORITHM_HMAC_MD5, SKB_SIGNATURE_ALGORITHM_RSA,
		SKB_SIGNATURE_ALGORITHM_RSA_SHA1, SKB_SIGNATURE_ALGORITHM_RSA_SHA224,
		SKB_SIGNATURE_ALGORITHM_RSA_SHA256, SKB_SIGNATURE_ALGORITHM_RSA_SHA384,
		SKB_SIGNATURE_ALGORITHM_RSA_SHA512, SKB_SIGNATURE_ALGORITHM_RSA_MD5,
		SKB_SIGNATURE_ALGORITHM_DSA, SKB_SIGNATURE_ALGORITHM_ECDSA,
		SKB_SIGNATURE_ALGORITHM_ECDSA_SHA1,
		SKB_SIGNATURE_ALGORITHM_ECDSA_SHA224,
		SKB_SIGNATURE_ALGORITHM_ECDSA_SHA256,
		SKB_SIGNATURE_ALGORITHM_ECDSA_SHA384,
		SKB_SIGNATURE_ALGORITHM_ECDSA_SHA512,
		SKB_SIGNATURE_ALGORITHM_ECDSA_MD5,
		SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA1,
		SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA224,
		SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA256,
		SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA384,
		SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA512,
		SKB_SIGNATURE_ALGORITHM_RSA_PSS_MD5,
		SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA1_EX,
		SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA224_EX,
		SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA256_EX,
		SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA384_EX,
		SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA512_EX,
		SKB_SIGNATURE_ALGORITHM_RSA_PSS_MD5_EX,
		SKB_SIGNATURE_ALGORITHM_DES_RETAIL_MAC
	};

	public enum TransformType {
		SKB_TRANSFORM_TYPE_DIGEST, SKB_TRANSFORM_TYPE_SIGN,
		SKB_TRANSFORM_TYPE_VERIFY
	};


	

	public native void addBytes(byte[] data) throws SkbException;

	/**
	 * Offset and length are not checked in Java; the native side receives them as given.
	 */
	public native void addBytes(byte[] data, int offset, int length)
			throws SkbException;

	public native void addSecureData(SecureData data) throws SkbException;

	/**
	 * The caller allocates the output array; the returned int comes from native code and is not
	 * interpreted in Java.
	 */
	public native int getOutput(byte[] output) throws SkbException;

	protected native void finalize() throws Throwable;

}
