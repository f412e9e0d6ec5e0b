package com.welmelix.widevinelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.welmelix.stubs.ShadowMediaDrm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.ArrayList;
import java.util.List;

/** DRM session managers for streaming and offline playback of the test content. */
@RunWith(RobolectricTestRunner.class)
public class DrmSessionManagerTest extends SdkTestBase {
    private final List<String> events = new ArrayList<>();
    private Format format;

    @Before
    public void loadFormatAndListen() throws Exception {
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();
        DashManifest manifest = DashUtil.loadManifest(factory.createDataSource(), manifestUri());
        // Gives the Format of the first period together with its DRM init data, which
        // acquireSession needs to build the key request.
        format = DashUtil.loadFormatWithDrmInitData(factory.createDataSource(), manifest.getPeriod(0));
        sdk.setWelmelixEventListener(new WelmelixEventListener() {
            @Override
            public void onDrmKeysLoaded() {
                // Records whether the callback came on the main thread. Tests expect "loaded
                // true".
                events.add("loaded " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onDrmKeysRestored() {
                events.add("restored");
            }

            @Override
            public void onDrmKeysRemoved() {
                events.add("removed");
            }

            @Override
            public void onDrmSessionManagerError(Exception error) {
                events.add("error");
            }
        });
    }

    /** Acquires a session for the test content and runs the main looper until it settles. */
    private DrmSession acquire(DrmSessionManager manager) throws Exception {
        // The player must be set before prepare and acquireSession.
        manager.setPlayer(Looper.getMainLooper(), PlayerId.UNSET);
        manager.prepare();
        // Clears events so that only events from the acquisition are counted.
        events.clear();
        // As for a period's video and audio, one dispatcher acquires twice; each event is heard once.
        DrmSessionEventListener.EventDispatcher dispatcher = new DrmSessionEventListener.EventDispatcher();
        DrmSession session = manager.acquireSession(dispatcher, format);
        // A second acquire for the same format through the same dispatcher. The events must still
        // appear once, such as "[loaded true]".
        manager.acquireSession(dispatcher, format);
        assertNotNull(session);
        // License work may finish off the main thread. Each 10 ms pass idles the looper to deliver
        // callbacks, and the wait fails after 20000 ms, reporting the session state.
        long deadline = System.currentTimeMillis() + 20000;
        while (events.isEmpty()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("session stuck in state " + session.getState() + ", events " + events);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return session;
    }

    @Test
    public void everyFormGetsItsKeysFromTheLicenseServerWithItsHeaders() throws Exception {
        DrmSession session = acquire(sdk.createDrmSessionManager(C.WIDEVINE_UUID, licenseUrl(), manifestUri(),
                "user-1", "cid-1", "order-1", false));
        assertEquals(DrmSession.STATE_OPENED_WITH_KEYS, session.getState());
        assertEquals("[loaded true]", events.toString());
        assertTrue(server.lastLicenseHeaders.containsKey("welmelix-client-meta"));
        assertEquals("streaming", server.lastLicenseRequest.getString("key_type"));

        // The built custom data must reach the server unchanged in the welmelix-customdata-v2
        // header.
        String customData = sdk.getCustomData("user-1", "cid-2", "order-1");
        acquire(sdk.createDrmSessionManagerByCustomData(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), customData, false));
        assertEquals(customData, server.lastLicenseHeaders.get("welmelix-customdata-v2"));

        String token = token("cid-3", "policy");
        acquire(sdk.createDrmSessionManagerByToken(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), token));
        assertEquals(token, server.lastLicenseHeaders.get("welmelix-customdata-v2"));
        String otherToken = token("cid-4", "policy-2");
        acquire(sdk.createDrmSessionManagerByToken(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), "user-1", "cid-4",
                otherToken, true));
        assertEquals(otherToken, server.lastLicenseHeaders.get("welmelix-customdata-v2"));

        acquire(sdk.createDrmSessionManagerByProxy(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), "cid-5", false));
        // The proxy form sends no custom-data header but still sends client meta.
        assertFalse(server.lastLicenseHeaders.containsKey("welmelix-customdata-v2"));
        assertTrue(server.lastLicenseHeaders.containsKey("welmelix-client-meta"));
        // Five managers, each acquired twice, must produce five license POSTs, so the duplicate
        // acquire sends no second request.
        assertEquals(5, server.count("POST /license"));
    }

    @Test
    public void aDownloadedLicensePlaysOfflineFromTheStoredKeySet() throws Exception {
        sdk.downloadLicense(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), "user-1", "cid-1", "order-1");
        // Counted after the download, so the check below sees whether playback added any request.
        int licenseRequests = server.count("POST /license");
        DrmSession session = acquire(sdk.createDrmSessionManager(C.WIDEVINE_UUID, licenseUrl(), manifestUri(),
                "user-1", "cid-1", "order-1", false));
        assertEquals(DrmSession.STATE_OPENED_WITH_KEYS, session.getState());
        // Keys come from the stored key set, which fires "restored" rather than "loaded" and sends
        // no new license POST.
        assertEquals("[restored]", events.toString());
        assertEquals(licenseRequests, server.count("POST /license"));
    }

    @Test
    public void aLicenseServerErrorReachesTheListener() throws Exception {
        // Makes the license server answer with an error, so the session ends in STATE_ERROR with
        // the server exception as its cause.
        server.licenseErrorCode = 1001;
        DrmSession session = acquire(sdk.createDrmSessionManagerByProxy(C.WIDEVINE_UUID, licenseUrl(), manifestUri(),
                "cid-1", false));
        assertEquals(DrmSession.STATE_ERROR, session.getState());
        assertEquals("[error]", events.toString());
        assertTrue(session.getError().getCause() instanceof WelmelixServerResponseException);
    }

    @Test
    public void anEmptyCidOrTokenIsRefused() {
        // An empty cid or token is refused when the manager is created.
        assertThrows(WelmelixDrmException.class,
                () -> sdk.createDrmSessionManagerByProxy(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), "", false));
        assertThrows(WelmelixDrmException.class,
                () -> sdk.createDrmSessionManagerByToken(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), ""));
    }

    @Test
    public void securityLevelL3CanBeForcedAndL1NeedsASecureDecoderAndL1() throws Exception {
        // Reset in finally so later tests do not inherit the forced level.
        sdk.setForceSecurityLevelL3(true);
        try {
            acquire(sdk.createDrmSessionManagerByProxy(C.WIDEVINE_UUID, licenseUrl(), manifestUri(), "cid-1", false));
            // Forcing L3 shows up in the license request as security_level "L3".
            assertEquals("L3", server.lastLicenseRequest.getString("security_level"));
        } finally {
            sdk.setForceSecurityLevelL3(false);
        }

        // The device has a secure AVC decoder, and no HEVC decoder at all.
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        avc.setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback, true);
        // Registers a decoder that supports secure playback for AVC only.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("stand-in.avc.decoder.secure")
                .setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc)
                        .setIsEncoder(false)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .build())
                .build());
        // Clears ExoPlayer's cached decoder lists so the codec added above is seen.
        MediaCodecUtil.clearDecoderInfoCache();
        assertTrue(sdk.isL1WidevineAvailable(MediaFormat.MIMETYPE_VIDEO_AVC));
        // There is no HEVC decoder at all, so L1 is unavailable for HEVC.
        assertFalse(sdk.isL1WidevineAvailable(MediaFormat.MIMETYPE_VIDEO_HEVC));
        ShadowMediaDrm.setDeviceSecurityLevel("L3");
        // Once the DRM reports L3, even the secure AVC decoder is not enough.
        assertFalse(sdk.isL1WidevineAvailable(MediaFormat.MIMETYPE_VIDEO_AVC));
    }
}
