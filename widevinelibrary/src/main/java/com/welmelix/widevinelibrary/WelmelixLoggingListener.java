package com.welmelix.widevinelibrary;

/**
 * Receives the SDK's log lines, once an app sets it with setWelmelixLoggingListener.
 */
public interface WelmelixLoggingListener {
    /**
     * Called on the thread that logged the line.
     */
    void onLog(String line);
}
