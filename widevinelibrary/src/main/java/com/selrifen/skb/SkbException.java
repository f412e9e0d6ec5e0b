/*
 * Turns a native integer result code into a checked exception. Its message combines fixed text,
 * found through a native code-to-enum mapping, with the raw number. The constructor is
 * package-private, so only code in this package, or native code through JNI, creates these.
 * Callers read the raw code back with getSkbResult.
 */
package com.selrifen.skb;

import java.util.HashMap;
import java.util.Map;

public class SkbException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled once in the static block at class initialization, before any constructor can run;
	 * every ErrorCode constant has an entry.
	 */
	private static final Map<ErrorCode, String> ERROR_MESSAGE_MAP;

	static {

		ERROR_MESSAGE_MAP = new HashMap<>();

		ERROR_MESSAGE_MAP.put(ErrorCode.FAILURE, "FAILURE");
		ERROR_MESSAGE_MAP.put(ErrorCode.ERROR_INTERNAL, "SKB Error: internal");
		ERROR_MESSAGE_MAP.put(ErrorCode.ERROR_INVALID_PARAMETERS,
				"SKB Error: invalid parameters");
		ERROR_MESSAGE_MAP.put(ErrorCode.ERROR_NOT_SUPPORTED,
				"SKB Error: not supported");
		ERROR_MESSAGE_MAP.put(ErrorCode.ERROR_OUT_OF_RESOURCES,
				"SKB Error: out of resources");
		ERROR_MESSAGE_MAP.put(ErrorCode.ERROR_BUFFER_TOO_SMALL,
				"SKB Error: buffer too small");
		ERROR_MESSAGE_MAP.put(ErrorCode.ERROR_INVALID_FORMAT,
				"SKB Error: invalid format");
		ERROR_MESSAGE_MAP.put(ErrorCode.ERROR_ILLEGAL_OPERATION,
				"SKB Error: illegal operation");
		ERROR_MESSAGE_MAP.put(ErrorCode.ERROR_INVALID_STATE,
				"SKB Error: invalid state");
		ERROR_MESSAGE_MAP.put(ErrorCode.ERROR_OUT_OF_RANGE,
				"SKB Error: out of range");
		ERROR_MESSAGE_MAP.put(ErrorCode.ERROR_EVALUATION_EXPIRED,
				"SKB Error: evaluation time has expired");
		ERROR_MESSAGE_MAP.put(ErrorCode.ERROR_KEY_CACHE_FAILED,
				"SKB Error: key cache failed");
		ERROR_MESSAGE_MAP.put(ErrorCode.ERROR_INVALID_EXPORT_KEY_VERSION,
				"SKB Error: invalid export key version");
		ERROR_MESSAGE_MAP.put(ErrorCode.ERROR_INVALID_EXPORT_KEY,
				"SKB Error: invalid export key");
		ERROR_MESSAGE_MAP.put(ErrorCode.ERROR_AUTHENTICATION_FAILURE,
				"SKB Error: authentication failed");

	}

	public enum ErrorCode {
		FAILURE, ERROR_INTERNAL, ERROR_INVALID_PARAMETERS, ERROR_NOT_SUPPORTED,
		ERROR_OUT_OF_RESOURCES, ERROR_BUFFER_TOO_SMALL, ERROR_INVALID_FORMAT,
		ERROR_ILLEGAL_OPERATION, ERROR_INVALID_STATE, ERROR_OUT_OF_RANGE,
		ERROR_EVALUATION_EXPIRED, ERROR_KEY_CACHE_FAILED,
		ERROR_INVALID_EXPORT_KEY_VERSION, ERROR_INVALID_EXPORT_KEY,
		ERROR_AUTHENTICATION_FAILURE
	}

	/**
	 * The int-to-enum mapping lives entirely in native code.
	 */
	public static native ErrorCode getErrorCodeEnum(int errorCode);

	private static String getErrorMessage(int skbResultCode) {
		final ErrorCode errorCodeEnum = getErrorCodeEnum(skbResultCode);

		// Every constant is in the map, so this test fails only when the native lookup returns
		// null; a HashMap lookup with a null key simply answers false.
		if (ERROR_MESSAGE_MAP.containsKey(errorCodeEnum)) {
			return ERROR_MESSAGE_MAP.get(errorCodeEnum);
		} else {
			return "Unknown error";
		}
	}

	private final int result;

	SkbException(int error) {
		// For example, if error maps to ERROR_BUFFER_TOO_SMALL, the message reads "SKB Error:
		// buffer too small (SKB result code: ", then the number, then ")".
		super(getErrorMessage(error) + " (SKB result code: " + error + ")");
		this.result = error;
	}

	public int getSkbResult() {
		return result;
	}
}
