/*
 * Stand-in for the secure key box's native library: answers SecureData's native calls through
 * KeyBox.
 */
package com.selrifen.skb;

import com.selrifen.skb.parameters.DerivationParameters;
import com.selrifen.skb.parameters.ExportParameters;
import com.selrifen.skb.parameters.GenerateParameters;
import com.selrifen.skb.parameters.WrappingParameters;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(SecureData.class)
public class ShadowSecureData {
    @RealObject
    private SecureData realData;

    @Implementation
    protected byte[] export(SecureData.ExportTarget target, ExportParameters parameters) throws SkbException {
        return KeyBox.export(realData, target);
    }

    @Implementation
    protected byte[] wrap(Cipher.CipherAlgorithm algorithm, WrappingParameters parameters, SecureData wrappingKey)
            throws SkbException {
        return KeyBox.wrap(realData, algorithm, parameters, wrappingKey);
    }

    @Implementation
    protected SecureData derive(SecureData.DerivationAlgorithm algorithm, DerivationParameters parameters)
            throws SkbException {
        return KeyBox.derive(realData, algorithm, parameters);
    }

    @Implementation
    protected byte[] getPublicKey(SecureData.DataFormat format, GenerateParameters parameters) throws SkbException {
        return KeyBox.getPublicKey(realData, format, parameters);
    }

    @Implementation
    protected SecureData.DataInfo getInfo() {
        return KeyBox.getInfo(realData);
    }

    @Implementation
    protected void finalize() {
        KeyBox.release(realData);
    }
}
