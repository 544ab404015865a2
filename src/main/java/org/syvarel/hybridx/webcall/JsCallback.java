/*
 * Holds the activity, the WebView and the function name a page gave with a call, so a result
 * computed later can be sent back to that page.
 */
package org.syvarel.hybridx.webcall;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Answers a page's named JavaScript function: name(success, data).
 */
public class JsCallback {
    private final Activity activity;
    private final WebView webView;
    private final String callbackName;

    public JsCallback(Activity activity, WebView webView, String callbackName) {
        this.activity = activity;
        this.webView = webView;
        this.callbackName = callbackName;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Calls the page's function with the two values. Safe from any thread: the script runs on the
     * WebView's thread. Nothing happens when the page gave no callback name.
     *
     * @param success whether the action succeeded
     * @param data    the result or the error message, passed as a quoted string
     */
    public void invokeCallback(boolean success, String data) {
        if (callbackName == null || callbackName.isEmpty() || webView == null) {
            return;
        }
        // JSONObject.quote escapes data into a JavaScript string literal; with name cb, true and
        // ok, the script is cb(true,"ok").
        final String js = callbackName + "(" + success + "," + JSONObject.quote(data) + ")";
        // evaluateJavascript gets no result callback, so whatever the page's function returns is
        // ignored.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }
}
