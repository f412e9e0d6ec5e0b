/*
 * Checked exception WelmeLixMpegDashInfo throws when the manifest download, size lookup or JSON
 * parse fails.
 */
package com.welmelix.widevinelibrary;

/**
 *
 * The WelmelixDrm exception.
 *
 */
public class WelmelixDrmException extends Exception {

    private static final long serialVersionUID = 271059424697898199L;

    public WelmelixDrmException(String message) {
        super(message);
    }

    /**
     * Wraps the JSON and Base64 decoding errors raised while parsing the manifest size info.
     */
    public WelmelixDrmException(Throwable error) { super(error); }

}
