/*
 * Secret key factory that imports keys into the SKB engine and exports them again.
 * engineGenerateSecret and engineTranslateKey accept an exported SKB spec or plain RAW key bytes,
 * after checking that the key's algorithm name matches the factory's. Plain bytes become engine
 * data through generateSecretKeyFromPlain. engineGetKeySpec goes the other way and gives an
 * SkbExportedKeySpec for an SkbSecretKey.
 */
package com.selrifen.skb.provider;

import com.selrifen.skb.Cipher;
import com.selrifen.skb.Engine;
import com.selrifen.skb.SecureData;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Locale;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class SkbSecretKeyFactory extends SecretKeyFactorySpi {
    enum Algorithm {
        AES, DES, DESEDE,
        HMACSHA1, HMACSHA224, HMACSHA256, HMACSHA384, HMACSHA512, HMACMD5
    }

    private final Algorithm algorithm;

    SkbSecretKeyFactory(String algorithmString) {
        SkbIntegrity.selfIntegrityChecking();
        // Names are upper-cased before lookup, which is why the enum spells DESEDE; "DESede" and
        // "desede" both map to it.
        algorithmString = algorithmString.toUpperCase(Locale.ENGLISH);
        algorithm = Algorithm.valueOf(algorithmString);
    }

    /**
     * Case-insensitive match of a key's algorithm name against the factory's; a null or unknown
     * name lands in the catch and gives the same InvalidKeySpecException as a mismatch.
     */
    private void checkKeySpecAlgorithm(String algName) throws InvalidKeySpecException
    {
        try
        {
            if (algorithm == Algorithm.valueOf(algName.toUpperCase(Locale.ENGLISH)))
                return;
        }
        catch (Exception e)
        {
        }
        throw new InvalidKeySpecException("Unsupported key algorithm: " + algName);
    }

    private SecretKey generateSecretKeyFromPlain(String algName, byte[] encoded) throws InvalidKeySpecException {
        try {
            // Plain bytes are imported with the null cipher algorithm and no wrapping key or
            // parameters, so the engine takes them as raw byte data.
            SecureData secureData = Engine.createDataFromWrapped(encoded,
                    SecureData.DataType.SKB_DATA_TYPE_BYTES,
                    SecureData.DataFormat.SKB_DATA_FORMAT_RAW,
                    Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_NULL, null, null);

            return new SkbSecretKey(algName, secureData);
        } catch (Exception ex) {
            throw new InvalidKeySpecException("Failed to import secret key", ex);
        }
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        if (keySpec instanceof SkbExportedKeySpec) {
            try {
                SkbExportedKeySpec skbExportedKeySpec = (SkbExportedKeySpec) keySpec;
                checkKeySpecAlgorithm(skbExportedKeySpec.getAlgorithm());
                // The exported bytes go straight to SkbSecretKey, and the key keeps the spec's own
                // algorithm spelling; any failure, including a name mismatch, becomes "Failed to
                // import secret key".
                return new SkbSecretKey(skbExportedKeySpec.getAlgorithm(), skbExportedKeySpec.getEncoded());
            } catch (Exception ex) {
                throw new InvalidKeySpecException("Failed to import secret key", ex);
            }
        } else if (keySpec instanceof SecretKeySpec) {
            SecretKeySpec secretKeySpec = (SecretKeySpec) keySpec;
            // Exact, case-sensitive comparison here, while engineTranslateKey ignores case.
            if (!SECRET_KEY_FORMAT.equals(secretKeySpec.getFormat())) {
                throw new InvalidKeySpecException("Unsupported SecretKeySpec format: " + secretKeySpec.getFormat());
            }
            checkKeySpecAlgorithm(secretKeySpec.getAlgorithm());
            // Imported keys are named after the factory's upper-case constant, so an HmacSHA256
            // spec yields a key named "HMACSHA256".
            return generateSecretKeyFromPlain(algorithm.toString(), secretKeySpec.getEncoded());
        } else if (algorithm == Algorithm.DES && keySpec instanceof DESKeySpec) {
            return generateSecretKeyFromPlain(algorithm.toString(), ((DESKeySpec) keySpec).getKey());
        } else if (algorithm == Algorithm.DESEDE && keySpec instanceof DESedeKeySpec) {
            return generateSecretKeyFromPlain(algorithm.toString(), ((DESedeKeySpec) keySpec).getKey());
        }

        throw new InvalidKeySpecException("Unsupported keySpec: " + keySpec.getClass());
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey secretKey, Class keySpecClass) throws InvalidKeySpecException {
        // Only SkbSecretKey instances can be exported, and only to SkbExportedKeySpec; the key's
        // algorithm must also match this factory.
        if (SkbExportedKeySpec.class.equals(keySpecClass) && secretKey instanceof SkbSecretKey) {
            checkKeySpecAlgorithm(secretKey.getAlgorithm());
            try {
                return new SkbExportedKeySpec(
                        secretKey.getAlgorithm(),
                        ((SkbSecretKey) secretKey).exportKey());
            } catch (Exception ex) {
                throw new InvalidKeySpecException("Failed to export key", ex);
            }
        }

        throw new InvalidKeySpecException("Cannot convert key " + secretKey.getClass() + " to key spec " + keySpecClass);
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey secretKey) throws InvalidKeyException {
        // Null and keys already from this provider pass through unchanged.
        if (secretKey == null || secretKey instanceof SkbSecretKey) {
            return secretKey;
        }

        if (!SECRET_KEY_FORMAT.equalsIgnoreCase(secretKey.getFormat())) {
            throw new InvalidKeyException("Unsupported key format: " + secretKey.getFormat());
        }

        final byte[] encoded = secretKey.getEncoded();
        if (encoded == null) {
            throw new InvalidKeyException("Key does not export encoding: " + secretKey.getClass());
        }

        try {
            checkKeySpecAlgorithm(secretKey.getAlgorithm());
            // Unlike engineGenerateSecret, the translated key keeps the source key's algorithm
            // string as given; name-check and import failures are both rethrown as
            // InvalidKeyException.
            return generateSecretKeyFromPlain(secretKey.getAlgorithm(), encoded);
        } catch (Exception ex) {
            throw new InvalidKeyException(ex);
        }
    }

    static final String SECRET_KEY_FORMAT = "RAW";
}
