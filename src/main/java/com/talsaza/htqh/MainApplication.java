/*
 * Initializes the hybrid framework and Countly analytics when the process starts, and ties Countly
 * sessions to activity start and stop. Server addresses and keys are read through AppSettings, so
 * values stored in preferences override the packaged ones.
 */
package com.talsaza.htqh;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.talsaza.htqh.util.AppSettings;

import ly.count.android.sdk.Countly;
import ly.count.android.sdk.CountlyConfig;

import org.syvarel.hybridx.HybridX;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // the hybrid framework: fonts, the preloaded main page, and the hot update server
        HybridX.getInstance().init(this);
        // configure runs after init, and the settings are read on every start, so a changed
        // preference takes effect at the next launch.
        HybridX.getInstance().configure(AppSettings.getString(this, R.string.update_server_url),
                AppSettings.getString(this, R.string.update_app_key),
                AppSettings.getString(this, R.string.update_app_secret));
        // analytics (AnalyticsPlugin records into it)
        Countly.sharedInstance().init(new CountlyConfig(this,
                AppSettings.getString(this, R.string.analytics_app_key),
                AppSettings.getString(this, R.string.analytics_server_url)));
        // Countly sends its queued events inside a session, begun and ended with the app's activities
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Reported for every activity. Android starts the new activity before it stops the
                // old one, so a switch reports B's start before A's stop.
                Countly.sharedInstance().onStart(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Countly.sharedInstance().onStop();
            }

            // The interface requires all of these callbacks; the events below need no reporting.
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
