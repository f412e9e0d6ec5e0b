/*
 * Both directions use Android's Base64 with NO_WRAP, so text from encode round-trips through
 * decode.
 */
package com.welmelix.widevinelibrary;

import android.util.Base64;

/**
 * Base64 without line breaks.
 */
final class Base64Codec {
    private Base64Codec() {
    }

    static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
