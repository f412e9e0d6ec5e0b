/*
 * Holds one license's details as mutable public string and int fields. The key set ID is stored as
 * Base64 text, so the whole record can be kept as strings and the raw bytes recovered on demand.
 */
package com.welmelix.widevinelibrary;

import android.util.Base64;

class LicenseRecord {
	/**
	 * Stays -1 until a content index is assigned.
	 */
	public int contentIndex = -1;// 콘텐츠 인덱스

	public String siteId = "";// SiteID

	public String keySetId = "";// KeySet ID

	public String cid = ""; // ContentID
	
	public String registeredDate = "";// 라이센스 등록 날짜
	
	public String playbackDuration = "";// 라이센스 사용 가능기간
	
	public String licenseDuration = "";// 라이센스 만료 기간
	
	public String offlineLicenseExpireDate = "";
	
	
	/**
	 * NO_WRAP keeps the Base64 text on a single line with no line breaks. getKeySetId decodes with
	 * the same flag, so a set followed by a get returns the original bytes.
	 */
	public void setKeySetId(byte[] keySetId) {
    	this.keySetId = Base64.encodeToString(keySetId, Base64.NO_WRAP);
	}
	
	public byte[] getKeySetId() {
		return Base64.decode(this.keySetId, Base64.NO_WRAP);
	}
	

	/**
	 *  라이센스레코드 정보 표시
	 * @return String
	 */
	public String describe() {

		// Builds one "name : value" line per field, for display or logging.
		StringBuilder builder = new StringBuilder();

		builder.append("contentIndex : " + this.contentIndex + "\n");
		builder.append("siteId : " + this.siteId + "\n");
		builder.append("keySetId : " + this.keySetId + "\n");
		builder.append("cid : " + this.cid + "\n");
		builder.append("playbackDuration : " + this.playbackDuration + "\n");
		builder.append("licenseDuration : " + this.licenseDuration + "\n");
		builder.append("registeredDate : " + this.registeredDate);
		builder.append("offlineLicenseExpireDate : " + this.offlineLicenseExpireDate + "\n\n");
		return builder.toString();
	}
}
