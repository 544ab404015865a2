package org.syvarel.hybridx.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class FileUtils {

    /**
     * Deletes the file behind a file: or content: Uri; a null Uri is ignored.
     */
    public static void deleteFile(Context context, Uri uri) {
        if (uri == null) {
            return;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            deleteFile(new File(uri.getPath()));
            return;
        }
        try {
            context.getContentResolver().delete(uri, null, null);
        } catch (Exception e) {
            Log.w("FileUtils", "deleteFile() " + uri + ": " + e);
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * Drops a temporary output (such as a crop result) that will not be returned.
     */
    public static void cleanup(Context context, Uri uri) {
        deleteFile(context, uri);
    }
}
