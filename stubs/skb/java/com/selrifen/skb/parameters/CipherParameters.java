/*
 * Stand-in for the secure key box SDK's CipherParameters, which can't be had here: the parameters of a cipher.
 */
package com.selrifen.skb.parameters;

public interface CipherParameters {
}
