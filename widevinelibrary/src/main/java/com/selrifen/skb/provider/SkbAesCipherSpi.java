/*
 * Implements single-shot AES encryption and decryption for the JCA on top of the SKB engine, and
 * accepts only SkbSecretKey keys. Mode and padding are set first (ECB/PKCS5Padding by default). An
 * init method then picks the engine algorithm from the mode and the key's bit length, creates the
 * engine cipher and settles the IV, either from the supplied parameters or as a random one for
 * CBC/CTR encryption. All data goes through doFinal: PKCS5 padding is added and checked here in
 * Java, and the engine cipher does the block work with the stored IV.
 */
package com.selrifen.skb.provider;

import com.selrifen.skb.Cipher;
import com.selrifen.skb.Engine;
import com.selrifen.skb.parameters.CipherParameters;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

final class SkbAesCipherSpi extends CipherSpi {

    /**
     * CBC and CTR need an IV; in ECB any supplied parameters are ignored and the IV stays null.
     */
    private static final Set<Mode> MODES_WITH_IV =
            new HashSet<>(Arrays.asList(Mode.CBC, Mode.CTR));

    private static final List<Integer> AES_KEY_SIZES =
            Arrays.asList(128, 192, 256);

    /**
     * Maps mode, then key size in bits, to the engine algorithm; for example, CBC with a 24-byte
     * key gives 192 and the AES-192 CBC variant. The static block fills it once and later code
     * only reads it.
     */
    private static final Map<Mode, Map<Integer, Cipher.CipherAlgorithm>> AES_SKB_ALGORITHM_MAP = new HashMap<>();

    static {
        Map<Integer, Cipher.CipherAlgorithm> ecbMap = new HashMap<>();
        ecbMap.put(128, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_ECB);
        ecbMap.put(192, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_192_ECB);
        ecbMap.put(256, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_256_ECB);

        Map<Integer, Cipher.CipherAlgorithm> cbcMap = new HashMap<>();
        cbcMap.put(128, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_CBC);
        cbcMap.put(192, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_192_CBC);
        cbcMap.put(256, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_256_CBC);

        Map<Integer, Cipher.CipherAlgorithm> ctrMap = new HashMap<>();
        ctrMap.put(128, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_CTR);
        ctrMap.put(192, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_192_CTR);
        ctrMap.put(256, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_256_CTR);

        AES_SKB_ALGORITHM_MAP.put(Mode.ECB, ecbMap);
        AES_SKB_ALGORITHM_MAP.put(Mode.CBC, cbcMap);
        AES_SKB_ALGORITHM_MAP.put(Mode.CTR, ctrMap);
    }

    enum CipherName {
        AES,
    }

    private enum Mode {
        NONE, CBC, CTR, ECB,
    }

    private enum Padding {
        NOPADDING, PKCS5PADDING,
    }

    private SkbSecretKey key;
    private final CipherParameters skbParameters;
    private AlgorithmParameters params;
    private Cipher.CipherAlgorithm skbAlgorithm;
    private Cipher cipher;
    private final int blockSize;
    /**
     * Every engineInit resets this to null, so an IV from an earlier init is never carried over;
     * it is passed to the engine on each doFinal.
     */
    private byte[] iv;
    /**
     * Set by init; engineGetOutputSize and doFinal branch on it, and before any init it is 0,
     * which matches neither encrypt nor decrypt.
     */
    private int opmode;
    private Mode mode;
    private Padding padding;

    /**
     * The defaults give ECB/PKCS5Padding with 16-byte blocks, and the engine parameters stay null
     * for every cipher made here.
     */
    SkbAesCipherSpi() {
        SkbIntegrity.selfIntegrityChecking();
        this.skbAlgorithm = null;
        this.skbParameters = null;
        this.mode = Mode.ECB;
        this.padding = Padding.PKCS5PADDING;
        this.blockSize = 16;
    }

    @Override
    protected void engineSetMode(String modeStr) throws NoSuchAlgorithmException {
        // Matching ignores case, so "cbc" selects CBC; an unknown or null name fails in
        // toUpperCase or valueOf and is reported as NoSuchAlgorithmException.
        try {
            mode = Mode.valueOf(modeStr.toUpperCase(Locale.ENGLISH));
        } catch (Exception e) {
            throw new NoSuchAlgorithmException("Unsupported cipher mode: " + modeStr);
        }
    }

    @Override
    protected void engineSetPadding(String paddingStr) throws NoSuchPaddingException {
        try {
            padding = Padding.valueOf(paddingStr.toUpperCase(Locale.ENGLISH));
        } catch (Exception e) {
            throw new NoSuchPaddingException("Unsupported cipher padding: " + paddingStr);
        }
    }

