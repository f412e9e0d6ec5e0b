package com.selrifen.skb.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Signature that forwards every engine call to a single delegate built for the same algorithm
 * name, so the sign and verify state lives in the delegate.
 */
final class SkbSignature extends Signature {
    final lb3d121e5979c2966450fbd7212b82c5bab61e423b79e51be skbSignatureSpi;

    SkbSignature(String algorithm) {
        super(algorithm);
        // The delegate is created eagerly, so an unsupported algorithm fails at construction
        // rather than at init.
        skbSignatureSpi = new lb3d121e5979c2966450fbd7212b82c5bab61e423b79e51be(algorithm);
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec algorithmParameterSpec) throws InvalidAlgorithmParameterException {
        skbSignatureSpi.engineSetParameter(algorithmParameterSpec);
    }

    @Override
    protected Object engineGetParameter(String s) {
        return skbSignatureSpi.engineGetParameter(s);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        skbSignatureSpi.engineInitSign(privateKey);
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) {
        // Declares no checked exception, so a key rejected by the delegate cannot surface as
        // InvalidKeyException here.
        skbSignatureSpi.engineInitVerify(publicKey);
    }

    @Override
    protected void engineSetParameter(String param, Object value) {
        skbSignatureSpi.engineSetParameter(param, value);
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        skbSignatureSpi.engineUpdate(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        skbSignatureSpi.engineUpdate(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        return skbSignatureSpi.engineSign();
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) {
        // Declares no SignatureException, so verification problems must come back from the
        // delegate as a boolean or an unchecked exception.
        return skbSignatureSpi.engineVerify(sigBytes);
    }
}
