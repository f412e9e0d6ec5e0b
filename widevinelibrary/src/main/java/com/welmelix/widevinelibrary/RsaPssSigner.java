/*
 * Signs and verifies with RSASSA-PSS, using SHA-1 both for the message digest and inside the MGF1
 * mask. Raw modular exponentiation is done with keys that must be set first, otherwise sign
 * returns null and verify false. sign hashes the message, builds the encoded message in
 * emsaPssEncode, raises it to the private exponent and left-pads the result to the modulus byte
 * length. verify undoes those steps and checks the padding in verifyPssPadding. Both paths read
 * the shared saltLength field.
 */
package com.welmelix.widevinelibrary;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

class RsaPssSigner {
	/**
	 * Salt length in bytes. -1 selects the hash length (20) and -2 the largest salt that fits;
	 * values below -2 make encoding and verification fail.
	 */
	int saltLength = 20;
	RSAPublicKey publicKey = null;
	RSAPrivateKey privateKey = null;

	public RsaPssSigner() {
	}

	/**
	 * Signs 20 random bytes with a fresh 1024-bit key pair and verifies them. sign hashes its
	 * input again, and the printed signature length is 128 for this key size.
	 */
	static void runSelfTest(){
		RsaPssSigner signer = new RsaPssSigner();
		
		SecureRandom secureRandom = new SecureRandom();

		KeyPairGenerator keyPairGenerator;
		try {
			keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return;
		}
		keyPairGenerator.initialize(1024, secureRandom);
		KeyPair keyPair = keyPairGenerator.generateKeyPair();

		signer.setPublicKey((RSAPublicKey)keyPair.getPublic());
		signer.setPrivateKey((RSAPrivateKey)keyPair.getPrivate());

		byte[] hash = new byte[20];
		secureRandom.nextBytes(hash);

		byte[] signature = signer.sign(hash);
		
		boolean result = signer.verify(hash, signature);
		System.out.println("RSA-PSS Test result (" + signature.length + "): "  + result);
	}

	static String toHex(byte[] bytes) {
		String hex = "";
		for (int i = 0; i < bytes.length; i++)
			hex += String.format("%02X", bytes[i]);
		return hex;
	}

	/**
	 * Builds EM = maskedDB || H || 0xBC, where H = SHA1(eight zero bytes || mHash || salt) and DB
	 * is zero bytes, then 0x01, then the salt. mHash must be the 20-byte SHA-1 digest.
	 */
	private byte[] emsaPssEncode(byte[] mHash) {
		final int sLen;
		byte[] salt = null;
		int hLen;
		int MSBits;
		int emLen;
		byte[] EM;
		int dbMaskLen;
		byte[] H;
		int shift;
		int num;
		int i;
		int halen;

		MessageDigest digest;

		if (privateKey == null) {
			LogUtil.logError("Private key is invalid");
			return null;
		}

		try {
			digest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			return null;
		}
		hLen = 20;
		
		
		if (saltLength == -1)
		{
			saltLength = hLen;
		} else if (saltLength == -2) {
			saltLength = -2;
		} else if (saltLength < -2) {
			LogUtil.logError("RSA_R_SLEN_CHECK_FAILED");
			return null;
		}
		
		// emBits is modBits - 1. A 1024-bit modulus gives MSBits 7 and emLen 128. A 1025-bit one
		// gives MSBits 0 and emLen 129, which the branch below reduces to 128 behind a zero byte.
		MSBits = (privateKey.getModulus().bitLength() - 1) & 0x07;
		emLen = ((privateKey.getModulus().bitLength() - 1) / 8) + 1;
		EM = new byte[emLen];
		// When emBits is a multiple of 8, the encoding takes one byte less, so EM[0] stays zero
		// and every later offset adds shift.
		if (MSBits == 0) {
			shift = 1;
			halen = emLen - 1;
			EM[0] = 0x00;
			emLen = halen;
		} else {
			shift = 0;
		}
		
		// Writes the computed length back into saltLength, so later verify calls require exactly
		// that length. With emLen 128 this gives 128 - 20 - 2 = 106.
		if (saltLength == -2) {
			// -2 means: use the largest salt that fits
			sLen = saltLength = emLen - hLen - 2;
		} else if (emLen < (sLen = saltLength) + hLen + 2) {
			LogUtil.logError("RSA_R_DATA_TOO_LARGE_FOR_KEY_SIZE");
			return null;
		}
		
		if (saltLength > 0)
		{
			SecureRandom random = new SecureRandom();
			salt = new byte[saltLength];
			random.nextBytes(salt);
		}
		
		// With emLen 128 the DB region is 107 bytes, followed by 20 bytes of H and the trailer.
		dbMaskLen = emLen - hLen - 1;
		
		byte [] zeroPadArray = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
		digest.update(zeroPadArray);
		digest.update(mHash);
		if (saltLength > 0)
			digest.update(salt);
		H = digest.digest();
		System.arraycopy(H, 0, EM, shift + dbMaskLen, hLen);
		
		// The unmasked DB is zero except for the separator and the salt, so copying the mask in
		// and XORing those bytes in place yields maskedDB directly.
		byte dbMaskArray[] = maskGeneration(dbMaskLen, H);
		System.arraycopy(dbMaskArray, 0, EM, 0 + shift, dbMaskLen);

		num = saltLength;
		// DB starts with dbMaskLen - sLen - 1 zero bytes. For 107 and a 20-byte salt, 0x01 goes at
		// DB[86] and the salt fills DB[87..106].
		i = shift + (dbMaskLen - sLen - 1);
		EM[i++] ^= 0x01;
		if (num > 0) {
			for (int j = 0; j < saltLength; j++) {
				EM[i++] ^= salt[j];
			}
		}
		if ((MSBits != 0)) {
			// Clears the unused top bits so EM as an integer stays below the modulus; MSBits 7
			// gives the mask 0x7F.
			EM[0] &= (0xFF >> (8 - MSBits));
		}
		EM[emLen - 1 + shift] = (byte) 0xbc;
		return EM;
	}

