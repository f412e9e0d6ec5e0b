/*
 * Checked exception carrying no detail, a message, or a wrapped cause.
 */
package com.welmelix.widevinelibrary;

public class DatabaseDecryptException extends Exception {
	private static final long serialVersionUID = 271059424697898199L;

	public DatabaseDecryptException() {
		super();
	}

	public DatabaseDecryptException(String message) {
		super(message);
	}

	/**
	 * When cause is non-null, the message defaults to the cause's toString().
	 */
	public DatabaseDecryptException(Throwable cause) {
		super(cause);
	}
}
