package org.syvarel.hybridx;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.handlers.BridgeModule;
import org.syvarel.hybridx.handlers.BroadcastManager;
import org.syvarel.hybridx.handlers.ClipboardHandler;
import org.syvarel.hybridx.handlers.DialogModule;
import org.syvarel.hybridx.handlers.LocationModule;
import org.syvarel.hybridx.handlers.NetworkManager;
import org.syvarel.hybridx.handlers.PageManager;
import org.syvarel.hybridx.handlers.PluginManager;
import org.syvarel.hybridx.handlers.SecurityManager;
import org.syvarel.hybridx.handlers.StorageManager;
import org.syvarel.hybridx.handlers.TopBarManager;
import org.syvarel.hybridx.handlers.UpdateModule;

/**
 * Bridge between JavaScript API and native Android modules.
 * Provides the JavaScript interface for communication between WebView and native handlers,
 * routing messages to appropriate handlers via lazy initialization.
 *
 * This class acts as the central communication hub for all JavaScript-to-Native operations
 * and Native-to-JavaScript event notifications.
 */
public class HybridViewBridge {

    /**
     * Keyed by the JavaScript target name and filled on first use. The page's messages reach it on
     * the WebView's bridge thread and the host on the main thread, so every access holds this
     * bridge's lock. destroy() sets it to null; a message that arrives later finds no handler.
     */
    private Map<String, BridgeModule> handlers;

    private Activity activity;
    private WebView webView;
    private BridgeCallback callback;

    /**
     * Creates a new HybridViewBridge.
     *
     * @param activity The host Activity for context
     * @param webView The WebView for JavaScript evaluation
     * @param callback Callback interface for Activity operations
     */
    public HybridViewBridge(Activity activity, WebView webView, BridgeCallback callback) {
        this.activity = activity;
        this.webView = webView;
        this.callback = callback;
        this.handlers = new HashMap<>();  // Must initialize before getOrCreateHandler()
    }

    /**
     * Lazily creates and caches handlers for each module category.
     *
     * @param category The module category
     * @return The handler instance, or null if category unknown
     */
    private synchronized BridgeModule getOrCreateHandler(String category) {
        // One handler per category per bridge. Any state a handler holds lives until destroy()
        // releases it.
        if (handlers == null) {
            return null;
        }
        BridgeModule handler = handlers.get(category);
        if(handler == null) {
            // The category strings are the target names the page passes in. Some map to
            // differently named classes, e.g. "device" to ClipboardHandler and "widget" to
            // DialogModule.
            if("page".equals(category)) {
                handler = new PageManager(activity, webView, callback);
            }
            else if("widget".equals(category)) {
                handler = new DialogModule(activity, webView, callback);
            }
            else if("topbar".equals(category)) {
                handler = new TopBarManager(activity, webView, callback);
            }
            else if("device".equals(category)) {
                handler = new ClipboardHandler(activity, webView, callback);
            }
            else if("broadcast".equals(category)) {
                handler = new BroadcastManager(activity, webView, callback);
            }
            else if("plugin".equals(category)) {
                handler = new PluginManager(activity, webView, callback);
            }
            else if("storage".equals(category)) {
                handler = new StorageManager(activity, webView, callback);
            }
            else if("location".equals(category)) {
                handler = new LocationModule(activity, webView, callback);
            }
            else if("network".equals(category)) {
                handler = new NetworkManager(activity, webView, callback);
            }
            else if("security".equals(category)) {
                handler = new SecurityManager(activity, webView, callback);
            }
            else if("update".equals(category)) {
                handler = new UpdateModule(activity, webView, callback);
            }

            // Unknown categories are not cached, so each call with one re-runs the chain and gets
            // null.
            if(handler != null) {
                handlers.put(category, handler);
            }
        }

        return handler;
    }

