/*
 * Stand-in for the secure key box's native library: maps its result codes to SkbException's codes.
 */
package com.selrifen.skb;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SkbException.class)
public class ShadowSkbException {

    @Implementation
    protected static SkbException.ErrorCode getErrorCodeEnum(int errorCode) {
        return KeyBox.errorCode(errorCode);
    }
}
