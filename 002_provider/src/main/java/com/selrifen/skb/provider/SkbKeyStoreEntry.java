package com.selrifen.skb.provider;

import com.selrifen.skb.provider.Helpers.SkbInputStream;
import com.selrifen.skb.provider.Helpers.SkbOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * One key store record: a secret key, a private key with its certificate chain, or a certificate
 * only. The type code decides which fields exist and what is serialized.
 */
class SkbKeyStoreEntry {
    public final String alias;
    public final Date creationDate;

    private final int type;
    private final int SECRET_KEY_ENTRY = 1;
    private final int PRIVATE_KEY_ENTRY = 2;
    private final int CERT_ENTRY = 3;

    private final String algorithm;
    private final byte[] encExportedKey;
    private CertPath certPath;

    public SkbKeyStoreEntry(String alias, Key key, char[] password, Certificate[] cert) throws KeyStoreException {
        this.alias = alias;
        creationDate = new Date();
        algorithm = key.getAlgorithm();
        try {
            if (!(key instanceof SkbKey)) {
                if (key instanceof SecretKey) {
                    // Foreign keys are converted into engine keys before storage; keys of any
                    // other kind fall through to the unsupported-type error.
                    key = SecretKeyFactory.getInstance(algorithm, new SkbProvider()).translateKey((SecretKey) key);
                }
                if (key instanceof PrivateKey) {
                    key = KeyFactory.getInstance(algorithm, new SkbProvider()).translateKey((PrivateKey) key);
                }
            }
            if (key instanceof SkbSecretKey) {
                type = SECRET_KEY_ENTRY;
                certPath = null;
            }
            else if (key instanceof SkbPrivateKey) {
                type = PRIVATE_KEY_ENTRY;
                // Private key entries require a chain; a null chain throws here and aborts the
                // whole entry.
                updateCertPath(cert);
            }
            else
                throw new KeyStoreException("Unsupported key type: " + key.getClass());
            // Only the persistent export is kept, encrypted under the password; the live key is
            // not held by the entry.
            encExportedKey = SkbKeyStoreCipher.encryptArray(((SkbSecureKey) key).exportKey(), password);
        } catch (Exception e) {
            throw new KeyStoreException(e);
        }
    }

    public SkbKeyStoreEntry(String alias, Certificate[] cert) throws KeyStoreException {
        this.alias = alias;
        creationDate = new Date();
        type = CERT_ENTRY;
        algorithm = null;
        encExportedKey = null;
        updateCertPath(cert);
    }

    /**
     * Field order must match toStream exactly: type, alias, creation time, then type-specific
     * data. An unknown type aborts reading with an IOException.
     */
    public SkbKeyStoreEntry(SkbInputStream in) throws IOException, CertificateException {
        type = in.readByte();
        alias = in.readString();
        creationDate = new Date(in.readLong());

        if (type == SECRET_KEY_ENTRY) {
            algorithm = in.readString();
            encExportedKey = in.readBytes();
            certPath = null;
        } else if (type == PRIVATE_KEY_ENTRY) {
            algorithm = in.readString();
            encExportedKey = in.readBytes();
            certPath = readCertPath(in);
        } else if (type == CERT_ENTRY) {
            algorithm = null;
            encExportedKey = null;
            certPath = readCertPath(in);
        } else
            throw new IOException();
    }

    /**
     * A wrong password surfaces as whatever decryptArray or the key import throws; certificate
     * entries return null.
     */
    Key getKey(char[] password) throws Exception {
        if (type == SECRET_KEY_ENTRY)
            return new SkbSecretKey(
                    algorithm,
                    SkbKeyStoreCipher.decryptArray(encExportedKey, password));
        if (type == PRIVATE_KEY_ENTRY)
            return new SkbPrivateKey(
                    algorithm,
                    SkbKeyStoreCipher.decryptArray(encExportedKey, password));
        return null;
    }

    boolean isCert() {
        return type == CERT_ENTRY;
    }

    /**
     * The factory type is taken from the first certificate, so an empty array fails on index 0 and
     * that exception is not wrapped.
     */
    public void updateCertPath(Certificate[] certificates) throws KeyStoreException {
        if (certificates == null || type == SECRET_KEY_ENTRY)
            throw new KeyStoreException("Invalid entry");
        try {
            certPath = CertificateFactory.getInstance(
                    certificates[0].getType()).generateCertPath(Arrays.asList(certificates));
        } catch (CertificateException e) {
            throw new KeyStoreException(e);
        }
    }

    /**
     * Reads the certificate type string, then the encoded path bytes, the same order toStream
     * writes them.
     */
    private static CertPath readCertPath(SkbInputStream in) throws IOException, CertificateException {
        return CertificateFactory.getInstance(
                in.readString()).generateCertPath(
                new ByteArrayInputStream(in.readBytes()));
    }

    public void toStream(SkbOutputStream out) throws IOException, CertificateEncodingException {
        out.writeByte(type);
        out.writeString(alias);
        out.writeLong(creationDate.getTime());
        if (type == SECRET_KEY_ENTRY || type == PRIVATE_KEY_ENTRY) {
            out.writeString(algorithm);
            out.writeBytes(encExportedKey);
        } else if (type != CERT_ENTRY)
            throw new IOException();
        // Secret key entries write no certificate section, matching the reader, which expects none
        // for them.
        if (type == CERT_ENTRY || type == PRIVATE_KEY_ENTRY) {
            out.writeString(certPath.getType());
            out.writeBytes(certPath.getEncoded());
        }
    }

    /**
     * Returns null, not an empty array, when the entry holds no path.
     */
    public Certificate[] getCertificateChain() {
        if (certPath != null) {
            List<? extends Certificate> list = certPath.getCertificates();
            return list.toArray(new Certificate[list.size()]);
        }
        return null;
    }
}
