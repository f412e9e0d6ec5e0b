/*
 * Tests the SDK's public calls that need no license exchange: building and reading custom data,
 * parsing tokens, the rule that calls fail before init, and the logging listener. Custom data is
 * checked by decoding it by hand, as Base64 JSON whose data field is AES/CBC text under the site
 * key. Several tests release and re-init the shared SDK, and stopSdk in the base class cleans up
 * after them.
 */
package com.welmelix.widevinelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The public entry: custom data, tokens, the init rule and logging. */
@RunWith(RobolectricTestRunner.class)
public class WelmelixSdkTest extends SdkTestBase {

    @Test
    public void customDataIsBase64JsonWhoseDataDecryptsWithTheSiteKey() throws Exception {
        String customData = sdk.getCustomData("user-1", "cid-1", "order-1");
        JSONObject json = new JSONObject(new String(Base64Codec.decode(customData), StandardCharsets.UTF_8));
        assertEquals("WideVine", json.getString("drm_type"));
        assertEquals(SITE_ID, json.getString("site_id"));
        // The site key's 32 bytes give AES-256 with a 16-byte IV; decrypting yields JSON whose
        // user_id, cid and oid match the call's arguments.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SITE_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec("0123456789abcdef".getBytes(StandardCharsets.UTF_8)));
        JSONObject data = new JSONObject(new String(cipher.doFinal(Base64Codec.decode(json.getString("data"))),
                StandardCharsets.UTF_8));
        assertEquals("user-1", data.getString("user_id"));
        assertEquals("cid-1", data.getString("cid"));
        assertEquals("order-1", data.getString("oid"));

        // Re-initialized with an empty site id, the SDK puts "FIXD" in the custom data's site_id.
        sdk.release();
        sdk.init(context, new Handler(Looper.getMainLooper()), "", SITE_KEY);
        awaitInitializationThreads();
        String fixed = sdk.getCustomData("user-1", "cid-1", "order-1");
        assertEquals("FIXD", new JSONObject(new String(Base64Codec.decode(fixed), StandardCharsets.UTF_8)).getString("site_id"));
    }

    @Test
    public void tokenInformationReadsTheTokenFields() throws Exception {
        WelmelixTokenInfo info = sdk.getTokenInformation(token("cid-7", "policy-a"));
        assertEquals("WideVine", info.getDrmType());
        assertEquals(SITE_ID, info.getSiteId());
        assertEquals("user-1", info.getUserId());
        assertEquals("cid-7", info.getCid());
        assertEquals("policy-a", info.getPolicy());
        assertTrue(info.getKeyRotation());

        // With no policy field the policy is read from the token field; JSON that lacks cid is
        // rejected.
        JSONObject noPolicy = new JSONObject().put("cid", "cid-8").put("token", "policy-b").put("key_rotation", "true");
        WelmelixTokenInfo fromToken = sdk.getTokenInformation(Base64Codec.encode(noPolicy.toString().getBytes(StandardCharsets.UTF_8)));
        assertEquals("policy-b", fromToken.getPolicy());
        assertFalse(fromToken.getKeyRotation());

        JSONObject noCid = new JSONObject().put("user_id", "user-1").put("policy", "p");
        assertThrows(WelmelixDrmException.class,
                () -> sdk.getTokenInformation(Base64Codec.encode(noCid.toString().getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void customDataCallsReadTheCidBackAndRefuseOtherData() throws Exception {
        // A stored cid-2 lets the custom-data session manager and removal find it; after removal
        // there is no expiry date.
        LicenseRecord record = new LicenseRecord();
        record.siteId = SITE_ID;
        record.cid = "cid-2";
        record.licenseDuration = "60";
        record.setKeySetId(new byte[] {1, 2, 3});
        LicenseDatabase database = new LicenseDatabase(context);
        database.insertLicense(record);
        database.close();

        String customData = sdk.getCustomData("user-1", "cid-2", "order-2");
        assertNotNull(sdk.createDrmSessionManagerByCustomData(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), customData, false));
        sdk.removeLicenseByCustomData(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), customData);
        assertNull(sdk.getOfflineLicenseExpireDate("cid-2"));

        // Valid Base64 that is not JSON, and text that is not Base64, both throw
        // WelmelixDrmException.
        String notJson = Base64Codec.encode("not json".getBytes(StandardCharsets.UTF_8));
        assertThrows(WelmelixDrmException.class,
                () -> sdk.createDrmSessionManagerByCustomData(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), notJson, false));
        assertThrows(WelmelixDrmException.class,
                () -> sdk.removeLicenseByCustomData(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), "%%%"));
    }

    @Test
    public void callsBeforeInitFail() {
        // After release, calls throw with exactly this message, whether they read the database,
        // build a session manager or download.
        sdk.release();
        assertFalse(sdk.isInitialized());
        WelmelixDrmException error = assertThrows(WelmelixDrmException.class,
                () -> sdk.getOfflineLicenseExpireDate("cid-1"));
        assertEquals("WelmelixWVMSDK must be initialized.", error.getMessage());
        assertThrows(WelmelixDrmException.class, () -> sdk.createDrmSessionManagerByProxy(C.WIDEVINE_UUID,
                licenseUrl(), manifestUri(), "cid-1", false));
        assertThrows(WelmelixDrmException.class, () -> sdk.downloadLicense(C.WIDEVINE_UUID,
                licenseUrl(), manifestUri(), "user-1", "cid-1", "order-1"));
    }

    @Test
    public void loggingListenerReceivesTheParameterLinesOfACall() throws Exception {
        List<String> lines = new ArrayList<>();
        // The first line logged for setCookie names the call and lists the cookie as "cookie =
        // session=1"; the whole list serves as the failure message.
        sdk.setWelmelixLoggingListener(lines::add);
        sdk.setCookie("session=1");
        assertTrue(lines.toString(), lines.get(0).startsWith("setCookie Parameter"));
        assertTrue(lines.get(0).contains("cookie = session=1"));
    }
}
