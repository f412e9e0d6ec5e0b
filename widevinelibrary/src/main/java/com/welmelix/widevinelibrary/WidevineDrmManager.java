/*
 * Manages Widevine DRM for ExoPlayer on Android: it builds DRM session managers for streaming, and
 * downloads, stores, queries and removes offline licenses. One shared instance holds the context,
 * site id, site key, cookie, listeners and a LicenseDatabase; init must run before most calls and
 * again after release, because release clears that state. Each entry point turns its input into
 * key request headers and hands them to a LicenseHttpCallback. The input is custom data it builds,
 * custom data or a token from the caller, or only a content id for proxy calls. The headers carry
 * the custom data and base64 device info. Offline downloads read the DASH manifest, take a format
 * with DRM init data from period 0, fetch a license through OfflineLicenseHelper and save the key
 * set id and durations under the pair (cid, siteId).
 */
package com.welmelix.widevinelibrary;

import android.content.Context;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.StatsDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private and reached through getInstance as the SDK interface. All calls share the fields
 * below on one object, so a setter such as setCookie or setForceSecurityLevelL3 changes every
 * later call, not just the next one.
 */
@SuppressWarnings("deprecation")
class WidevineDrmManager implements WelmelixWVMSDK {
    private static final String LOG_TAG = "welmelix_wvm_manager";
    /** How registeredDate is written, and read back for the expiry date. */
    private static final String REGISTERED_DATE_FORMAT = "yyyyMMddHHmm";
    /**
     * Sent as drm_type in the outer JSON that buildCustomData produces.
     */
    private static final String DRM_TYPE_WIDEVINE = "WideVine";
    /**
     * Used with siteKey to build the AesCipher in both buildCustomData and extractCid. The two
     * must use the same pair, or custom data built here cannot be read back.
     */
    private static final String CIPHER_KEY = "0123456789abcdef";
    private static final String SECURITY_LEVEL_L1 = "L1";
    private static final String SECURITY_LEVEL_L3 = "L3";
    /**
     * MediaDrm property name, read in isL1WidevineAvailable and written in createSessionManager
     * when L3 is forced.
     */
    private static final String SECURITY_LEVEL_PROPERTY = "securityLevel";
    /**
     * Created on the first getInstance call and never cleared; release and a later init reuse this
     * same object.
     */
    private static WelmelixWVMSDK instance;
    /**
     * Set true only as the last step of init and reset by release. Most public operations check it
     * first and throw when it is false.
     */
    private boolean initialized = false;

    private Context context;
    /**
     * Half of the key for every license database lookup, insert and delete, and sent as site_id in
     * custom data. init replaces a null or empty value with a fixed default, so that key half is
     * never empty after init.
     */
    private String siteId = "";
    /**
     * Key material for the AesCipher that encrypts and decrypts the inner custom data; release
     * blanks it.
     */
    private String siteKey = "";
    private WelmelixEventListener eventListener;
    private WelmelixKeyRequest keyRequestCallback;
    private LicenseDatabase licenseDatabase;
    private Handler eventHandler;
    /**
     * Read only when createSessionManager creates its MediaDrm, so changing it affects only
     * session managers built afterwards.
     */
    private boolean forceSecurityLevelL3 = false;
    /**
     * When neither null nor empty, sent as a Cookie header on manifest and license HTTP requests
     * through each data source factory built here. release does not reset it.
     */
    private String cookie = "";

    /**
     * Lazily creates the shared instance. The returned object still needs init before its license
     * or session methods work.
     */
    static WelmelixWVMSDK getInstance() {
        if (instance == null) {
            instance = new WidevineDrmManager();
        }
        return instance;
    }


    /**
     * Removes the database record for cid under the current siteId and returns quietly when no
     * record exists. Only the stored row is deleted here; the headers and callback built first are
     * not sent anywhere.
     */
    private void releaseLicense(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String customData, String cid) throws WelmelixDrmException {
        WelmelixLog.log(
                " Parameter "
                        + "\n drmSchemeUuid = " + drmSchemeUuid
                        + "\n drmLicenseUrl = " + drmLicenseUrl
                        + "\n uri\t\t\t= " + uri
                        + "\n customData\t= " + customData
                        + "\n cid\t\t\t= " + cid
        );

        // Encoded device info (device_id, device_model, os_version)
        String device_info = null;
        try {
            // Device info is built before anything else, so a JSON or encoding failure aborts the
            // call as a WelmelixDrmException.
            device_info = buildDeviceInfo();

        } catch (Exception e) {
            throw new WelmelixDrmException(e);
        }

        HashMap<String, String> keyRequestProperties = new HashMap<>();
        keyRequestProperties.put("welmelix-customdata-v2", customData);
        keyRequestProperties.put("welmelix-client-meta", device_info);

        // Set up the data source factory.
        String userAgent = Util.getUserAgent(context, "WelmeLixWidevineSDK");
        HttpDataSource.Factory manifestDataSourceFactory =
                new DefaultHttpDataSource.Factory().setUserAgent(userAgent);

        if (cookie != null && !cookie.equals("")) {
            Map<String, String> requestProperties = new HashMap<>();
            requestProperties.put("Cookie", cookie);
            manifestDataSourceFactory.setDefaultRequestProperties(requestProperties);
        }

        LicenseHttpCallback licenseHttpCallback = new LicenseHttpCallback(context, drmLicenseUrl, manifestDataSourceFactory, keyRequestProperties, keyRequestCallback);

        // Lookup is by cid plus siteId; the same cid under another site id is not found and leads
        // to the early return.
        LicenseRecord record = licenseDatabase.findLicense(cid, siteId);
        if (record == null) {
            return;
        }
        byte[] keySetId = record.getKeySetId();

        WelmelixLog.log(
                " Delete Content License \n"
                        + " License record info to be deleted \n\n"
                        + record.describe()
                        + "\n KeySetId\t= " + record.getKeySetId()
        );

        Log.d(LOG_TAG, "Content cid to be deleted : " + record.cid);
        licenseDatabase.deleteLicense(cid, siteId);
        Log.d(LOG_TAG, "license has been released!");
    }

