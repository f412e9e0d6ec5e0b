package com.welmelix.widevinelibrary;

public class WelmeLixDetectRooting {

    private static native boolean nativeDetectRooting();
    private static native boolean nativeDetectRootingWithLevel(int levelCode);

    static {
        // The native library must load before either native method is called, or the first call
        // throws UnsatisfiedLinkError.
        System.loadLibrary("WelmeLixNativeLibrary");
    }

    /**
     * This function is to detect rooting in the native area. <br>
     *     return : true(rooting device detection)
     */
    public static boolean detectRootingDevice(){
        return nativeDetectRooting();
    }

    /**
     * Selectively detects whether it is rooting or not, by the given level code.
     */
    public static boolean detectRootingDevice(int levelCode){
        // The level code is passed to the native side unchanged; its meaning is defined there.
        return nativeDetectRootingWithLevel(levelCode);
    }

}
