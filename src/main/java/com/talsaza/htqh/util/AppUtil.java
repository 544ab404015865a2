/*
 * Reads the app's version name and its application meta-data from the package manager, returning a
 * fallback instead of throwing when the lookup fails.
 */
package com.talsaza.htqh.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AppUtil {

    /**
     * versionName of this package, or "" when the package manager does not know it.
     */
    public static String getVersionName(Context context) {
        try {
            // versionName itself is null when the manifest sets none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * An int meta-data value of the application element, 0 when absent.
     */
    public static int getMetaDataInt(Application application, String name) {
        Bundle metaData = getMetaData(application);
        // getInt gives 0 both for a missing key and for a value of another type, such as a string.
        return metaData == null ? 0 : metaData.getInt(name);
    }

    /**
     * A meta-data value of the application element as a string, null when absent.
     */
    public static String getMetaDataString(Application application, String name) {
        Bundle metaData = getMetaData(application);
        Object value = metaData == null ? null : metaData.get(name);
        // Any type is turned into text with String.valueOf; for example, integer 5 gives "5" and
        // boolean true gives "true".
        return value == null ? null : String.valueOf(value);
    }

    private static Bundle getMetaData(Application application) {
        try {
            // Without GET_META_DATA, metaData would always be null; a manifest without meta-data
            // entries also gives null.
            ApplicationInfo info = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
