/*
 * Collects the options in fields and, on start, copies them into the PickerConfig singleton before
 * launching MediaPickActivity. The activity therefore gets its settings from that shared object
 * rather than from the Intent. Each start overwrites the settings of the previous session.
 */
package org.syvarel.hybridx.views.picker;

import android.app.Activity;
import android.content.Intent;

import org.syvarel.hybridx.views.mediapicker.activity.MediaPickActivity;
import org.syvarel.hybridx.views.picker.holder.ActivityHolder;
import org.syvarel.hybridx.views.picker.manager.PickerConfig;

/**
 * Sets up a picker session and opens MediaPickActivity, which returns the chosen Uris under
 * "selected-media-uris".
 */
public class MediaPickerBuilder {

    /**
     * Both are false unless set, and the builder passes them on unchecked.
     */
    private boolean showImage;
    private boolean showVideo;
    /**
     * Defaults to 1 when setMaxCount is not called.
     */
    private int maxCount = 1;
    private boolean editable;
    private ActivityHolder activityHolder;

    public static MediaPickerBuilder create() {
        return new MediaPickerBuilder();
    }

    public MediaPickerBuilder showImage(boolean showImage) {
        this.showImage = showImage;
        return this;
    }

    public MediaPickerBuilder showVideo(boolean showVideo) {
        this.showVideo = showVideo;
        return this;
    }

    public MediaPickerBuilder setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    /**
     * The grid has no camera cell (pages take photos with page.capture), so this changes nothing.
     */
    public MediaPickerBuilder showCamera(boolean showCamera) {
        return this;
    }

    public MediaPickerBuilder setActivityHolder(ActivityHolder activityHolder) {
        this.activityHolder = activityHolder;
        return this;
    }

    /**
     * Lets a single pick of an image go through the cropper.
     */
    public MediaPickerBuilder setEditable(boolean editable) {
        this.editable = editable;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        PickerConfig.getInstance().set(showImage, showVideo, maxCount, editable, activityHolder);
        // The Intent carries no extras; all settings travel through PickerConfig, which is set on
        // the line above.
        activity.startActivityForResult(new Intent(activity, MediaPickActivity.class), requestCode);
    }
}
