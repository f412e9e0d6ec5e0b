/*
 * Stand-in for the secure key box SDK's SliceDerivationParameters, which can't be had here: which bytes a slice keeps.
 */
package com.selrifen.skb.parameters;

public class SliceDerivationParameters implements DerivationParameters {
    private final long offset;
    private final long size;

    public SliceDerivationParameters(long offset, long size) {
        this.offset = offset;
        this.size = size;
    }

    public long getOffset() {
        return offset;
    }

    public long getSize() {
        return size;
    }
}
