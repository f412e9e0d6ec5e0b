/*
 * Encrypts and decrypts data with AES in CTR mode through the security provider registered as
 * "selriFen", as a process-wide singleton. Its key is made once, stored as Base64 in the
 * provider's exported form in private shared preferences, and imported again for each operation;
 * the string methods create and save it on first use. Input is Base64-encoded before encryption
 * and decoded again after decryption, and every call uses the same fixed IV. Failures are mostly
 * printed and yield null or an empty string, but decryptString throws for unexpected ones.
 */
package com.welmelix.widevinelibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.selrifen.skb.provider.SkbExportedKeySpec;
import com.selrifen.skb.provider.SkbProvider;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

class SkbCryptoHelper
{
	
	private static final String TAG = "welmelix_skb";
	private byte[] iv;
	/**
	 * Created lazily by getInstance, which also registers the provider the first time.
	 */
	private static SkbCryptoHelper instance;

	/**
	 * Synchronized so that concurrent first calls create only one instance and register the
	 * provider once.
	 */
	public static synchronized SkbCryptoHelper getInstance(){
		if(instance == null){
			instance = new SkbCryptoHelper();
			instance.addProvider();
		}
		return instance;
	}

	SkbCryptoHelper() {
		// Sixteen bytes, one AES block as CTR requires; the same value is used for every
		// encryption and decryption, so their counters line up.
		iv= new byte[]{0x30,0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,0x39,0x61,0x62,0x63,0x64,0x65,0x66};
	}
	
