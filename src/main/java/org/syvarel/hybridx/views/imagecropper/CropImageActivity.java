/*
 * Reads the source Uri and the output size from the launching Intent, decodes the image and hands
 * it to CropImageView. On confirm it cuts the view's frame out of the bitmap. bitmap, width and
 * height are set once in onCreate and read later by onConfirmClick. Every exit goes through
 * finishWith, or through finish for cancel, so the caller gets either a result Intent or
 * RESULT_CANCELED.
 */
package org.syvarel.hybridx.views.imagecropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.io.OutputStream;

import org.syvarel.hybridx.R;
import org.syvarel.hybridx.utils.BitmapDecoder;
import org.syvarel.hybridx.utils.FileUris;

/**
 * Started by CropImage: the user moves the frame over the image and confirms; the framed part,
 * scaled to the asked size, is saved as a JPEG and its Uri returned with RESULT_OK, or 204 when
 * the image can't be read or the crop can't be written. Back or cancel gives RESULT_CANCELED.
 */
public class CropImageActivity extends Activity {

    private CropImageView cropView;
    private Bitmap bitmap;
    private int width;
    private int height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        Intent intent = getIntent();
        // Missing extras give 0, which CropImageView treats as a square frame and onConfirmClick
        // treats as no scaling.
        width = intent.getIntExtra(CropImage.EXTRA_WIDTH, 0);
        height = intent.getIntExtra(CropImage.EXTRA_HEIGHT, 0);
        // For a 600x400 output the decode bound is max(1200, 1024) = 1200; with no size given it
        // is 1024.
        try {
            // Decoded large enough that a tight frame still holds about the output's pixels.
            bitmap = BitmapDecoder.decode(getContentResolver(), intent.getParcelableExtra(CropImage.EXTRA_SOURCE),
                    Math.max(2 * Math.max(width, height), 1024));
        } catch (Exception e) {
            Log.w("CropImageActivity", "decode: " + e);
        }
        // A decode exception also leaves bitmap null, so both failure paths end here with 204 and
        // no Uri.
        if (bitmap == null) {
            finishWith(204, null);
            return;
        }
        cropView = findViewById(R.id.crop_image_view);
        cropView.setImage(bitmap, width, height);
        // finish without setResult reports RESULT_CANCELED.
        findViewById(R.id.crop_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.crop_confirm).setOnClickListener(this::onConfirmClick);
    }

    private void onConfirmClick(View view) {
        // The output Uri is created before anything can fail, so a failure below still reports it
        // with 204 for the caller to remove.
        Uri output = FileUris.createImageUri(this, "crop");
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            Rect rect = cropView.getCropRect();
            // The frame is already in the decoded bitmap's pixels, so it indexes the bitmap
            // directly with no conversion.
            Bitmap cropped = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
            if (width > 0 && height > 0) {
                cropped = Bitmap.createScaledBitmap(cropped, width, height, true);
            }
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // finishWith runs inside the try, so any exception up to this point, including one
            // from opening the stream, ends in the 204 branch instead.
            finishWith(RESULT_OK, output);
        } catch (Exception e) {
            Log.w("CropImageActivity", "crop: " + e);
            finishWith(204, output);
        }
    }

    private void finishWith(int resultCode, Uri uri) {
        setResult(resultCode, new Intent().putExtra(CropImage.EXTRA_RESULT, uri));
        finish();
    }
}
