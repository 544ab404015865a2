/*
 * Connects web content to the app's local broadcasts. A "send" action turns a JSON action name and
 * data string into a local Intent. A "listen" action registers one receiver for a list of action
 * names, and each matching broadcast is replayed into the page as a DOM event. The
 * LocalBroadcastManager is fetched lazily and cached in localManager. At most one receiver is
 * registered at a time, and stopListening removes it.
 */
package org.syvarel.hybridx.handlers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.syvarel.hybridx.BridgeCallback;

public class BroadcastManager extends BridgeModule {

    /**
     * The single registered receiver, or null when not listening; startListening replaces it and
     * stopListening clears it.
     */
    private BroadcastReceiver receiver;
    private LocalBroadcastManager localManager;

    public BroadcastManager(Activity activity, WebView webView, BridgeCallback listener) {
        super(activity, webView, listener);
    }

    /**
     * A null or empty action is ignored. An empty data string is left out of the Intent, and since
     * optString gives "" for a missing key, a missing "data" also omits the extra.
     */
    private void sendBroadcast(String action, String args) {
        if (action == null || action.isEmpty()) {
            return;
        }
        Intent intent = new Intent(action);
        if (args != null && !args.isEmpty()) {
            intent.putExtra("data", args);
        }
        if (localManager == null) {
            localManager = LocalBroadcastManager.getInstance(activity);
        }
        localManager.sendBroadcast(intent);
    }

    public void stopListening() {
        if (receiver == null) {
            return;
        }
        if (localManager == null) {
            localManager = LocalBroadcastManager.getInstance(activity);
        }
        localManager.unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    public void handleAction(String action, @Nullable JSONObject params) {
        // Both supported actions read their parameters from params, so a null object makes every
        // call a no-op.
        if (params == null) {
            return;
        }
        if ("send".equals(action)) {
            String act = params.optString("action");
            String arg = params.optString("data");
            sendBroadcast(act, arg);
        } else if ("listen".equals(action)) {
            JSONArray actions = params.optJSONArray("actions");
            startListening(actions);
        }
    }

    private void startListening(JSONArray actions) {
        if (actions == null || actions.length() == 0) {
            Log.e("BroadcastManager", "cannot call listen() with empty actions");
            return;
        }
        IntentFilter filter = new IntentFilter();
        // Each entry is read with optString, so a non-string entry is added as its string form and
        // an absent one as an empty string.
        for (int i = 0;i < actions.length();i++) {
            String action = actions.optString(i);
            filter.addAction(action);
        }
        if (localManager == null) {
            localManager = LocalBroadcastManager.getInstance(activity);
        }
        // unregister old
        if (receiver != null) {
            // Unregistering before replacing means a second listen call swaps the action set
            // instead of adding a second receiver.
            localManager.unregisterReceiver(receiver);
            receiver = null;
        }

        receiver = new ActionReceiver();
        localManager.registerReceiver(receiver, filter);
    }

    private void dispatchEvent(String action, String data) {
        if (webView != null) {
            // The page gets a 'native-receive-broadcast' event on window. data is parsed as JSON
            // when possible: the string {"a":1} arrives as an object, while plain text such as
            // hello stays a string.
            String js = "javascript:(function(){" +
                    "var e=document.createEvent('HTMLEvents');" +
                    "e.initEvent('native-receive-broadcast',true,true);e.action=%s;" +
                    "var d=%s;try{e.data=JSON.parse(d);}catch(err){e.data=d;}" +
                    "window.dispatchEvent(e);" +
                    "})()";

            // JSONObject.quote yields a double-quoted, escaped string literal, so the values are
            // embedded in the script as literals; a null value becomes JS null.
            String actionJs = action == null ? "null" : JSONObject.quote(action);
            String dataJs = data == null ? "null" : JSONObject.quote(data);
            String eventJs = String.format(js, actionJs, dataJs);
            webView.evaluateJavascript(eventJs, null);
        }
    }

    @Override
    public String handleQuery(String action, @Nullable JSONObject params) {
        // This module answers no queries; every query returns null.
        return null;
    }

    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Null when the sender added no "data" extra, which dispatchEvent passes on as JS
            // null.
            String data = intent.getStringExtra("data");
            dispatchEvent(action, data);
        }
    }
}
