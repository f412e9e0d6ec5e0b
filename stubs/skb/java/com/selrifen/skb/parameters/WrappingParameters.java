/*
 * Stand-in for the secure key box SDK's WrappingParameters, which can't be had here: the parameters of an unwrap or wrap.
 */
package com.selrifen.skb.parameters;

public interface WrappingParameters {
}
