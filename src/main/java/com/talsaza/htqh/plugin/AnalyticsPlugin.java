/*
 * Passes JavaScript calls on to Countly analytics. The action name becomes the event key, and
 * optional JSON parameters become the event's segmentation map; every event is recorded with a
 * count of one.
 */
package com.talsaza.htqh.plugin;

import android.util.Log;

import com.talsaza.htqh.util.JsonUtil;
import com.talsaza.htqh.util.StringUtil;

import java.util.HashMap;

import ly.count.android.sdk.Countly;

import org.syvarel.hybridx.webcall.JsHandler;
import org.syvarel.hybridx.webcall.JsCallback;

public class AnalyticsPlugin implements JsHandler {
    private static final String TAG = "AnalyticsPlugin";

    @Override
    public void execute(JsCallback callback, String action, String parameters) {
        // When StringUtil rejects the action, nothing is recorded and the callback is never
        // invoked.
        if (StringUtil.isInvalid(action)) {
            return;
        }

        if (StringUtil.isValid(parameters)) {
            @SuppressWarnings("unchecked")
            HashMap segments = JsonUtil.fromJson(parameters, HashMap.class);
            Countly.sharedInstance().recordEvent(action, segments, 1);
        } else {
            Countly.sharedInstance().recordEvent(action, 1);
        }
    }

    @Override
    public void destroy() {
        Log.i(TAG, "destroy.");
    }
}
