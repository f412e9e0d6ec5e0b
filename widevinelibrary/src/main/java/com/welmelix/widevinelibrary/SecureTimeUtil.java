/*
 * Maintains a trusted current time for license checks. checkDeviceTime starts from the stored
 * secure time, advances it by the elapsed-realtime ticks since the last check or replaces it with
 * the time server's value, and compares it with the local clock. It then saves the result with the
 * current tick and throws when the local clock lags by more than a day. Times are in seconds since
 * the epoch and ticks are milliseconds. The file also has package version lookups, path helpers, a
 * shared toast, UTC formatting and network detection.
 */
package com.welmelix.widevinelibrary;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

class SecureTimeUtil {
	/**
	 * Shared across calls: the first call creates it with the given context, and later calls only
	 * change its text.
	 */
	public static Toast toast;

	public static final String LOG_TAG = "welmelix_util";
	/**
	 * Returns null when the package info cannot be found.
	 */
	public static String getVersionName(Context context){
		
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		String versionName = null;
		
		try {
			PackageInfo info = pm.getPackageInfo(packageName, 0);
			versionName = info.versionName;
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionName;
	}
	public static String getVersionCode(Context context){
		
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		String versionCode = null;
		
		try {
			PackageInfo info = pm.getPackageInfo(packageName, 0);
			versionCode = String.valueOf(info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionCode;
	}
	
	public static String getFileName(String path){
		path = path.replace('\\', '/');
		String[] token = path.split("/");
		if (token.length < 1) return path;
		
		return token[token.length-1];
	}
	
	/**
	 * Returns the text before the last '/', so "a/b/c.txt" gives "a/b". A path without '/' makes
	 * lastIndexOf return -1, and substring then throws.
	 */
	public static String getParentPath(String path){
		return path.substring(0, path.lastIndexOf("/"));
	}

	/**
	 * File.mkdirs returns false when the directory already exists.
	 */
	public static boolean makeDirs(String path) {
		File folder = new File(path);
		return folder.mkdirs();
	}
	
	public static void showToast(Context context, String text)
	{
		if (SecureTimeUtil.toast == null){
			SecureTimeUtil.toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		}
		else{
			SecureTimeUtil.toast.setText(text);
		}
		SecureTimeUtil.toast.show();
	}

	/**
	 * Opens and closes its own database connection and wraps any failure in
	 * DatabaseDecryptException. It returns 0 when no record is stored.
	 */
	private static final long readSecureTime(Context context) throws DatabaseDecryptException {

		TickRecord record;

		try {
			LicenseDatabase m_database = new LicenseDatabase(context);
			record = m_database.getTickRecord();
			m_database.close();
		} catch (Exception e1) {
			throw new DatabaseDecryptException(e1);
		}

		if (record == null) {
			return 0;
		}
		else {
			return record.secureTime;
		}
	}

	private static final long readTickCount(Context context) throws DatabaseDecryptException {

		TickRecord record;

		try {
			LicenseDatabase m_database = new LicenseDatabase(context);
			record = m_database.getTickRecord();
			m_database.close();
		} catch (Exception e1) {
			throw new DatabaseDecryptException(e1);
		}

		if (record == null) {
			return 0;
		}
		else {
			return record.tickCount;
		}
	}


	public static final void checkDeviceTime(Context context) throws DetectedDeviceTimeModifiedException , DatabaseDecryptException {
		boolean isDeviceModified = false;
		long currentTickTime = 0;

		LicenseDatabase m_database;

		try {
			m_database = new LicenseDatabase(context);
		} catch (Exception e1) {
			throw new DatabaseDecryptException(e1);
		}

		// elapsedRealtime counts from boot, so after a reboot the stored tick can exceed the
		// current one.
		long previousTickCountTime =  readTickCount(context);
		long currentTickCountTime = SystemClock.elapsedRealtime();
		
		Log.d(LOG_TAG, "GAP Tick Count current/before : " + (currentTickCountTime - previousTickCountTime));

		// Starts from the stored secure time, which is 0 before the first saved record.
		currentTickTime =  readSecureTime(context);

		boolean canOnlineVerification = SecureTimeUtil.isNetworkConnected(context);
		boolean isOnlineChecked = false;

		if (canOnlineVerification) {
			try{
				// A successful online read replaces the offline estimate entirely. On failure the
				// offline path below is used.
				currentTickTime = WelmelixTimeServer.getInstance().getSecureTime(context);
				isOnlineChecked = true;
				Log.d(LOG_TAG, "Current tick time has been checked by online!");
			} catch(IOException e) {
				Log.d(LOG_TAG, "Failed to get current time from time server.");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		if (!isOnlineChecked) {

			if (previousTickCountTime > currentTickCountTime) {
				Log.e(LOG_TAG, "TickCount reliability has been broken!");
			} else {

				// Ticks are milliseconds, so stored time 1000 s with ticks 5,000 then 65,000 gives
				// 1060 s.
				currentTickTime += ((currentTickCountTime - previousTickCountTime) / 1000);
				Log.i(LOG_TAG, "Tick Count reliability has been maintained!");

			}
		}
		
		Log.d(LOG_TAG, "tick time : " + currentTickTime + " GMT : " + SecureTimeUtil.formatUtcTime(currentTickTime));

		// Below, the value saved is the larger of this local time and the secure time computed
		// above.
		long localTickTime = new Date().getTime()/1000;
		
		Log.d(LOG_TAG, "local time : " + localTickTime  + " GMT : " + SecureTimeUtil.formatUtcTime(localTickTime));

		// a local clock more than a day behind the secure time counts as modified
		if (localTickTime + 86400 < currentTickTime) {
			// Local 1000 with secure 90,000 gives 87,400 < 90,000, so the gap -89,000 is logged.
			Log.e(LOG_TAG, "The device time has been modified : gap = " + (localTickTime  - currentTickTime ));
			isDeviceModified = true;
			localTickTime = currentTickTime;
		} else {
			Log.i(LOG_TAG, "The device time has not changed : gap = " + (localTickTime  - currentTickTime ));
			if (localTickTime < currentTickTime) {
				Log.i(LOG_TAG, "Secure time has saved as currentTicktTime : " + currentTickTime);
				localTickTime = currentTickTime;
			} else {
				Log.i(LOG_TAG, "Secure time has saved as localTickTime : " + localTickTime);
			}
		}


		// Reuses the connection opened at the start; a record is created on the first run.
		TickRecord tickTime = m_database.getTickRecord();

		if (tickTime == null) {
			tickTime = new TickRecord();
			tickTime.owner = "admin";
			tickTime.secureTime = localTickTime;
			tickTime.tickCount = currentTickCountTime;

			long status = m_database.insertTickRecord(tickTime);
			Log.d(LOG_TAG, "insert result index: " + status);

		} else {
			tickTime.owner = "admin";
			tickTime.secureTime = localTickTime;
			tickTime.tickCount = currentTickCountTime;

			m_database.updateTickRecord(tickTime);

		}

		m_database.close();


		Log.d(LOG_TAG, "Current tick time has been checked by offline : " + localTickTime);
		Log.d(LOG_TAG, "Current tick Count has been checked by offline : " + currentTickCountTime);

		// Thrown only after the corrected time is saved, so the next check starts from it.
		if (isDeviceModified) {
			throw new DetectedDeviceTimeModifiedException("Detected DeviceTime Modified");
		}
	}

	/**
	 * 입력된 초단위 유닉스 시간을 UTC표준 시간의 년,월일,시,분,초 문자열로 변경합니다.
	 * @return 변경된 문자열
	 * @param t_value 입력 유닉스 시간
	 */
	public static final String formatUtcTime(long t_value) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(t_value * 1000);
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		return String.format("%04d-%02d-%02dT%02d:%02d:%02dZ",
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND)
		);
	}

	/**
	 * Only Wi-Fi, mobile or Ethernet count; any other connected type, or none, returns false.
	 */
	public static boolean isNetworkConnected(Context context) {
		int type = getActiveNetworkType(context);

		if ( type == ConnectivityManager.TYPE_WIFI 		// wifi
				|| type == ConnectivityManager.TYPE_MOBILE 	// mobile
				|| type == ConnectivityManager.TYPE_ETHERNET ) { 		// ethernet
			return true;
		}
		return false;
	}

	/**
	 * Returns the type of the first connected entry in getAllNetworkInfo order, or -1 when none is
	 * connected.
	 */
	private static int getActiveNetworkType(Context context) {

		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		for (NetworkInfo info : connManager.getAllNetworkInfo()) {
			if (info.isConnected()) {
				return info.getType();
			}
		}
		return -1;
	}
}