	private void addProvider(){
		try
		{
			// Errors are only printed; if the provider is then missing, each later getInstance
			// call that names it throws NoSuchProviderException, which the callers catch.
			Security.addProvider(new SkbProvider());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private byte[] loadExportedKey(Context context){
		SharedPreferences prefs = context.getSharedPreferences("WelmelixInfo", Context.MODE_PRIVATE);
		String exportedKey = prefs.getString("Stime", null);
		// Null means no key has been saved yet, which the string methods treat as a first run.
		if (exportedKey == null) return null;
		return Base64.decode(exportedKey, Base64.NO_WRAP);
	}
	
	private void saveExportedKey(Context context, byte[] exportedKey) {
		String base64ExportedKey = Base64.encodeToString(exportedKey, Base64.NO_WRAP);
		SharedPreferences pref = context.getSharedPreferences("WelmelixInfo", Context.MODE_PRIVATE);
		// commit writes synchronously, so the key is stored before it is first used.
		pref.edit().putString("Stime", base64ExportedKey).commit();
	}
	
	private byte[] generateExportedKey(){
		KeyGenerator generator;
		try
		{
			generator = KeyGenerator.getInstance("AES");
			// A random key from the default provider, converted to the selriFen key object so that
			// only its exported form leaves this method; the method returns null on any listed
			// failure.
			SecretKey generatedKey = generator.generateKey();
			
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("AES", "selriFen");
			
			javax.crypto.spec.SecretKeySpec plainKeySpec = new javax.crypto.spec.SecretKeySpec(generatedKey.getEncoded(), "AES");
			
			SecretKey key = secretKeyFactory.generateSecret(plainKeySpec);

		    SkbExportedKeySpec keySpec =
		    		(SkbExportedKeySpec) secretKeyFactory.getKeySpec(key, SkbExportedKeySpec.class);
		    
		    return keySpec.getEncoded();
		}
		catch (InvalidKeySpecException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchProviderException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	private javax.crypto.SecretKey importKey(byte[] exportedKey) {
		javax.crypto.SecretKey importedKey = null;
		SecretKeyFactory secretKeyFactory;
		try
		{
			secretKeyFactory = SecretKeyFactory.getInstance("AES", "selriFen");
			// Rebuilds the usable key from its exported bytes; returns null when the factory or
			// the conversion fails.
			importedKey = secretKeyFactory.generateSecret(new SkbExportedKeySpec("AES", exportedKey));
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchProviderException e)
		{
			e.printStackTrace();
		}
		catch (InvalidKeySpecException e)
		{
			e.printStackTrace();
		}
		
		return importedKey;
	}

	/**
	 * 암호화 함수
	 *
	 * @param context 현재 application context
	 * @param input 암호화할 데이터
	 * @param exportedKey 내보낸 SKB 키
	 * @return 암호화된 데이터
	 */
	public byte[] encryptBytes(Context context, byte[] input, byte[] exportedKey) {
		// Unlike encryptString, this method takes the exported key from the caller and returns raw
		// cipher bytes, not Base64 text; because CTR adds no padding, 3 input bytes become 4
		// Base64 bytes and then 4 cipher bytes.
		byte[] encodedInput = Base64.encode(input, Base64.NO_WRAP);
		
		javax.crypto.Cipher cipher;
		try
		{
			javax.crypto.SecretKey key = importKey(exportedKey);
			cipher = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding", "selriFen");
			cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key, new javax.crypto.spec.IvParameterSpec(iv));
			
			return cipher.doFinal(encodedInput);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (InvalidKeyException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchPaddingException e)
		{
			e.printStackTrace();
		}
		catch (BadPaddingException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchProviderException e)
		{
			e.printStackTrace();
		}
		catch (IllegalBlockSizeException e)
		{
			e.printStackTrace();
		}
		catch (InvalidAlgorithmParameterException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	

	public String encryptString(Context context, String input) {
		String output = "";
		try
		{
			// Encoding before encryption means decryption must end with a Base64 decode; for
			// example, 3 UTF-8 bytes become 4 Base64 bytes, then 4 cipher bytes, and finally an
			// 8-character result.
			byte[] _input = Base64.encode(input.getBytes("UTF-8"), Base64.NO_WRAP);
			
			// exportedKey 호출. 없으면 새로 생성하고 저장
			byte[] exportedKey = loadExportedKey(context);
			if (exportedKey == null) {
				exportedKey = generateExportedKey();
				// A new key is saved at once, so later calls, including decryptString, load the
				// same key.
				saveExportedKey(context, exportedKey);
			}
			
			// iv는 고정값 사용
			
			// input -> String to byte. byte to Base64 encoded byte[]
			// exportedKey -> load exportedKey from sharedPreference or generate new one(save to sp)
			// iv -> static iv
			
			// output -> byte to Base64 string
			
			javax.crypto.SecretKey key = importKey(exportedKey);
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding", "selriFen");
			cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key, new javax.crypto.spec.IvParameterSpec(iv));
			// Returns the empty string if any listed exception was caught.
			output = Base64.encodeToString(cipher.doFinal(_input), Base64.NO_WRAP);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (InvalidKeyException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchPaddingException e)
		{
			e.printStackTrace();
		}
		catch (BadPaddingException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchProviderException e)
		{
			e.printStackTrace();
		}
		catch (IllegalBlockSizeException e)
		{
			e.printStackTrace();
		}
		catch (InvalidAlgorithmParameterException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return output;
	}
	
	
	
	/**
	 * 복호화 함수
	 */
	public String decryptBytes(Context context, byte[] cipherText, byte[] exportedKey) {
		
		String output = "";
        javax.crypto.Cipher cipher;
		try
		{
			javax.crypto.SecretKey key = importKey(exportedKey);
			cipher = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding", "selriFen");
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, new javax.crypto.spec.IvParameterSpec(iv));
	        
	        // Reverses encryptBytes: decrypts with the same exported key and fixed IV, then
	        // Base64-decodes the result and reads it as UTF-8; returns the empty string on any
	        // listed failure.
	        byte[] decryptedCipherText = cipher.doFinal(cipherText);
			
			output = new String(Base64.decode(decryptedCipherText, Base64.NO_WRAP), "UTF-8");
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (InvalidKeyException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchPaddingException e)
		{
			e.printStackTrace();
		}
		catch (BadPaddingException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchProviderException e)
		{
			e.printStackTrace();
		}
		catch (IllegalBlockSizeException e)
		{
			e.printStackTrace();
		}
		catch (InvalidAlgorithmParameterException e)
		{
			e.printStackTrace();
		}
		
		return output;
	}
	
	/**
	 * 복호화 함수
	 */
	public String decryptString(Context context, String cipherText) throws DatabaseDecryptException {
		String decryptedPlainText = "";
		byte[] decryptedCipherText = null;

		try {

			// 입력 string이 base64 인코딩 되어있으니 디코딩 한다.
			byte[] _cipherText = Base64.decode(cipherText, Base64.NO_WRAP);
			
			// exportedKey 호출. 없으면 새로 생성하고 저장
			byte[] exportedKey = loadExportedKey(context);
			// If the saved key is gone, a new one is made, so cipher text written earlier no
			// longer decrypts to its plaintext.
			if (exportedKey == null) {
				exportedKey = generateExportedKey();
				saveExportedKey(context, exportedKey);
			}
			
			// iv는 고정값 사용
			// 복호화 결과 byte -> base64 decoding
			
			
			// cipherText -> base64 decoding
			// exportedKey -> load exportedKey from sharedPreference or generate new one(save to sp)
			// iv -> static iv
			
			// decrypted -> base64 decoding
			// decrypted output -> byte to String
			
			javax.crypto.SecretKey key = importKey(exportedKey);
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding", "selriFen");
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, new javax.crypto.spec.IvParameterSpec(iv));
			// With CTR and no padding, a wrong key raises nothing here; the garbage it yields
			// usually fails the Base64 decode on the next line with an IllegalArgumentException,
			// which reaches the final catch.
			decryptedCipherText = cipher.doFinal(_cipherText);
			decryptedPlainText = new String(Base64.decode(decryptedCipherText, Base64.NO_WRAP), "UTF-8");
			Log.d(TAG, "decrypt is success.");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (Exception e){
			// Only errors outside the listed checked types end up here and are thrown on as
			// DatabaseDecryptException; the checked ones still yield the empty string.
			e.printStackTrace();
			// The message carries the input and, when decryption itself ran, its output as Base64;
			// otherwise the output part is an empty string.
			String out = decryptedCipherText == null ? "" : Base64.encodeToString(decryptedCipherText, Base64.NO_WRAP);
			Log.e(TAG, "in:"+cipherText+", out:"+out);
			throw new DatabaseDecryptException("in:"+cipherText+", out:"+out);
		}

		return decryptedPlainText;
	}
}