    /**
     * Downloads an offline license for the DASH content at uri and stores it. Steps: build the
     * headers from customData and device info, load the manifest, find DRM init data in period 0,
     * run OfflineLicenseHelper, then insert a LicenseRecord. Callers check beforehand that no
     * record exists for cid; this method does not check.
     */
    private void downloadAndStoreLicense(UUID drmSchemeUuid, String drmLicenseUrl,
                                         Uri uri, String customData, String cid) throws WelmelixDrmException, WelmelixServerResponseException {
        WelmelixLog.log(
                " Parameter "
                        + "\n drmSchemeUuid = " + drmSchemeUuid
                        + "\n drmLicenseUrl = " + drmLicenseUrl
                        + "\n uri\t\t\t= " + uri
                        + "\n customData\t= " + customData
                        + "\n cid\t\t\t= " + cid
        );

        // Encoded device info (device_id, device_model, os_version)
        String device_info = null;
        try {
            device_info = buildDeviceInfo();

        } catch (Exception e) {
            throw new WelmelixDrmException(e);
        }

        // These two entries become key request parameters of the session manager and are passed to
        // the LicenseHttpCallback, which talks to drmLicenseUrl.
        HashMap<String, String> keyRequestProperties = new HashMap<>();
        keyRequestProperties.put("welmelix-customdata-v2", customData);
        keyRequestProperties.put("welmelix-client-meta", device_info);

        // Set up the data source factory.
        String userAgent = Util.getUserAgent(context, "WelmeLixWidevineSDK");
        HttpDataSource.Factory manifestDataSourceFactory =
                new DefaultHttpDataSource.Factory().setUserAgent(userAgent);

        // The cookie becomes a default header of this factory, so both the manifest loads below
        // and the license callback's requests carry it.
        if (cookie != null && !cookie.equals("")) {
            Map<String, String> requestProperties = new HashMap<>();
            requestProperties.put("Cookie", cookie);
            manifestDataSourceFactory.setDefaultRequestProperties(requestProperties);
        }

        LicenseHttpCallback licenseHttpCallback = new LicenseHttpCallback(context, drmLicenseUrl, manifestDataSourceFactory, keyRequestProperties, keyRequestCallback);

        // Get Duration Info
        byte[] keySetId;
        Pair<Long, Long> licenseDurationRemainingSec;
        // Declared outside the try so that the finally block can release whichever of the two was
        // created, even when a later step throws.
        FrameworkMediaDrm mediaDrm = null;
        OfflineLicenseHelper offlineLicenseHelper = null;
        try {
            // Throws UnsupportedDrmException when the device lacks the scheme; the generic catch
            // below wraps it as a WelmelixDrmException.
            mediaDrm = FrameworkMediaDrm.newInstance(drmSchemeUuid);

            // AppManagedProvider hands this exact MediaDrm to the session manager, so this method
            // keeps ownership and must release it in the finally block.
            DefaultDrmSessionManager drmSessionManager = new DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(drmSchemeUuid, new ExoMediaDrm.AppManagedProvider(mediaDrm))
                    .setKeyRequestParameters(keyRequestProperties)
                    .build(licenseHttpCallback);
            // The dispatcher has no listeners attached, so DRM events from the download are
            // dropped.
            offlineLicenseHelper = new OfflineLicenseHelper(
                    drmSessionManager,
                    new DrmSessionEventListener.EventDispatcher()
            );

            // Only period 0 is examined. A multi-period manifest gets its license from the DRM
            // init data of the first period alone.
            DashManifest manifest = DashUtil.loadManifest(manifestDataSourceFactory.createDataSource(), uri);
            Format format = DashUtil.loadFormatWithDrmInitData(manifestDataSourceFactory.createDataSource(), manifest.getPeriod(0));
            // A null format means period 0 gave no representation with DRM init data. The
            // exception thrown here is caught by the generic catch below and wrapped again.
            if (format == null) {
                throw new WelmelixDrmException("Failed to acquire license.");
            }

            // Get License
            keySetId = offlineLicenseHelper.downloadLicense(format);
            // ExoPlayer returns the pair as (license seconds remaining, playback seconds
            // remaining); the record stores first as licenseDuration and second as
            // playbackDuration.
            licenseDurationRemainingSec = offlineLicenseHelper.getLicenseDurationRemainingSec(keySetId);

        } catch (DrmSession.DrmSessionException e) {
            if (e.getCause() instanceof WelmelixServerResponseException) {
                int code = ((WelmelixServerResponseException) e.getCause()).getErrorCode();
                String message = e.getCause().getMessage();
                throw new WelmelixServerResponseException(code, message);
            } else {
                throw new WelmelixDrmException(e);
            }
        } catch (IOException e) {
            throw new WelmelixDrmException(e);
        } catch (Exception e) {
            throw new WelmelixDrmException(e);
        } finally {
            // The helper is released first and the MediaDrm second. Both run on success and on
            // every failure path above.
            if (offlineLicenseHelper != null) offlineLicenseHelper.release();
            if (mediaDrm != null) mediaDrm.release();
        }

        LicenseRecord record = new LicenseRecord();
        // Uses the default locale. getOfflineLicenseExpireDate parses registeredDate with the same
        // pattern and the same default locale, so the two must stay matched.
        SimpleDateFormat transFormat = new SimpleDateFormat(REGISTERED_DATE_FORMAT, Locale.getDefault());
        record.siteId = siteId;
        record.setKeySetId(keySetId);
        record.cid = cid;
        record.playbackDuration = String.valueOf(licenseDurationRemainingSec.second);
        record.licenseDuration = String.valueOf(licenseDurationRemainingSec.first);
        // Records the current time to the minute, twelve digits with no seconds. Expiry is later
        // computed from this stamp, so a license stored at hh:mm:59 counts from hh:mm:00.
        record.registeredDate = transFormat.format(new Date());
        Log.d(LOG_TAG, "Content cid to insert in database : " + record.cid);
        // Written only after a successful download. Any exception above leaves the database
        // unchanged.
        licenseDatabase.insertLicense(record);

        WelmelixLog.log(
                " Inserted license record \n"
                        + " content info\t\n\n"
                        + record.describe()
                        + "\n KeySetId\t= " + Arrays.toString(record.getKeySetId())
        );
    }

