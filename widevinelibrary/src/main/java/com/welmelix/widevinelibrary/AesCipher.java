/*
 * Encrypts strings to Base64 text, and decrypts that text back, with AES in CBC mode with PKCS7
 * padding. The key and IV come from the UTF-8 bytes of two strings. The constructor checks both
 * strings and builds the key and IV specs once. encrypt and decrypt each re-initialise the one
 * shared cipher in their own mode before use, so calls may come in any order, but one instance
 * should serve one thread at a time.
 */
package com.welmelix.widevinelibrary;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AesCipher {
	/**
	 * Shared by encrypt and decrypt; each call re-initialises it, so no mode carries over from one
	 * call to the next.
	 */
	private javax.crypto.Cipher cipher = null;
	private SecretKeySpec keySpec = null;
	private IvParameterSpec ivSpec = null;
	
	public AesCipher(String key, String initVector) throws WelmelixEncrypterException {
		
		if(key == null || key.equals(""))
			throw new WelmelixEncrypterException("The key can not be null or an empty string.");
		
		if(initVector == null || initVector.equals(""))
			throw new WelmelixEncrypterException("The initial vector can not be null or an empty string.");
		
		try {
			this.cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS7Padding");
		} catch (NoSuchAlgorithmException e) {
			throw new WelmelixEncrypterException(e);
		} catch (NoSuchPaddingException e) {
			throw new WelmelixEncrypterException(e);
		}
		
		try {
			// The UTF-8 key must come to 16, 24 or 32 bytes and the IV to 16 bytes; a wrong length
			// is not caught here but only when encrypt or decrypt initialises the cipher.
			this.keySpec = new SecretKeySpec(key.getBytes("UTF8"), "AES");
			this.ivSpec = new IvParameterSpec(initVector.getBytes("UTF8"));
		} catch (UnsupportedEncodingException e) {
			throw new WelmelixEncrypterException(e);
		}
	}
	
	public String encrypt(String plainText) throws WelmelixEncrypterException {
		String text = plainText;
		String result = "";
		
		// A null plaintext is encrypted as the empty string, which still yields one full 16-byte
		// padding block.
		if(plainText == null) {
			text = "";
		}
		
		try {
			this.cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, this.keySpec, this.ivSpec);
		} catch (InvalidKeyException e) {
			throw new WelmelixEncrypterException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new WelmelixEncrypterException(e);
		}
		
		try {
			byte[] encrypted = this.cipher.doFinal(text.getBytes("UTF8"));
			result = Base64Codec.encode(encrypted);
		} catch (UnsupportedEncodingException e) {
			throw new WelmelixEncrypterException(e);
		} catch (BadPaddingException e) {
			throw new WelmelixEncrypterException(e);
		} catch (IllegalBlockSizeException e) {
			throw new WelmelixEncrypterException(e);
		}

		return result;
	 }

	public String decrypt(String cipherText) throws WelmelixEncrypterException {
		
		if(cipherText == null || cipherText.equals(""))
			throw new WelmelixEncrypterException("The cipher string can not be null or an empty string.");
		
		try {
			this.cipher.init(javax.crypto.Cipher.DECRYPT_MODE, this.keySpec, this.ivSpec);
		} catch (InvalidKeyException e) {
			throw new WelmelixEncrypterException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new WelmelixEncrypterException(e);
		}
		
		try {
			byte[] encrypted = Base64Codec.decode(cipherText);
			byte[] plainText = this.cipher.doFinal(encrypted);
			return new String(plainText, "UTF8");
		} catch (Exception e) {
			throw new WelmelixEncrypterException(e);
		}
	}
}
