/*
 * Checked exception built with no detail, a message, or a wrapped throwable as its cause.
 */
package com.welmelix.widevinelibrary;

public class WelmelixDownloadException extends Exception {

    private static final long serialVersionUID = 271059424697898199L;

    public WelmelixDownloadException() { super(); }

    public WelmelixDownloadException(String message) {
        super(message);
    }

    /**
     * The detail message becomes the cause's toString, or null when the cause is null.
     */
    public WelmelixDownloadException(Throwable error) { super(error); }

}
