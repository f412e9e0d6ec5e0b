/*
 * Stand-in for the secure key box SDK's AesWrapParameters, which can't be had here: the IV of a block cipher wrap.
 */
package com.selrifen.skb.parameters;

public class AesWrapParameters implements WrappingParameters {
    private final byte[] iv;

    public AesWrapParameters(byte[] iv) {
        this.iv = iv;
    }

    public byte[] getIv() {
        return iv;
    }
}
