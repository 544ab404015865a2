/*
 * Keeps one shared, ordered selection for the picker. add toggles an item by its Uri and enforces
 * maxCount. The getters read the same backing list, so items come back in the order they were
 * added.
 */
package org.syvarel.hybridx.views.picker.manager;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.syvarel.hybridx.views.picker.model.MediaItem;

/**
 * The items chosen in the current picker session, in the order chosen. Items are told apart by
 * their Uri, so a rescan's new MediaItem objects still count as selected.
 */
public class SelectionManager {

    private static final SelectionManager INSTANCE = new SelectionManager();

    private final List<MediaItem> items = new ArrayList<>();
    /**
     * Starts at zero, so add refuses every new item until setMaxCount is called.
     */
    private int maxCount;

    public static SelectionManager getInstance() {
        return INSTANCE;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Toggles the item: a selected one is dropped, another one added. False only when the item is
     * new and maxCount items are already selected.
     */
    public boolean add(MediaItem item) {
        int index = indexOf(item);
        if (index >= 0) {
            items.remove(index);
            return true;
        }
        // With maxCount 3 and three items selected, a fourth is refused, while tapping one of the
        // three still removes it in the branch above.
        if (items.size() >= maxCount) {
            return false;
        }
        items.add(item);
        return true;
    }

    public boolean contains(MediaItem item) {
        return indexOf(item) >= 0;
    }

    public List<MediaItem> getSelectedItems() {
        // This is the backing list itself, so changes made through it change the selection.
        return items;
    }

    public List<Uri> getSelectedUris() {
        // A fresh list on each call, in selection order.
        List<Uri> uris = new ArrayList<>();
        for (MediaItem item : items) {
            uris.add(item.getUri());
        }
        return uris;
    }

    public void clear() {
        items.clear();
    }

    private int indexOf(MediaItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUri().equals(item.getUri())) {
                return i;
            }
        }
        return -1;
    }
}
