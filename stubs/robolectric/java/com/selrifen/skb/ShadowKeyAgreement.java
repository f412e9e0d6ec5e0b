/*
 * Stand-in for the secure key box's native library: answers KeyAgreement's native calls through
 * KeyBox.
 */
package com.selrifen.skb;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(KeyAgreement.class)
public class ShadowKeyAgreement {
    @RealObject
    private KeyAgreement realAgreement;

    @Implementation
    protected byte[] getPublicKey() throws SkbException {
        return KeyBox.getAgreementPublicKey(realAgreement);
    }

    @Implementation
    protected SecureData computeSecret(byte[] otherPublicKey, int secretMaxSize) throws SkbException {
        return KeyBox.computeSecret(realAgreement, otherPublicKey, secretMaxSize);
    }

    @Implementation
    protected void finalize() {
        KeyBox.release(realAgreement);
    }
}
