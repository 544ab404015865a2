/*
 * Serializable description of one available version, parsed by UpdateChecker.parseVersion from a
 * "main" or "sub" JSON object and passed both to the callback and to UpdateActivity as an extra.
 * Each scalar field comes from the JSON key of the same name. optInt and optLong give 0 and
 * optString gives an empty string when that key is absent.
 */
package org.syvarel.hybridx.update.model;

import java.io.Serializable;

public class VersionInfo implements Serializable {
    private long id;
    private String name;
    private int type;
    private int mode;
    private int mainCode;
    private int subCode;
    private String desc;
    /**
     * Null when the JSON had no "release" object; when it is set, its package may still be null.
     */
    private ReleaseInfo release;

    public long getId() {
        return id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getMode() {
        return mode;
    }

    public int getSubCode() {
        return subCode;
    }

    public ReleaseInfo getRelease() {
        return release;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setMainCode(int mainCode) {
        this.mainCode = mainCode;
    }

    public void setSubCode(int subCode) {
        this.subCode = subCode;
    }

    public int getMainCode() {
        return mainCode;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setRelease(ReleaseInfo release) {
        this.release = release;
    }
}
