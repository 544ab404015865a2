/*
 * Holds one shared reference to a list of items between screens. It is null until setItems is
 * called and keeps that same list, not a copy, until replaced.
 */
package org.syvarel.hybridx.views.picker.util;

import java.util.List;

import org.syvarel.hybridx.views.picker.model.MediaItem;

/**
 * Hands the list to page through from the picker to MediaPreviewActivity (too large for an Intent).
 */
public class PreviewDataHolder {

    private static final PreviewDataHolder INSTANCE = new PreviewDataHolder();

    private List<MediaItem> items;

    public static PreviewDataHolder getInstance() {
        return INSTANCE;
    }

    public List<MediaItem> getItems() {
        return items;
    }

    public void setItems(List<MediaItem> items) {
        this.items = items;
    }
}
