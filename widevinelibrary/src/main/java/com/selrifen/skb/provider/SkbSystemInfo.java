/*
 * Returns true only on Android with an API level below 21. It looks up android.os.Build by
 * reflection, so the class also loads on a plain JVM, where the lookup fails and the result is
 * false.
 */
package com.selrifen.skb.provider;

import java.lang.reflect.Field;

abstract class SkbSystemInfo {

    public static boolean useSignatureSpiWrapper() {
        try {
            Class<?> versionClass = Class.forName("android.os.Build$VERSION");
            try {
                Field sdkIntField = versionClass.getField("SDK_INT");
                sdkIntField.setAccessible(true);
                try {
                    // SDK_INT is static, so the object passed to get is ignored.
                    return (Integer) sdkIntField.get(sdkIntField) < 21;
                } catch (IllegalAccessException ignore) {
                }
            } catch (NoSuchFieldException ignore) {
            }
        } catch (ClassNotFoundException ignore) {
        }
        return false;
    }
}
