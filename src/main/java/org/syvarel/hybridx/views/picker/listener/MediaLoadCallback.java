/*
 * Declares how a media scan reports its result: a single call carrying the whole list of folders.
 */
package org.syvarel.hybridx.views.picker.listener;

import java.util.List;

import org.syvarel.hybridx.views.picker.model.MediaFolder;

/**
 * Receives a scan's folders on the scanning thread: everything first, then one per bucket; an
 * empty list when nothing was found.
 */
public interface MediaLoadCallback {
    void onFoldersLoaded(List<MediaFolder> folders);
}
