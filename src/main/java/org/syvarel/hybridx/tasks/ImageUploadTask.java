package org.syvarel.hybridx.tasks;

import android.app.Activity;

import com.beldavia.picture.image.ImageEncoder;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.HybridViewBridge;

/**
 * Like FileUploadTask, for images: each entry also carries "data", the image as a JPEG data URL
 * (at most 1080 pixels on a side, turned upright), which the page can show at once.
 */
public class ImageUploadTask extends FileUploadTask {
    private static final int MAX_SIDE = 1080;

    public ImageUploadTask(Activity activity, HybridViewBridge bridge, int callbackId) {
        super(activity, bridge, callbackId);
    }

    @Override
    protected JSONObject describe(File file) throws IOException, JSONException {
        String base64 = ImageEncoder.fileToBase64(file, MAX_SIDE, MAX_SIDE, 0);
        if (base64.isEmpty()) {
            throw new IOException("not an image: " + file.getName());
        }
        JSONObject item = super.describe(file);
        item.put("data", "data:image/jpeg;base64," + base64.replace("\n", ""));
        return item;
    }
}
