/*
 * Checks at call time whether READ_EXTERNAL_STORAGE is granted and answers true only for
 * PERMISSION_GRANTED; it never requests the permission itself.
 */
package org.syvarel.hybridx.views.picker.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionUtil {

    /**
     * Whether the media can be read: the permission MediaPickActivity asks for first.
     */
    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
