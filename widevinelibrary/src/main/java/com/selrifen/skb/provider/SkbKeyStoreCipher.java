/*
 * Encrypts and decrypts whole key store blobs under a password. encryptArray and decryptArray do
 * the work. The stream variants read the input fully into memory, call them, and turn crypto
 * failures into IOException. A fresh random salt and IV are drawn for each encryption and stored
 * ahead of the ciphertext, so the same data and password give different output each time, and
 * decryption needs only the password.
 */
package com.selrifen.skb.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects key store data with an AES key derived from the store password (PBKDF2), so that a
 * wrong password fails to decrypt. Layout: salt, IV, AES-GCM ciphertext with its tag.
 */
final class SkbKeyStoreCipher {
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    /**
     * None of these three values is recorded in the output. Changing any of them makes data stored
     * earlier unreadable, because decryptArray splits and derives with the current values.
     */
    private static final int ITERATIONS = 10000;

    private SkbKeyStoreCipher() {
    }

    static byte[] encryptArray(byte[] data, char[] password) throws GeneralSecurityException {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(salt);
        random.nextBytes(iv);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(data);
        // The output is 28 bytes plus the ciphertext, and GCM makes the ciphertext 16 bytes longer
        // than the input (the 128-bit tag). For example, 100 bytes of data give 16 + 12 + 116 =
        // 144.
        byte[] result = new byte[SALT_LENGTH + IV_LENGTH + encrypted.length];
        System.arraycopy(salt, 0, result, 0, SALT_LENGTH);
        System.arraycopy(iv, 0, result, SALT_LENGTH, IV_LENGTH);
        System.arraycopy(encrypted, 0, result, SALT_LENGTH + IV_LENGTH, encrypted.length);
        return result;
    }

    static byte[] decryptArray(byte[] data, char[] password) throws GeneralSecurityException {
        // Input shorter than salt plus IV, 28 bytes, cannot be split into its parts, so it is
        // rejected before any key derivation.
        if (data.length < SALT_LENGTH + IV_LENGTH) {
            throw new GeneralSecurityException("Key store data too short");
        }
        byte[] salt = Arrays.copyOfRange(data, 0, SALT_LENGTH);
        byte[] iv = Arrays.copyOfRange(data, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
        // Only the bytes after salt and IV are passed to GCM, which checks the tag before
        // returning plaintext.
        return cipher(Cipher.DECRYPT_MODE, password, salt, iv)
                .doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH);
    }

    static void encryptToStream(InputStream in, OutputStream out, char[] password) throws IOException {
        try {
            out.write(encryptArray(readAll(in), password));
        } catch (GeneralSecurityException e) {
            throw new IOException("Failed to encrypt key store", e);
        }
    }

    static void decryptToStream(InputStream in, OutputStream out, char[] password) throws IOException {
        try {
            out.write(decryptArray(readAll(in), password));
        } catch (GeneralSecurityException e) {
            throw new IOException("Failed to decrypt key store: wrong password or damaged data", e);
        }
    }

    private static Cipher cipher(int mode, char[] password, byte[] salt, byte[] iv)
            throws GeneralSecurityException {
        // A null password is treated as an empty one, so both derive the same key.
        char[] chars = password == null ? new char[0] : password;
        // PBKDF2 with HMAC-SHA256 over the stored salt yields a 256-bit AES key. A wrong password
        // yields a different key, and GCM's tag check then rejects the data.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(chars, salt, ITERATIONS, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        return buffer.toByteArray();
    }
}
