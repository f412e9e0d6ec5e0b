/*
 * Builds an encrypted request naming the SDK code and the app package, posts it to a license
 * server through an ExoPlayer HttpDataSource, and checks and stores the reply. initialize must run
 * before requestServerData, because it creates the database and the AES cipher and fills
 * requestPayload; release closes the database afterwards. The site-id checks decode a Base64 JSON
 * custom-data property from the caller's properties, and they pass when that property is missing
 * or empty.
 */
package com.welmelix.widevinelibrary;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class LicenseAuthenticator {
	private String logTag = "welmelix_wvm_core";

	private AesCipher encrypter = null;
	/**
	 * Used as the AES key, so its UTF-8 bytes must number 16, 24 or 32.
	 */
	private String sdkKey = "YOUR_SDK_KEY_PLACEHOLDER_32BYTES";

	/**
	 * Used as the CBC IV, so it must be exactly 16 UTF-8 bytes.
	 */
	private String initVector = "zxasqw12cvdfer34";
	private String sdkCode = "";
	private String packageName = "";
	private byte[] requestPayload;

	Map<String, String> properties;
	LicenseDatabase database = null;
	private Context context = null;


	public LicenseAuthenticator(Context context, Map<String, String> properties) {
		this.context = context;
		this.properties = properties;
	}

	//클라이언트 입력 SiteId와 서버 응답 SiteId 일치여부 검증
	private boolean verifySiteId(JSONObject rootObject) throws Exception {
		// Both keys are read up front, so a reply that lacks either one fails with a JSONException
		// even when the caller set no site id.
		String serverSiteId = rootObject.getString("valid_site_id");
		String serverSdkCode = rootObject.getString("valid_sdk_code");


		String value = null;
		if ((value = this.properties.get("welmelix-customdata-v2")) != null && !value.equals("")) {

			// For example, a property that decodes to {"site_id":"A1"} passes only when the server
			// sent valid_site_id "A1"; any other value throws.
			byte[] jsonBytes = Base64.decode(value, Base64.NO_WRAP);

			try {
				value = new String(jsonBytes, "UTF-8");
			} catch (UnsupportedEncodingException error) {
				throw error;
			}

			JSONObject ob = new JSONObject(value);
			String clientSiteId = ob.getString("site_id");

			if(serverSiteId.equals(clientSiteId) == true)
				return true;
			else
				throw new Exception("Invalid site id from server");
		}

		return true;
	}

	//방금 막 서버에서 받은  SiteId와 SDK_Code를 local db에 저장한다.
	private void storeAuthInfo(JSONObject rootObject) throws Exception{
		String siteId;
		String sdkCode;

		if ((siteId = rootObject.getString("valid_site_id")) == null || siteId.equals("")) {
			throw new Exception("Invalid site id");
		}

		if ((sdkCode = rootObject.getString("valid_sdk_code")) == null || sdkCode.equals("")) {
			throw new Exception("Invalid sdk code");
		}


		StringPair siteIdAndSdkCode = new StringPair();
		siteIdAndSdkCode.name = siteId;
		siteIdAndSdkCode.value = sdkCode;
		// database is set only by initialize and cleared by release, so this step depends on that
		// call order.
		database.saveAuthInfo(siteIdAndSdkCode);
	}

	//서버로 보낼 암호화된 요청 데이터를 구성한다.
	void initialize() throws Exception {

		try {
			//현재 package name을 도출한다.
			this.database = new LicenseDatabase(context);
			this.packageName = context.getPackageName();
			this.sdkCode = "SV004004";

			//서버 요청/응답의 암복호화를 수행할 객체를 생성한다.
			try {
				encrypter = new AesCipher(this.sdkKey, this.initVector);
			} catch (WelmelixEncrypterException error) {
				throw error;
			} catch (Exception error) {
				throw error;
			}

			//암호화 할 server data를 구성한다.
			JSONObject jsonRoot = new JSONObject();

			try {
				jsonRoot.put("sdk_code", this.sdkCode);
				jsonRoot.put("app_package_name", this.packageName);

			} catch (JSONException error) {
				throw error;
			}

			//서버에 request data를 암호화 한다.
			try {
				// The POST body is the Base64 cipher text of the two-field JSON, as UTF-8 bytes.
				requestPayload = encrypter.encrypt(jsonRoot.toString()).getBytes("UTF-8");
			} catch (WelmelixEncrypterException error) {
				throw error;
			} catch (UnsupportedEncodingException error) {
				throw error;
			}

		} catch (Exception error) {
			throw error;
		}
	}

	public void release() {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	//client쪽 입력 siteId 없이 component 초기화 했는지 검사
	public boolean hasNoSiteId() throws Exception{
		String value = null;

		if ((value = this.properties.get("welmelix-customdata-v2")) != null && !value.equals("")) {

			byte[] jsonBytes = Base64.decode(value, Base64.NO_WRAP);

			try {
				value = new String(jsonBytes, "UTF-8");
			} catch (UnsupportedEncodingException error) {
				throw error;
			}

			JSONObject ob = new JSONObject(value);
			String clientSiteId = ob.getString("site_id");

			// A decoded but empty site_id counts as no site id, the same as a missing property.
			if (clientSiteId != null && !clientSiteId.equals("")) {
				return false;
			}
			return true;
		}
		return true;
	}

	//서버에 인증 정보를 요청하고, 응답을 검증하여 local db에 저장한다.
	boolean requestServerData(String requestUrl, HttpDataSource httpDataSource) throws Exception {
		// A non-null body makes ExoPlayer send a POST; a length of -1 reads the response to its
		// end.
		DataSpec dataSpec = new DataSpec(Uri.parse(requestUrl), this.requestPayload, 0, 0, -1, null, 1);
		DataSourceInputStream inputStream = new DataSourceInputStream(httpDataSource, dataSpec);

		try {
			byte[] responseByteArray = Util.toByteArray(inputStream);
			String serverData = new String(responseByteArray, "UTF-8");
			JSONObject rootJson = null;

			try {
				rootJson = new JSONObject(serverData);
			} catch (JSONException error) {
				error.printStackTrace();
			}

			// A reply that parses as plain JSON is treated as an error report; only a reply that
			// does not parse is decrypted, verified and stored as a success.
			if(rootJson == null) {
				try {
					serverData = this.encrypter.decrypt(serverData);
					rootJson = new JSONObject(serverData);
				} catch (WelmelixEncrypterException error) {
					throw error;
				} catch (JSONException error) {
					throw error;
				}
				verifySiteId(rootJson);
				storeAuthInfo(rootJson);
				return true;
			} else {
				String errorMessage = rootJson.toString(4);
				// If the error JSON has no "message", the thrown code stays -1 and the text is the
				// whole reply, pretty-printed with a four-space indent.
				int errorCode = -1;

				Log.d(this.logTag, "server response (json) : " + errorMessage);
				if(rootJson.has("message") == true) {
					Log.d(this.logTag, "server response contains a messages");
					errorMessage = rootJson.getString("message");
					errorCode = rootJson.getInt("errorCode");
				}

				throw new WelmelixServerResponseException(errorCode, errorMessage);
			}

		} finally {
			inputStream.close();
		}
	}

//db에 저장된 siteId와 클라이언트 입력 siteId의 일치 여부를 확인한다.
	public boolean matchesSiteId(String value) throws Exception {
		String siteId = value;
		if (siteId == null || siteId.equals("")) {
			throw new Exception("Invalid site id from db");
		}

		String v = null;
		// With no custom-data property, any non-empty stored id matches; otherwise it must equal
		// site_id exactly.
		if ((v = this.properties.get("welmelix-customdata-v2")) != null && !v.equals("")) {
			byte[] jsonBytes = Base64.decode(v, Base64.NO_WRAP);

			try {
				v = new String(jsonBytes, "UTF-8");
			} catch (UnsupportedEncodingException error) {
				throw error;
			}

			JSONObject ob = new JSONObject(v);
			String clientSiteId = ob.getString("site_id");
			if (clientSiteId.equals(siteId) == true)
				return true;
			else
				return false;
		}
		return true;
	}
}
