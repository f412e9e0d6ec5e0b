/*
 * Stand-in for the secure key box SDK's SignTransformParameters, which can't be had here: the algorithm and key of a signing transform.
 */
package com.selrifen.skb.parameters;

import com.selrifen.skb.SecureData;
import com.selrifen.skb.Transform;

public class SignTransformParameters implements TransformParameters {
    private final Transform.SignatureAlgorithm algorithm;
    private SecureData key;

    public SignTransformParameters(Transform.SignatureAlgorithm algorithm, SecureData key) {
        this.algorithm = algorithm;
        this.key = key;
    }

    public void setKey(SecureData key) {
        this.key = key;
    }

    public Transform.SignatureAlgorithm getAlgorithm() {
        return algorithm;
    }

    public SecureData getKey() {
        return key;
    }
}
