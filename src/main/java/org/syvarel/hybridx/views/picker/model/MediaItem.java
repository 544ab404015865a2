/*
 * Carries one media entry's MediaStore id, content Uri, kind and metadata. The scan fills it
 * through the full constructor; the no-arg constructor and the setters let other code build or
 * update an entry.
 */
package org.syvarel.hybridx.views.picker.model;

import android.net.Uri;

/**
 * One image or video of the device's media (or an image cropped in this picker session).
 * dateAdded is in seconds, as MediaStore keeps it; duration in milliseconds.
 */
public class MediaItem {

    public enum Type { IMAGE, VIDEO }

    /**
     * For videos before Android Q, ActivityHolder fetches the thumbnail by this id, so it must be
     * the MediaStore id.
     */
    private long id;
    private Uri uri;
    /**
     * IMAGE by default, so an item built with the no-arg constructor counts as an image.
     */
    private Type type = Type.IMAGE;
    private long duration;
    private long dateAdded;
    private long size;

    public MediaItem() {
    }

    public MediaItem(long id, Uri uri, Type type, long duration, long dateAdded, long size) {
        this.id = id;
        this.uri = uri;
        this.type = type;
        this.duration = duration;
        this.dateAdded = dateAdded;
        this.size = size;
    }

    public Type getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public long getDuration() {
        return duration;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
