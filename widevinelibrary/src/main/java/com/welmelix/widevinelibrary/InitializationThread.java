/*
 * Runs the device-time check once on a background thread and reports the outcome to a Handler. A
 * decryption failure resets the license database before posting MSG_DECRYPT_FAILED, and a detected
 * clock change posts MSG_TIME_MODIFIED. In both cases the exception travels in msg.obj, and
 * without a handler it is only printed.
 */
package com.welmelix.widevinelibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

class InitializationThread extends Thread {
	public static final int MSG_TIME_MODIFIED	= 1;
	public static final int MSG_DECRYPT_FAILED	= 2;
	
	Context context = null;
	Handler handler = null;
	LicenseDatabase database = null;

	InitializationThread(Context context, Handler callbackHandler) {
		super();
		this.context = context;
		this.handler = callbackHandler;
		// A failure here leaves database null, which skips both the reset and the decrypt-failure
		// message.
		try {
			this.database = new LicenseDatabase(this.context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		
		try {
			SecureTimeUtil.checkDeviceTime(this.context);
		} catch (DatabaseDecryptException e) {
			
			// database를 초기화 한다.
			if(this.database != null) {
				this.database.reset("admin");
				if(this.handler != null) {
					Message msg = new Message();
					msg.what = InitializationThread.MSG_DECRYPT_FAILED;
					msg.obj = e;
					this.handler.sendMessage(msg);
				}
				else 
					e.printStackTrace();
			}
		}
		catch (DetectedDeviceTimeModifiedException dtme) {
			 if(this.handler != null) {
				 Message msg = new Message();
				 msg.what = InitializationThread.MSG_TIME_MODIFIED;
				 msg.obj = dtme;
				 this.handler.sendMessage(msg);
			 }
			 else
				 dtme.printStackTrace();
		} finally {
			this.database.close();
		}
	}
}
