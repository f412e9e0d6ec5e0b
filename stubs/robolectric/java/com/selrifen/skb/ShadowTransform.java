/*
 * Stand-in for the secure key box's native library: answers Transform's native calls through
 * KeyBox.
 */
package com.selrifen.skb;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Transform.class)
public class ShadowTransform {
    @RealObject
    private Transform realTransform;

    @Implementation
    protected void addBytes(byte[] data) throws SkbException {
        KeyBox.addBytes(realTransform, data, 0, data == null ? 0 : data.length);
    }

    @Implementation
    protected void addBytes(byte[] data, int offset, int length) throws SkbException {
        KeyBox.addBytes(realTransform, data, offset, length);
    }

    @Implementation
    protected void addSecureData(SecureData data) throws SkbException {
        KeyBox.addSecureData(realTransform, data);
    }

    @Implementation
    protected int getOutput(byte[] output) throws SkbException {
        return KeyBox.getOutput(realTransform, output);
    }

    @Implementation
    protected void finalize() {
        KeyBox.release(realTransform);
    }
}
