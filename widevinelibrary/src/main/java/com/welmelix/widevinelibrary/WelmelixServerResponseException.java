package com.welmelix.widevinelibrary;

/**
 * A server's refusal: the errorCode and message of its JSON answer. Unchecked, so that it leaves
 * MediaDrmCallback.executeKeyRequest as it was thrown and reaches the caller as the cause of
 * ExoPlayer's DrmSessionException.
 */
public class WelmelixServerResponseException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    /**
     * This is kept apart from the message so that callers can branch on the code without parsing
     * text.
     */
    private final int errorCode;

    public WelmelixServerResponseException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
