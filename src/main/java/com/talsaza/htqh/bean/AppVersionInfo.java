/*
 * Holds one app version record: platform, version text, release time and an integer version
 * number. All four are set only through the constructor, and the class has no setters or getters.
 */
package com.talsaza.htqh.bean;

public class AppVersionInfo {
    private String platform;
    private String currentVersion;
    private String currentReleaseTime;
    private int currentVersionNum;

    public AppVersionInfo(String platform, String currentVersion, String currentReleaseTime, int currentVersionNum) {
        this.platform = platform;
        this.currentVersion = currentVersion;
        this.currentReleaseTime = currentReleaseTime;
        this.currentVersionNum = currentVersionNum;
    }
}
