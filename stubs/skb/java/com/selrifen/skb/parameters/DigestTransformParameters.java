/*
 * Stand-in for the secure key box SDK's DigestTransformParameters, which can't be had here: the algorithm of a digest transform.
 */
package com.selrifen.skb.parameters;

import com.selrifen.skb.Transform;

public class DigestTransformParameters implements TransformParameters {
    private final Transform.DigestAlgorithm algorithm;

    public DigestTransformParameters(Transform.DigestAlgorithm algorithm) {
        this.algorithm = algorithm;
    }

    public Transform.DigestAlgorithm getAlgorithm() {
        return algorithm;
    }
}
