/*
 * Scans only images, this session's crops included, through MediaScanTask's package-private
 * constructor.
 */
package org.syvarel.hybridx.views.picker.task;

import android.content.Context;

import org.syvarel.hybridx.views.picker.listener.MediaLoadCallback;

/**
 * MediaScanTask over images only.
 */
public class ImageScanTask extends MediaScanTask {

    public ImageScanTask(Context context, MediaLoadCallback callback) {
        super(context, callback, true, false);
    }
}
