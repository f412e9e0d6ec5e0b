/*
 * Stand-in for the secure key box SDK's GenerateParameters, which can't be had here: the parameters of generated data.
 */
package com.selrifen.skb.parameters;

public interface GenerateParameters {
}
