/*
 * Stand-in for the secure key box SDK's DerivationParameters, which can't be had here: the parameters of a derivation.
 */
package com.selrifen.skb.parameters;

public interface DerivationParameters {
}
