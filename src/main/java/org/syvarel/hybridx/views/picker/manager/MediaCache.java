/*
 * Keeps one process-wide list of this session's cropped images. getItems hands out the list
 * itself, so whatever callers add there is merged into the next scan until clear is called.
 */
package org.syvarel.hybridx.views.picker.manager;

import java.util.ArrayList;
import java.util.List;

import org.syvarel.hybridx.views.picker.model.MediaItem;

/**
 * Images cropped in this picker session. MediaStore does not list them, so the scans add them to
 * the folder of everything.
 */
public class MediaCache {

    private static final MediaCache INSTANCE = new MediaCache();

    private final List<MediaItem> items = new ArrayList<>();

    public static MediaCache getInstance() {
        return INSTANCE;
    }

    public List<MediaItem> getItems() {
        return items;
    }

    public void clear() {
        items.clear();
    }
}
