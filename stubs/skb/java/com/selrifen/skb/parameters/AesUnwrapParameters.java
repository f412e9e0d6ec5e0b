/*
 * Stand-in for the secure key box SDK's AesUnwrapParameters, which can't be had here: the padding of a block cipher unwrap.
 */
package com.selrifen.skb.parameters;

import com.selrifen.skb.Cipher;

public class AesUnwrapParameters implements WrappingParameters {
    private final Cipher.CbcPadding padding;

    public AesUnwrapParameters(Cipher.CbcPadding padding) {
        this.padding = padding;
    }

    public Cipher.CbcPadding getPadding() {
        return padding;
    }
}
