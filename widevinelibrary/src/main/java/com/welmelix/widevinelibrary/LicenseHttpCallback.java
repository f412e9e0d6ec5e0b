/*
 * Carries ExoPlayer's provisioning and key requests to the server. A key request first passes
 * checkSdkLicence. It then goes through the supplied WelmelixKeyRequest, or else as a plain POST,
 * and its answer passes throwIfRefused before reaching the player. keyRequestProperties feeds both
 * the licence check and the headers of every key request.
 */
package com.welmelix.widevinelibrary;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.StatsDataSource;
import com.google.android.exoplayer2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Posts key and provisioning requests for ExoPlayer's DRM sessions. Before a key request whose
 * custom data names a site, the SDK licence check (LicenseAuthenticator) must have passed.
 */
class LicenseHttpCallback implements MediaDrmCallback {
    /** Path of the SDK licence check on the license server's host. */
    static final String LICENCE_CHECK_PATH = "/sdk/auth";

    private final Context context;
    private final String licenseUrl;
    private final HttpDataSource.Factory dataSourceFactory;
    private final WelmelixKeyRequest keyRequestCallback;
    private Map<String, String> keyRequestProperties;

    LicenseHttpCallback(Context context, String licenseUrl, HttpDataSource.Factory dataSourceFactory,
            Map<String, String> keyRequestProperties, WelmelixKeyRequest keyRequestCallback) {
        this.context = context;
        this.licenseUrl = licenseUrl;
        this.dataSourceFactory = dataSourceFactory;
        // A null map becomes an empty immutable one. Key requests therefore copy it into a HashMap
        // before adding headers.
        this.keyRequestProperties = keyRequestProperties == null
                ? Collections.<String, String>emptyMap() : keyRequestProperties;
        this.keyRequestCallback = keyRequestCallback;
    }

    LicenseHttpCallback(Context context, String licenseUrl, HttpDataSource.Factory dataSourceFactory) {
        this(context, licenseUrl, dataSourceFactory, null, null);
    }

    void setKeyRequestProperties(Map<String, String> keyRequestProperties) {
        this.keyRequestProperties = keyRequestProperties;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request)
            throws MediaDrmCallbackException {
        // The signed request is decoded as UTF-8 and joined to the default URL with &. The POST
        // has no body and no headers.
        String url = request.getDefaultUrl() + "&signedRequest=" + Util.fromUtf8Bytes(request.getData());
        return executePost(url, null, Collections.<String, String>emptyMap());
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        // A configured licenseUrl overrides the URL the DRM request names, and a null or empty one
        // falls back to it.
        String url = TextUtils.isEmpty(licenseUrl) ? request.getLicenseServerUrl() : licenseUrl;
        // Runs before any key request is sent, and throws to stop the request when the check
        // fails.
        checkSdkLicence(url);
        byte[] response;
        if (keyRequestCallback != null) {
            try {
                response = keyRequestCallback.executeKeyRequest(url, request.getData(), new HashMap<>(keyRequestProperties));
            } catch (RuntimeException e) {
                // Runtime exceptions pass through unchanged. Checked failures from the callback
                // are wrapped into the exception type the player expects.
                throw e;
            } catch (Exception e) {
                throw failure(url, e);
            }
        } else {
            Map<String, String> headers = new HashMap<>(keyRequestProperties);
            headers.put("Content-Type", "application/octet-stream");
            response = executePost(url, request.getData(), headers);
        }
        // Both paths are checked, so a refusal returned through a custom callback is also raised.
        throwIfRefused(response);
        return response;
    }

    /**
     * Accepts a site id that an earlier successful check stored; otherwise asks the licence server
     * and fails the request when it refuses.
     */
    private void checkSdkLicence(String url) throws MediaDrmCallbackException {
        LicenseAuthenticator authenticator = new LicenseAuthenticator(context, keyRequestProperties);
        try {
            // Requests whose properties name no site skip the check entirely.
            if (authenticator.hasNoSiteId()) {
                return;
            }
            LicenseDatabase database = new LicenseDatabase(context);
            try {
                StringPair stored = database.getAuthInfo();
                // A site id stored by an earlier passed check lets the request through with no
                // network call, and the database is closed either way.
                if (stored != null && authenticator.matchesSiteId(stored.name)) {
                    return;
                }
            } finally {
                database.close();
            }
            Uri licenseUri = Uri.parse(url);
            // Keeps the scheme and authority (host and port) of the license URL and replaces its
            // path and query with LICENCE_CHECK_PATH.
            String checkUrl = licenseUri.getScheme() + "://" + licenseUri.getEncodedAuthority() + LICENCE_CHECK_PATH;
            authenticator.initialize();
            authenticator.requestServerData(checkUrl, dataSourceFactory.createDataSource());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw failure(url, e);
        } finally {
            // release runs whether the check returns early, passes or throws.
            authenticator.release();
        }
    }

    /** A JSON answer with errorCode and message is the server refusing. */
    private static void throwIfRefused(byte[] response) {
        // Only a non-empty answer starting with '{' is parsed, so binary license data is returned
        // untouched.
        if (response == null || response.length == 0 || response[0] != '{') {
            return;
        }
        try {
            JSONObject json = new JSONObject(Util.fromUtf8Bytes(response));
            // Both fields must be present. Other JSON, or text that fails to parse, is passed on
            // as the license.
            if (json.has("errorCode") && json.has("message")) {
                throw new WelmelixServerResponseException(json.getInt("errorCode"), json.getString("message"));
            }
        } catch (JSONException e) {
            // Not a refusal: the license itself.
        }
    }

    private byte[] executePost(String url, byte[] body, Map<String, String> headers) throws MediaDrmCallbackException {
        StatsDataSource dataSource = new StatsDataSource(dataSourceFactory.createDataSource());
        DataSpec dataSpec = new DataSpec.Builder()
                .setUri(url)
                .setHttpRequestHeaders(headers)
                .setHttpMethod(DataSpec.HTTP_METHOD_POST)
                .setHttpBody(body)
                .setFlags(DataSpec.FLAG_ALLOW_GZIP)
                .build();
        DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, dataSpec);
        try {
            return Util.toByteArray(inputStream);
        } catch (Exception e) {
            // Reports the last URI actually opened, which may differ from url after a redirect,
            // and falls back to url when nothing was opened.
            Uri uri = dataSource.getLastOpenedUri() == null ? Uri.parse(url) : dataSource.getLastOpenedUri();
            throw new MediaDrmCallbackException(dataSpec, uri, dataSource.getResponseHeaders(), dataSource.getBytesRead(), e);
        } finally {
            Util.closeQuietly(inputStream);
        }
    }

    private static MediaDrmCallbackException failure(String url, Exception cause) {
        Uri uri = Uri.parse(url);
        // Used where no data source was involved, so the exception carries the URL, no headers and
        // zero bytes read.
        return new MediaDrmCallbackException(new DataSpec(uri), uri, Collections.emptyMap(), 0, cause);
    }
}
