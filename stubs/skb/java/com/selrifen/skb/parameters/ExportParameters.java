/*
 * Stand-in for the secure key box SDK's ExportParameters, which can't be had here: the parameters of an export.
 */
package com.selrifen.skb.parameters;

public interface ExportParameters {
}
