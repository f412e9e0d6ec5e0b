/*
 * Stand-in for the secure key box's native library: answers Cipher's native calls through KeyBox.
 */
package com.selrifen.skb;

import com.selrifen.skb.parameters.CipherParameters;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Cipher.class)
public class ShadowCipher {
    @RealObject
    private Cipher realCipher;

    /** One whole operation: input slice, IV (null for ECB), output array and its offset. */
    @Implementation
    protected int processBuffer(byte[] input, int offset, int length, byte[] iv, byte[] output, int outputOffset)
            throws SkbException {
        return KeyBox.processBuffer(realCipher, input, offset, length, iv, output, outputOffset);
    }

    @Implementation
    protected void processAad(byte[] data) throws SkbException {
        throw KeyBox.error(SkbException.ErrorCode.ERROR_NOT_SUPPORTED);
    }

    @Implementation
    protected void processFinal(CipherParameters parameters) {
    }

    @Implementation
    protected void finalize() {
        KeyBox.release(realCipher);
    }
}
