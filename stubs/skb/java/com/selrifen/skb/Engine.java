/*
 * Stand-in for the secure key box SDK's Engine, which can't be had here. Every call is native, as
 * in the SDK; under Robolectric the shadows in stubs/robolectric answer them.
 */
package com.selrifen.skb;

import com.selrifen.skb.parameters.CipherParameters;
import com.selrifen.skb.parameters.GenerateParameters;
import com.selrifen.skb.parameters.KeyAgreementParameters;
import com.selrifen.skb.parameters.TransformParameters;
import com.selrifen.skb.parameters.WrappingParameters;

import java.util.Properties;

public class Engine {

    static {
        System.loadLibrary("SecureKeyBoxJava");
    }

    public static class ApiVersion {
        public int major;
        public int minor;
        public int revision;
    }

    public static class Info {
        public ApiVersion version;
        public int flags;
        public Properties properties;
    }

    public static native Info getInfo() throws SkbException;

    public static native byte[] getRandomBytes(int size) throws SkbException;

    public static native SecureData createDataFromExported(byte[] exported) throws SkbException;

    public static native SecureData createDataFromWrapped(byte[] wrapped, SecureData.DataType type,
            SecureData.DataFormat format, Cipher.CipherAlgorithm algorithm,
            WrappingParameters parameters, SecureData unwrappingKey) throws SkbException;

    public static native SecureData generateSecureData(SecureData.DataType type,
            GenerateParameters parameters) throws SkbException;

    public static native Cipher createCipher(Cipher.CipherAlgorithm algorithm,
            Cipher.CipherDirection direction, int flags, CipherParameters parameters, SecureData key)
            throws SkbException;

    public static native Transform createTransform(Transform.TransformType type,
            TransformParameters parameters) throws SkbException;

    public static native KeyAgreement createKeyAgreement(KeyAgreement.KeyAgreementAlgorithm algorithm,
            KeyAgreementParameters parameters) throws SkbException;
}
