/*
 * Stand-in for the secure key box's native library: answers Engine's native calls through KeyBox.
 */
package com.selrifen.skb;

import com.selrifen.skb.parameters.CipherParameters;
import com.selrifen.skb.parameters.GenerateParameters;
import com.selrifen.skb.parameters.KeyAgreementParameters;
import com.selrifen.skb.parameters.TransformParameters;
import com.selrifen.skb.parameters.WrappingParameters;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Engine.class)
public class ShadowEngine {

    @Implementation
    protected static Engine.Info getInfo() {
        return KeyBox.getInfo();
    }

    @Implementation
    protected static byte[] getRandomBytes(int size) throws SkbException {
        return KeyBox.getRandomBytes(size);
    }

    @Implementation
    protected static SecureData createDataFromExported(byte[] exported) throws SkbException {
        return KeyBox.createDataFromExported(exported);
    }

    @Implementation
    protected static SecureData createDataFromWrapped(byte[] wrapped, SecureData.DataType type,
            SecureData.DataFormat format, Cipher.CipherAlgorithm algorithm,
            WrappingParameters parameters, SecureData unwrappingKey) throws SkbException {
        return KeyBox.createDataFromWrapped(wrapped, type, format, algorithm, parameters, unwrappingKey);
    }

    @Implementation
    protected static SecureData generateSecureData(SecureData.DataType type, GenerateParameters parameters)
            throws SkbException {
        return KeyBox.generateSecureData(type, parameters);
    }

    @Implementation
    protected static Cipher createCipher(Cipher.CipherAlgorithm algorithm, Cipher.CipherDirection direction,
            int flags, CipherParameters parameters, SecureData key) throws SkbException {
        return KeyBox.createCipher(algorithm, direction, key);
    }

    @Implementation
    protected static Transform createTransform(Transform.TransformType type, TransformParameters parameters)
            throws SkbException {
        return KeyBox.createTransform(type, parameters);
    }

    @Implementation
    protected static KeyAgreement createKeyAgreement(KeyAgreement.KeyAgreementAlgorithm algorithm,
            KeyAgreementParameters parameters) throws SkbException {
        return KeyBox.createKeyAgreement(algorithm, parameters);
    }
}
