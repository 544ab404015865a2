/*
 * Serializable holder for a package's id, size and name, filled by UpdateChecker.parseVersion from
 * a "pkg" JSON object; missing keys leave 0 or an empty string.
 */
package org.syvarel.hybridx.update.model;

import java.io.Serializable;

public class PackageInfo implements Serializable {
    private long id;
    private long size;
    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSize() {
        return size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
