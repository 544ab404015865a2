/*
 * Lets the hybrid page run native plugin classes that it names. The execute action is posted to
 * the web view's UI thread. There the class is loaded by name, instantiated once and cached in the
 * plugins map, then asked to run the action with a JsCallback bound to the page's callback name.
 * The cached instance is reused for every later call with the same class name until destroy calls
 * its destroy method and evicts it; the next execute after that creates a fresh instance.
 */
package org.syvarel.hybridx.handlers;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import java.util.HashMap;

import org.json.JSONObject;
import org.syvarel.hybridx.BridgeCallback;
import org.syvarel.hybridx.webcall.JsCallback;
import org.syvarel.hybridx.webcall.JsHandler;

/**
 * The handler for hybrid page to invoke native (or third-party apps) functions through plugin classes.
 */
public class PluginManager extends BridgeModule {

    private static final String TAG = "PluginManager";

    /**
     * All plugins within current activity.
     */
    private HashMap<String, JsHandler> plugins;

    public PluginManager(Activity activity, WebView webView, BridgeCallback listener) {
        super(activity, webView, listener);
        // Keys are the exact class-name strings sent by the page, so each distinct name gets at
        // most one live instance.
        plugins = new HashMap<>();
    }

    /**
     * Check the current query's method name and execute it.
     * @param methodName - the method name.
     * @param param - the parameters (JSON).
     * @return - the result.
     */
    @Override
    public String handleQuery(String methodName, @Nullable JSONObject param) {
        // No queries are supported; every query returns null.
        return null;
    }

    /**
     * Check the current action's method name and execute it.
     * @param methodName - the method name.
     * @param param - the parameters (JSON).
     */
    @Override
    public void handleAction(String methodName, @Nullable JSONObject param) {
        // Both actions need a param object; without one the call is ignored.
        if (param == null) return;

        if ("execute".equals(methodName)) {
            final String className = param.optString("className");
            final String action = param.optString("action");
            final String params = param.optString("params");
            final String callbackName = param.optString("callback");
            queueExecute(className, action, params, callbackName);
        }
        else if ("destroy".equals(methodName)) {
            final String className = param.optString("className");
            destroyPlugin(className);
        }
    }

    /**
     * Run the plugin with the params.
     * @param className - the plugin's class name.
     * @param action - the action name of the plugin's method.
     * @param params - the params of the plugin's method.
     * @param callbackName - the callback name.
     */
    private void queueExecute(final String className, final String action, final String params, final String callbackName) {
        Log.d(TAG, "execute()");
        webView.post(() -> executePlugin(callbackName, className, action, params));
    }

    /**
     * Run the plugin in current thread.
     * @param callbackName - the callback name.
     * @param className - the plugin's class name.
     * @param action - the action name of the plugin's method.
     * @param params - the params of the plugin's method.
     */
    private void executePlugin(String callbackName, String className, String action, String params) {
        // The callback is built first so that a missing plugin or a failing execute can still
        // report back to the page with a false result.
        JsCallback callback = new JsCallback(activity, webView, callbackName);

        JsHandler handler = null;
        if (plugins.containsKey(className)) {
            handler = plugins.get(className);
        }
        else {
            try {
                // The class is looked up without running its static initializers. It is
                // instantiated only if it implements JsHandler; otherwise handler stays null and
                // the page gets the not-found error. newInstance needs an accessible no-argument
                // constructor, and any failure here is logged and also ends as not-found.
                Class<?> clz = Class.forName(className, false, PluginManager.class.getClassLoader());
                if (JsHandler.class.isAssignableFrom(clz)) {
                    handler = (JsHandler)clz.newInstance();
                    plugins.put(className, handler);
                }
            }
            catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }

        if (handler == null) {
            String errorMsg = String.format("Plugin: %s not found", className);
            Log.e(TAG, errorMsg);
            callback.invokeCallback(false, errorMsg);
            return;
        }

        // A plugin that throws stays cached, and the exception message reaches the page as a false
        // result, such as "Plugin: X execute error: msg".
        try {
            handler.execute(callback, action, params);
        }
        catch (Exception e) {
            String errorMsg = String.format("Plugin: %s execute error: %s", className, e.getMessage());
            Log.e(TAG, errorMsg);
            callback.invokeCallback(false, errorMsg);
        }
    }

    /**
     * Invoke the destroy() method of the plugin.
     * @param className - the plugin's class name.
     */
    private void destroyPlugin(String className) {
        // Destroying an unknown or never-loaded class name does nothing; a known one is destroyed
        // and removed, so a later execute loads a fresh instance.
        if (plugins.containsKey(className)) {
            JsHandler handler = plugins.get(className);
            if (handler != null) {
                handler.destroy();
            }
            plugins.remove(className);
        }
    }
}
