/*
 * Exposes the methods a WebView page can call on its JavaScript object and passes each call
 * unchanged to the JsBridgeListener given at construction. Only methods marked
 * @JavascriptInterface can be reached from the page. WebView delivers those calls on its own
 * background thread, not the main thread, so the listener must switch threads for any UI work. Two
 * calls, handleCert and startVideo, take a JSON object as a string and hand the listener a string
 * map built by toMap; all other arguments pass through as the page sent them.
 */
package com.beldavia.app.cfmmckh.handle;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 页面的JavaScript对象"jsHandle"：把页面的调用交给JsBridgeListener
 */
public class JSHandle {

    /**
     * Receiver of every page call; each callbackName argument is handed over exactly as the page
     * gave it, and the map parameters come from toMap.
     */
    public interface JsBridgeListener {
        void getDeviceInfo(String callbackName);

        void reloadCache();

        void exitPage();

        void checkNetwork(String callbackName);

        void openUrl(String callbackName, String url);

        void exportLog();

        void saveFile(String displayStr, String name, String callbackName);

        void handleCert(Map<String, String> params);

        void finishActivity();

        void readSecret(String displayStr, String callbackName);

        void saveSecret(String displayStr, String name);

        void reconnectNetwork();

        void openFileChooser();

        void notifyAppVersion(String appversion);

        void openPhotoPicker(String status, int width, int height, String callbackName);

        void openQrScanner(String callbackName);

        void startVideo(Map<String, String> params);
    }

    /**
     * Fixed at construction and used by every bridge method; a null listener would make every page
     * call throw.
     */
    private final JsBridgeListener listener;

    public JSHandle(JsBridgeListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void getDeviceInfo(String callbackName) {
        listener.getDeviceInfo(callbackName);
    }

    @JavascriptInterface
    public void reloadCache() {
        listener.reloadCache();
    }

    @JavascriptInterface
    public void exitPage() {
        listener.exitPage();
    }

    @JavascriptInterface
    public void checkNetwork(String callbackName) {
        listener.checkNetwork(callbackName);
    }

    @JavascriptInterface
    public void openUrl(String callbackName, String url) {
        listener.openUrl(callbackName, url);
    }

    @JavascriptInterface
    public void exportLog() {
        listener.exportLog();
    }

    @JavascriptInterface
    public void saveFile(String displayStr, String name, String callbackName) {
        listener.saveFile(displayStr, name, callbackName);
    }

    /**
     * @param json 页面传来的JSON对象，如{"status":"1","callback":"f","password":"..."}
     */
    @JavascriptInterface
    public void handleCert(String json) {
        // The listener gets an empty map when json is not a JSON object, so it has to treat every
        // key as possibly missing.
        listener.handleCert(toMap(json));
    }

    @JavascriptInterface
    public void finishActivity() {
        listener.finishActivity();
    }

    @JavascriptInterface
    public void readSecret(String displayStr, String callbackName) {
        listener.readSecret(displayStr, callbackName);
    }

    @JavascriptInterface
    public void saveSecret(String displayStr, String name) {
        listener.saveSecret(displayStr, name);
    }

    @JavascriptInterface
    public void reconnectNetwork() {
        listener.reconnectNetwork();
    }

    @JavascriptInterface
    public void openFileChooser() {
        listener.openFileChooser();
    }

    @JavascriptInterface
    public void notifyAppVersion(String appversion) {
        listener.notifyAppVersion(appversion);
    }

    @JavascriptInterface
    public void openPhotoPicker(String status, int width, int height, String callbackName) {
        listener.openPhotoPicker(status, width, height, callbackName);
    }

    @JavascriptInterface
    public void openQrScanner(String callbackName) {
        listener.openQrScanner(callbackName);
    }

    /**
     * @param json 页面传来的JSON对象，如{"status":"0","callback":"f","serverIp":"..."}
     */
    @JavascriptInterface
    public void startVideo(String json) {
        // Like handleCert, this passes an empty map to the listener when the JSON cannot be
        // parsed.
        listener.startVideo(toMap(json));
    }

    // JSON对象的每个成员按字符串取值
    private static Map<String, String> toMap(String json) {
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, object.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }
}
