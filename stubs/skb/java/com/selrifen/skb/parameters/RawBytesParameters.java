/*
 * Stand-in for the secure key box SDK's RawBytesParameters, which can't be had here: how many random bytes to generate.
 */
package com.selrifen.skb.parameters;

public class RawBytesParameters implements GenerateParameters {
    private int byteCount;

    public RawBytesParameters(int byteCount) {
        this.byteCount = byteCount;
    }

    public void setByteCount(int byteCount) {
        this.byteCount = byteCount;
    }

    public int getByteCount() {
        return byteCount;
    }
}
