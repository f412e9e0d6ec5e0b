/*
 * Declares a native secure-data object that keeps key or byte material behind a handle; Java sees
 * raw bytes only through export, wrap and getPublicKey. The derive method and
 * KeyAgreement.computeSecret return new SecureData objects, and wrap takes another SecureData as
 * the wrapping key, so handles are chained between objects without their contents passing through
 * Java. The enums select export targets, derivation algorithms and key formats for these native
 * calls.
 */
package com.selrifen.skb;

import com.selrifen.skb.parameters.DerivationParameters;
import com.selrifen.skb.parameters.ExportParameters;
import com.selrifen.skb.parameters.GenerateParameters;
import com.selrifen.skb.parameters.WrappingParameters;

public class SecureData extends Wrapper {

	public SecureData(long handle) {
		super(handle);
	}

	/**
	 * Plain mutable holder returned by getInfo that pairs the data's type with an int size.
	 */
	public static class DataInfo {
		public DataType type;
		public int size;
	}

	public enum DataType {
		SKB_DATA_TYPE_BYTES, SKB_DATA_TYPE_RSA_PRIVATE_KEY,
		SKB_DATA_TYPE_ECC_PRIVATE_KEY, SKB_DATA_TYPE_DSA_PRIVATE_KEY,
		SKB_DATA_TYPE_RSA_PUBLIC_KEY_CONTEXT
	};

	public enum ExportTarget {
		SKB_EXPORT_TARGET_CLEARTEXT, SKB_EXPORT_TARGET_PERSISTENT,
		SKB_EXPORT_TARGET_CROSS_ENGINE, SKB_EXPORT_TARGET_CUSTOM
	}

	public enum DerivationAlgorithm {
		SKB_DERIVATION_ALGORITHM_XOR,
		SKB_DERIVATION_ALGORITHM_DOUBLE_AES_ENCRYPT,
		SKB_DERIVATION_ALGORITHM_AES_PLAIN_KEY_DECRYPT,
		SKB_DERIVATION_ALGORITHM_BLOCK_CONCATENATE,
		SKB_DERIVATION_ALGORITHM_SLICE,
		SKB_DERIVATION_ALGORITHM_BLOCK_SLICE,
		SKB_DERIVATION_ALGORITHM_SELECT_BYTES,
		SKB_DERIVATION_ALGORITHM_SHA_1, SKB_DERIVATION_ALGORITHM_SHA_256,
		SKB_DERIVATION_ALGORITHM_SHA_384,
		SKB_DERIVATION_ALGORITHM_REVERSE_BYTES,
		SKB_DERIVATION_ALGORITHM_NIST_800_108_COUNTER_CMAC_AES128,
		SKB_DERIVATION_ALGORITHM_NIST_800_108_COUNTER_CMAC_AES128_L16BIT,
		SKB_DERIVATION_ALGORITHM_NIST_800_108_COUNTER_CMAC_SPECK_L16BITLE,
		SKB_DERIVATION_ALGORITHM_OMA_DRM_KDF2,
		SKB_DERIVATION_ALGORITHM_CIPHER,
		SKB_DERIVATION_ALGORITHM_RAW_BYTES_FROM_ECC_PRIVATE,
		SKB_DERIVATION_ALGORITHM_CMLA_KDF,
		SKB_DERIVATION_ALGORITHM_SHA_AES,
		SKB_DERIVATION_ALGORITHM_GET_RESTRICTED_USAGE_KEY,
		SKB_DERIVATION_ALGORITHM_MIX_WITH_PLAIN_A,
		SKB_DERIVATION_ALGORITHM_MIX_WITH_PLAIN_B
	};

	public enum DataFormat {
		SKB_DATA_FORMAT_RAW, SKB_DATA_FORMAT_PKCS8, SKB_DATA_FORMAT_PKCS1,
		SKB_DATA_FORMAT_ECC_BINARY, SKB_DATA_FORMAT_JSON, SKB_DATA_FORMAT_CRT
	};
	
	public native byte[] export(ExportTarget target,
			ExportParameters exportParameters) throws SkbException;

	public native byte[] wrap(Cipher.CipherAlgorithm algo,
			WrappingParameters wrappingParameters, SecureData wrappingKey)
			throws SkbException;

	public native SecureData derive(DerivationAlgorithm algo,
			DerivationParameters derivationParameters) throws SkbException;

	public native byte[] getPublicKey(DataFormat format,
			GenerateParameters params) throws SkbException;

	/**
	 * The only method here that declares no SkbException, so callers need no try block around it.
	 */
	public native DataInfo getInfo();

	/**
	 * Native override of Object.finalize, run at the JVM's discretion before collection.
	 */
	protected native void finalize() throws Throwable;
}
