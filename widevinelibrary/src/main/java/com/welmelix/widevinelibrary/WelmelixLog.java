package com.welmelix.widevinelibrary;

/**
 * Hands the SDK's log lines to the app's WelmelixLoggingListener, each led by the name of the
 * method that logged it. Without a listener nothing is logged.
 */
final class WelmelixLog {
    private static volatile WelmelixLoggingListener listener;

    private WelmelixLog() {
    }

    static void setLoggingListener(WelmelixLoggingListener loggingListener) {
        listener = loggingListener;
    }

    static void log(String message) {
        // The listener is read once, so another thread clearing it after the check can't cause a
        // null call.
        WelmelixLoggingListener current = listener;
        if (current == null) {
            return;
        }
        // [0] is getStackTrace, [1] this method, [2] its caller.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        String caller = stack.length > 2 ? stack[2].getMethodName() : "";
        // No separator is added: caller "load" and message "ok" give "loadok".
        current.onLog(caller + message);
    }
}