    /**
     * JavaScript→Native async bridge called via JavaScript interface.
     * Routes messages to appropriate handlers based on target.
     * Fire-and-forget: returns immediately, no return value.
     *
     * @param target JavaScript interface target (e.g., "page")
     * @param action Action name to execute
     * @param paramsJson JSON string of action parameters
     */
    @JavascriptInterface
    public void postAsyncMessage(final String target, final String action, String paramsJson) {
        // A missing target or action is dropped silently, and nothing is reported back to
        // JavaScript.
        if (target == null || target.isEmpty() || action == null || action.isEmpty()) {
            return;
        }


        // @JavascriptInterface methods run on a WebView background thread, not the main thread.
        // Handlers are created and called on that thread.
        BridgeModule handler = getOrCreateHandler(target);
        if (handler == null) {
            return;
        }

        // Invalid JSON is only logged, and the handler still runs with null params. Handlers must
        // therefore accept null here, as they must for missing params.
        JSONObject params = null;
        if (paramsJson != null && !paramsJson.isEmpty()) {
            try {
                params = new JSONObject(paramsJson);
            } catch (JSONException ex) {
                Log.d("HybridViewBridge", "postAsyncMessage() parse params error: " + ex.getMessage());
            }
        }

        // Nothing is returned to the page. Any reply has to come from the handler itself, e.g.
        // through the notify methods.
        handler.handleAction(action, params);
    }

    /**
     * JavaScript→Native sync bridge called via JavaScript interface.
     * Routes messages to appropriate handlers based on target
     * and returns the handler's result.
     *
     * @param target JavaScript interface target (e.g., "page")
     * @param action Action name to execute
     * @param paramsJson JSON string of action parameters
     * @return The handler's result, or null if target or action is missing or the target is unknown
     */
    @JavascriptInterface
    public String postSyncMessage(final String target, final String action, String paramsJson) {
        if (target == null || target.isEmpty() || action == null || action.isEmpty()) {
            return null;
        }


        BridgeModule handler = getOrCreateHandler(target);
        if (handler == null) {
            return null;
        }

        JSONObject params = null;
        if (paramsJson != null && !paramsJson.isEmpty()) {
            try {
                params = new JSONObject(paramsJson);
            } catch (JSONException ex) {
                Log.d("HybridViewBridge", "postSyncMessage() parse params error: " + ex.getMessage());
            }
        }


        // The page receives this string directly, or null for an unknown target. Parse failures
        // also reach the handler as null params.
        return handler.handleQuery(action, params);
    }

    /**
     * Called from JavaScript when back button is pressed.
     * Invokes the back button callback to handle navigation.
     */
    @JavascriptInterface
    public void __back_pressed() {
        // callback is null after destroy(), so a late call from the page is ignored.
        if(callback != null) {
            callback.handleBackPressed();
        }
    }

    /**
     * Gets the {@link TopBarManager} instance.
     *
     * @return The TopBarManager instance, or null if not initialized
     */
    public synchronized TopBarManager getTopbarHandler() {
        // Returns only a handler the page has already created through the "topbar" target and
        // never creates one. The cast holds because only TopBarManager is stored under that key.
        BridgeModule m = handlers.get("topbar");
        if(m == null) {
            return null;
        }
        return (TopBarManager) m;
    }

    /**
     * Same rules as getTopbarHandler: it returns only an already created handler, and only
     * NetworkManager is stored under "network".
     */
    public synchronized NetworkManager getNetworkHandler() {
        BridgeModule m = handlers.get("network");
        if(m == null) {
            return null;
        }
        return (NetworkManager) m;
    }

