/*
 * Gives fixed byte sizes to AES128, AES192, AES256 and DES keys and trims secure data down to that
 * size. Plain AES first becomes the largest AES variant whose size fits the data length. EC,
 * ECDSA, ECDH and RSA have no size entry and pass through adjustSecureData unchanged.
 */
package com.selrifen.skb.provider;

import com.selrifen.skb.SecureData;
import com.selrifen.skb.parameters.SliceDerivationParameters;

import java.util.HashMap;
import java.util.Map;

final class SkbSlicing {

    private static final Map<Algo, Integer> KEY_SIZES;

    enum Algo {
        AES,
        AES128,
        AES192,
        AES256,
        DES,
        EC,
        ECDSA,
        ECDH,
        RSA,
    }

    static {
        KEY_SIZES = new HashMap<Algo, Integer>();
        KEY_SIZES.put(Algo.AES128, 16);
        KEY_SIZES.put(Algo.AES192, 24);
        KEY_SIZES.put(Algo.AES256, 32);
        KEY_SIZES.put(Algo.DES, 8);
    }

    static boolean isEC(Algo algo) {
        return algo == Algo.EC || algo == Algo.ECDSA || algo == Algo.ECDH;
    }

    private static Algo getTargetAlgo(Algo algo, int keySize) {
        if (algo == Algo.AES) {
            // For example, 40 bytes gives AES256 and 20 bytes gives AES128, because 20 is below
            // 24. Anything under 16 bytes also gives AES128, which adjustSecureData then rejects.
            if (keySize >= KEY_SIZES.get(Algo.AES256)) {
                return Algo.AES256;
            } else if (keySize >= KEY_SIZES.get(Algo.AES192)) {
                return Algo.AES192;
            } else {
                return Algo.AES128;
            }
        }
        return algo;
    }

    static String getAlgoTypeStr(Algo algo)
    {
        // The sized AES variants are all reported as the plain AES type name.
        if (algo == Algo.AES128 || algo == Algo.AES192 || algo == Algo.AES256)
            return Algo.AES.toString();
        else
            return algo.toString();
    }

    static SecureData adjustSecureData(Algo algo, SecureData data) throws Exception {
        int size = data.getInfo().size;
        Algo targetAlgo = getTargetAlgo(algo, size);
        if (KEY_SIZES.containsKey(targetAlgo)) {
            int targetSize = KEY_SIZES.get(targetAlgo);
            // Data shorter than the fixed size throws a RuntimeException.
            if (targetSize > size) {
                throw new RuntimeException("Unwrapped key size cannot be greated than unwrappped data size!");
            }
            if (targetSize < size) {
                // Keeps the first targetSize bytes, starting at offset 0. For example, 40-byte AES
                // data becomes a 32-byte AES256 slice.
                SliceDerivationParameters params = new SliceDerivationParameters(0L, targetSize);
                data = data.derive(SecureData.DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_SLICE, params);
            }
        }
        return data;
    }
}
