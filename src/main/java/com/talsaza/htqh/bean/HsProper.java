/*
 * Read-only holder of an upload request from the page. Only getters are declared, so the fields
 * start null and must be filled from outside this class.
 */
package com.talsaza.htqh.bean;

/**
 * What the page hands HsProperPlugin: the upload state (S2: ID card images only, S3: video only,
 * else both), where to fetch the storage credentials, and the files to upload.
 */
public class HsProper {
    private String state;
    private String serverUrl;
    private String userId;
    private String cardFrontPath;
    private String cardBackPath;
    private String videoPath;

    public String getState() {
        return state;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getCardFrontPath() {
        return cardFrontPath;
    }

    public String getCardBackPath() {
        return cardBackPath;
    }

    public String getVideoPath() {
        return videoPath;
    }
}