    /**
     * Builds text such as AES/CBC/PKCS5PADDING from the enum names, for error messages.
     */
    private String getTransformation() {
        return String.format("%s/%s/%s", SkbAesCipherSpi.CipherName.AES, mode, padding);
    }

    /**
     * Needs key, opmode and skbAlgorithm already set by init and setSkbAlgorithm. The IV is not
     * given to the engine here; it goes with each processBuffer call instead.
     */
    private void initCipher() throws Exception {
        // Other opmodes, such as wrap or unwrap, are refused, and init rethrows this as
        // InvalidKeyException.
        if (opmode != javax.crypto.Cipher.ENCRYPT_MODE && opmode != javax.crypto.Cipher.DECRYPT_MODE) throw new IllegalStateException("Invalid operation mode: " + opmode);

        if ((mode == Mode.ECB && padding != Padding.NOPADDING && padding != Padding.PKCS5PADDING)
                || (mode == Mode.CBC && padding != Padding.NOPADDING && padding != Padding.PKCS5PADDING)
                || (mode == Mode.CTR && padding != Padding.NOPADDING && padding != Padding.PKCS5PADDING)) {
            throw new NoSuchAlgorithmException("Unsupported cipher transformation: " + getTransformation());
        }

        Cipher.CipherDirection direction =
                javax.crypto.Cipher.ENCRYPT_MODE == opmode ? Cipher.CipherDirection.SKB_CIPHER_DIRECTION_ENCRYPT : Cipher.CipherDirection.SKB_CIPHER_DIRECTION_DECRYPT;
        cipher = Engine.createCipher(skbAlgorithm, direction,
                1, skbParameters, key.getSecureData());
    }

    /**
     * Runs after the engine cipher exists. CBC/CTR encryption without an IV gets a fresh 16-byte
     * random IV, which callers must read through getIV to decrypt later because getParameters does
     * not report it. CBC/CTR decryption without an IV fails.
     */
    private void setRandomIv() throws InvalidKeyException {
        if (iv == null && MODES_WITH_IV.contains(mode)) {
            if (opmode == javax.crypto.Cipher.DECRYPT_MODE) {
                throw new InvalidKeyException("No IV specified for decryption");
            }
            // For encryption use random IV
            try {
                iv = Engine.getRandomBytes(blockSize);
            } catch (Exception e) {
                throw new RuntimeException("Failed to get Random Bytes from SKB library", e);
            }
        }
    }

    private void setSkbAlgorithm() throws InvalidKeyException, NoSuchPaddingException {
        if (padding != Padding.NOPADDING && padding != Padding.PKCS5PADDING) {
            throw new NoSuchPaddingException("Unsupported padding for AES transformation: " + getTransformation());
        }

        // getSize is in bytes, so a 16-byte key gives 128; any size other than 128, 192 or 256 is
        // refused before the lookup.
        int size = 8 * key.getSize();
        if (!AES_KEY_SIZES.contains(size)) {
            throw new InvalidKeyException("Invalid AES key size: " + size);
        }
        skbAlgorithm = AES_SKB_ALGORITHM_MAP.get(mode).get(size);
    }

    /**
     * Stores key and opmode first because setSkbAlgorithm and initCipher read them, and rethrows
     * any failure there as InvalidKeyException. The IV is settled last, so callers must set iv
     * before calling this.
     */
    private void init(int opmode, Key key) throws InvalidKeyException {
        if( !(key instanceof SkbSecretKey) ) {
            throw new InvalidKeyException("Unsupported key class: " + key.getClass());
        }

        this.key = (SkbSecretKey) key;
        this.opmode = opmode;

        try {
            setSkbAlgorithm();
            initCipher();
        } catch (Exception e) {
            throw new InvalidKeyException(e);
        }

        setRandomIv();
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        // With no parameters, CBC/CTR encryption gets a random IV and CBC/CTR decryption fails in
        // setRandomIv.
        iv = null;
        init(opmode, key);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        iv = null;
        // AlgorithmParameters stored by an earlier init no longer apply.
        this.params = null;
        // In ECB the spec is not inspected at all; in CBC/CTR only an IvParameterSpec is accepted.
        if (params != null) {
            if (MODES_WITH_IV.contains(mode)) {
                if (!(params instanceof IvParameterSpec)) {
                    throw new InvalidAlgorithmParameterException("Failed to find IV parameters");
                }
                iv = ((IvParameterSpec) params).getIV();
            }
        }
        init(opmode, key);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        iv = null;
        // The parameters are kept so that getParameters returns them. Passing null, or a later init
        // with a parameter spec, clears them.
        this.params = params;

        // The IV is read only for CBC/CTR, and parameters that cannot yield an IvParameterSpec are
        // refused.
        if(params != null && MODES_WITH_IV.contains(mode)) {
            try {
                iv = params.getParameterSpec(IvParameterSpec.class).getIV();
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException("Failed to find IV parameters");
            }
        }
        init(opmode, key);
    }

