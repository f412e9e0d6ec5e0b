/*
 * Shared setup for the SDK tests: each test gets a freshly registered crypto provider, a running
 * test server wired in as the time and provisioning server, an initialized SDK singleton and a
 * saved passed licence check. Teardown undoes the parts that would otherwise outlive a test. The
 * fields are package-visible, so subclasses use context, server and sdk directly.
 */
package com.welmelix.widevinelibrary;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.selrifen.skb.provider.SkbProvider;
import com.welmelix.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.Security;

/** Starts the server stand-ins and the SDK, behind the SDK licence check as a passed check leaves it. */
abstract class SdkTestBase {
    /**
     * The site key is 32 ASCII characters, which WelmelixSdkTest uses directly as an AES key.
     */
    static final String SITE_ID = "SITE01";
    static final String SITE_KEY = "0123456789abcdef0123456789abcdef";

    Context context;
    StandInServer server;
    WelmelixWVMSDK sdk;

    @Before
    public void startSdk() throws Exception {
        // addProvider skips a provider name that is already installed, so removing it first makes
        // this new instance the registered one.
        Security.removeProvider(SkbProvider.PROVIDER_NAME);
        Security.addProvider(new SkbProvider());
        context = RuntimeEnvironment.getApplication();
        server = new StandInServer(new File(getClass().getResource("/dash/manifest.mpd").toURI()).getParentFile());
        // Both URLs are set before init, so its time check and any provisioning reach this server.
        WelmelixTimeServer.getInstance().setServerUrl(server.timeUrl());
        com.welmelix.stubs.ShadowMediaDrm.setProvisioningUrl(server.url() + "/provision?device=robolectric");
        sdk = WelmelixWVMSDK.getInstance();
        sdk.init(context, new Handler(Looper.getMainLooper()), SITE_ID, SITE_KEY);
        awaitInitializationThreads();
        // Written under SITE_ID only after init's threads have finished.
        StringPair passedCheck = new StringPair();
        passedCheck.name = SITE_ID;
        passedCheck.value = "SV004004";
        LicenseDatabase database = new LicenseDatabase(context);
        database.saveAuthInfo(passedCheck);
        database.close();
    }

    @After
    public void stopSdk() throws Exception {
        // A test may already have released the SDK; the listener is cleared because the singleton
        // would otherwise carry it into the next test.
        if (sdk.isInitialized()) {
            sdk.release();
        }
        awaitInitializationThreads();
        sdk.setWelmelixLoggingListener(null);
        server.close();
    }

    /** init() and release() check the device time on a thread of their own. */
    static void awaitInitializationThreads() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof InitializationThread) {
                // Joins each init or release thread for at most 20 s; a thread still running after
                // that is left as it is.
                thread.join(20000);
            }
        }
    }

    String licenseUrl() {
        return server.url() + "/license";
    }

    Uri manifestUri() {
        return Uri.parse(server.url() + "/content/manifest.mpd");
    }

    /** A token as a token server would issue it: Base64 JSON. */
    static String token(String cid, String policy) throws Exception {
        // key_rotation is the string "true", not a JSON boolean.
        JSONObject json = new JSONObject().put("drm_type", "WideVine").put("site_id", SITE_ID)
                .put("user_id", "user-1").put("cid", cid).put("policy", policy).put("key_rotation", "true");
        return Base64Codec.encode(json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
