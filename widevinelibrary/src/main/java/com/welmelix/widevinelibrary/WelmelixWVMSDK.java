/*
 * Declares the SDK's public surface: a static getInstance, init with site credentials, hooks for
 * events, logging and the app's own key exchange, and factories returning ExoPlayer
 * DrmSessionManager objects for content named by user and content ids, custom data, a token or a
 * proxy. Matching calls download and remove offline licenses in the same four ways. Every method
 * that deals with licenses declares WelmelixDrmException, and the downloads also declare the
 * unchecked WelmelixServerResponseException for a server's refusal.
 */
package com.welmelix.widevinelibrary;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.drm.DrmSessionManager;

import java.util.UUID;

/**
 * The Widevine DRM SDK as an app uses it: init, DRM session managers for streaming and offline
 * playback, offline licenses and their removal.
 */
public interface WelmelixWVMSDK {

    /** The one SDK instance. */
    static WelmelixWVMSDK getInstance() {
        // Returns whatever WidevineDrmManager.getInstance gives; the interface keeps no state of
        // its own.
        return WidevineDrmManager.getInstance();
    }

    boolean isInitialized();

    void init(Context context, Handler eventHandler, String siteId, String siteKey) throws WelmelixDrmException;

    void release();

    void setWelmelixEventListener(WelmelixEventListener eventListener);

    void setWelmelixLoggingListener(WelmelixLoggingListener eventListener);

    void setWelmelixKeyRequestCallback(WelmelixKeyRequest callback);

    void setForceSecurityLevelL3(boolean enable);

    DrmSessionManager createDrmSessionManager(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri,
            String userId, String cid, String oid, boolean multiSession) throws WelmelixDrmException;

    DrmSessionManager createDrmSessionManagerByCustomData(UUID drmSchemeUuid, String drmLicenseUrl,
            Uri uri, String customData, boolean multiSession) throws WelmelixDrmException;

    /**
     * The shortest factory takes only a token; the overload below also takes user and content ids
     * and a multi-session flag.
     */
    DrmSessionManager createDrmSessionManagerByToken(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri,
            String token) throws WelmelixDrmException;

    DrmSessionManager createDrmSessionManagerByToken(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri,
            String userId, String cid, String token, boolean multiSession) throws WelmelixDrmException;

    DrmSessionManager createDrmSessionManagerByProxy(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri,
            String cid, boolean multiSession) throws WelmelixDrmException;

    void removeLicense(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String userId, String cid,
            String oid) throws WelmelixDrmException;

    void removeAllLicenseInDataBase() throws WelmelixDrmException;

    void removeLicenseByCustomData(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String customData)
            throws WelmelixDrmException;

    void removeLicenseByProxy(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String cid)
            throws WelmelixDrmException;

    String getOfflineLicenseExpireDate(String cid) throws WelmelixDrmException;

    void downloadLicense(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String userId, String cid,
            String oid) throws WelmelixServerResponseException, WelmelixDrmException;

    void downloadLicenseByCustomData(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String customData)
            throws WelmelixServerResponseException, WelmelixDrmException;

    /**
     * Only the proxy download takes a result callback; the other downloads report by returning or
     * throwing.
     */
    void downloadLicenseByProxy(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String cid,
            DownloadLicenseResultCallback resultCallback) throws WelmelixServerResponseException, WelmelixDrmException;

    void downloadLicenseByToken(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String token)
            throws WelmelixServerResponseException, WelmelixDrmException;

    boolean isL1WidevineAvailable(String mimeType);

    WelmelixTokenInfo getTokenInformation(String token) throws WelmelixDrmException;

    String getCustomData(String userId, String cid, String oid) throws WelmelixDrmException;

    void setCookie(String cookie) throws WelmelixDrmException;

    boolean provideForceProvisionRequest();
}