    /**
     * Returns an empty string when the key is missing or its value cannot be read as a string; the
     * JSONException is only printed. Callers therefore treat a missing field the same as an empty
     * one.
     */
    private String getJsonString(JSONObject jsonObject, String key) {
        String result = "";
        try {
            result = jsonObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reverses buildCustomData. It decodes base64 into outer JSON, takes its "data" field,
     * decrypts that with siteKey into inner JSON and returns the inner "cid". A decode failure
     * becomes UnsupportedEncodingException, and a missing "data" or "cid" key throws
     * JSONException. Custom data built under another site key will not decrypt here.
     */
    private String extractCid(String customData) throws JSONException, WelmelixEncrypterException, UnsupportedEncodingException {
        // Base64 Decoding for getting JSON string ( JSON format )
        byte[] decodeBytes = new byte[0];
        try {
            decodeBytes = Base64Codec.decode(customData);
        } catch (Exception e) {
            throw new UnsupportedEncodingException("bad Base64");
        }
        // Decoded as UTF-8, matching the UTF-8 bytes that buildCustomData encodes.
        String jsonString = new String(decodeBytes, StandardCharsets.UTF_8);
        JSONObject jsonObject;
        // Get Encrypted String
        jsonString = new JSONObject(jsonString).getString("data");

        // decrypt data using siteKey
        AesCipher cipher = new AesCipher(siteKey, CIPHER_KEY);
        String decryptedStr = cipher.decrypt(jsonString);
        jsonObject = new JSONObject(decryptedStr);

        WelmelixLog.log(
                " Base64 decoded custom data in JSON format "
                        + "\n jsonObject = " + jsonObject

        );
        return jsonObject.getString("cid");
    }

    /**
     * Produces base64 of
     * {"device_info":{"device_id":"","device_model":MODEL,"os_version":"RELEASE(SDK_INT)"}}. The
     * os_version string is the release name with the API level appended in parentheses. device_id
     * is always sent empty. The result is the welmelix-client-meta header value on every path that
     * builds headers.
     */
    private String buildDeviceInfo() throws Exception {

        String device_model = Build.MODEL;
        String os_version = Build.VERSION.RELEASE;
        int os_version_int = Build.VERSION.SDK_INT;
        os_version += "(" + os_version_int + ")";

        JSONObject json;
        JSONObject jsonInner;

        json = new JSONObject();
        jsonInner = new JSONObject();

        jsonInner.put("device_id", "");
        jsonInner.put("device_model", device_model);
        jsonInner.put("os_version", os_version);

        json.put("device_info", jsonInner);
        Log.i(LOG_TAG, "Json : " + json.toString());
        // getBytes() uses the platform default charset, which Android defines as UTF-8. The base64
        // step goes through Base64Codec, not android.util.Base64 as in buildCustomData.
        return Base64Codec.encode(json.toString().getBytes());
    }

    /**
     * Builds custom data in two layers. Inner JSON {user_id, cid, oid} is AES-encrypted with
     * siteKey. The ciphertext goes into outer JSON as "data" next to drm_type, site_id,
     * response_format and, when requested, key_rotation, and the outer JSON is base64-encoded.
     * HashMap gives no key order, so the order of fields in both JSON layers is not fixed. Any
     * failure, including encryption, is wrapped as WelmelixDrmException.
     */
    private String buildCustomData(String userId, String cid, String oid, boolean multiSession)
            throws WelmelixDrmException {
        // set parameters to HashMap
        WelmelixLog.log(
                " Parameter "
                        + "\n userId = " + userId
                        + "\n cid\t = " + cid
                        + "\n oid\t = " + oid
                        + "\n multiSession  = " + multiSession
        );
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("cid", cid);
        params.put("oid", oid);

        // Convert HashMap to Json ( JSON format )
        JSONObject json;
        try {
            json = new JSONObject(params);
            String jsonString = json.toString();

            // encrypt json string
            AesCipher aesCipher = new AesCipher(siteKey, CIPHER_KEY);
            String dataEncrypted = aesCipher.encrypt(jsonString);

            // make request json with encrypted data attached
            HashMap<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("drm_type", DRM_TYPE_WIDEVINE);
            requestParams.put("site_id", siteId);
            requestParams.put("response_format", "custom");
            // key_rotation is left out entirely when multiSession is false, not sent as "false".
            if (multiSession) {
                requestParams.put("key_rotation", "true");
            }
            requestParams.put("data", dataEncrypted);

            json = new JSONObject(requestParams);

            WelmelixLog.log(
                    " Created custom data in Json format \n Json = " + json
            );
            // Encoding
            return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new WelmelixDrmException(e);
        }
    }


    /**
     * Shared builder behind all createDrmSessionManager variants. It sets up an HTTP factory with
     * user agent and cookie, a LicenseHttpCallback carrying the given headers, and a fresh
     * Widevine MediaDrm with the optional L3 override. It then assembles a
     * WelmelixDrmSessionManager tied to siteId, cid and uri, with the current event handler and
     * listener. UnsupportedDrmException from MediaDrm creation is left to callers, who map its
     * reason to a message.
     */
    private DrmSessionManager createSessionManager(UUID uuid, String licenseUrl,
                                                   String cid,
                                                   Map<String, String> keyRequestProperties,
                                                   Uri uri, boolean multiSession) throws UnsupportedDrmException {
        Log.d(LOG_TAG, "buildWideVineDrmSessionManager");
        WelmelixLog.log(
                " Parameter "
                        + "\n uuid\t\t = " + uuid
                        + "\n licenseUrl = " + licenseUrl
                        + "\n cid\t\t = " + cid
                        + "\n keyRequestProperties = " + keyRequestProperties
                        + "\n uri\t\t = " + uri
                        + "\n multiSession = " + multiSession
        );

        // Set up the data source factory.
        String userAgent = Util.getUserAgent(context, "WelmelixWidevineSDK");

        HttpDataSource.Factory manifestDataSourceFactory =
                new DefaultHttpDataSource.Factory().setUserAgent(userAgent);

        if (cookie != null && !cookie.equals("")) {
            Map<String, String> requestProperties = new HashMap<>();
            requestProperties.put("Cookie", cookie);
            manifestDataSourceFactory.setDefaultRequestProperties(requestProperties);
        }

        // The callback also receives keyRequestCallback, so a callback registered after this point
        // is not seen by sessions built here.
        LicenseHttpCallback licenseHttpCallback = new LicenseHttpCallback(context, licenseUrl, manifestDataSourceFactory, keyRequestProperties, keyRequestCallback);

        // Optionally force the software (L3) security level
        FrameworkMediaDrm mediaDrm = FrameworkMediaDrm.newInstance(uuid);
        // The property is set right after creation, before any session is opened on this MediaDrm,
        // because a Widevine security level only applies to sessions opened later.
        if (forceSecurityLevelL3) {
            mediaDrm.setPropertyString(SECURITY_LEVEL_PROPERTY, SECURITY_LEVEL_L3);
        }
        licenseHttpCallback.setKeyRequestProperties(keyRequestProperties);

        // The manager receives this MediaDrm through AppManagedProvider, so it uses this instance
        // with its L3 setting and does not create its own.
        return new WelmelixDrmSessionManager.Builder()
                .setKeyRequestProperties(keyRequestProperties)
                .setContent(context, siteId, cid, uri)
                .setEventHandler(eventHandler)
                .setEventListener(eventListener)
                .setMultiSession(multiSession)
                .setUuidAndExoMediaDrmProvider(uuid, new ExoMediaDrm.AppManagedProvider(mediaDrm))
                .build(licenseHttpCallback);
    }

    // Requests Widevine device provisioning and clears stored licenses on success; true on success
    private boolean provisionDevice() {
        try {
            // A new MediaDrm dedicated to this provisioning attempt, not shared with any session
            // manager.
            ExoMediaDrm mediaDrm = new ExoMediaDrm.AppManagedProvider(FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID))
                    .acquireExoMediaDrm(C.WIDEVINE_UUID);

            ExoMediaDrm.ProvisionRequest request = mediaDrm.getProvisionRequest();

            // The signed request is appended to the default URL as a query parameter, and the POST
            // built below carries no body.
            String url = request.getDefaultUrl() + "&signedRequest=" + Util.fromUtf8Bytes(request.getData());

            String userAgent = Util.getUserAgent(context, "WelmeLixWidevineSDK");
            HttpDataSource.Factory manifestDataSourceFactory =
                    new DefaultHttpDataSource.Factory().setUserAgent(userAgent);

            StatsDataSource dataSource = new StatsDataSource(
                    manifestDataSourceFactory.createDataSource());

            // Counts redirects that are followed by hand; getRedirectUrl refuses once this reaches
            // 5.
            int manualRedirectCount = 0;
            DataSpec dataSpec = new DataSpec.Builder()
                    .setUri(url)
                    .setHttpMethod(DataSpec.HTTP_METHOD_POST)
                    .setFlags(DataSpec.FLAG_ALLOW_GZIP)
                    .build();
            // Each pass opens a new stream for the current dataSpec. Success returns true. A 307
            // or 308 with a Location header repeats the loop with that URL, and any other response
            // error is rethrown to the outer catch, which returns false.
            while (true) {
                DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, dataSpec);
                try {
                    mediaDrm.provideProvisionResponse(Util.toByteArray(inputStream));
                    // Runs only after the device has accepted the response. It deletes every
                    // stored record for the current siteId and throws when the SDK is not
                    // initialized.
                    removeAllLicenseInDataBase();
                    return true;
                } catch (HttpDataSource.InvalidResponseCodeException e) {
                    String redirectUrl = getRedirectUrl(e, manualRedirectCount);
                    if (redirectUrl == null) {
                        throw e;
                    }
                    manualRedirectCount++;
                    dataSpec = dataSpec.buildUpon().setUri(redirectUrl).build();
                } finally {
                    // Closes the stream of every attempt, whether it succeeded, redirected or
                    // failed.
                    Util.closeQuietly(inputStream);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            WelmelixLog.log(" provisionRequestWorker : " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns the first Location header value for a 307 or 308 response while fewer than five
     * redirects have been followed, and null otherwise. Example: a 307 with manualRedirectCount 4
     * gives the Location URL, with 5 it gives null. A 301 or 302 always gives null here.
     */
    @Nullable
    private static String getRedirectUrl(HttpDataSource.InvalidResponseCodeException exception,
                                         int manualRedirectCount) {
        int responseCode = exception.responseCode;
        boolean isRedirect = responseCode == 307 // HTTP 307 (Temporary Redirect).
                || responseCode == 308; // HTTP 308 (Permanent Redirect).
        if (!(isRedirect && manualRedirectCount < 5)) {
            return null;
        }
        Map<String, List<String>> headerFields = exception.headerFields;
        if (headerFields != null) {
            List<String> locationHeaders = headerFields.get("Location");
            if (locationHeaders != null && !locationHeaders.isEmpty()) {
                return locationHeaders.get(0);
            }
        }
        return null;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void init(Context context, Handler eventHandler, String siteId, String siteKey) throws WelmelixDrmException {
        String version = "2.4.0";
        Log.e(LOG_TAG,"-------------------------------------");
        Log.e(LOG_TAG,"-- WELMELIX WideVine SDK version : "+version);
        Log.e(LOG_TAG,"-------------------------------------");
        WelmelixLog.log(
                " Parameter"
                        + "\n siteId = " + siteId
                        + "\n siteKey = " + (siteKey == null ? null : "****")
        );

        this.context = context;

        // A null or empty site id is replaced with a fixed default, so database keys and the
        // site_id field are never empty.
        if (siteId == null || siteId.equals(""))
            this.siteId = "FIXD";
        else
            this.siteId = siteId;

        this.siteKey = siteKey;
        this.eventHandler = eventHandler;

        try {
            // If opening the database fails, initialized stays false and the earlier assignments
            // to context, siteId and siteKey remain.
            this.licenseDatabase = new LicenseDatabase(context);
        } catch (Exception e) {
            throw new WelmelixDrmException(e);
        }
        InitializationThread serviceThread;
        // start returns at once, so init finishes without waiting for the thread's work.
        serviceThread = new InitializationThread(context, null);
        try {
            serviceThread.start();
        } catch (Exception e) {
            throw new WelmelixDrmException(e);
        }
        // Set last, so every failure above leaves the SDK marked uninitialized.
        this.initialized = true;
    }

    @Override
    public void release() {
        InitializationThread serviceThread;
        serviceThread = new InitializationThread(context, null);
        serviceThread.start();

        this.initialized = false;
        this.context = null;
        this.siteId = "";
        this.siteKey = "";
        this.eventHandler = null;
        this.eventListener = null;
        this.keyRequestCallback = null;
        licenseDatabase.close();
    }


    @Override
    public void setWelmelixEventListener(WelmelixEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public void setWelmelixLoggingListener(WelmelixLoggingListener eventListener) {
        WelmelixLog.setLoggingListener(eventListener);
    }

    @Override
    public void setWelmelixKeyRequestCallback(WelmelixKeyRequest callback) {
        this.keyRequestCallback = callback;
    }

    @Override
    public void setForceSecurityLevelL3(boolean enable) {
        this.forceSecurityLevelL3 = enable;
    }

    /**
     * Builds custom data from userId, cid and oid, honoring multiSession as key rotation, then
     * returns a session manager whose license requests carry that data and device info. Returns
     * null when drmSchemeUuid is null; otherwise it returns a manager or throws.
     */
    @Override
    public DrmSessionManager createDrmSessionManager(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri,
                                                     String userId, String cid, String oid, boolean multiSession)
            throws WelmelixDrmException {
        if (!initialized) {
            throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
        }
        WelmelixLog.log(
                " Parameter "
                        + "\n drmSchemeUuid = " + drmSchemeUuid
                        + "\n drmLicenseUrl = " + drmLicenseUrl
                        + "\n uri\t\t  = " + uri
                        + "\n userId\t  = " + userId
                        + "\n cid\t\t  = " + cid
                        + "\n oid\t\t  = " + oid
                        + "\n multiSession  = " + multiSession
        );

        DrmSessionManager drmSessionManager = null;
        if (drmSchemeUuid != null) {
            // user_id, cid, oid to json string then Base64 encoding
            String customData = null;
            try {
                customData = buildCustomData(userId, cid, oid, multiSession);
                WelmelixLog.log(
                        " Get custom data \n customData = " + customData
                );
            } catch (Exception e) {
                throw new WelmelixDrmException(e);
            }

            // Encoded device info (device_id, device_model, os_version)
            String device_info = null;
            try {
                device_info = buildDeviceInfo();
            } catch (Exception e) {
                throw new WelmelixDrmException(e);
            }

            // Checked after building, so a build that yields nothing is reported as a plain error
            // and not passed on as an empty header.
            if (customData == null || customData.equals("")) {
                throw new WelmelixDrmException("Custom data must not be empty.");
            }

            HashMap<String, String> keyRequestProperties = new HashMap<>();
            keyRequestProperties.put("welmelix-customdata-v2", customData);
            keyRequestProperties.put("welmelix-client-meta", device_info);
            try {
                drmSessionManager = createSessionManager(drmSchemeUuid, drmLicenseUrl, cid, keyRequestProperties,
                        uri, multiSession);
            } catch (UnsupportedDrmException e) {
                // Only the unsupported-scheme reason gets its own message; every other
                // UnsupportedDrmException reason is reported as an unknown DRM error.
                if (e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) {
                    throw new WelmelixDrmException("This device does not support the required DRM scheme");
                } else {
                    throw new WelmelixDrmException("An unknown DRM error occurred");
                }
            }
        }

        return drmSessionManager;
    }

    /**
     * Takes caller-built custom data. It is decrypted only to learn the cid the session manager is
     * tied to, and the original string is sent unchanged as the custom data header. Any failure
     * while extracting the cid, including null or malformed input, becomes a WelmelixDrmException.
     * Returns null when drmSchemeUuid is null.
     */
    @Override
    public DrmSessionManager createDrmSessionManagerByCustomData(UUID drmSchemeUuid, String drmLicenseUrl,
                                                                 Uri uri, String customData, boolean multiSession)
            throws WelmelixDrmException {
        if (!initialized) {
            throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
        }
        WelmelixLog.log(
                " Parameter "
                        + "\n drmSchemeUuid = " + drmSchemeUuid
                        + "\n drmLicenseUrl = " + drmLicenseUrl
                        + "\n uri           = " + uri
                        + "\n customData\t= " + customData
                        + "\n multiSession  = " + multiSession
        );

        DrmSessionManager drmSessionManager = null;
        if (drmSchemeUuid != null) {
            String cid;
            try {
                cid = extractCid(customData);
            } catch (Exception e) {
                throw new WelmelixDrmException(e);
            }

            // Encoded device info (device_id, device_model, os_version)
            String device_info = null;
            try {
                device_info = buildDeviceInfo();

                WelmelixLog.log(
                        "Device Info : " + device_info
                );
            } catch (Exception e) {
                throw new WelmelixDrmException(e);
            }

            HashMap<String, String> keyRequestProperties = new HashMap<>();
            keyRequestProperties.put("welmelix-customdata-v2", customData);
            keyRequestProperties.put("welmelix-client-meta", device_info);
            try {
                drmSessionManager = createSessionManager(drmSchemeUuid, drmLicenseUrl, cid, keyRequestProperties,
                        uri, multiSession);
                WelmelixLog.log(
                        " drmSessionManager \n drmSessionManager = " + drmSessionManager
                );
            } catch (UnsupportedDrmException e) {
                if (e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) {
                    throw new WelmelixDrmException("This device does not support the required DRM scheme");
                } else {
                    throw new WelmelixDrmException("An unknown DRM error occurred");
                }
            }
        }

        return drmSessionManager;
    }

    @Override
    public DrmSessionManager createDrmSessionManagerByToken(UUID drmSchemeUuid,
                                                            String drmLicenseUrl, Uri uri, String token) throws WelmelixDrmException {
        if (!initialized) {
            throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
        }
        DrmSessionManager drmSessionManager = null;
        if (drmSchemeUuid != null) {
            if (token != null && !token.equals("")) {
                WelmelixTokenInfo tokenInfo;
                try {
                    tokenInfo = getTokenInformation(token);
                } catch (Exception e) {
                    throw new WelmelixDrmException(e);
                }

                drmSessionManager = createDrmSessionManagerByToken(drmSchemeUuid, drmLicenseUrl, uri, tokenInfo.getUserId(), tokenInfo.getCid(), token, tokenInfo.getKeyRotation());
            } else {
                throw new WelmelixDrmException("Token must not be empty.");
            }
        }
        return drmSessionManager;
    }


    @Override
    public DrmSessionManager createDrmSessionManagerByToken(UUID drmSchemeUuid,
                                                            String drmLicenseUrl, Uri uri, String userId, String cid, String token, boolean multiSession)
            throws WelmelixDrmException {
        if (!initialized) {
            throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
        }
        WelmelixLog.log(
                " Parameter "
                        + "\n drmSchemeUuid = " + drmSchemeUuid
                        + "\n drmLicenseUrl = " + drmLicenseUrl
                        + "\n uri\t\t  = " + uri
                        + "\n userId\t  = " + userId
                        + "\n cid\t\t  = " + cid
                        + "\n token\t\t  = " + token
                        + "\n multiSession  = " + multiSession
        );
        DrmSessionManager drmSessionManager = null;
        if (drmSchemeUuid != null) {
            // Encoded device info (device_id, device_model, os_version)
            String device_info = null;
            try {
                device_info = buildDeviceInfo();
            } catch (Exception e) {
                throw new WelmelixDrmException(e);
            }

            HashMap<String, String> keyRequestProperties = new HashMap<>();
            keyRequestProperties.put("welmelix-customdata-v2", token);
            keyRequestProperties.put("welmelix-client-meta", device_info);
            try {
                drmSessionManager = createSessionManager(drmSchemeUuid, drmLicenseUrl, cid, keyRequestProperties,
                        uri, multiSession);
                WelmelixLog.log(
                        " drmSessionManager \n drmSessionManager = " + drmSessionManager
                );
            } catch (UnsupportedDrmException e) {
                if (e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) {
                    throw new WelmelixDrmException("This device does not support the required DRM scheme");
                } else {
                    throw new WelmelixDrmException("An unknown DRM error occurred");
                }
            }
        }
        return drmSessionManager;
    }

    @Override
    public DrmSessionManager createDrmSessionManagerByProxy(UUID drmSchemeUuid,
                                                            String drmLicenseUrl, Uri uri, String cid, boolean multiSession)
            throws WelmelixDrmException {
        if (!initialized) {
            throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
        }
        if (cid == null || cid.length() < 1) {
            throw new WelmelixDrmException("WelmelixWVMSDK cid must be provided.");
        }
        WelmelixLog.log(
                " Parameter "
                        + "\n drmSchemeUuid = " + drmSchemeUuid
                        + "\n drmLicenseUrl = " + drmLicenseUrl
                        + "\n uri\t\t  = " + uri
                        + "\n cid\t\t  = " + cid
                        + "\n multiSession  = " + multiSession
        );
        DrmSessionManager drmSessionManager = null;
        if (drmSchemeUuid != null) {
            // Encoded device info (device_id, device_model, os_version)
            String device_info = null;
            try {
                device_info = buildDeviceInfo();
            } catch (Exception e) {
                throw new WelmelixDrmException(e);
            }

            HashMap<String, String> keyRequestProperties = new HashMap<>();
            keyRequestProperties.put("welmelix-client-meta", device_info);
            try {
                drmSessionManager = createSessionManager(drmSchemeUuid, drmLicenseUrl, cid, keyRequestProperties,
                        uri, multiSession);
            } catch (UnsupportedDrmException e) {
                if (e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) {
                    throw new WelmelixDrmException("This device does not support the required DRM scheme");
                } else {
                    throw new WelmelixDrmException("An unknown DRM error occurred");
                }
            }
        }
        return drmSessionManager;
    }


    @Override
    public void removeLicense(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String userId, String cid, String oid) throws WelmelixDrmException {
        if (!initialized) {
            throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
        }
        WelmelixLog.log(
                " Parameter "
                        + "\n drmSchemeUuid = " + drmSchemeUuid
                        + "\n drmLicenseUrl = " + drmLicenseUrl
                        + "\n uri\t\t  = " + uri
                        + "\n userId\t  = " + userId
                        + "\n cid\t\t  = " + cid
                        + "\n oid\t\t  = " + oid
        );

        if (cid == null || cid.equals("")) {
            throw new WelmelixDrmException("cid must not be empty.");
        }

        LicenseRecord record = licenseDatabase.findLicense(cid, siteId);
        if (record == null) {
            return;
        }
        byte[] keySetId = record.getKeySetId();

        WelmelixLog.log(
                " Delete Content License \n"
                        + " License record info to be deleted \n\n"
                        + record.describe()
                        + "\n KeySetId\t= " + Arrays.toString(keySetId)
        );

        licenseDatabase.deleteLicense(cid, siteId);
        Log.d(LOG_TAG, "license has been released!");
    }


    @Override
    public void removeAllLicenseInDataBase() throws WelmelixDrmException {
        if (!initialized) {
            throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
        }
        licenseDatabase.deleteAllLicenses(siteId);
    }


    @Override
    public void removeLicenseByCustomData(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri,
                                          String customData) throws WelmelixDrmException {
        if (!initialized) {
            throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
        }
        WelmelixLog.log(
                " Parameter "
                        + "\n drmSchemeUuid = " + drmSchemeUuid
                        + "\n drmLicenseUrl = " + drmLicenseUrl
                        + "\n uri\t\t\t= " + uri
                        + "\n customData\t= " + customData
        );
        if (customData == null || customData.equals("")) {
            throw new WelmelixDrmException("Customdata must not be empty.");
        }


        String cid;
        try {
            cid = extractCid(customData);
        } catch (Exception e) {
            throw new WelmelixDrmException(e);
        }

        LicenseRecord record = licenseDatabase.findLicense(cid, siteId);
        if (record == null) {
            return;
        }
        byte[] keySetId = record.getKeySetId();

        WelmelixLog.log(
                " Delete Content License \n"
                        + " License record info to be deleted \n\n"
                        + record.describe()
                        + "\n KeySetId\t= " + Arrays.toString(keySetId)
        );

        licenseDatabase.deleteLicense(cid, siteId);
        Log.d(LOG_TAG, "license has been released!");
    }


    @Override
    public void removeLicenseByProxy(UUID drmSchemeUuid,
                                     String drmLicenseUrl, Uri uri, String cid) throws WelmelixDrmException {
        if (!initialized) {
            throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
        }
        WelmelixLog.log(
                " Parameter "
                        + "\n drmSchemeUuid = " + drmSchemeUuid
                        + "\n drmLicenseUrl = " + drmLicenseUrl
                        + "\n uri\t\t\t= " + uri
                        + "\n cid\t        = " + cid
        );

        if (cid == null || cid.equals("")) {
            throw new WelmelixDrmException("cid must not be empty.");
        }


        LicenseRecord record = licenseDatabase.findLicense(cid, siteId);
        if (record == null) {
            return;
        }
        byte[] keySetId = record.getKeySetId();

        WelmelixLog.log(
                " Delete Content License \n"
                        + " License record info to be deleted \n\n"
                        + record.describe()
                        + "\n KeySetId\t= " + Arrays.toString(keySetId)
        );

        licenseDatabase.deleteLicense(cid, siteId);
        Log.d(LOG_TAG, "license has been released!");
    }


    /**
     * True when a record exists for cid under the current siteId. cid is not validated here, so
     * what null or empty gives depends on findLicense.
     */
    public boolean hasLicense(String cid) throws WelmelixDrmException {
        if (!initialized) {
            throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
        }
        LicenseRecord record = licenseDatabase.findLicense(cid, siteId);
        if (record == null) {
            return false;
        }
        return true;
    }

    @Override
    public String getOfflineLicenseExpireDate(String cid) throws WelmelixDrmException {
        if (!initialized) {
            throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
        }

        LicenseRecord agentRecord = licenseDatabase.findLicense(cid, siteId);

        if (agentRecord == null) {
            return null;
        } else if (!agentRecord.cid.equals(cid)) {
            return null;
        } else {
            WelmelixLog.log("Playback Duration           : " + agentRecord.playbackDuration);
            WelmelixLog.log("License Duration            : " + agentRecord.licenseDuration);
            WelmelixLog.log("offline License Expire Date : " + agentRecord.offlineLicenseExpireDate);

            // Seconds to milliseconds. A long keeps a large duration from overflowing.
            long ex = Long.parseLong(agentRecord.licenseDuration) * 1000;
            Date today;
            try {
                // The duration counts from the time the license was stored.
                today = new Date(new SimpleDateFormat(REGISTERED_DATE_FORMAT, Locale.getDefault()).parse(agentRecord.registeredDate).getTime() + ex);
            } catch (ParseException e) {
                throw new WelmelixDrmException(e);
            }
            // The output uses a fixed locale and the default time zone, while the stamp was parsed
            // with the default locale. The result is local wall-clock time.
            SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
            Log.i(LOG_TAG, "Today                    : " + today.toString());
            Log.i(LOG_TAG, "Offline License Duration : " + transFormat.format(today));

            return transFormat.format(today);
        }
    }


    @Override
    public void downloadLicense(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri,
                                String userId, String cid, String oid) throws WelmelixServerResponseException, WelmelixDrmException {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!initialized) {
                throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
            }
            WelmelixLog.log(
                    " Parameter "
                            + "\n drmSchemeUuid = " + drmSchemeUuid
                            + "\n drmLicenseUrl = " + drmLicenseUrl
                            + "\n uri\t\t\t= " + uri
                            + "\n userId\t\t= " + userId
                            + "\n cid\t        = " + cid
                            + "\n oid\t        = " + oid
            );
            if (drmSchemeUuid != null) {

                String customData;
                LicenseRecord agentRecord = licenseDatabase.findLicense(cid, siteId);

                // An existing record is kept as it is; this method never refreshes or replaces a
                // stored license.
                if (agentRecord != null) {
                    Log.d(LOG_TAG, "License information already exists in the database");

                    WelmelixLog.log(
                            " License record found in the database \n"
                                    + " content info\t\n\n"
                                    + agentRecord.describe()
                                    + "\n KeySetId\t= " + Arrays.toString(agentRecord.getKeySetId())
                    );

                    return;
                }


                try {
                    // user_id, cid, oid to json string then Base64 encoding
                    customData = getCustomData(userId, cid, oid);

                    WelmelixLog.log(
                            " Get custom data \n customData = " + customData
                    );
                } catch (Exception e) {
                    throw new WelmelixDrmException(e);
                }

                if (customData == null || customData.equals("")) {
                    throw new WelmelixDrmException("Custom data must not be empty.");
                }

                downloadAndStoreLicense(drmSchemeUuid, drmLicenseUrl, uri, customData, cid);
            }
        } else {
            throw new WelmelixDrmException("Download feature is not available under version 21.");
        }
    }


    @Override
    public void downloadLicenseByCustomData(UUID drmSchemeUuid, String drmLicenseUrl,
                                            Uri uri, String customData) throws WelmelixServerResponseException, WelmelixDrmException {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!initialized) {
                throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
            }
            WelmelixLog.log(
                    " Parameter "
                            + "\n drmSchemeUuid = " + drmSchemeUuid
                            + "\n drmLicenseUrl = " + drmLicenseUrl
                            + "\n uri\t\t\t= " + uri
                            + "\n customData\t= " + customData
            );
            if (drmSchemeUuid != null) {
                if (customData == null || customData.equals("")) {
                    throw new WelmelixDrmException("Custom data must not be empty.");
                }


                String cid;
                try {
                    cid = extractCid(customData);
                } catch (Exception e) {
                    throw new WelmelixDrmException(e);
                }

                LicenseRecord agentRecord = licenseDatabase.findLicense(cid, siteId);
                if (agentRecord != null) {
                    Log.d(LOG_TAG, "License information already exists in the database");

                    WelmelixLog.log(
                            " License record found in the database \n"
                                    + " content info\t\n\n"
                                    + agentRecord.describe()
                                    + "\n KeySetId\t= " + Arrays.toString(agentRecord.getKeySetId())
                    );

                    return;
                }

                downloadAndStoreLicense(drmSchemeUuid, drmLicenseUrl, uri, customData, cid);
            }
        } else {
            throw new WelmelixDrmException("Download feature is not available under version 21.");
        }
    }

    @Override
    public void downloadLicenseByProxy(UUID drmSchemeUuid, String drmLicenseUrl,
                                       Uri uri, String cid, final DownloadLicenseResultCallback resultCallback) throws WelmelixServerResponseException, WelmelixDrmException {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!initialized) {
                throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
            }
            WelmelixLog.log(
                    " Parameter "
                            + "\n drmSchemeUuid = " + drmSchemeUuid
                            + "\n drmLicenseUrl = " + drmLicenseUrl
                            + "\n uri\t\t\t= " + uri
                            + "\n cid\t\t\t= " + cid
            );
            if (drmSchemeUuid != null) {

                LicenseRecord agentRecord = licenseDatabase.findLicense(cid, siteId);
                if (agentRecord != null) {
                    Log.d(LOG_TAG, "License information already exists in the database");

                    WelmelixLog.log(
                            " License record found in the database \n"
                                    + " content info\t\n\n"
                                    + agentRecord.describe()
                                    + "\n KeySetId\t= " + agentRecord.getKeySetId()
                    );

                    return;
                }

                // Set up the data source factory.
                String userAgent = Util.getUserAgent(context, "WelmeLixWidevineSDK");
                HttpDataSource.Factory manifestDataSourceFactory =
                        new DefaultHttpDataSource.Factory().setUserAgent(userAgent);

                if (cookie != null && !cookie.equals("")) {
                    Map<String, String> requestProperties = new HashMap<>();
                    requestProperties.put("Cookie", cookie);
                    manifestDataSourceFactory.setDefaultRequestProperties(requestProperties);
                }

                // This constructor passes no header map or key request callback, so the proxy
                // request carries only the cookie, when one is set, and the default user agent.
                LicenseHttpCallback licenseHttpCallback = new LicenseHttpCallback(context, drmLicenseUrl, manifestDataSourceFactory);

                // Get Duration Info
                byte[] keySetId;
                Pair<Long, Long> licenseDurationRemainingSec;
                OfflineLicenseHelper offlineLicenseHelper = null;
                try {
                    // The default builder uses ExoPlayer's default Widevine UUID and framework
                    // MediaDrm provider, so drmSchemeUuid is only checked for null and never
                    // passed in.
                    offlineLicenseHelper = new OfflineLicenseHelper(
                            new DefaultDrmSessionManager.Builder().build(licenseHttpCallback),
                            new DrmSessionEventListener.EventDispatcher()
                    );
                    DashManifest manifest = DashUtil.loadManifest(manifestDataSourceFactory.createDataSource(), uri);
                    Format format = DashUtil.loadFormatWithDrmInitData(manifestDataSourceFactory.createDataSource(), manifest.getPeriod(0));
                    if (format == null) {
                        throw new WelmelixDrmException("Failed to acquire license.");
                    }

                    // Get License
                    keySetId = offlineLicenseHelper.downloadLicense(format);
                    licenseDurationRemainingSec = offlineLicenseHelper.getLicenseDurationRemainingSec(keySetId);

                } catch (DrmSession.DrmSessionException e) {
                    if (e.getCause() instanceof WelmelixServerResponseException) {
                        int code = ((WelmelixServerResponseException) e.getCause()).getErrorCode();
                        String message = e.getCause().getMessage();
                        throw new WelmelixServerResponseException(code, message);
                    } else {
                        throw new WelmelixDrmException(e);
                    }
                } catch (IOException e) {
                    throw new WelmelixDrmException(e);
                } finally {
                    // Only the helper is released here; the MediaDrm comes from the default
                    // provider, not from this method.
                    if (offlineLicenseHelper != null) offlineLicenseHelper.release();
                }

                LicenseRecord record = new LicenseRecord();
                SimpleDateFormat transFormat = new SimpleDateFormat(REGISTERED_DATE_FORMAT, Locale.getDefault());
                record.siteId = siteId;
                record.setKeySetId(keySetId);
                record.cid = cid;
                record.playbackDuration = String.valueOf(licenseDurationRemainingSec.second);
                record.licenseDuration = String.valueOf(licenseDurationRemainingSec.first);
                record.registeredDate = transFormat.format(new Date());
                Log.d(LOG_TAG, "Content cid to insert in database: " + record.cid);
                licenseDatabase.insertLicense(record);
                // Called on the caller's thread, after the insert and before the log line.
                resultCallback.onDownloadLicenseComplete();

                WelmelixLog.log(
                        " Inserted license record \n"
                                + " content info\t\n\n"
                                + record.describe()
                                + "\n KeySetId\t= " + Arrays.toString(record.getKeySetId())
                );
            }
        } else {
            throw new WelmelixDrmException("Download feature is not available under version 21.");
        }
    }

    @Override
    public void downloadLicenseByToken(UUID drmSchemeUuid, String drmLicenseUrl,
                                       Uri uri, String token) throws WelmelixServerResponseException, WelmelixDrmException {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!initialized) {
                throw new WelmelixDrmException("WelmelixWVMSDK must be initialized.");
            }
            WelmelixLog.log(
                    " Parameter "
                            + "\n drmSchemeUuid = " + drmSchemeUuid
                            + "\n drmLicenseUrl = " + drmLicenseUrl
                            + "\n uri\t\t\t= " + uri
                            + "\n customData\t= " + token
            );
            if (drmSchemeUuid != null) {
                if (token == null || token.equals("")) {
                    throw new WelmelixDrmException("Token must not be empty.");
                }

                WelmelixTokenInfo tokenInfo;
                try {
                    tokenInfo = getTokenInformation(token);
                } catch (Exception e) {
                    throw new WelmelixDrmException(e);
                }
                LicenseRecord agentRecord = licenseDatabase.findLicense(tokenInfo.getCid(), siteId);

                if (agentRecord != null) {
                    Log.d(LOG_TAG, "License information already exists in the database");

                    WelmelixLog.log(
                            " License record found in the database \n"
                                    + " content info\t\n\n"
                                    + agentRecord.describe()
                                    + "\n KeySetId\t= " + Arrays.toString(agentRecord.getKeySetId())
                    );

                    return;
                }

                downloadAndStoreLicense(drmSchemeUuid, drmLicenseUrl, uri, token, tokenInfo.getCid());
            }
        } else {
            throw new WelmelixDrmException("Download feature is not available under version 21.");
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean isL1WidevineAvailable(String mimeType) {
        WelmelixLog.log(
                " Parameter "
                        + "\n mimeType = " + mimeType
        );
        try {
            // Arguments are secure=true and tunneling=false, so only secure decoders count.
            if (MediaCodecUtil.getDecoderInfo(mimeType, true, false) == null) {
                return false;
            }
            MediaDrm drm = new MediaDrm(C.WIDEVINE_UUID);
            String securityProperty = drm.getPropertyString(SECURITY_LEVEL_PROPERTY);
            // From Android P, close replaces the deprecated release for MediaDrm; older versions
            // still need release.
            if (Util.SDK_INT >= Build.VERSION_CODES.P) {
                drm.close();
            } else {
                drm.release();
            }

            WelmelixLog.log(
                    " SECURITY_LEVEL_PROPERTY for checking security level"
                            + "\n securityProperty = " + securityProperty
            );

            return SECURITY_LEVEL_L1.equals(securityProperty);
        } catch (MediaCodecUtil.DecoderQueryException | UnsupportedSchemeException e) {
            throw new IllegalStateException(e);
        }
    }


    @Override
    public WelmelixTokenInfo getTokenInformation(String token) throws WelmelixDrmException {
        WelmelixTokenInfo tokenInfo = new WelmelixTokenInfo();
        try {
            WelmelixLog.log(
                    " Parameter "
                            + "\n token = " + token
            );

            // Base64 Decoding for getting JSON string ( JSON format )
            byte[] decodeBytes = Base64.decode(token, Base64.NO_WRAP);
            String jsonString = new String(decodeBytes, StandardCharsets.UTF_8);
            // Get json object
            JSONObject jsonObject = new JSONObject(jsonString);
            tokenInfo.setDrm_type(getJsonString(jsonObject, "drm_type"));
            tokenInfo.setSite_id(getJsonString(jsonObject, "site_id"));

            // CID Check
            if (getJsonString(jsonObject, "cid").equals("")) {
                throw new WelmelixDrmException("No Content ID in the Token");
            } else {
                tokenInfo.setCid(getJsonString(jsonObject, "cid"));
            }
            tokenInfo.setUserId(getJsonString(jsonObject, "user_id"));
            String policy = getJsonString(jsonObject, "policy");
            // Without a "policy" field, the "token" field is taken as the policy and key rotation
            // is not set here. With one, only a value that reads as "true" enables key rotation.
            // getString turns a JSON boolean true into "true", so {"key_rotation":true} also
            // counts.
            if (policy.equals("")) {
                tokenInfo.setPolicy(getJsonString(jsonObject, "token"));
            } else {
                tokenInfo.setPolicy(policy);
                if (getJsonString(jsonObject, "key_rotation").equals("true")) {
                    tokenInfo.setKeyRotation(true);
                } else {
                    tokenInfo.setKeyRotation(false);
                }
            }

            WelmelixLog.log(
                    " Token Info in Json format" + "\n json " + "\n\n" + jsonObject
            );

        } catch (JSONException e) {
            throw new WelmelixDrmException(e);
        }

        return tokenInfo;
    }

    @Override
    public String getCustomData(String userId, String cid, String oid) throws WelmelixDrmException {
        return buildCustomData(userId, cid, oid, false);
    }

    @Override
    public void setCookie(String cookie) throws WelmelixDrmException {
        WelmelixLog.log(
                " Parameter "
                        + "\n cookie = " + cookie
        );
        this.cookie = cookie;
    }

    @Override
    public boolean provideForceProvisionRequest() {
        // A one-element array lets the anonymous thread hand back its result. The completed join
        // makes the worker's write visible to this thread.
        final boolean[] provisioned = new boolean[1];
        Thread workerThread = new Thread() {
            @Override
            public void run() {
                provisioned[0] = provisionDevice();
            }
        };
        workerThread.start();
        try {
            workerThread.join(3000);
            // False while provisioning is still running after the wait.
            return !workerThread.isAlive() && provisioned[0];
        } catch (InterruptedException e) {
            // An interrupted wait returns false; the worker thread is left running.
            e.printStackTrace();
        }
        return false;
    }
}
