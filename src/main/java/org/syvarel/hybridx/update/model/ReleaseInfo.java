/*
 * Serializable release record parsed from a version's "release" object, holding its id, a backlog
 * string and an optional package.
 */
package org.syvarel.hybridx.update.model;

import java.io.Serializable;

public class ReleaseInfo implements Serializable {
    private long id;
    private String backlog;
    /**
     * Stays null when the release JSON has no "pkg" object, so callers of getPkg must check for
     * null.
     */
    private PackageInfo pkg;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBacklog() {
        return backlog;
    }

    public void setBacklog(String backlog) {
        this.backlog = backlog;
    }

    public PackageInfo getPkg() {
        return pkg;
    }

    public void setPkg(PackageInfo pkg) {
        this.pkg = pkg;
    }
}
