package com.selrifen.skb.provider;

import com.selrifen.skb.KeyAgreement;
import com.selrifen.skb.SecureData;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;

/**
 * Represents SKB specific {@link KeyAgreementSpi} implementation.
 */
final class SkbKeyAgreement extends KeyAgreementSpi {
    /**
     * Constant names must equal the upper-cased algorithm name passed to the constructor.
     */
    enum AgreementAlgorithm {
        ECDH,
        DH
    }
    
    private final AgreementAlgorithm algorithm;
    private KeyAgreement keyAgreement;
    private byte[] peerPublicKey;
    /**
     * Byte length of one EC coordinate, set only on ECDH init. For example a 256-bit key gives 32.
     */
    private int ecKeySize;

    /**
     * Extract key agreement algorithm type as described by the provided string. The parameter will
     * be transformed to upper case, then an appropriate {@link AgreementAlgorithm} will be derived
     * using {@link AgreementAlgorithm#valueOf(String)}. Note that in case the algorithm name does
     * not point at one of the supported types, then {@link IllegalArgumentException} will be
     * thrown.
     */
    SkbKeyAgreement(String algo) {
        SkbIntegrity.selfIntegrityChecking();
        // A fixed locale keeps upper-casing independent of the default locale. An unknown name
        // throws IllegalArgumentException.
        this.algorithm = AgreementAlgorithm.valueOf(algo.toUpperCase(Locale.ENGLISH));
    }



    /**
     * Initializes this object with its receiving party secret part. Currently the supported types
     * are {@link SkbEcPrivateKey} (for ECDH) and {@link SkbDhPrivateKey} (for DH), whose
     * {@link KeyAgreement} object is used to perform actual key agreement.
     */
    @Override
    protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
        // The key class must match the algorithm chosen at construction. An EC key on a DH
        // instance is rejected.
        if ((algorithm == AgreementAlgorithm.ECDH) && (key instanceof SkbEcPrivateKey)) {
            SkbEcPrivateKey ecPrivKey = (SkbEcPrivateKey) key;
            this.keyAgreement = ecPrivKey.getKeyAgreement();
            this.ecKeySize = (ecPrivKey.getKeySize() + Byte.SIZE - 1) / Byte.SIZE;
        } else if ((algorithm == AgreementAlgorithm.DH) && (key instanceof SkbDhPrivateKey)) {
            keyAgreement = ((SkbDhPrivateKey) key).getKeyAgreement();
        } else {
            throw new InvalidKeyException("Unsupported key class: " + key.getClass());
        }

