package com.welmelix.widevinelibrary;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.welmelix.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Example, not a test: the SDK used as an app uses it, under Robolectric against the stand-ins in
 * stubs/. Run it with the command in README.md; it prints what each step got.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    /**
     * This is a JUnit method only so the Robolectric runner provides an Android environment. It
     * prints and asserts nothing.
     */
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (StandInServer server = new StandInServer(
                new File(SdkExample.class.getResource("/dash/manifest.mpd").toURI()).getParentFile())) {
            // The stand-ins: the time server, and the SDK licence check as a passed check leaves it.
            WelmelixTimeServer.getInstance().setServerUrl(server.timeUrl());
            StringPair passedCheck = new StringPair();
            passedCheck.name = "SITE01";
            passedCheck.value = "SV004004";
            LicenseDatabase database = new LicenseDatabase(context);
            // Without this record, the SDK would run its licence check against the server first.
            database.saveAuthInfo(passedCheck);
            database.close();

            String licenseUrl = server.url() + "/license";
            Uri content = Uri.parse(server.url() + "/content/manifest.mpd");

            // The app's part.
            WelmelixWVMSDK sdk = WelmelixWVMSDK.getInstance();
            // The site id matches the name in the saved check.
            sdk.init(context, new Handler(Looper.getMainLooper()), "SITE01", "0123456789abcdef0123456789abcdef");
            System.out.println("initialized: " + sdk.isInitialized());
            System.out.println("custom data: " + sdk.getCustomData("user-1", "movie-1", "order-1"));
            // The download comes first, so the manager created below can restore the stored keys.
            sdk.downloadLicense(C.WIDEVINE_UUID, licenseUrl, content, "user-1", "movie-1", "order-1");
            System.out.println("offline license expires: " + sdk.getOfflineLicenseExpireDate("movie-1"));
            DrmSessionManager manager = sdk.createDrmSessionManager(C.WIDEVINE_UUID, licenseUrl, content,
                    "user-1", "movie-1", "order-1", false);
            System.out.println("DRM session manager: " + manager.getClass().getSimpleName());
            // Without release, the singleton would stay initialized.
            sdk.release();
        }
    }
}
