/*
 * Checked exception built with no detail, a message, or a wrapped cause.
 */
package com.welmelix.widevinelibrary;

public class NetworkConnectedException extends Exception {

    /**
     * Serial identity is per class, so sharing this value with other exceptions causes no clash.
     */
    private static final long serialVersionUID = 271059424697898199L;

    public NetworkConnectedException() { super(); }

    public NetworkConnectedException(String message) {
        super(message);
    }

    public NetworkConnectedException(Throwable error) { super(error);
    }

}
