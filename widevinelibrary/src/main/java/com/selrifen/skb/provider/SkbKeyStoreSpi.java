/*
 * Keeps a JCA key store in memory as a map from alias to entry. Each entry holds either a key with
 * its certificate chain or a certificate alone. Every lookup, setter and query works on that one
 * map, and the entry objects do key recovery and their own serialization. engineStore writes a
 * version byte, an entry count and each entry into a memory buffer, then encrypts the bytes with
 * the password. engineLoad clears the map and reverses those steps.
 */
package com.selrifen.skb.provider;

import com.selrifen.skb.provider.Helpers.SkbInputStream;
import com.selrifen.skb.provider.Helpers.SkbOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class SkbKeyStoreSpi extends KeyStoreSpi {
    /**
     * Format version written as the first plaintext byte. engineLoad rejects any other value, so
     * changing it makes previously stored data unreadable.
     */
    private static final int KEY_STORE_DATA_VERSION = 1;

    /**
     * Keyed by alias. A put with an existing alias replaces the old entry, so the last set wins.
     */
    private final Map<String, SkbKeyStoreEntry> entries = new HashMap<>();

    @Override
    public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
        SkbKeyStoreEntry entry = entries.get(alias);
        if (entry != null) {
            try {
                // Any failure while the entry recovers its key is rethrown as
                // UnrecoverableKeyException carrying only the message, so the original cause is
                // dropped.
                return entry.getKey(password);
            } catch (Exception e) {
                throw new UnrecoverableKeyException(e.getMessage());
            }
        } else {
            // An unknown alias yields null rather than an exception.
            return null;
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        SkbKeyStoreEntry entry = entries.get(alias);
        if (entry != null) {
            return entry.getCertificateChain();
        } else {
            return null;
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        // Takes the first element of the chain. A missing entry and an empty chain both yield
        // null.
        Certificate[] chain = engineGetCertificateChain(alias);
        if (chain != null && chain.length != 0) {
            return chain[0];
        } else {
            return null;
        }
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        SkbKeyStoreEntry entry = entries.get(alias);
        if (entry != null) {
            return entry.creationDate;
        } else {
            return null;
        }
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        // Replaces any existing entry under this alias, including a certificate-only one.
        entries.put(alias, new SkbKeyStoreEntry(alias, key, password, chain));
    }

    @Override
    public void engineSetKeyEntry(String s, byte[] bytes, Certificate[] certificates) {
        // Keys given as raw bytes are refused; callers must pass a Key object to the other
        // overload.
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String s, Certificate certificate) throws KeyStoreException {
        // A lone certificate is wrapped as a one-element chain. If the alias exists, its chain is
        // swapped in place through updateCertPath, so an existing key entry keeps its key;
        // otherwise a new certificate-only entry is created.
        if (certificate != null) {
            Certificate[] chain = new Certificate[1];
            chain[0] = certificate;

            SkbKeyStoreEntry entry = entries.get(s);
            if (entry != null) {
                entry.updateCertPath(chain);
            } else {
                entries.put(s, new SkbKeyStoreEntry(s, chain));
            }
        } else {
            throw new KeyStoreException("Null certificate");
        }
    }

    @Override
    public void engineDeleteEntry(String s) throws KeyStoreException {
        // Removing an absent alias does nothing.
        entries.remove(s);
    }

    @Override
    public Enumeration<String> engineAliases() {
        // Enumerates the live key set, so changing the store while a caller walks the enumeration
        // can throw ConcurrentModificationException.
        return Collections.enumeration(entries.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return entries.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return entries.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        SkbKeyStoreEntry entry = entries.get(alias);
        // An entry counts as a key entry exactly when it is not certificate-only, so each present
        // alias is one kind or the other.
        return entry != null && !entry.isCert();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        SkbKeyStoreEntry entry = entries.get(alias);
        return entry != null && entry.isCert();
    }

    @Override
    public String engineGetCertificateAlias(Certificate certificate) {
        // Linear scan against the first certificate of each chain. When several aliases match,
        // whichever the HashMap iterates first is returned.
        for (String alias : entries.keySet()) {
            if (certificate.equals(engineGetCertificate(alias))) {
                return alias;
            }
        }
        return null;
    }

    @Override
    public void engineStore(OutputStream outputStream, char[] password) throws IOException, CertificateException {
        // Entries are serialized into a memory buffer first, so the whole plaintext is encrypted
        // in one pass.
        SkbOutputStream plaintextStream = new SkbOutputStream(new ByteArrayOutputStream() );
        plaintextStream.writeByte(KEY_STORE_DATA_VERSION);

        // The count precedes the entries so engineLoad knows how many to read back.
        plaintextStream.writeInt(entries.size());
        for (SkbKeyStoreEntry entry : entries.values() ) {
            entry.toStream(plaintextStream);
        }

        // Only the output of encryption is written to outputStream.
        SkbKeyStoreCipher.encryptToStream(plaintextStream.getByteInputStream(), outputStream, password);
    }

    @Override
    public void engineLoad(InputStream inputStream, char[] password) throws IOException, CertificateException {
        // Clearing first means a failed load leaves the store empty or partly filled, not holding
        // its earlier contents.
        entries.clear();

        if (inputStream == null) {
            //A null stream leaves the key store empty
            return;
        }

        // The whole stream is decrypted into memory before parsing, so decryption failures surface
        // before any entry is read.
        ByteArrayOutputStream plaintextStream = new ByteArrayOutputStream();
        SkbKeyStoreCipher.decryptToStream(inputStream, plaintextStream, password);
        SkbInputStream stream = new SkbInputStream(plaintextStream);

        // Data written by engineStore starts with 1 here, followed by the entry count, in the same
        // order as the write.
        int version = stream.readByte();

        if (version == KEY_STORE_DATA_VERSION) {
            int entryCount = stream.readInt();
            for (int index = 0; index < entryCount; index++) {
                SkbKeyStoreEntry entry = new SkbKeyStoreEntry(stream);
                // Entries register under the alias they read back, so a duplicate alias in the
                // data keeps the later entry.
                entries.put(entry.alias, entry);
            }
        } else {
            throw new IOException("Unsupported key store version: " + version);
        }
    }
}
