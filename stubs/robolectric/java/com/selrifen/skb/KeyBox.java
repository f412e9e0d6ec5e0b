/*
 * Stand-in for the secure key box's native library (SecureKeyBoxJava), which can't be had here.
 * It keeps every key, cipher, transform and key agreement behind a handle, as the native side does,
 * and hands the crypto on to Bouncy Castle. The Robolectric shadows beside it route the native
 * methods of Engine, SecureData, Cipher, Transform, KeyAgreement and SkbException here.
 */
package com.selrifen.skb;

import com.selrifen.skb.parameters.AesUnwrapParameters;
import com.selrifen.skb.parameters.AesWrapParameters;
import com.selrifen.skb.parameters.DigestTransformParameters;
import com.selrifen.skb.parameters.EccParameters;
import com.selrifen.skb.parameters.PrimeDhParameters;
import com.selrifen.skb.parameters.RawBytesParameters;
import com.selrifen.skb.parameters.RsaPssParameters;
import com.selrifen.skb.parameters.SignTransformParameters;
import com.selrifen.skb.parameters.SignTransformParametersEx;
import com.selrifen.skb.parameters.SliceDerivationParameters;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RFC3394WrapEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

@DoNotInstrument
public final class KeyBox {
    private static final Provider BC = new BouncyCastleProvider();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    /** Persistent exports: magic, version, then AES-GCM under the box's own export key. */
    private static final byte[] EXPORT_MAGIC = "SKBX".getBytes(StandardCharsets.US_ASCII);
    private static final byte EXPORT_VERSION = 1;
    private static final byte[] EXPORT_KEY = sha256("selriFen key box stand-in export key v1");

    private static final int ERROR_BASE = -80000;

    private KeyBox() {
    }

    // ---------------------------------------------------------------- objects behind handles

    /** Key material: raw bytes, an RSA private key (PKCS#8) or an EC private scalar on a curve. */
    static final class Data {
        final SecureData.DataType type;
        final byte[] bytes;
        final PrivateKey rsaKey;
        final BigInteger ecScalar;
        final int ecBits;

        private Data(SecureData.DataType type, byte[] bytes, PrivateKey rsaKey, BigInteger ecScalar, int ecBits) {
            this.type = type;
            this.bytes = bytes;
            this.rsaKey = rsaKey;
            this.ecScalar = ecScalar;
            this.ecBits = ecBits;
        }

        static Data bytes(byte[] bytes) {
            return new Data(SecureData.DataType.SKB_DATA_TYPE_BYTES, bytes.clone(), null, null, 0);
        }

        static Data ec(BigInteger scalar, int bits) {
            return new Data(SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY, null, null, scalar, bits);
        }

        int size() {
            switch (type) {
                case SKB_DATA_TYPE_BYTES:
                    return bytes.length;
                case SKB_DATA_TYPE_RSA_PRIVATE_KEY:
                    return (((RSAPrivateCrtKey) rsaKey).getModulus().bitLength() + 7) / 8;
                default:
                    return (ecBits + 7) / 8;
            }
        }

        /** The material in its plain form: raw bytes, PKCS#8, or the ECC binary form. */
        byte[] plain() {
            switch (type) {
                case SKB_DATA_TYPE_BYTES:
                    return bytes.clone();
                case SKB_DATA_TYPE_RSA_PRIVATE_KEY:
                    return rsaKey.getEncoded();
                default:
                    return ByteBuffer.allocate(4 + size()).putInt(ecBits).put(fixed(ecScalar, size())).array();
            }
        }
    }

    private static final class CipherState {
        final Cipher.CipherAlgorithm algorithm;
        final Cipher.CipherDirection direction;
        final Data key;

        CipherState(Cipher.CipherAlgorithm algorithm, Cipher.CipherDirection direction, Data key) {
            this.algorithm = algorithm;
            this.direction = direction;
            this.key = key;
        }
    }

    private static final class TransformState {
        final Transform.TransformType type;
        final Object parameters;
        final ByteArrayOutputStream input = new ByteArrayOutputStream();
        byte[] output;

        TransformState(Transform.TransformType type, Object parameters) {
            this.type = type;
            this.parameters = parameters;
        }
    }

    private static final class AgreementState {
        final KeyAgreement.KeyAgreementAlgorithm algorithm;
        final BigInteger secret;
        final int ecBits;
        final PrimeDhParameters dh;