    /**
     * Only SecurityManager is stored under "security". Returns null until the page has used that
     * target.
     */
    public synchronized SecurityManager getSecurityHandler() {
        BridgeModule m = handlers.get("security");
        if(m == null) {
            return null;
        }
        return (SecurityManager) m;
    }
    /**
     * Only BroadcastManager is stored under "broadcast". Returns null until the page has used that
     * target.
     */
    public synchronized BroadcastManager getBroadcastHandler() {
        BridgeModule m = handlers.get("broadcast");
        if(m == null) {
            return null;
        }
        return (BroadcastManager) m;
    }
    /**
     * Notifies JavaScript when device orientation changes.
     *
     * @param orientation New orientation
     */
    public void notifyOrientationChanged(int orientation) {
        if(webView == null) {
            return;
        }

        // Locale.US keeps %d as ASCII digits whatever the device locale is. Otherwise the injected
        // script could contain non-ASCII digits and fail to parse. The event bubbles and is
        // cancelable (both initEvent flags true).
        String js = String.format(Locale.US, "javascript:(function(){"
                + "var e=document.createEvent('HTMLEvents');"
                + "e.initEvent('native-page-orientationchange',true,true);"
                + "e.orientation=%d;"
                + "window.dispatchEvent(e);"
                + "})()", orientation);
        webView.evaluateJavascript(js, null);
    }

    /**
     * Escapes a value for use inside a single-quoted JavaScript string literal.
     *
     * @param value The raw value (may be null)
     * @return The escaped value, or null if value is null
     */
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are replaced first, so the backslashes added by the later replacements are
        // not doubled again. Example: a'b becomes a\'b. Only single quotes are escaped because the
        // values are placed inside single-quoted literals. U+2028 and U+2029 are escaped because
        // they can end a JavaScript string literal.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * Notifies JavaScript of page execution result.
     *
     * @param requestCode Request code identifying the page request
     * @param completed Whether the page completed
     * @param data Return data
     * @param extras Return extras
     */
    public void notifyPageResult(int requestCode, boolean completed, String data, String extras) {
        if(webView == null) {
            return;
        }

        // %b prints true or false. A null data or extras is formatted as the text "null", so the
        // page receives the string 'null', not a JavaScript null.
        String js = String.format(Locale.US, "javascript:(function(){"
                + "var e=document.createEvent('HTMLEvents');"
                + "e.initEvent('native-page-result',true,true);"
                + "e.requestCode=%d;"
                + "e.completed=%b;"
                + "e.data='%s';"
                + "e.extras='%s';"
                + "window.dispatchEvent(e);"
                + "})()", requestCode, completed, escapeJsString(data), escapeJsString(extras));
        webView.evaluateJavascript(js, null);
    }

    /**
     * Notifies JavaScript of a user event.
     *
     * @param name Event name
     * @param data Event data
     */
    public void notifyUserEvent(String name, String data) {
        if(webView == null) {
            return;
        }

        // As with page results, a null name or data reaches the page as the string 'null'.
        String js = String.format(Locale.US, "javascript:(function(){"
                + "var e=document.createEvent('HTMLEvents');"
                + "e.initEvent('native-page-userevent',true,true);"
                + "e.name='%s';"
                + "e.data='%s';"
                + "window.dispatchEvent(e);"
                + "})()", escapeJsString(name), escapeJsString(data));
        webView.evaluateJavascript(js, null);
    }

    /**
     * Notifies JavaScript when a top bar title tab is clicked.
     *
     * @param index Zero-based index of clicked option
     */
    public void notifyTopbarTitleTabChanged(int index) {
        if(webView == null) {
            return;
        }

        String js = String.format(Locale.US, "javascript:(function(){"
                + "var e=document.createEvent('HTMLEvents');"
                + "e.initEvent('native-topbar-titletabchange',true,true);"
                + "e.index=%d;"
                + "window.dispatchEvent(e);"
                + "})()", index);
        webView.evaluateJavascript(js, null);
    }

    /**
     * Notifies JavaScript when a top bar title option is clicked.
     *
     * @param index Zero-based index of clicked option
     */
    public void notifyTopbarTitleOptionChanged(int index) {
        if(webView == null) {
            return;
        }

        String js = String.format(Locale.US, "javascript:(function(){"
                + "var e=document.createEvent('HTMLEvents');"
                + "e.initEvent('native-topbar-titleoptionchange',true,true);"
                + "e.index=%d;"
                + "window.dispatchEvent(e);"
                + "})()", index);
        webView.evaluateJavascript(js, null);
    }

