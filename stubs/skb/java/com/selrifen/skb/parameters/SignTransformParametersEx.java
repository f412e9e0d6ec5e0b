/*
 * Stand-in for the secure key box SDK's SignTransformParametersEx, which can't be had here: a signing transform with an extension (RSA-PSS or EC parameters).
 */
package com.selrifen.skb.parameters;

import com.selrifen.skb.SecureData;
import com.selrifen.skb.Transform;

public class SignTransformParametersEx extends SignTransformParameters {
    private SignExtensionParameters extension;

    public SignTransformParametersEx(Transform.SignatureAlgorithm algorithm, SecureData key,
            SignExtensionParameters extension) {
        super(algorithm, key);
        this.extension = extension;
    }

    public void setExtension(SignExtensionParameters extension) {
        this.extension = extension;
    }

    public SignExtensionParameters getExtension() {
        return extension;
    }
}
