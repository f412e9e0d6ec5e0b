/*
 * Tests on a worker thread whether MediaDrm supports the Widevine scheme. The caller waits up to
 * three seconds, and the result is reported as a supported, unsupported or timeout code.
 */
package com.welmelix.widevinelibrary;

import android.content.Context;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Util;

class WidevineSupportChecker {
	/**
	 * volatile so the worker thread's write is visible to the caller after join returns.
	 */
	private volatile int mStatus;
    static final private String TAG = "welmelix_safetynet";

    WidevineSupportChecker(Context context){}

	static final int STATUS_SUPPORTED =                 0;
	static final int STATUS_UNSUPPORTED =               1;
	static final int STATUS_TIMEOUT =                   2;

    static final int STATUS_UNCHECKED =                 15; // if status has this value, it will be changed afterward.

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	int checkSupport(){
		mStatus = STATUS_UNCHECKED;
		Thread thread = new Thread(){

			public void run() {
				try {
					mStatus = STATUS_UNCHECKED;
					MediaDrm drm = new MediaDrm(C.WIDEVINE_UUID);
                    Log.d(TAG,drm.getClass().getName()+" has been created!");
					if(MediaDrm.isCryptoSchemeSupported(C.WIDEVINE_UUID)) {
						mStatus = STATUS_SUPPORTED;
					} else {
						mStatus = STATUS_UNSUPPORTED;
					}
					// close() is used from API 28 on, and release() before that.
					if(Util.SDK_INT >= Build.VERSION_CODES.P) {
						drm.close();
					} else {
						drm.release();
					}
				} catch (UnsupportedSchemeException e) {
					mStatus = STATUS_UNSUPPORTED;
					e.printStackTrace();
				}
			}

		};

		thread.start();
		try {
			thread.join(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();

		}
		// interrupt only requests a stop, so the worker may still write mStatus after this returns
		// STATUS_TIMEOUT.
		if (thread.isAlive()) {
			mStatus = STATUS_TIMEOUT;
			thread.interrupt();
			Log.d(TAG,"authCode: "+STATUS_TIMEOUT);
			return STATUS_TIMEOUT;
		}
        Log.d(TAG,"authCode: "+mStatus);
		return mStatus;
	}
}