    /**
     * Notifies JavaScript when page becomes active.
     */
    public void notifyPageActive() {
        // Logging happens before the webView check, so calls made after destroy() are still
        // logged.
        Log.d("HybridViewBridge", "onPageActive()");

        if(webView == null) {
            return;
        }

        String js = "javascript:(function(){"
                + "var e=document.createEvent('HTMLEvents');"
                + "e.initEvent('native-page-active',true,true);"
                + "window.dispatchEvent(e);"
                + "})()";
        webView.evaluateJavascript(js, null);
    }

    /**
     * Notifies JavaScript when page becomes inactive.
     */
    public void notifyPageInactive() {
        Log.d("HybridViewBridge", "onPageInactive()");

        if(webView == null) {
            return;
        }

        String js = "javascript:(function(){"
                + "var e=document.createEvent('HTMLEvents');"
                + "e.initEvent('native-page-inactive',true,true);"
                + "window.dispatchEvent(e);"
                + "})()";
        webView.evaluateJavascript(js, null);
    }

    /**
     * Notifies JavaScript when page is about to close.
     */
    public void notifyPageClose() {
        Log.d("HybridViewBridge", "onPageClose()");

        if(webView == null) {
            return;
        }

        String js = "javascript:(function(){"
                + "var e=document.createEvent('HTMLEvents');"
                + "e.initEvent('native-page-close',true,true);"
                + "window.dispatchEvent(e);"
                + "})()";
        webView.evaluateJavascript(js, null);
    }

    /**
     * Notifies JavaScript when page refresh is requested.
     */
    public void notifyPageRefresh() {
        Log.d("HybridViewBridge", "onPageRefresh()");

        if(webView == null) {
            return;
        }

        String js = "javascript:(function(){"
                + "var e=document.createEvent('HTMLEvents');"
                + "e.initEvent('native-page-refresh',true,true);"
                + "window.dispatchEvent(e);"
                + "})()";
        webView.evaluateJavascript(js, null);
    }

    /**
     * Notifies JavaScript when user requests to load more data.
     */
    public void notifyPageLoadMore() {
        Log.d("HybridViewBridge", "onPageLoadMore()");

        if(webView == null) {
            return;
        }

        String js = "javascript:(function(){"
                + "var e=document.createEvent('HTMLEvents');"
                + "e.initEvent('native-page-loadmore',true,true);"
                + "window.dispatchEvent(e);"
                + "})()";
        webView.evaluateJavascript(js, null);
    }

    /**
     * Notifies JavaScript when device's back button is pressed.
     * Dispatches a cancelable event; if no listener cancels it,
     * JavaScript calls back into {@link #__back_pressed()}.
     */
    public void notifyDeviceBackPress() {
        if(webView == null) {
            return;
        }

        // dispatchEvent returns false only when a listener calls preventDefault(). Otherwise
        // native back handling runs through __back_pressed. This relies on the bridge being
        // exposed to the page as window.HybridX.
        String js = "javascript:(function(){"
                + "var e=document.createEvent('HTMLEvents');"
                + "e.initEvent('native-device-backpress',true,true);"
                + "var handled=!window.dispatchEvent(e);"
                + "if(!handled){window.HybridX.__back_pressed();}"
                + "})()";

        webView.evaluateJavascript(js, null);
    }

    /**
     * Cleans up all resources and clears references.
     * Releases all handlers, clears the handler map, and nullifies all references.
     */
    public synchronized void destroy() {
        // Each handler is released before the map is cleared, so a handler created for this bridge
        // is released exactly once.
        for(BridgeModule h : handlers.values()) {
            if(h != null) {
                h.release();
            }
        }

        handlers.clear();
        // From here on, the notify methods and __back_pressed return early, and messages find no
        // handler. The get*Handler methods must no longer be called.
        handlers = null;

        activity = null;
        webView = null;
        callback = null;
    }

}
