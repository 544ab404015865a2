/*
 * Keeps one shared instance of the session's settings. set overwrites every setting except the
 * title in one call. Before the first call, the flags read false, the count zero and the cache
 * null.
 */
package org.syvarel.hybridx.views.picker.manager;

import org.syvarel.hybridx.views.picker.holder.ActivityHolder;

/**
 * The current picker session's settings, set by MediaPickerBuilder.start and read by the picker's
 * screens. The title stays empty: the picker then names itself after what it shows.
 */
public class PickerConfig {

    private static final PickerConfig INSTANCE = new PickerConfig();

    private String title;
    private boolean imageOnly;
    private boolean videoOnly;
    private int maxCount;
    private boolean cropEnabled;
    private ActivityHolder cache;

    public static PickerConfig getInstance() {
        return INSTANCE;
    }

    /**
     * A later call also replaces the ActivityHolder, so readers then see the new session's cache.
     */
    public void set(boolean imageOnly, boolean videoOnly, int maxCount, boolean cropEnabled, ActivityHolder cache) {
        this.imageOnly = imageOnly;
        this.videoOnly = videoOnly;
        this.maxCount = maxCount;
        this.cropEnabled = cropEnabled;
        this.cache = cache;
    }

    public String getTitle() {
        return title;
    }

    public boolean isImageOnly() {
        return imageOnly;
    }

    public boolean isVideoOnly() {
        return videoOnly;
    }

    public int getMaxCount() {
        return maxCount;
    }

    /**
     * One item at most.
     */
    public boolean isSingleSelect() {
        // With maxCount 1 this is true, and with 9 it is false; a count of zero or below also
        // counts as single.
        return maxCount <= 1;
    }

    public boolean isCropEnabled() {
        return cropEnabled;
    }

    /**
     * The image loader and its memory cache for this session's thumbnails and previews.
     */
    public ActivityHolder getCache() {
        return cache;
    }
}
