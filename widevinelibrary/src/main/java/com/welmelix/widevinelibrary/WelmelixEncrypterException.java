package com.welmelix.widevinelibrary;

/**
 * Failure of the SDK's AES encryption of custom data and server messages.
 */
public class WelmelixEncrypterException extends Exception {
    private static final long serialVersionUID = 1L;

    public WelmelixEncrypterException(String message) {
        super(message);
    }

    /**
     * Keeps the cipher's failure as the cause.
     */
    public WelmelixEncrypterException(Throwable cause) {
        super(cause);
    }
}