	/**
	 * Reverses emsaPssEncode and recovers the salt length from where the 0x01 separator sits. EM
	 * must already be padded to the modulus byte length.
	 */
	private boolean verifyPssPadding(byte[] mHash, byte[] EM) {
		byte[] H = new byte[20];

		int hLen;
		int emLen;
		int dbLen;
		int sLen;
		int MSBits;
		MessageDigest digest;

		if (publicKey == null) {
			LogUtil.logError("Public key is invalid");
			return false;
		}

		try {
			digest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			return false;
		}
		hLen = 20;
		if (saltLength == -1)
		{
			saltLength = hLen;
		} else if (saltLength == -2) {
			saltLength = -2;
		} else if (saltLength < -2) {
			LogUtil.logError("RSA_R_SLEN_CHECK_FAILED");
			return false;
		}
		
		MSBits = (publicKey.getModulus().bitLength() - 1) & 0x07;
		emLen = ((publicKey.getModulus().bitLength() - 1) / 8) + 1;
		int halen;
		int shift;
		// Bits above MSBits in the first byte must be zero; with MSBits 0 the whole first byte
		// must be zero.
		if ((EM[0] & (0xFF << MSBits)) != 0) {
			LogUtil.logError("RSA_R_FIRST_OCTET_INVALID");
			return false;
		}
		if (MSBits == 0){
			shift = 1;
			halen = emLen -1;
			emLen = halen;}
		else shift = 0;
		
		if (emLen < hLen + this.saltLength + 2) {
			LogUtil.logError("RSA_R_DATA_TOO_LARGE");
			return false;
		}
		if (EM[emLen - 1 + shift] != (byte) 0xbc) {
			LogUtil.logError("RSA_R_LAST_OCTET_INVALID");
			return false;
		}
		dbLen = emLen - hLen - 1;
		
		// H sits just before the trailer byte and is the seed for unmasking DB.
		System.arraycopy(EM, shift+dbLen, H, 0, 20);
		
		byte[] dbMask = maskGeneration(dbLen, H);
		for (int i = 0; i < dbLen; i++) {
			dbMask[i] ^= EM[shift + i];
		}
		if (MSBits != 0){
			dbMask[0] &= (0xFF >> (8 - MSBits));
		}
		int index;
		// Skips DB's leading zeros, stopping at dbLen - 1 so index stays in range. The next byte
		// must be 0x01, and everything after it is the salt.
		for (index = 0; dbMask[index] == 0 && index < dbLen-1; index++)
			;
			if (dbMask[index++] != 0x01) {
				LogUtil.logError("RSA_R_SLEN_RECOVERY_FAILED");
				return false;
			}
		sLen = dbLen - index;
		// A saltLength of -2 accepts any recovered length.
		if (this.saltLength >= 0 && sLen != this.saltLength) {
			LogUtil.logError("RSA_R_SLEN_CHECK_FAILED");
			return false;
		}
		
		byte[] m2 = new byte [8];
		m2[0] = 0;
		m2[1] = 0;
		m2[2] = 0;
		m2[3] = 0;
		m2[4] = 0;
		m2[5] = 0;
		m2[6] = 0;
		m2[7] = 0;
		
		// Recomputes the hash over eight zero bytes, mHash and the recovered salt; it must equal
		// the H taken from EM.
		digest.update(m2);
		digest.update(mHash);
		if (sLen != 0){
			digest.update(dbMask, index, sLen);
		}
		if (Arrays.equals(digest.digest(), H) == false){
			LogUtil.logError("RSA_R_BAD_SIGNATURE");
			return false;
		}
		
		return true;
	}

