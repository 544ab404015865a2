package com.talsaza.htqh;

import android.app.Application;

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
        HybridX.getInstance().configure(AppSettings.getString(this, R.string.update_server_url),
                AppSettings.getString(this, R.string.update_app_key),
                AppSettings.getString(this, R.string.update_app_secret));
        // analytics (AnalyticsPlugin records into it)
        Countly.sharedInstance().init(new CountlyConfig(this,
                AppSettings.getString(this, R.string.analytics_app_key),
                AppSettings.getString(this, R.string.analytics_server_url)));
    }
}
