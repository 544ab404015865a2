/*
 * Builds the Intent that starts CropImageActivity and parses the Intent it returns; the EXTRA_
 * keys are the contract between the two classes. ActivityBuilder stores the source Uri when it is
 * created and the output size through setCropSize. start then binds the intent to
 * CropImageActivity against the caller and launches it for a result.
 */
package org.syvarel.hybridx.views.imagecropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens CropImageActivity on an image and reads back its result: RESULT_OK with the cropped
 * image's Uri, 204 when cropping failed (with the output Uri, if one was made, to clean up), or
 * RESULT_CANCELED.
 */
public final class CropImage {

    /**
     * Package-private keys: CropImageActivity reads the source and size under these names and
     * writes the result Uri under EXTRA_RESULT.
     */
    static final String EXTRA_SOURCE = "crop-source";
    static final String EXTRA_WIDTH = "crop-width";
    static final String EXTRA_HEIGHT = "crop-height";
    static final String EXTRA_RESULT = "crop-result";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri source) {
        return new ActivityBuilder(source);
    }

    /**
     * Null when the result holds no Uri (as on cancel).
     */
    public static CropImageView.CropResult getActivityResult(Intent data) {
        // The result code is not looked at here, so a 204 result that carries an output Uri also
        // gives a non-null CropResult.
        Uri uri = data == null ? null : data.getParcelableExtra(EXTRA_RESULT);
        return uri == null ? null : new CropImageView.CropResult(uri);
    }

    public static final class ActivityBuilder {

        private final Intent intent = new Intent();

        private ActivityBuilder(Uri source) {
            intent.putExtra(EXTRA_SOURCE, source);
        }

        /**
         * ON, the only value, is what CropImageView draws.
         */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        /**
         * RECTANGLE, the only value, is what CropImageView draws.
         */
        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            return this;
        }

        /**
         * The output's size in pixels; the frame keeps its proportions.
         */
        public ActivityBuilder setCropSize(int width, int height) {
            // Without this call both extras are absent and the activity reads 0 for each, which
            // gives a square frame and leaves the cropped pixels unscaled.
            intent.putExtra(EXTRA_WIDTH, width);
            intent.putExtra(EXTRA_HEIGHT, height);
            return this;
        }

        public void start(Activity activity, int requestCode) {
            // setClass changes this builder's intent in place and returns it, so repeated starts
            // reuse the same Intent.
            activity.startActivityForResult(intent.setClass(activity, CropImageActivity.class), requestCode);
        }
    }
}