    @Override
    protected int engineGetBlockSize() {
        return blockSize;
    }

    @Override
    protected byte[] engineGetIV() {
        // Returns the stored array itself, or null in ECB or before init.
        return iv;
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        if( key instanceof SkbSecretKey ) {
            return 8 * ((SkbSecretKey) key).getSize();
        } else {
            throw new InvalidKeyException("Unsupported key class: " + key.getClass());
        }
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        // PKCS5 encryption adds 1 to 16 bytes: 20 bytes give 20 + 16 - 4 = 32, and 32 bytes give
        // 48, a whole extra block. Decryption and NoPadding report inputLen, an upper bound that
        // doFinal trims after unpadding or when the engine writes fewer bytes.
        if (padding == Padding.PKCS5PADDING && opmode == javax.crypto.Cipher.ENCRYPT_MODE) {
            return inputLen + blockSize - inputLen % blockSize;
        } else {
            return inputLen;
        }
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        // Returns only AlgorithmParameters passed to init; a randomly drawn IV never appears here.
        return params;
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // Only single-shot use is supported, so the whole message must go to doFinal in one call.
        throw new UnsupportedOperationException("Multi-part encryption/decryption not supported");
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException {
        throw new UnsupportedOperationException("Multi-part encryption/decryption not supported");
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        if (padding == Padding.PKCS5PADDING) {
            switch(opmode){
                case javax.crypto.Cipher.ENCRYPT_MODE:
                    // Pads to whole blocks with bytes equal to the pad length: 20 input bytes get
                    // 12 bytes of value 12, and the 32-byte buffer is then processed in one engine
                    // call.
                    byte[] paddedInput = new byte[engineGetOutputSize(inputLen)];
                    byte[] output = new byte[paddedInput.length];
                    System.arraycopy(input, inputOffset, paddedInput, 0, inputLen);
                    Arrays.fill(paddedInput, inputLen, paddedInput.length,
                            (byte)(blockSize - inputLen % blockSize));
                    engineDoFinal(paddedInput, 0, paddedInput.length, output, 0);
                    return output;
                case javax.crypto.Cipher.DECRYPT_MODE:
                    // Ciphertext must be whole blocks; an empty input passes this check but is
                    // rejected below because its pad byte is taken as 0.
                    if (inputLen % blockSize != 0) {
                        throw new IllegalBlockSizeException("last block incomplete in decryption");
                    }
                    byte[] paddedOutput = new byte[inputLen];
                    engineDoFinal(input, inputOffset, inputLen, paddedOutput, 0);
                    // The last byte gives the pad length, which must be 1 to 16; bytes from 0x80
                    // up read as negative and also fail. For example, 32 bytes ending in four 0x04
                    // bytes return the first 28.
                    byte suffix = inputLen == 0 ? 0 : paddedOutput[paddedOutput.length - 1];
                    if (suffix <= 0 || suffix > blockSize) {
                        throw new BadPaddingException("pad block corrupted");
                    }
                    // Every pad byte must equal the pad length, not only the last one.
                    for (int i = inputLen - suffix; i < inputLen; ++i) {
                        if (paddedOutput[i] != suffix) {
                            throw new BadPaddingException("pad block corrupted");
                        }
                    }
                    return Arrays.copyOf(paddedOutput, inputLen - suffix);
                default:
                    throw new IllegalStateException("Invalid opmode for AES with PKCS5Padding. Please report the issue. Opmode: " + opmode);
            }
        } else {
            // NoPadding: the output is sized to the input and then cut down to the count the
            // engine reports as written.
            byte[] output = new byte[engineGetOutputSize(inputLen)];
            int processedLen = engineDoFinal(input, inputOffset, inputLen, output, 0);
            if (processedLen < output.length) {
                byte[] trimmed = new byte[processedLen];
                System.arraycopy(output, 0, trimmed, 0, processedLen);
                output = trimmed;
            }
            return output;
        }
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        // Writes into output from outputOffset, which needs room for engineGetOutputSize bytes,
        // and returns the engine's count of bytes written. The stored IV (null in ECB) goes with
        // every call, and engine failures are rethrown unchecked.
        try {
            return cipher.processBuffer(input, inputOffset, inputLen, iv, output, outputOffset);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
