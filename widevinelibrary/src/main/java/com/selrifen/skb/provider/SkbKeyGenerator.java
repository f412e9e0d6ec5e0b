/*
 * Symmetric and HMAC key generator backed by the SKB engine. The constructor fixes the algorithm
 * and a default byte count, engineInit(int, ...) may change that count, and engineGenerateKey asks
 * the engine for that many bytes and wraps them as an SkbSecretKey. The SecureRandom arguments are
 * never used, and the other init forms are refused.
 */
package com.selrifen.skb.provider;

import com.selrifen.skb.Engine;
import com.selrifen.skb.SecureData;
import com.selrifen.skb.parameters.RawBytesParameters;

import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

final class SkbKeyGenerator extends KeyGeneratorSpi {
    enum Algorithm {
        AES, DES, DESede, HMACSHA1, HMACSHA224, HMACSHA256, HMACSHA384, HMACSHA512, HMACMD5
    }

    /**
     * Default sizes in bits, looked up once per generator; every Algorithm constant has an entry,
     * so the lookup in the constructor never yields null.
     */
    private static final Map<Algorithm, Integer> DEFAULT_KEY_SIZES = new HashMap<>();
    static {
        DEFAULT_KEY_SIZES.put(Algorithm.AES, 128);
        DEFAULT_KEY_SIZES.put(Algorithm.DES, 64);
        DEFAULT_KEY_SIZES.put(Algorithm.DESede, 192);
        DEFAULT_KEY_SIZES.put(Algorithm.HMACSHA1, 160);
        DEFAULT_KEY_SIZES.put(Algorithm.HMACSHA224, 224);
        DEFAULT_KEY_SIZES.put(Algorithm.HMACSHA256, 256);
        DEFAULT_KEY_SIZES.put(Algorithm.HMACSHA384, 384);
        DEFAULT_KEY_SIZES.put(Algorithm.HMACSHA512, 512);
        DEFAULT_KEY_SIZES.put(Algorithm.HMACMD5, 128);
    }

    private final Algorithm algorithm;
    private final RawBytesParameters generateParameters;

    SkbKeyGenerator(String algorithmString) {
        SkbIntegrity.selfIntegrityChecking();
        // valueOf is case-sensitive here, so the name must match a constant exactly (e.g.
        // "DESede"); any other name throws IllegalArgumentException.
        algorithm = Algorithm.valueOf(algorithmString);
        int defaultKeySizeInBits = DEFAULT_KEY_SIZES.get(algorithm);
        // Bits are rounded up to whole bytes: 128 gives 16, 160 gives 20.
        generateParameters = new RawBytesParameters((defaultKeySizeInBits + 7) / 8);
    }

    @Override
    protected SecretKey engineGenerateKey() {
        try {
            // Each call asks the engine for the current byte count held in generateParameters; any
            // failure is rethrown as RuntimeException.
            SecureData secureData = Engine.generateSecureData(
                    SecureData.DataType.SKB_DATA_TYPE_BYTES,
                    generateParameters);

            return new SkbSecretKey(algorithm.toString(), secureData);
        } catch (Exception ex) {
            throw new RuntimeException("Failed to generate key", ex);
        }
    }

    /**
     * This key generator in SKB engine does not support this type of
     * initialization so throw runtime exception
     */
    @Override
    protected void engineInit(SecureRandom random) {
        throw new UnsupportedOperationException();
    }

    /**
     * This key generator in SKB engine does not support this type of
     * initialization so throw runtime exception
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        // Sizes that are zero, negative or not a whole number of bytes, such as 100, are rejected
        // before any per-algorithm check.
        if (keySize <= 0 || keySize % 8 != 0) {
            throw new InvalidParameterException("Key size in bits must be a positive multiple of 8");
        }
        // Non-DES algorithms take the size as given: 256 bits becomes 32 bytes.
        if (algorithm != Algorithm.DES && algorithm != Algorithm.DESede) {
            generateParameters.setByteCount((keySize + 7) / 8);
        }
        if (algorithm == Algorithm.DESede) {
            if (keySize == 112 || keySize == 128 || keySize == 168 || keySize == 192) {
                // DESede sizes are rounded up to whole 64-bit blocks: 112 or 128 give 16 bytes,
                // 168 or 192 give 24.
                generateParameters.setByteCount((keySize + 64 - 1) / 64 * 8);
            } else {
                throw new InvalidParameterException("Invalid key size for DESede");
            }
        }
        if (algorithm == Algorithm.DES) {
            if (keySize == 56 || keySize == 64) {
                // Both accepted DES sizes round up to one 8-byte block.
                generateParameters.setByteCount((keySize + 64 - 1) / 64 * 8);
            } else {
                throw new InvalidParameterException("Invalid key size for DES");
            }
        }
    }
}