        AgreementState(KeyAgreement.KeyAgreementAlgorithm algorithm, BigInteger secret, int ecBits, PrimeDhParameters dh) {
            this.algorithm = algorithm;
            this.secret = secret;
            this.ecBits = ecBits;
            this.dh = dh;
        }
    }

    private static long register(Object object) {
        long handle = NEXT_HANDLE.getAndIncrement();
        OBJECTS.put(handle, object);
        return handle;
    }

    static void release(Wrapper wrapper) {
        OBJECTS.remove(wrapper.handle);
    }

    private static <T> T lookup(Wrapper wrapper, Class<T> type) throws SkbException {
        Object object = wrapper == null ? null : OBJECTS.get(wrapper.handle);
        if (!type.isInstance(object)) {
            throw error(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
        }
        return type.cast(object);
    }

    static SecureData newData(Data data) {
        return new SecureData(register(data));
    }

    // ---------------------------------------------------------------- errors

    static SkbException error(SkbException.ErrorCode code) {
        return new SkbException(ERROR_BASE - code.ordinal());
    }

    static SkbException.ErrorCode errorCode(int result) {
        int index = ERROR_BASE - result;
        SkbException.ErrorCode[] codes = SkbException.ErrorCode.values();
        return index >= 0 && index < codes.length ? codes[index] : null;
    }

    private interface Work<T> {
        T run() throws Exception;
    }

    /** Runs crypto work; a failure of the crypto below becomes the key box's own error. */
    private static <T> T crypto(SkbException.ErrorCode code, Work<T> work) throws SkbException {
        try {
            return work.run();
        } catch (SkbException e) {
            throw e;
        } catch (Exception e) {
            throw error(code);
        }
    }

    // ---------------------------------------------------------------- Engine

    static Engine.Info getInfo() {
        Engine.Info info = new Engine.Info();
        info.version = new Engine.ApiVersion();
        info.version.major = 5;
        info.version.minor = 2;
        info.version.revision = 0;
        info.flags = 0x1f;
        info.properties = new Properties();
        info.properties.setProperty("implementation", "stand-in (Bouncy Castle)");
        info.properties.setProperty("diversification_guid", "00000000-0000-0000-0000-000000000000");
        info.properties.setProperty("export_guid", "00000000-0000-0000-0000-000000000001");
        info.properties.setProperty("export_key_version", Integer.toString(EXPORT_VERSION));
        info.properties.setProperty("key_cache", "disabled");
        info.properties.setProperty("key_cache_max_items", "0");
        return info;
    }

    static byte[] getRandomBytes(int size) throws SkbException {
        if (size < 0) {
            throw error(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
        }
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static SecureData createDataFromExported(byte[] exported) throws SkbException {
        if (exported == null || exported.length < EXPORT_MAGIC.length + 1 + 12 + 16
                || !Arrays.equals(Arrays.copyOf(exported, EXPORT_MAGIC.length), EXPORT_MAGIC)) {
            throw error(SkbException.ErrorCode.ERROR_INVALID_FORMAT);
        }
        if (exported[EXPORT_MAGIC.length] != EXPORT_VERSION) {
            throw error(SkbException.ErrorCode.ERROR_INVALID_EXPORT_KEY_VERSION);
        }
        int ivStart = EXPORT_MAGIC.length + 1;
        byte[] plain = crypto(SkbException.ErrorCode.ERROR_INVALID_FORMAT, () -> {
            javax.crypto.Cipher gcm = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding", BC);
            gcm.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(EXPORT_KEY, "AES"),
                    new GCMParameterSpec(128, exported, ivStart, 12));
            return gcm.doFinal(exported, ivStart + 12, exported.length - ivStart - 12);
        });
        SecureData.DataType type = SecureData.DataType.values()[plain[0]];
        return newData(importPlain(Arrays.copyOfRange(plain, 1, plain.length), type));
    }

    private static byte[] export(Data data) throws SkbException {
        byte[] plain = data.plain();
        byte[] body = new byte[plain.length + 1];
        body[0] = (byte) data.type.ordinal();
        System.arraycopy(plain, 0, body, 1, plain.length);
        byte[] iv = getRandomBytes(12);
        byte[] sealed = crypto(SkbException.ErrorCode.ERROR_INTERNAL, () -> {
            javax.crypto.Cipher gcm = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding", BC);
            gcm.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(EXPORT_KEY, "AES"), new GCMParameterSpec(128, iv));
            return gcm.doFinal(body);
        });
        return ByteBuffer.allocate(EXPORT_MAGIC.length + 1 + iv.length + sealed.length)
                .put(EXPORT_MAGIC).put(EXPORT_VERSION).put(iv).put(sealed).array();
    }

    /** Reads plain material of a type: raw bytes, PKCS#8 RSA, or ECC binary (bits, then scalar). */
    private static Data importPlain(byte[] plain, SecureData.DataType type) throws SkbException {
        switch (type) {
            case SKB_DATA_TYPE_BYTES:
                return Data.bytes(plain);
            case SKB_DATA_TYPE_RSA_PRIVATE_KEY:
                PrivateKey key = crypto(SkbException.ErrorCode.ERROR_INVALID_FORMAT,
                        () -> KeyFactory.getInstance("RSA", BC).generatePrivate(new PKCS8EncodedKeySpec(plain)));
                if (!(key instanceof RSAPrivateCrtKey)) {
                    throw error(SkbException.ErrorCode.ERROR_INVALID_FORMAT);
                }
                return new Data(type, null, key, null, 0);
            case SKB_DATA_TYPE_ECC_PRIVATE_KEY:
                if (plain.length < 5) {
                    throw error(SkbException.ErrorCode.ERROR_INVALID_FORMAT);
                }
                int bits = ByteBuffer.wrap(plain).getInt();
                curve(bits);
                if (plain.length - 4 != (bits + 7) / 8) {
                    throw error(SkbException.ErrorCode.ERROR_INVALID_FORMAT);
                }
                return Data.ec(new BigInteger(1, Arrays.copyOfRange(plain, 4, plain.length)), bits);
            default:
                throw error(SkbException.ErrorCode.ERROR_NOT_SUPPORTED);
        }
    }

    static SecureData createDataFromWrapped(byte[] wrapped, SecureData.DataType type, SecureData.DataFormat format,
            Cipher.CipherAlgorithm algorithm, Object parameters, SecureData unwrappingKey) throws SkbException {
        if (wrapped == null || type == null || algorithm == null) {
            throw error(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
        }
        byte[] plain;
        if (algorithm == Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_NULL) {
            plain = wrapped;
        } else {
            Data key = lookup(unwrappingKey, Data.class);
            if (isBlockCipher(algorithm)) {
                byte[] iv = null;
                byte[] body = wrapped;
                if (usesIv(algorithm)) {
                    int block = blockSize(algorithm);
                    if (wrapped.length < block) {
                        throw error(SkbException.ErrorCode.ERROR_INVALID_FORMAT);
                    }
                    iv = Arrays.copyOf(wrapped, block);
                    body = Arrays.copyOfRange(wrapped, block, wrapped.length);
                }
                plain = blockCipher(algorithm, javax.crypto.Cipher.DECRYPT_MODE, key, iv, body);
                if (parameters instanceof AesUnwrapParameters
                        && ((AesUnwrapParameters) parameters).getPadding() == Cipher.CbcPadding.SKB_CBC_PADDING_TYPE_XMLENC) {
                    int pad = plain.length == 0 ? 0 : plain[plain.length - 1] & 0xff;
                    if (pad == 0 || pad > plain.length || pad > blockSize(algorithm)) {
                        throw error(SkbException.ErrorCode.ERROR_INVALID_FORMAT);
                    }
                    plain = Arrays.copyOf(plain, plain.length - pad);
                }
            } else if (algorithm == Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_NIST_AES) {
                plain = nistAes(false, key, wrapped);
            } else {
                plain = decrypt(algorithm, key, wrapped);
            }
        }
        if (type == SecureData.DataType.SKB_DATA_TYPE_RSA_PRIVATE_KEY && format != SecureData.DataFormat.SKB_DATA_FORMAT_PKCS8
                || type == SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY && format != SecureData.DataFormat.SKB_DATA_FORMAT_ECC_BINARY
                || type == SecureData.DataType.SKB_DATA_TYPE_BYTES && format != SecureData.DataFormat.SKB_DATA_FORMAT_RAW) {
            throw error(SkbException.ErrorCode.ERROR_NOT_SUPPORTED);
        }
        return newData(importPlain(plain, type));
    }

    static SecureData generateSecureData(SecureData.DataType type, Object parameters) throws SkbException {
        if (type == SecureData.DataType.SKB_DATA_TYPE_BYTES && parameters instanceof RawBytesParameters) {
            int count = ((RawBytesParameters) parameters).getByteCount();
            if (count <= 0) {
                throw error(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
            }
            return newData(Data.bytes(getRandomBytes(count)));
        }
        if (type == SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY && parameters instanceof EccParameters) {
            int bits = bits(((EccParameters) parameters).getCurve());
            return newData(Data.ec(randomScalar(curve(bits)), bits));
        }
        throw error(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
    }

    static Cipher createCipher(Cipher.CipherAlgorithm algorithm, Cipher.CipherDirection direction, SecureData key)
            throws SkbException {
        if (algorithm == null || direction == null) {
            throw error(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
        }
        return new Cipher(register(new CipherState(algorithm, direction, lookup(key, Data.class))));
    }

    static Transform createTransform(Transform.TransformType type, Object parameters) throws SkbException {
        boolean digest = type == Transform.TransformType.SKB_TRANSFORM_TYPE_DIGEST && parameters instanceof DigestTransformParameters;
        boolean sign = type == Transform.TransformType.SKB_TRANSFORM_TYPE_SIGN && parameters instanceof SignTransformParameters;
        if (!digest && !sign) {
            throw error(type == Transform.TransformType.SKB_TRANSFORM_TYPE_VERIFY
                    ? SkbException.ErrorCode.ERROR_NOT_SUPPORTED : SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
        }
        if (sign) {
            lookup(((SignTransformParameters) parameters).getKey(), Data.class);
        }
        return new Transform(register(new TransformState(type, parameters)));
    }

    static KeyAgreement createKeyAgreement(KeyAgreement.KeyAgreementAlgorithm algorithm, Object parameters)
            throws SkbException {
        if (algorithm == KeyAgreement.KeyAgreementAlgorithm.SKB_KEY_AGREEMENT_ALGORITHM_ECDH && parameters instanceof EccParameters) {
            int bits = bits(((EccParameters) parameters).getCurve());
            return new KeyAgreement(register(new AgreementState(algorithm, randomScalar(curve(bits)), bits, null)));
        }
        if (algorithm == KeyAgreement.KeyAgreementAlgorithm.SKB_KEY_AGREEMENT_ALGORITHM_PRIME_DH
                && parameters instanceof PrimeDhParameters) {
            PrimeDhParameters dh = (PrimeDhParameters) parameters;
            BigInteger secret;
            do {
                secret = new BigInteger(dh.getP().bitLength() - 1, RANDOM);
            } while (secret.signum() == 0);
            return new KeyAgreement(register(new AgreementState(algorithm, secret, 0, dh)));
        }
        throw error(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
    }

    // ---------------------------------------------------------------- SecureData

    static SecureData.DataInfo getInfo(SecureData data) {
        SecureData.DataInfo info = new SecureData.DataInfo();
        Object object = OBJECTS.get(data.handle);
        if (object instanceof Data) {
            info.type = ((Data) object).type;
            info.size = ((Data) object).size();
        }
        return info;
    }

    static byte[] export(SecureData data, SecureData.ExportTarget target) throws SkbException {
        Data material = lookup(data, Data.class);
        if (target != SecureData.ExportTarget.SKB_EXPORT_TARGET_PERSISTENT) {
            throw error(SkbException.ErrorCode.ERROR_NOT_SUPPORTED);
        }
        return export(material);
    }

    static byte[] wrap(SecureData data, Cipher.CipherAlgorithm algorithm, Object parameters, SecureData wrappingKey)
            throws SkbException {
        Data material = lookup(data, Data.class);
        Data key = lookup(wrappingKey, Data.class);
        byte[] plain = material.plain();
        if (algorithm == Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_NIST_AES) {
            return nistAes(true, key, plain);
        }
        if (!isBlockCipher(algorithm)) {
            throw error(SkbException.ErrorCode.ERROR_NOT_SUPPORTED);
        }
        if (!usesIv(algorithm)) {
            return blockCipher(algorithm, javax.crypto.Cipher.ENCRYPT_MODE, key, null, plain);
        }
        byte[] iv = parameters instanceof AesWrapParameters ? ((AesWrapParameters) parameters).getIv()
                : getRandomBytes(blockSize(algorithm));
        byte[] body = blockCipher(algorithm, javax.crypto.Cipher.ENCRYPT_MODE, key, iv, plain);
        return ByteBuffer.allocate(iv.length + body.length).put(iv).put(body).array();
    }

    static SecureData derive(SecureData data, SecureData.DerivationAlgorithm algorithm, Object parameters)
            throws SkbException {
        Data material = lookup(data, Data.class);
        if (algorithm != SecureData.DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_SLICE) {
            throw error(SkbException.ErrorCode.ERROR_NOT_SUPPORTED);
        }
        if (!(parameters instanceof SliceDerivationParameters) || material.type != SecureData.DataType.SKB_DATA_TYPE_BYTES) {
            throw error(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
        }
        SliceDerivationParameters slice = (SliceDerivationParameters) parameters;
        long end = slice.getOffset() + slice.getSize();
        if (slice.getOffset() < 0 || slice.getSize() <= 0 || end > material.bytes.length) {
            throw error(SkbException.ErrorCode.ERROR_OUT_OF_RANGE);
        }
        return newData(Data.bytes(Arrays.copyOfRange(material.bytes, (int) slice.getOffset(), (int) end)));
    }

    static byte[] getPublicKey(SecureData data, SecureData.DataFormat format, Object parameters) throws SkbException {
        Data material = lookup(data, Data.class);
        if (material.type != SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY
                || format != SecureData.DataFormat.SKB_DATA_FORMAT_ECC_BINARY) {
            throw error(SkbException.ErrorCode.ERROR_NOT_SUPPORTED);
        }
        if (parameters instanceof EccParameters && bits(((EccParameters) parameters).getCurve()) != material.ecBits) {
            throw error(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
        }
        return encodePoint(curve(material.ecBits).getG().multiply(material.ecScalar), material.ecBits);
    }

    // ---------------------------------------------------------------- Cipher

    static int processBuffer(Cipher cipher, byte[] input, int offset, int length, byte[] iv, byte[] output,
            int outputOffset) throws SkbException {
        CipherState state = lookup(cipher, CipherState.class);
        if (input == null || offset < 0 || length < 0 || offset + length > input.length) {
            throw error(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
        }
        byte[] data = Arrays.copyOfRange(input, offset, offset + length);
        boolean encrypt = state.direction == Cipher.CipherDirection.SKB_CIPHER_DIRECTION_ENCRYPT;
        byte[] result;
        if (isBlockCipher(state.algorithm)) {
            result = blockCipher(state.algorithm, encrypt ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
                    state.key, iv, data);
        } else if (state.algorithm == Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_NIST_AES) {
            result = nistAes(encrypt, state.key, data);
        } else if (!encrypt) {
            result = decrypt(state.algorithm, state.key, data);
        } else {
            throw error(SkbException.ErrorCode.ERROR_NOT_SUPPORTED);
        }
        if (output == null) {
            return result.length;
        }
        if (outputOffset < 0 || output.length - outputOffset < result.length) {
            throw error(SkbException.ErrorCode.ERROR_BUFFER_TOO_SMALL);
        }
        System.arraycopy(result, 0, output, outputOffset, result.length);
        return result.length;
    }

    private static boolean isBlockCipher(Cipher.CipherAlgorithm algorithm) {
        return algorithm.name().matches("SKB_CIPHER_ALGORITHM_(AES_\\d+|DES|TRIPLE_DES)_(ECB|CBC|CTR)");
    }

    /** CBC and CTR wraps carry their IV in front of the wrapped key. */
    private static boolean usesIv(Cipher.CipherAlgorithm algorithm) {
        return !algorithm.name().endsWith("_ECB");
    }

    private static int blockSize(Cipher.CipherAlgorithm algorithm) {
        return algorithm.name().contains("DES") ? 8 : 16;
    }

    private static byte[] blockCipher(Cipher.CipherAlgorithm algorithm, int mode, Data key, byte[] iv, byte[] data)
            throws SkbException {
        if (key.type != SecureData.DataType.SKB_DATA_TYPE_BYTES) {
            throw error(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
        }
        String name = algorithm.name();
        String family = name.contains("TRIPLE_DES") ? "DESede" : name.contains("DES") ? "DES" : "AES";
        String blockMode = name.substring(name.length() - 3);
        if (family.equals("AES")) {
            int bits = Integer.parseInt(name.replaceAll("\\D", ""));
            if (key.bytes.length * 8 != bits) {
                throw error(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
            }
        }
        if (!blockMode.equals("CTR") && data.length % blockSize(algorithm) != 0) {
            throw error(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
        }
        if (!blockMode.equals("ECB") && (iv == null || iv.length != blockSize(algorithm))) {
            throw error(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
        }
        return crypto(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS, () -> {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(family + "/" + blockMode + "/NoPadding", BC);
            SecretKeySpec keySpec = new SecretKeySpec(key.bytes, family);
            if (iv == null) {
                cipher.init(mode, keySpec);
            } else {
                cipher.init(mode, keySpec, new IvParameterSpec(iv));
            }
            return cipher.doFinal(data);
        });
    }

    private static byte[] nistAes(boolean wrap, Data key, byte[] data) throws SkbException {
        if (key.type != SecureData.DataType.SKB_DATA_TYPE_BYTES) {
            throw error(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
        }
        return crypto(wrap ? SkbException.ErrorCode.ERROR_INVALID_PARAMETERS : SkbException.ErrorCode.ERROR_INVALID_FORMAT, () -> {
            RFC3394WrapEngine engine = new RFC3394WrapEngine(AESEngine.newInstance());
            engine.init(wrap, new KeyParameter(key.bytes));
            return wrap ? engine.wrap(data, 0, data.length) : engine.unwrap(data, 0, data.length);
        });
    }

    /** RSA decryption with the paddings the box knows, or ECC ElGamal decryption. */
    private static byte[] decrypt(Cipher.CipherAlgorithm algorithm, Data key, byte[] data) throws SkbException {
        if (algorithm == Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_ECC_ELGAMAL) {
            return eccElGamalDecrypt(key, data);
        }
        String digest;
        switch (algorithm) {
            case SKB_CIPHER_ALGORITHM_RSA: digest = null; break;
            case SKB_CIPHER_ALGORITHM_RSA_1_5: digest = ""; break;
            case SKB_CIPHER_ALGORITHM_RSA_OAEP_MD5: digest = "MD5"; break;
            case SKB_CIPHER_ALGORITHM_RSA_OAEP: digest = "SHA-1"; break;
            case SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA224: digest = "SHA-224"; break;
            case SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA256: digest = "SHA-256"; break;
            case SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA384: digest = "SHA-384"; break;
            case SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA512: digest = "SHA-512"; break;
            default: throw error(SkbException.ErrorCode.ERROR_NOT_SUPPORTED);
        }
        if (key.type != SecureData.DataType.SKB_DATA_TYPE_RSA_PRIVATE_KEY) {
            throw error(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
        }
        return crypto(SkbException.ErrorCode.ERROR_INVALID_FORMAT, () -> {
            javax.crypto.Cipher rsa;
            if (digest == null) {
                rsa = javax.crypto.Cipher.getInstance("RSA/NONE/NoPadding", BC);
                rsa.init(javax.crypto.Cipher.DECRYPT_MODE, key.rsaKey);
            } else if (digest.isEmpty()) {
                rsa = javax.crypto.Cipher.getInstance("RSA/NONE/PKCS1Padding", BC);
                rsa.init(javax.crypto.Cipher.DECRYPT_MODE, key.rsaKey);
            } else {
                // OAEP: the mask generation function uses the same digest as the label hash.
                rsa = javax.crypto.Cipher.getInstance("RSA/NONE/OAEPPadding", BC);
                rsa.init(javax.crypto.Cipher.DECRYPT_MODE, key.rsaKey,
                        new OAEPParameterSpec(digest, "MGF1", new MGF1ParameterSpec(digest), PSource.PSpecified.DEFAULT));
            }
            return rsa.doFinal(data);
        });
    }

    /**
     * ECC ElGamal on the key's curve. Ciphertext: the points C1 = kG and C2 = M + kQ, each
     * uncompressed (0x04, X, Y); the plaintext is the X coordinate of M = C2 - dC1.
     */
    private static byte[] eccElGamalDecrypt(Data key, byte[] data) throws SkbException {
        if (key.type != SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY) {
            throw error(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
        }
        int pointLength = 1 + 2 * ((key.ecBits + 7) / 8);
        if (data.length != 2 * pointLength) {
            throw error(SkbException.ErrorCode.ERROR_INVALID_FORMAT);
        }
        X9ECParameters curve = curve(key.ecBits);
        return crypto(SkbException.ErrorCode.ERROR_INVALID_FORMAT, () -> {
            ECPoint c1 = curve.getCurve().decodePoint(Arrays.copyOf(data, pointLength));
            ECPoint c2 = curve.getCurve().decodePoint(Arrays.copyOfRange(data, pointLength, data.length));
            ECPoint m = c2.subtract(c1.multiply(key.ecScalar)).normalize();
            return fixed(m.getAffineXCoord().toBigInteger(), (key.ecBits + 7) / 8);
        });
    }

    // ---------------------------------------------------------------- Transform

    static void addBytes(Transform transform, byte[] data, int offset, int length) throws SkbException {
        TransformState state = lookup(transform, TransformState.class);
        if (data == null || offset < 0 || length < 0 || offset + length > data.length) {
            throw error(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
        }
        if (state.output != null) {
            throw error(SkbException.ErrorCode.ERROR_INVALID_STATE);
        }
        state.input.write(data, offset, length);
    }

    static void addSecureData(Transform transform, SecureData data) throws SkbException {
        Data material = lookup(data, Data.class);
        if (material.type != SecureData.DataType.SKB_DATA_TYPE_BYTES) {
            throw error(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
        }
        addBytes(transform, material.bytes, 0, material.bytes.length);
    }

    /** With a null array, the output size; else the output written into the array. */
    static int getOutput(Transform transform, byte[] output) throws SkbException {
        TransformState state = lookup(transform, TransformState.class);
        if (state.output == null) {
            state.output = finish(state);
        }
        if (output == null) {
            return state.output.length;
        }
        if (output.length < state.output.length) {
            throw error(SkbException.ErrorCode.ERROR_BUFFER_TOO_SMALL);
        }
        System.arraycopy(state.output, 0, output, 0, state.output.length);
        return state.output.length;
    }

    private static byte[] finish(TransformState state) throws SkbException {
        byte[] input = state.input.toByteArray();
        if (state.type == Transform.TransformType.SKB_TRANSFORM_TYPE_DIGEST) {
            String name = digestName(((DigestTransformParameters) state.parameters).getAlgorithm().name());
            return crypto(SkbException.ErrorCode.ERROR_NOT_SUPPORTED, () -> MessageDigest.getInstance(name, BC).digest(input));
        }
        SignTransformParameters parameters = (SignTransformParameters) state.parameters;
        Data key = lookup(parameters.getKey(), Data.class);
        String algorithm = parameters.getAlgorithm().name().replace("SKB_SIGNATURE_ALGORITHM_", "");
        Object extension = parameters instanceof SignTransformParametersEx
                ? ((SignTransformParametersEx) parameters).getExtension() : null;
        if (algorithm.startsWith("HMAC_") || algorithm.endsWith("_CMAC")) {
            if (key.type != SecureData.DataType.SKB_DATA_TYPE_BYTES) {
                throw error(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
            }
            String macName = algorithm.startsWith("HMAC_") ? "Hmac" + algorithm.substring(5).replace("_", "") : "AESCMAC";
            return crypto(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS, () -> {
                Mac mac = Mac.getInstance(macName, BC);
                mac.init(new SecretKeySpec(key.bytes, macName.equals("AESCMAC") ? "AES" : macName));
                return mac.doFinal(input);
            });
        }
        if (algorithm.startsWith("RSA")) {
            if (key.type != SecureData.DataType.SKB_DATA_TYPE_RSA_PRIVATE_KEY) {
                throw error(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
            }
            String digest = algorithm.equals("RSA") ? "NONE" : digestName(algorithm.replaceAll("RSA_(PSS_)?|_EX", ""));
            boolean pss = algorithm.startsWith("RSA_PSS");
            return crypto(SkbException.ErrorCode.ERROR_NOT_SUPPORTED, () -> {
                Signature signature;
                if (pss) {
                    int saltLength = extension instanceof RsaPssParameters
                            ? ((RsaPssParameters) extension).getSaltLength()
                            : MessageDigest.getInstance(digest, BC).getDigestLength();
                    signature = Signature.getInstance("RSASSA-PSS", BC);
                    signature.setParameter(new PSSParameterSpec(digest, "MGF1", new MGF1ParameterSpec(digest), saltLength, 1));
                } else {
                    signature = Signature.getInstance(digest.replace("-", "") + "withRSA", BC);
                }
                signature.initSign(key.rsaKey, RANDOM);
                signature.update(input);
                return signature.sign();
            });
        }
        if (algorithm.startsWith("ECDSA")) {
            if (key.type != SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY
                    || extension instanceof EccParameters && bits(((EccParameters) extension).getCurve()) != key.ecBits) {
                throw error(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
            }
            // The key box signs a digest: hash with the named digest, then sign the hash as it is.
            String digest = algorithm.equals("ECDSA") ? null : digestName(algorithm.substring(6));
            int length = (key.ecBits + 7) / 8;
            return crypto(SkbException.ErrorCode.ERROR_NOT_SUPPORTED, () -> {
                Signature signature = Signature.getInstance("NONEwithECDSA", BC);
                signature.initSign(ecPrivateKey(key), RANDOM);
                signature.update(digest == null ? input : MessageDigest.getInstance(digest, BC).digest(input));
                ASN1Sequence der = ASN1Sequence.getInstance(signature.sign());
                byte[] r = fixed(ASN1Integer.getInstance(der.getObjectAt(0)).getValue(), length);
                byte[] s = fixed(ASN1Integer.getInstance(der.getObjectAt(1)).getValue(), length);
                return ByteBuffer.allocate(2 * length).put(r).put(s).array();
            });
        }
        throw error(SkbException.ErrorCode.ERROR_NOT_SUPPORTED);
    }

    private static String digestName(String skbName) {
        String name = skbName.replace("SKB_DIGEST_ALGORITHM_", "");
        return name.equals("MD5") ? "MD5" : name.replace("SHA", "SHA-");
    }

    // ---------------------------------------------------------------- KeyAgreement

    static byte[] getAgreementPublicKey(KeyAgreement agreement) throws SkbException {
        AgreementState state = lookup(agreement, AgreementState.class);
        if (state.dh != null) {
            return fixed(state.dh.getG().modPow(state.secret, state.dh.getP()), (state.dh.getP().bitLength() + 7) / 8);
        }
        return encodePoint(curve(state.ecBits).getG().multiply(state.secret), state.ecBits);
    }

    static SecureData computeSecret(KeyAgreement agreement, byte[] peer, int maxSize) throws SkbException {
        AgreementState state = lookup(agreement, AgreementState.class);
        if (peer == null) {
            throw error(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
        }
        byte[] secret;
        if (state.dh != null) {
            BigInteger p = state.dh.getP();
            int length = (p.bitLength() + 7) / 8;
            BigInteger y = new BigInteger(1, peer);
            if (peer.length != length || y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
                throw error(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
            }
            secret = fixed(y.modPow(state.secret, p), length);
        } else {
            int length = (state.ecBits + 7) / 8;
            if (peer.length != 2 * length) {
                throw error(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
            }
            X9ECParameters curve = curve(state.ecBits);
            ECPoint shared = crypto(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS, () -> curve.getCurve()
                    .createPoint(new BigInteger(1, Arrays.copyOf(peer, length)), new BigInteger(1, Arrays.copyOfRange(peer, length, peer.length)))
                    .multiply(state.secret).normalize());
            if (!shared.isValid() || shared.isInfinity()) {
                throw error(SkbException.ErrorCode.ERROR_INVALID_PARAMETERS);
            }
            secret = fixed(shared.getAffineXCoord().toBigInteger(), length);
        }
        if (maxSize > 0 && secret.length > maxSize) {
            secret = Arrays.copyOf(secret, maxSize);
        }
        return newData(Data.bytes(secret));
    }

    // ---------------------------------------------------------------- curves

    static int bits(EccParameters.Curve curve) {
        return Integer.parseInt(curve.name().replaceAll("\\D", ""));
    }

    private static X9ECParameters curve(int bits) throws SkbException {
        X9ECParameters curve = CustomNamedCurves.getByName("P-" + bits);
        if (curve == null) {
            throw error(SkbException.ErrorCode.ERROR_NOT_SUPPORTED);
        }
        return curve;
    }

    private static BigInteger randomScalar(X9ECParameters curve) {
        BigInteger n = curve.getN();
        BigInteger d;
        do {
            d = new BigInteger(n.bitLength(), RANDOM);
        } while (d.signum() == 0 || d.compareTo(n) >= 0);
        return d;
    }

    private static PrivateKey ecPrivateKey(Data key) throws Exception {
        X9ECParameters curve = curve(key.ecBits);
        org.bouncycastle.jce.spec.ECParameterSpec spec = new org.bouncycastle.jce.spec.ECParameterSpec(
                curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
        return KeyFactory.getInstance("EC", BC).generatePrivate(new org.bouncycastle.jce.spec.ECPrivateKeySpec(key.ecScalar, spec));
    }

    private static byte[] encodePoint(ECPoint point, int bits) {
        ECPoint normal = point.normalize();
        int length = (bits + 7) / 8;
        return ByteBuffer.allocate(2 * length).put(fixed(normal.getAffineXCoord().toBigInteger(), length))
                .put(fixed(normal.getAffineYCoord().toBigInteger(), length)).array();
    }

    /** Unsigned big-endian, left-padded to length bytes. */
    static byte[] fixed(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > length) {
            return Arrays.copyOfRange(bytes, bytes.length - length, bytes.length);
        }
        byte[] result = new byte[length];
        System.arraycopy(bytes, 0, result, length - bytes.length, bytes.length);
        return result;
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
