/*
 * Scans only videos through MediaScanTask's package-private constructor, so the session's crops
 * are never added.
 */
package org.syvarel.hybridx.views.picker.task;

import android.content.Context;

import org.syvarel.hybridx.views.picker.listener.MediaLoadCallback;

/**
 * MediaScanTask over videos only.
 */
public class VideoScanTask extends MediaScanTask {

    public VideoScanTask(Context context, MediaLoadCallback callback) {
        super(context, callback, false, true);
    }
}
