package com.talsaza.htqh;

import android.app.Application;

import com.talsaza.htqh.util.AppSettings;

import ly.count.android.sdk.Countly;
import ly.count.android.sdk.CountlyConfig;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // analytics (AnalyticsPlugin records into it)
        Countly.sharedInstance().init(new CountlyConfig(this,
                AppSettings.getString(this, R.string.analytics_app_key),
                AppSettings.getString(this, R.string.analytics_server_url)));
    }
}
