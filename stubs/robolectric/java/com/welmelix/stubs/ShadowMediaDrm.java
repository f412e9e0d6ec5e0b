/*
 * Stand-in for the device's DRM module (android.media.MediaDrm's native side), which can't be had
 * under Robolectric. No real DRM: sessions, key requests and responses, offline key sets, key
 * status with the durations the license carried, properties such as securityLevel, and
 * provisioning, kept in memory. A key request is JSON (pssh, key type, security level); a license
 * is the license server stand-in's JSON with license_duration and playback_duration.
 */
package com.welmelix.stubs;

import android.media.DeniedByServerException;
import android.media.MediaDrm;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    private static final UUID WIDEVINE = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> OFFLINE_LICENSES = new ConcurrentHashMap<>();
    private static volatile String deviceSecurityLevel = "L1";
    private static volatile String provisioningUrl = "http://127.0.0.1:1/provision?device=robolectric";
    private static volatile int provisionCount;

    private final Map<String, String> properties = new HashMap<>();

    private static final class Session {
        final String securityLevel;
        String keyType = "streaming";
        JSONObject license;

        Session(String securityLevel) {
            this.securityLevel = securityLevel;
        }
    }

    /** The security level of a new MediaDrm on this device: "L1" unless a test says otherwise. */
    public static void setDeviceSecurityLevel(String level) {
        deviceSecurityLevel = level;
    }

    /** Where provisioning requests go (the provisioning server stand-in). */
    public static void setProvisioningUrl(String url) {
        provisioningUrl = url;
    }

    public static int getProvisionCount() {
        return provisionCount;
    }

    @Resetter
    public static void reset() {
        SESSIONS.clear();
        OFFLINE_LICENSES.clear();
        deviceSecurityLevel = "L1";
        provisionCount = 0;
    }

    private static String key(byte[] id) {
        return Base64.getEncoder().encodeToString(id);
    }

    private static byte[] randomId() {
        byte[] id = new byte[16];
        RANDOM.nextBytes(id);
        return id;
    }

    @Implementation
    protected void native_setup(Object mediaDrmThis, byte[] uuid, String appPackageName) {
        properties.put("securityLevel", deviceSecurityLevel);
        properties.put("vendor", "stand-in");
        properties.put("version", "1.0");
    }

    @Implementation
    protected static boolean isCryptoSchemeSupportedNative(byte[] uuid, String mimeType, int securityLevel) {
        ByteBuffer bytes = ByteBuffer.wrap(uuid);
        return new UUID(bytes.getLong(), bytes.getLong()).equals(WIDEVINE);
    }

    @Implementation
    protected byte[] openSessionNative(int level) {
        byte[] id = randomId();
        SESSIONS.put(key(id), new Session(properties.get("securityLevel")));
        return id;
    }

    @Implementation
    protected void closeSessionNative(byte[] sessionId) {
        SESSIONS.remove(key(sessionId));
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequestNative(byte[] scope, byte[] init, String mimeType, int keyType,
            HashMap<String, String> optionalParameters) {
        String type = keyType == MediaDrm.KEY_TYPE_OFFLINE ? "offline"
                : keyType == MediaDrm.KEY_TYPE_RELEASE ? "release" : "streaming";
        Session session = SESSIONS.get(key(scope));
        if (session != null) {
            session.keyType = type;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("pssh", init == null ? "" : key(init));
            request.put("key_type", type);
            request.put("security_level", session != null ? session.securityLevel : properties.get("securityLevel"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        MediaDrm.KeyRequest keyRequest = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(keyRequest, "mData", request.toString().getBytes(StandardCharsets.UTF_8));
        ReflectionHelpers.setField(keyRequest, "mDefaultUrl", "");
        ReflectionHelpers.setField(keyRequest, "mRequestType",
                keyType == MediaDrm.KEY_TYPE_RELEASE ? MediaDrm.KeyRequest.REQUEST_TYPE_RELEASE : MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return keyRequest;
    }

    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException {
        Session session = SESSIONS.get(key(scope));
        if (session == null) {
            // A release: the scope is an offline key set id.
            OFFLINE_LICENSES.remove(key(scope));
            return new byte[0];
        }
        JSONObject license;
        try {
            license = new JSONObject(new String(response, StandardCharsets.UTF_8));
            license.getLong("license_duration");
            license.getLong("playback_duration");
        } catch (JSONException e) {
            throw new DeniedByServerException("Not a license");
        }
        session.license = license;
        if (!session.keyType.equals("offline")) {
            return new byte[0];
        }
        byte[] keySetId = randomId();
        OFFLINE_LICENSES.put(key(keySetId), license);
        return keySetId;
    }

    @Implementation
    protected void restoreKeys(byte[] sessionId, byte[] keySetId) {
        JSONObject license = OFFLINE_LICENSES.get(key(keySetId));
        Session session = SESSIONS.get(key(sessionId));
        if (license == null || session == null) {
            throw new IllegalArgumentException("Unknown key set id");
        }
        session.license = license;
    }

    @Implementation
    protected void removeKeys(byte[] sessionId) {
        Session session = SESSIONS.get(key(sessionId));
        if (session != null) {
            session.license = null;
        }
    }

    @Implementation
    protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
        HashMap<String, String> status = new HashMap<>();
        Session session = SESSIONS.get(key(sessionId));
        if (session != null && session.license != null) {
            status.put("LicenseType", session.keyType.equals("offline") ? "Offline" : "Streaming");
            // These values are the durations the license carried and never count down, unlike the
            // remaining times a real DRM module reports.
            status.put("LicenseDurationRemaining", Long.toString(session.license.optLong("license_duration")));
            status.put("PlaybackDurationRemaining", Long.toString(session.license.optLong("playback_duration")));
        }
        return status;
    }

    @Implementation
    protected String getPropertyString(String name) {
        String value = properties.get(name);
        return value == null ? "" : value;
    }

    @Implementation
    protected void setPropertyString(String name, String value) {
        properties.put(name, value);
    }

    @Implementation
    protected byte[] getPropertyByteArray(String name) {
        return "deviceUniqueId".equals(name) ? "robolectric-device".getBytes(StandardCharsets.UTF_8) : new byte[0];
    }

    @Implementation
    protected void setPropertyByteArray(String name, byte[] value) {
    }

    @Implementation
    protected int getSecurityLevel(byte[] sessionId) {
        Session session = SESSIONS.get(key(sessionId));
        return session != null && "L1".equals(session.securityLevel)
                ? MediaDrm.SECURITY_LEVEL_HW_SECURE_ALL : MediaDrm.SECURITY_LEVEL_SW_SECURE_CRYPTO;
    }

    @Implementation
    protected boolean requiresSecureDecoder(String mime, int level) {
        return level == MediaDrm.SECURITY_LEVEL_HW_SECURE_ALL && "L1".equals(properties.get("securityLevel"));
    }

    @Implementation
    protected MediaDrm.ProvisionRequest getProvisionRequestNative(int certType, String certAuthority) {
        MediaDrm.ProvisionRequest request = ReflectionHelpers.callConstructor(MediaDrm.ProvisionRequest.class);
        ReflectionHelpers.setField(request, "mData", ("provision-" + key(randomId())).getBytes(StandardCharsets.UTF_8));
        ReflectionHelpers.setField(request, "mDefaultUrl", provisioningUrl);
        return request;
    }

    @Implementation
    protected MediaDrm.Certificate provideProvisionResponseNative(byte[] response) throws DeniedByServerException {
        // Any non-empty response is accepted and only counted, while the platform's DRM module
        // checks it and throws DeniedByServerException when the server refused.
        if (response == null || response.length == 0) {
            throw new DeniedByServerException("Empty provisioning response");
        }
        provisionCount++;
        return null;
    }
}
