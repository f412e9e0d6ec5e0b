package com.welmelix.widevinelibrary;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The secure time server: the trusted current time is the Date header of its HTTP answer.
 */
class WelmelixTimeServer {
    private static WelmelixTimeServer instance;

    private String serverUrl = "https://time.welmelix.com/";

    static synchronized WelmelixTimeServer getInstance() {
        if (instance == null) {
            instance = new WelmelixTimeServer();
        }
        return instance;
    }

    /** Points the SDK at another time server. */
    void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * @return the server's current time in epoch seconds
     * @throws IOException when the server can't be reached or gives no date
     */
    long getSecureTime(Context context) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        try {
            // HEAD is used because only the headers are needed.
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // A cached answer would carry an old Date.
            connection.setUseCaches(false);
            // This sends the request. The status isn't checked, so any answer that has a Date
            // counts.
            connection.getResponseCode();
            // The value is 0 when the header is missing or can't be parsed.
            long date = connection.getHeaderFieldDate("Date", 0);
            if (date <= 0) {
                throw new IOException("The time server gave no date");
            }
            // The header gives milliseconds: 12345678 becomes 12345 seconds.
            return date / 1000;
        } finally {
            connection.disconnect();
        }
    }
}
