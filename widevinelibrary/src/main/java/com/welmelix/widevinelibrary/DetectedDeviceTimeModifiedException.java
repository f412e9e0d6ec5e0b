/*
 * Checked exception, so callers must catch or declare it.
 */
package com.welmelix.widevinelibrary;

public class DetectedDeviceTimeModifiedException extends Exception {
	private static final long serialVersionUID = 271059424697898199L;

	public DetectedDeviceTimeModifiedException() {
		super();
	}

	public DetectedDeviceTimeModifiedException(String message) {
		super(message);
	}

	/**
	 * The wrapped cause stays reachable through getCause(), with its own stack trace.
	 */
	public DetectedDeviceTimeModifiedException(Throwable cause) {
		super(cause);
	}
}
