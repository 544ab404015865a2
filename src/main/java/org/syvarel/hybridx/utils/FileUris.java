package org.syvarel.hybridx.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * Writable content Uris for the camera's output, served by the app's FileProvider
 * (authority: package name + ".fileprovider").
 */
public class FileUris {

    public static Uri createImageUri(Context context, String folder) {
        return createUri(context, Environment.DIRECTORY_PICTURES, folder, "IMG_", ".jpg");
    }

    public static Uri createVideoUri(Context context, String folder) {
        return createUri(context, Environment.DIRECTORY_MOVIES, folder, "VID_", ".mp4");
    }

    private static Uri createUri(Context context, String type, String folder, String prefix, String suffix) {
        File dir = new File(context.getExternalFilesDir(type), folder);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        try {
            File file = File.createTempFile(prefix + System.currentTimeMillis() + "_", suffix, dir);
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IOException e) {
            return null;
        }
    }
}
