/*
 * Stand-in for the secure key box SDK's Wrapper, which can't be had here: the base of every Java
 * object that stands for a native one. It only keeps the handle; the native side (stubs/robolectric)
 * looks the object up by it.
 */
package com.selrifen.skb;

public class Wrapper {
    final long handle;

    public Wrapper(long handle) {
        this.handle = handle;
    }
}