	/**
	 * Computes input^d mod n, or returns null when no private key is set.
	 */
	private BigInteger privateTransform(BigInteger input){
		
		if (this.privateKey == null)
			return null;
		BigInteger modulus;
		modulus = privateKey.getModulus();

		return input.modPow(privateKey.getPrivateExponent(), modulus);
	}
	private BigInteger publicTransform(BigInteger input){
		
		if (this.publicKey == null)
			return null;
		BigInteger modulus;
		modulus = publicKey.getModulus();
		
		return input.modPow(publicKey.getPublicExponent(), modulus);
	}
	
	/**
	 * MGF1 with SHA-1: concatenates SHA1(salt || 4-byte big-endian counter) for counter 0, 1, …
	 * and cuts the last block short. For mLen 107 that is five full blocks (100 bytes) plus 7
	 * bytes of a sixth.
	 */
	private byte[] maskGeneration(int mLen, byte[] salt){
		byte[] mask = new byte[mLen];
		int counter = 0;
		byte[] counterArray = new byte[4];
		byte[] ptr = mask;
		int index=0;
		int hLen = 20;
		MessageDigest digest;
		
		while (index < mLen)
		{
			counterArray[0] = (byte)((counter >> 24) & 0xFF);
			counterArray[1] = (byte)((counter >> 16) & 0xFF);
			counterArray[2] = (byte)((counter >> 8) & 0xFF);
			counterArray[3] = (byte)(counter  & 0xFF);
			try {
				digest = MessageDigest.getInstance("SHA-1");
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
				return null;
			}
			digest.update(salt);
			digest.update(counterArray);
			if (index + hLen <= mLen){
				System.arraycopy(digest.digest(), 0, ptr, index, 20);
				index += hLen;
			}
			else {
				System.arraycopy(digest.digest(), 0, ptr, index, mLen-index);
				index = mLen;
			}
			counter++;
		}
		
		return ptr;
	}
	//////////////////////////////////////////////////////////////////////////
	////////////      PUBLIC METHODS
	//////////////////////////////////////////////////////////////////////////
	public void setSaltLength(int s){
		this.saltLength = s;
	}
	public void setPublicKey(RSAPublicKey key){
		this.publicKey = key;
	}
	public void setPrivateKey(RSAPrivateKey key){
		this.privateKey = key;
	}
	/**
	 * Takes the raw message, not a digest, because it applies SHA-1 itself. The signature is
	 * always len bytes long.
	 */
	public byte[] sign(byte[] message){
		byte [] mHash;
		byte [] EM2;
		BigInteger resultInteger;
		if (privateKey == null) {
			LogUtil.logError("Private key is invalid");
			return null;
		}
		int len = ((privateKey.getModulus().bitLength() - 1) / 8) + 1;
		try {
			mHash = MessageDigest.getInstance("SHA-1").digest(message);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
		
		
		EM2 = emsaPssEncode(mHash);
		if (EM2 == null){
			LogUtil.logError("Failed to encodeAddPKCS1PSSSHA1");
			return null;
		}
		
		resultInteger = this.privateTransform(new BigInteger(1, EM2));
		// toByteArray may add a leading sign byte, or be short when the top bytes are zero.
		// Leading zeros are dropped, and the copy below left-pads with zeros to len; a 127-byte
		// result for a 128-byte modulus gets one zero.
		byte [] resultBytes = resultInteger.toByteArray();
		int index = 0;
		while (resultBytes[index] == 0)
			index ++;
		
		int u = 0;
		byte [] output = new byte [len];
		for (u = 0; u < len-(resultBytes.length-index); u ++){
			output[u] = 0;
		}
		System.arraycopy(resultBytes, index, output, u, resultBytes.length-index);
		
		return output;
	}
	public boolean verify(byte[] message, byte [] signature){
		byte [] mHash;
		BigInteger cInteger;
		BigInteger resultInteger;
		if (publicKey == null) {
			LogUtil.logError("Public key is invalid");
			return false;
		}
		int len = ((publicKey.getModulus().bitLength() - 1) / 8) + 1;
		try {
			mHash = MessageDigest.getInstance("SHA-1").digest(message);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		}
		
		// The signature is read as an unsigned big-endian number.
		cInteger = new BigInteger(1, signature);
		resultInteger = this.publicTransform(cInteger);
		
		byte [] resultBytes = resultInteger.toByteArray();
		int index = 0;
		while (index < resultBytes.length && resultBytes[index] == 0)
			index ++;
		
		int u = 0;
		byte [] output = new byte [len];
		// Left-pads to len so the offsets match the layout emsaPssEncode produced.
		for (u = 0; u < len-(resultBytes.length-index); u ++){
			output[u] = 0;
		}
		System.arraycopy(resultBytes, index, output, u, resultBytes.length-index);
		
		return this.verifyPssPadding(mHash, output);
	}
}
