package com.welmelix.widevinelibrary;

/**
 * Told when downloadLicenseByProxy has received the license.
 */
public interface DownloadLicenseResultCallback {
    /**
     * Carries no data; it only signals that the license arrived.
     */
    void onDownloadLicenseComplete();
}
