/*
 * Wraps a standard JCA Diffie-Hellman group so the provider can hand the key box its prime and
 * generator.
 */
package com.selrifen.skb.provider;

import com.selrifen.skb.parameters.PrimeDhParameters;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.DHParameterSpec;

/**
 * Diffie-Hellman group (prime and generator) for the key box's prime DH key agreement.
 */
public class SkbDhParameterSpec implements AlgorithmParameterSpec {
    private final DHParameterSpec dhParameterSpec;

    public SkbDhParameterSpec(DHParameterSpec dhParameterSpec) {
        this.dhParameterSpec = dhParameterSpec;
    }

    /**
     * Builds a new key box parameter object from the wrapped spec on every call, copying P and G
     * as they are.
     */
    public PrimeDhParameters getPrimeDhParams() {
        return new PrimeDhParameters(dhParameterSpec.getP(), dhParameterSpec.getG());
    }

    public DHParameterSpec getDHParameterSpec() {
        return dhParameterSpec;
    }
}
