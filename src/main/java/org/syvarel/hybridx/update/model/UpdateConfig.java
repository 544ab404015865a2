/*
 * Serializable bundle of server base URL, app key, secret and the main and sub version codes.
 * buildConfig creates it, checkUpdate reads it, and openUpdateActivity passes it to UpdateActivity
 * as the "params" extra.
 */
package org.syvarel.hybridx.update.model;

import java.io.Serializable;

public class UpdateConfig implements Serializable {
    private String url;
    private String appKey;
    private String secret;
    /**
     * checkUpdate refuses to run unless both codes are at least 1, and buildConfig may put a
     * stored sub code here instead of the manifest one.
     */
    private int mainCode;
    private int subCode;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public int getMainCode() {
        return mainCode;
    }

    public int getSubCode() {
        return subCode;
    }

    public void setMainCode(int mainCode) {
        this.mainCode = mainCode;
    }

    public void setSubCode(int subCode) {
        this.subCode = subCode;
    }

    public String getSecret() {
        return secret;
    }

    public String getAppKey() {
        return appKey;
    }
}
