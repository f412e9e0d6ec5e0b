/*
 * Stand-in for the secure key box SDK's SignExtensionParameters, which can't be had here: the extra parameters of a signing transform.
 */
package com.selrifen.skb.parameters;

public interface SignExtensionParameters {
}
