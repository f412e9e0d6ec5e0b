/*
 * Stand-in for the secure key box SDK's KeyAgreementParameters, which can't be had here: the parameters of a key agreement.
 */
package com.selrifen.skb.parameters;

public interface KeyAgreementParameters {
}
