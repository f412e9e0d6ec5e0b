/*
 * Downloads offline licenses through each SDK entry point against the test server, then checks
 * what lands in the license database and in the requests sent. The record helper reads one cid
 * under SITE_ID from a freshly opened database. assertStored requires a key set id plus the 86400
 * and 3600 durations that every successful download here stores. The remaining tests cover a
 * server error, an app callback that answers the key request itself, forced provisioning and a
 * refused SDK licence check; the failing cases leave no record.
 */
package com.welmelix.widevinelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.C;
import com.welmelix.stubs.ShadowMediaDrm;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Offline licenses fetched from the license server stand-in and kept in the license database. */
@RunWith(RobolectricTestRunner.class)
public class OfflineLicenseTest extends SdkTestBase {

    /**
     * Returns null when the cid has no row, and closes the database even if the lookup throws.
     */
    private LicenseRecord record(String cid) {
        LicenseDatabase database = new LicenseDatabase(context);
        try {
            return database.findLicense(cid, SITE_ID);
        } finally {
            database.close();
        }
    }

    private void assertStored(String cid) {
        LicenseRecord record = record(cid);
        // The cid is the failure message, so a missing record names itself.
        assertNotNull(cid, record);
        assertTrue(record.getKeySetId().length > 0);
        assertEquals("86400", record.licenseDuration);
        assertEquals("3600", record.playbackDuration);
    }

    /**
     * Walks all four download forms: custom data the SDK builds, custom data passed in, a token,
     * and the proxy form. For the first form, the custom-data header must decode to JSON carrying
     * SITE_ID, the client-meta header to text naming device_model, and the manifest must be
     * fetched exactly once.
     */
    @Test
    public void everyDownloadFormStoresTheLicenseWithItsKeySetAndDurations() throws Exception {
        sdk.downloadLicense(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), "user-1", "cid-1", "order-1");
        assertStored("cid-1");
        assertEquals("offline", server.lastLicenseRequest.getString("key_type"));
        Map<String, String> headers = server.lastLicenseHeaders;
        assertEquals(SITE_ID, new JSONObject(new String(Base64Codec.decode(headers.get("welmelix-customdata-v2")),
                StandardCharsets.UTF_8)).getString("site_id"));
        assertTrue(new String(Base64Codec.decode(headers.get("welmelix-client-meta")), StandardCharsets.UTF_8)
                .contains("device_model"));
        assertNotNull(sdk.getOfflineLicenseExpireDate("cid-1"));
        assertEquals(1, server.count("GET /content/manifest.mpd"));

        // Custom data and tokens passed in reach the license server unchanged as the header value.
        String customData = sdk.getCustomData("user-1", "cid-2", "order-1");
        sdk.downloadLicenseByCustomData(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), customData);
        assertStored("cid-2");
        assertEquals(customData, server.lastLicenseHeaders.get("welmelix-customdata-v2"));

        String token = token("cid-3", "policy");
        sdk.downloadLicenseByToken(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), token);
        assertStored("cid-3");
        assertEquals(token, server.lastLicenseHeaders.get("welmelix-customdata-v2"));

        // The one-element array lets the lambda record a result; since the callback reads the
        // database itself, a true value shows the record was written before completion ran.
        boolean[] completed = new boolean[1];
        // By completion the license is stored.
        sdk.downloadLicenseByProxy(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), "cid-4", () -> completed[0] = record("cid-4") != null);
        assertTrue(completed[0]);
        assertStored("cid-4");
        // The proxy form sends no custom-data header at all.
        assertFalse(server.lastLicenseHeaders.containsKey("welmelix-customdata-v2"));

        // A stored cid is not fetched again.
        int licenseRequests = server.count("POST /license");
        sdk.downloadLicense(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), "user-1", "cid-1", "order-1");
        sdk.downloadLicenseByProxy(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), "cid-4", () -> { });
        assertEquals(licenseRequests, server.count("POST /license"));
    }

    @Test
    public void aLicenseServerErrorReachesTheCallerWithItsCodeAndMessage() throws Exception {
        // The server's code 1004 and message come back on the exception, and nothing is stored.
        server.licenseErrorCode = 1004;
        server.licenseErrorMessage = "Expired token";
        WelmelixServerResponseException error = assertThrows(WelmelixServerResponseException.class,
                () -> sdk.downloadLicense(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), "user-1", "cid-1", "order-1"));
        assertEquals(1004, error.getErrorCode());
        assertEquals("Expired token", error.getMessage());
        assertNull(record("cid-1"));
    }

    @Test
    public void theAppsKeyRequestCallbackMakesTheExchange() throws Exception {
        List<String> seen = new ArrayList<>();
        // The callback takes the place of the HTTP exchange: it runs once with the license URL, an
        // offline request and properties holding the custom-data header, and its JSON reply with
        // license_duration 120 is stored as the text "120", while the server sees no license POST.
        sdk.setWelmelixKeyRequestCallback((url, request, properties) -> {
            seen.add(url + " " + new JSONObject(new String(request, StandardCharsets.UTF_8)).getString("key_type")
                    + " " + properties.containsKey("welmelix-customdata-v2"));
            return new JSONObject().put("license_duration", 120).put("playback_duration", 30).toString()
                    .getBytes(StandardCharsets.UTF_8);
        });
        sdk.downloadLicense(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), "user-1", "cid-1", "order-1");
        assertEquals("[" + licenseUrl() + " offline true]", seen.toString());
        assertEquals("120", record("cid-1").licenseDuration);
        assertEquals(0, server.count("POST /license"));
    }

    @Test
    public void forcedProvisioningGoesThroughTheProvisioningServerAndClearsStoredLicenses() throws Exception {
        // Forcing provisioning after a download posts once to the provisioning URL, provisions the
        // MediaDrm once, and drops the stored cid-1.
        sdk.downloadLicense(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), "user-1", "cid-1", "order-1");
        assertTrue(sdk.provideForceProvisionRequest());
        assertEquals(1, server.count("POST /provision"));
        assertEquals(1, ShadowMediaDrm.getProvisionCount());
        assertNull(record("cid-1"));
    }

    @Test
    public void theSdkLicenceCheckRefusingStopsTheLicenseRequest() throws Exception {
        // After reset, the passed check saved in startSdk no longer lets the download through: the
        // SDK asks /sdk/auth once, gets 4030, and sends no license request.
        LicenseDatabase database = new LicenseDatabase(context);
        database.reset("admin");
        database.close();
        WelmelixServerResponseException error = assertThrows(WelmelixServerResponseException.class,
                () -> sdk.downloadLicense(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), "user-1", "cid-1", "order-1"));
        assertEquals(4030, error.getErrorCode());
        assertEquals(1, server.count("POST /sdk/auth"));
        assertEquals(0, server.count("POST /license"));
        assertNull(record("cid-1"));
    }
}
