/*
 * Pairs a display name with its items. The list is stored as given, so sorting or editing it
 * elsewhere shows here.
 */
package org.syvarel.hybridx.views.picker.model;

import java.util.List;

/**
 * A named group of media: everything found, or one MediaStore bucket.
 */
public class MediaFolder {

    private final String name;
    private final List<MediaItem> items;

    public MediaFolder(String name, List<MediaItem> items) {
        this.name = name;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public List<MediaItem> getItems() {
        return items;
    }
}
