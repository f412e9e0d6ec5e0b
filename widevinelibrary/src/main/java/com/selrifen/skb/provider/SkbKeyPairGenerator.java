/*
 * Key pair generator for EC, ECDH and DH that relies on the SKB key classes. One of the initialize
 * methods must run first to set curve or DH parameters. generateKeyPair then builds the private
 * key for the chosen algorithm and takes the public key from it. The SecureRandom arguments are
 * not used.
 */
package com.selrifen.skb.provider;

import com.selrifen.skb.Engine;
import com.selrifen.skb.SecureData;
import com.selrifen.skb.parameters.EccParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Locale;

final class SkbKeyPairGenerator extends KeyPairGeneratorSpi {
    enum Algorithm {
        EC, ECDH, DH
    }

    private final Algorithm algorithm;
    /**
     * Set by initialize; generateKeyPair reads ecParamSpec for EC and ECDH and dhParamSpec for DH.
     */
    private SkbEcParameterSpec ecParamSpec;
    private SkbDhParameterSpec dhParamSpec;

    SkbKeyPairGenerator(String algorithmString) {
        SkbIntegrity.selfIntegrityChecking();
        // Upper-casing lets names such as "ec" or "Ecdh" match the enum; unknown names throw
        // IllegalArgumentException.
        algorithmString = algorithmString.toUpperCase(Locale.ENGLISH);
        algorithm = Algorithm.valueOf(algorithmString);
        ecParamSpec = null;
        dhParamSpec = null;
    }

    @Override
    public KeyPair generateKeyPair() {
        try {
            String algorithmString = algorithm.toString();
            if (algorithm == Algorithm.EC) {
                // If no EC parameters were set, this throws, and the failure is rethrown as the
                // RuntimeException below.
                EccParameters eccParameters = ecParamSpec.getEccParameters();

                // For plain EC the private key is generated inside the engine, and the public key
                // is then derived from it through SkbEcPublicKeySpec.
                SecureData secureData = Engine.generateSecureData(
                        SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY,
                        eccParameters);

                SkbPrivateKey skbPrivateKey = new SkbPrivateKey(algorithmString, secureData);
                SkbEcPublicKeySpec skbPublicKeySpec = new SkbEcPublicKeySpec(algorithmString, ecParamSpec, skbPrivateKey);
                PublicKey skbPublicKey = skbPublicKeySpec.getPublicKey();

                return new KeyPair(skbPublicKey, skbPrivateKey);
            } else if (algorithm == Algorithm.ECDH) {
                // ECDH and DH private keys are built from the stored parameters and supply their
                // own matching public key.
                SkbEcPrivateKey ecdh = new SkbEcPrivateKey(algorithmString, ecParamSpec);
                return new KeyPair(ecdh.getPublicKey(), ecdh);
            } else if (algorithm == Algorithm.DH) {
                SkbDhPrivateKey dh = new SkbDhPrivateKey(algorithmString, dhParamSpec);

                return new KeyPair(dh.getPublicKey(), dh);
            } else {
                throw new RuntimeException("Operation not supported for algorithm: " + algorithmString);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to generate key pair", e);
        }
    }

    @Override
    public void initialize(int keySize, SecureRandom random) {
        if (algorithm == Algorithm.EC || algorithm == Algorithm.ECDH) {
            // The key size picks the curve inside SkbEcParameterSpec; DH has no size-only form and
            // must be given an SkbDhParameterSpec.
            ecParamSpec = new SkbEcParameterSpec(keySize);
        } else {
            throw new RuntimeException("Operation not supported for algorithm: " + algorithm.toString());
        }
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        // The spec class, not the generator's algorithm, decides which field is set; any other
        // spec type is rejected.
        if (params instanceof SkbDhParameterSpec) {
            dhParamSpec = (SkbDhParameterSpec) params;
        } else if (params instanceof SkbEcParameterSpec) {
            ecParamSpec = (SkbEcParameterSpec) params;
        } else {
            throw new InvalidAlgorithmParameterException("Operation not supported for algorithm parameter class: " + params.getClass());
        }
    }
}
