/*
 * Holds the fields read from a token, each string empty and key rotation false until set. The
 * setters are package-private, so only SDK code fills an instance and apps see read-only getters.
 */
package com.welmelix.widevinelibrary;

/**
 * The fields of a token, as getTokenInformation reads them.
 */
public class WelmelixTokenInfo {
    private String drmType = "";
    private String siteId = "";
    private String cid = "";
    private String userId = "";
    private String policy = "";
    private boolean keyRotation;

    /**
     * Setter names use underscores where the matching getters use camel case.
     */
    void setDrm_type(String drmType) {
        this.drmType = drmType;
    }

    void setSite_id(String siteId) {
        this.siteId = siteId;
    }

    void setCid(String cid) {
        this.cid = cid;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    void setPolicy(String policy) {
        this.policy = policy;
    }

    void setKeyRotation(boolean keyRotation) {
        this.keyRotation = keyRotation;
    }

    public String getDrmType() {
        return drmType;
    }

    public String getSiteId() {
        return siteId;
    }

    public String getCid() {
        return cid;
    }

    public String getUserId() {
        return userId;
    }

    public String getPolicy() {
        return policy;
    }

    public boolean getKeyRotation() {
        return keyRotation;
    }
}
