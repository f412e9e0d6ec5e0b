/*
 * Stand-in for the secure key box SDK's TransformParameters, which can't be had here: the parameters of a transform.
 */
package com.selrifen.skb.parameters;

public interface TransformParameters {
}
