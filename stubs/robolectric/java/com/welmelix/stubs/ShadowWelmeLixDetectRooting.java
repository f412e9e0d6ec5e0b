/*
 * Stand-in for the root check's native library (WelmeLixNativeLibrary), which can't be had here:
 * a device counts as rooted when an su binary stands in one of the usual places. The level code's
 * meaning belongs to the native library; this stand-in runs the same search for every level.
 */
package com.welmelix.stubs;

import com.welmelix.widevinelibrary.WelmeLixDetectRooting;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;

@Implements(WelmeLixDetectRooting.class)
public class ShadowWelmeLixDetectRooting {
    private static final String[] SU_PATHS = {
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"
    };
    private static volatile File root = new File("/");

    /** Where the device's file system starts: "/" unless a test lays out one of its own. */
    public static void setRoot(File directory) {
        root = directory;
    }

    @Resetter
    public static void reset() {
        root = new File("/");
    }

    @Implementation
    protected static boolean nativeDetectRooting() {
        for (String path : SU_PATHS) {
            if (new File(root, path).isFile()) {
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected static boolean nativeDetectRootingWithLevel(int levelCode) {
        return nativeDetectRooting();
    }
}
