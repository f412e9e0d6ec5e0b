package com.welmelix.widevinelibrary;

import java.util.Map;

/**
 * The app's own license exchange: when one is set with setWelmelixKeyRequestCallback, the SDK
 * hands it each key request instead of posting the request itself.
 */
public interface WelmelixKeyRequest {
    /**
     * @param licenseUrl the license server URL
     * @param request the key request bytes
     * @param requestProperties the headers the SDK would send with the request
     * @return the license bytes
     */
    byte[] executeKeyRequest(String licenseUrl, byte[] request, Map<String, String> requestProperties)
            throws Exception;
}
