/*
 * Reports connectivity to web content as a number: 0 with no available active network, 2 for Wi-Fi
 * and 1 for any other type. getStatus returns that number as a string query. listen registers a
 * connectivity-change receiver that pushes the same number to the page as a window event, until
 * unregister removes it.
 */
package org.syvarel.hybridx.handlers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import java.util.Locale;

import org.json.JSONObject;
import org.syvarel.hybridx.BridgeCallback;

/**
 * 处理网络状态变更相关事宜
 */
public class NetworkManager extends BridgeModule {

    private BroadcastReceiver receiver;

    public NetworkManager(Activity activity, WebView webView, BridgeCallback listener) {
        super(activity, webView, listener);
    }

    private void registerReceiver() {
        // A repeat listen is a no-op while a receiver exists, so this module never registers two
        // at once.
        if (receiver != null) {
            return;
        }
        receiver = new NetworkReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        activity.registerReceiver(receiver, filter);
    }

    private void notifyStatusChange() {
        int state = currentNetworkType();
        if (webView != null) {
            // Locale.US keeps %d in ASCII digits. The page reads the value as e.status on a
            // 'native-network-statuschange' event.
            String eventJs = String.format(Locale.US,
                    "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-network-statuschange',true,true);e.status=%d;window.dispatchEvent(e);})()",
                    state);
            webView.evaluateJavascript(eventJs, null);
        }
    }

    public void unregister() {
        if (receiver == null) {
            return;
        }
        // Clearing receiver after unregistering lets a later listen register again.
        activity.unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    public void handleAction(String action, @Nullable JSONObject params) {
        if ("listen".equals(action)) {
            registerReceiver();
        }
    }

    @Override
    public String handleQuery(String action, @Nullable JSONObject params) {
        if ("getStatus".equals(action)) {
            // For example, an active Wi-Fi connection returns "2".
            return "" + currentNetworkType();
        }
        return null;
    }

    private int currentNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            // An active network that is not available counts the same as no network and yields 0.
            if (info != null && info.isAvailable()) {
                int state;
                // WIFI
                if (ConnectivityManager.TYPE_WIFI == info.getType()) {
                    state = 2;
                } else {
                    state = 1;
                }
                return state;
            }
        }
        return 0;
    }

    private class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("NetworkManager", "Network status changed.");
            notifyStatusChange();
        }
    }
}
