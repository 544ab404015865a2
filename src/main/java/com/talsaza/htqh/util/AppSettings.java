/*
 * Reads a string setting by resource ID, preferring a value stored in preferences under the
 * resource's entry name.
 */
package com.talsaza.htqh.util;

import android.content.Context;

/**
 * The app's settings. Each one ships in res/values/settings.xml; a value stored under the same
 * name in the shared preferences "app_settings" takes its place, which is how a run on a
 * developer's machine points the servers at local stand-ins.
 */
public class AppSettings {
    public static final String PREFERENCES = "app_settings";

    public static String getString(Context context, int resId) {
        // Example: R.string.update_server_url has the entry name update_server_url, and that is
        // the preference key looked up.
        String name = context.getResources().getResourceEntryName(resId);
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(name, context.getString(resId));
    }
}
