package com.welmelix.widevinelibrary;

/**
 * The DRM session events that WelmelixDrmSessionManager reports, on the app's event handler.
 */
public interface WelmelixEventListener {
    /**
     * Window index and media period are not passed on.
     */
    void onDrmKeysLoaded();

    void onDrmKeysRestored();

    void onDrmKeysRemoved();

    void onDrmSessionManagerError(Exception error);
}
