/*
 * Base type for bridge modules serving web content. Subclasses get the host activity, web view and
 * a callback. Fire-and-forget requests go to handleAction and value-returning requests to
 * handleQuery.
 */
package org.syvarel.hybridx.handlers;

import android.app.Activity;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import org.json.JSONObject;
import org.syvarel.hybridx.BridgeCallback;

public abstract class BridgeModule {
    protected Activity activity;
    protected WebView webView;
    protected BridgeCallback listener;

    public BridgeModule(Activity activity, WebView webView, BridgeCallback listener) {
        this.activity = activity;
        this.webView = webView;
        this.listener = listener;
    }

    /**
     * Nulls all three references, so subclass code that runs after this must tolerate null fields.
     */
    public void release() {
        activity = null;
        webView = null;
        listener = null;
    }

    abstract public void handleAction(String action, @Nullable JSONObject param);

    abstract public String handleQuery(String action, @Nullable JSONObject param);

}