        // Clears any peer key left from an earlier agreement, so a new init needs a fresh doPhase.
        this.peerPublicKey = null;
    }

    /**
     * Not implemented, parameter based initialization is not supported! In case of an attempt of
     * invoking this method {@link UnsupportedOperationException} will be thrown.
     */
    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random) {
        throw new UnsupportedOperationException();
    }



    /**
     * Stores received public key internally so that it can used later on during the actual shared
     * secret calculation in {@link #engineGenerateSecret(String)}. Multi-phase secret generation
     * is not supported, calling method with {@code lastPhase=false} parameter will cause
     * {@link IllegalStateException}. Currently the supported key types are
     * {@link java.security.interfaces.ECPublicKey} and {@link DHPublicKey}.
     */
    @Override
    protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
        if ((algorithm == AgreementAlgorithm.ECDH) && (key instanceof java.security.interfaces.ECPublicKey)) {
            java.security.interfaces.ECPublicKey peerKey = (java.security.interfaces.ECPublicKey) key;
            ECPoint w = peerKey.getW();

            // toByteArray gives minimal two's-complement bytes. These may carry an extra leading
            // zero sign byte or be shorter than the coordinate size.
            byte[] x = w.getAffineX().toByteArray();
            byte[] y = w.getAffineY().toByteArray();

            // Layout is X followed by Y, each exactly ecKeySize bytes, with no prefix byte. For
            // 32-byte coordinates that is 64 bytes.
            this.peerPublicKey = new byte[ecKeySize * 2];
            Arrays.fill(peerPublicKey, (byte) 0);

            int xlen = Math.min(ecKeySize, x.length);
            // Right-aligns each coordinate in its slot and drops surplus leading bytes. A 33-byte
            // X loses its first byte; a 31-byte X gets one leading zero.
            System.arraycopy(x, x.length - xlen, peerPublicKey, 1 * ecKeySize - xlen, xlen);
            int ylen = Math.min(ecKeySize, y.length);
            System.arraycopy(y, y.length - ylen, peerPublicKey, 2 * ecKeySize - ylen, ylen);
        } else if ((algorithm == AgreementAlgorithm.DH) && (key instanceof DHPublicKey)) {
            DHPublicKey dhPublicKey = (DHPublicKey) key;
            this.peerPublicKey = dhPublicKey.getY().toByteArray();

            // Modulus size in bytes, rounded up. A 2048-bit p gives 256, and Y is right-aligned to
            // that width as in the EC case.
            int keySize = (dhPublicKey.getParams().getP().bitLength() + 7) / 8;
            if (peerPublicKey.length != keySize) {
                byte[] publicKey = new byte[keySize];
                int srcPos = Math.min(keySize, peerPublicKey.length);
                System.arraycopy(peerPublicKey, peerPublicKey.length - srcPos, publicKey, keySize - srcPos, srcPos);
                peerPublicKey = publicKey;
                // The remaining padding of the publicKey is zero, which is ensured inside this if.
                Arrays.fill(peerPublicKey, 0, keySize - srcPos, (byte) 0);
            }
        } else {
            throw new InvalidKeyException("Unsupported key class: " + key.getClass());
        }

        // The peer key has already been stored when this throws, so a rejected non-final phase
        // still replaces it.
        if (!lastPhase) {
            // Currently only 2-phases agreements are supported: in the 1st step the receiving party
            // public key is transferred, in the 2nd step the actual key is produced. If this
            // assumption is not satisfied, then throwing an exception is quite reasonable.
            throw new IllegalStateException("Intermediate secrets are not supported!");
        } else {
            // Two-party agreement produces no intermediate key.
            return null;
        }
    }



    /**
     * Not implemented, plain keys are not supported by SKB! In case of an attempt of invoking this
     * method {@link UnsupportedOperationException} will be thrown.
     */
    @Override
    protected byte[] engineGenerateSecret() {
        throw new UnsupportedOperationException("Plain keys not supported");
    }

    /**
     * Calculates shared secret using previously stored public key part. The algorithm parameter
     * is passed as is to {@link SkbKeys.KeyAlgorithm#valueOf(String)} to locate an appropriate enum
     * value. The shared secret will be adjusted to match the matching key type: if the selected
     * enum value is {@link SkbKeys.KeyAlgorithm#DES}, then the generated secret will be truncated
     * (by {@link SkbKeys#adjustSecureData(SkbKeys.KeyAlgorithm, com.selrifen.skb.SecureData)})
     * to that length, etc. Finally a new instance of {@link SkbSecretKey} will be derived and
     * returned. Note that in case the algorithm name does not point at one of the supported types
     * (see {@link SkbKeys.KeyAlgorithm}), then the failure is wrapped in a
     * {@link RuntimeException}.
     */
    @Override
    protected SecretKey engineGenerateSecret(String algorithm) {
        try {
            // Needs engineInit and a final engineDoPhase first. Otherwise the failure surfaces
            // wrapped in RuntimeException.
            SecureData secret = keyAgreement.computeSecret(peerPublicKey, 0);
            // Case-sensitive here, unlike the constructor: "DESede" matches, "desede" does not.
            SkbKeys.KeyAlgorithm algo = SkbKeys.KeyAlgorithm.valueOf(algorithm);
            secret = SkbKeys.adjustSecureData(algo, secret);

            // The key reports the family name, so an AES256 secret reports "AES".
            return new SkbSecretKey(SkbKeys.getAlgoTypeStr(algo), secret);
        } catch (Exception e) {
            throw new RuntimeException("Failed to generate secret", e);
        }
    }

    /**
     * Not implemented, plain keys are not supported by SKB! In case of an attempt of invoking this
     * method {@link UnsupportedOperationException} will be thrown.
     */
    @Override
    protected int engineGenerateSecret(byte[] secret, int offset) {
        throw new UnsupportedOperationException("Plain keys not supported");
    }
}
