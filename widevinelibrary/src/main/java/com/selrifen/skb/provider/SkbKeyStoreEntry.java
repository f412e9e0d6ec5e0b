/*
 * Holds one key store entry and writes it to or reads it from a stream. An entry is a secret key,
 * a private key with its certificate chain, or a certificate chain alone. A key is first turned
 * into an SKB key if it is not one already, then exported and stored only as
 * SkbKeyStoreCipher.encryptArray output under the entry password; getKey decrypts with the
 * password to rebuild the key. toStream and the stream constructor use one field order: type byte,
 * alias, creation time, then algorithm and encrypted key for key entries, then certificate path
 * type and encoding for private-key and certificate entries.
 */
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

class SkbKeyStoreEntry {

	/**
	 * These codes are the first byte of each serialized entry, so changing them stops stored
	 * entries from being read back.
	 */
	private final int SECRET_KEY_ENTRY = 1;
	private final int PRIVATE_KEY_ENTRY = 2;
	private final int CERT_ENTRY = 3;
	private final byte[] encExportedKey;
	private final String algorithm;
	private final int type;
	private CertPath certPath;
	public final Date creationDate;
	public final String alias;

	public SkbKeyStoreEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		this.alias = alias;
		creationDate = new Date();
		algorithm = key.getAlgorithm();
		try {
			//Set the type of SkbKeyStoreEntry according to the type of the key.
			//If the key  is not an instance of the SkbKey, it will be translated to SkbSecretKey or skbPrivateKey.
			Key skbKey;
			if (key instanceof SkbKey) {
				skbKey = key;
			} else {
				// A foreign secret key is translated by this provider's SecretKeyFactory. Any
				// other non-SKB key passes through unchanged and is rejected below unless it is a
				// private key.
				if (key instanceof SecretKey) {
					skbKey = SecretKeyFactory.getInstance(algorithm, new SkbProvider()).translateKey((SecretKey) key);
				} else {
					skbKey = key;
				}
				if (skbKey instanceof PrivateKey) {
					skbKey = KeyFactory.getInstance(algorithm, new SkbProvider()).translateKey((PrivateKey) skbKey);
				}
			}
			if (skbKey instanceof SkbSecretKey) {
				type = SECRET_KEY_ENTRY;
				certPath = null;
			} else if (skbKey instanceof SkbPrivateKey) {
				type = PRIVATE_KEY_ENTRY;
				// A private-key entry must come with a chain: updateCertPath throws when chain is
				// null.
				updateCertPath(chain);
			} else {
				throw new KeyStoreException("Unsupported key type: " + skbKey.getClass());
			}
			// The export and the encryption both run inside the try, so any failure becomes a
			// KeyStoreException.
			encExportedKey = SkbKeyStoreCipher.encryptArray(((SkbSecureKey)skbKey).exportKey(), password);
		} catch (Exception e) {
			throw new KeyStoreException(e);
		}
	}

	public SkbKeyStoreEntry(String alias, Certificate[] chain) throws KeyStoreException {
		this.alias = alias;
		creationDate = new Date();
		type = CERT_ENTRY;
		algorithm = null;
		encExportedKey = null;
		updateCertPath(chain);
	}

	public SkbKeyStoreEntry(SkbInputStream stream) throws IOException, CertificateException {
		// The type byte comes first because it decides which fields follow; an unknown value ends
		// in an IOException.
		type = stream.readByte();
		alias = stream.readString();
		creationDate = new Date(stream.readLong());
		if (type == SECRET_KEY_ENTRY) {
			algorithm = stream.readString();
			encExportedKey = stream.readBytes();
			certPath = null;
		} else if (type == PRIVATE_KEY_ENTRY) {
			algorithm = stream.readString();
			encExportedKey = stream.readBytes();
			certPath = readCertPath(stream);
		} else if (type == CERT_ENTRY) {
			algorithm = null;
			encExportedKey = null;
			certPath = readCertPath(stream);
		} else {
			throw new IOException();
		}
	}

	private static CertPath readCertPath(SkbInputStream stream) throws IOException, CertificateException {
		String type = stream.readString();
		CertificateFactory factory = CertificateFactory.getInstance(type);
		return factory.generateCertPath(new ByteArrayInputStream(stream.readBytes()));
	}

	Key getKey(char[] password) throws Exception {
		if (type == SECRET_KEY_ENTRY) {
			return new SkbSecretKey(algorithm, SkbKeyStoreCipher.decryptArray(encExportedKey,password));
		} else if (type == PRIVATE_KEY_ENTRY) {
			return new SkbPrivateKey(algorithm, SkbKeyStoreCipher.decryptArray(encExportedKey,password));
		}
		// Certificate-only entries have no key and yield null.
		return null;
	}

	boolean isCert() {
		return type == CERT_ENTRY;
	}

	public void updateCertPath(Certificate[] chain) throws KeyStoreException {
		// The constructors set type before calling this, which is how secret-key entries are
		// refused a chain.
		if (chain == null || type == SECRET_KEY_ENTRY) {
			throw new KeyStoreException("Invalid entry");
		}
		try {
			// The certificate type of the first chain element picks the factory, so an empty array
			// fails at index 0.
			CertificateFactory factory = CertificateFactory.getInstance(chain[0].getType());
			certPath = factory.generateCertPath(Arrays.asList(chain));
		} catch (CertificateException e) {
			throw new KeyStoreException(e);
		}
	}

	public void toStream(SkbOutputStream stream) throws IOException, CertificateEncodingException {
		stream.writeByte(type);
		stream.writeString(alias);
		stream.writeLong(creationDate.getTime());

		if (type == SECRET_KEY_ENTRY || type == PRIVATE_KEY_ENTRY) {
			stream.writeString(algorithm);
			stream.writeBytes(encExportedKey);
		} else if (type == CERT_ENTRY) {
			// Do nothing;
		} else {
			throw new IOException();
		}

		// Private-key and certificate entries both end with the path type and its encoding,
		// matching what readCertPath expects.
		if (type == CERT_ENTRY || type == PRIVATE_KEY_ENTRY) {
			stream.writeString(certPath.getType());
			stream.writeBytes(certPath.getEncoded());
		}
	}

	public Certificate[] getCertificateChain() {
		// Secret-key entries keep certPath null, so they return null here.
		if (certPath != null) {
			List<? extends Certificate> l = certPath.getCertificates();
			return l.toArray(new Certificate[l.size()]);
		}
		return null;
	}
}
