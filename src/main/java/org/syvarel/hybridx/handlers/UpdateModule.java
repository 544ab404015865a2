/*
 * Lets web page script ask for an update check and receive the result as JSON. handleAction stores
 * the callback name and starts the check through the UpdateManager singleton. When the result
 * arrives, notifyUpdateCheck turns both version records into JSON and posts a script to the UI
 * thread that calls the callback once.
 */
package org.syvarel.hybridx.handlers;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.BridgeCallback;
import org.syvarel.hybridx.update.UpdateManager;
import org.syvarel.hybridx.update.model.PackageInfo;
import org.syvarel.hybridx.update.model.ReleaseInfo;
import org.syvarel.hybridx.update.model.VersionInfo;

public class UpdateModule extends BridgeModule {

    /**
     * Only the latest callback is kept; a second check started before the first result arrives
     * sends both results to the newer name.
     */
    private String callbackName;

    public UpdateModule(Activity activity, WebView webView, BridgeCallback listener) {
        super(activity, webView, listener);
    }

    @Override
    public void handleAction(String command, @Nullable JSONObject msg) {

        if (null == msg)
            return;

        if ("check".equals(command)) {
            callbackName = msg.optString("callback");
            UpdateManager.getInstance().checkUpdate(this::notifyUpdateCheck);
        }
    }

    @Override
    public String handleQuery(String command, @Nullable JSONObject msg) {
        return null;
    }

    /**
     * Receives whether an update exists, plus the remote and local versions. Either version may be
     * null.
     */
    private void notifyUpdateCheck(boolean hasUpdate, VersionInfo remote, VersionInfo local) {
        if (null == callbackName || callbackName.isEmpty())
            return;

        String remoteJson = toJson(remote);
        String localJson = toJson(local);

        // %b writes true or false, and the two JSON texts are inserted as object literals. A
        // result might look like cb(true,{...},null).
        String jsEvaluate = String.format("javascript:(function(){if(typeof %s ==='function'){%s(%b,%s,%s);%s=undefined;}})();",
                callbackName, callbackName, hasUpdate, remoteJson, localJson, callbackName);

        // The script is built here but evaluated through post, so it always runs on the UI thread.
        webView.post(() -> evaluateScript(jsEvaluate));
    }

    private void evaluateScript(final String script) {
        webView.evaluateJavascript(script, null);
    }

    private String toJson(VersionInfo info) {
        // Returns the literal text null, so the script receives a JavaScript null rather than an
        // empty object.
        if (null == info)
            return "null";

        JSONObject json = new JSONObject();
        try {
            json.put("id", info.getId());
            json.put("name", info.getName());
            json.put("desc", info.getDesc());
            json.put("mode", info.getMode());
            json.put("type", info.getType());
            json.put("mainCode", info.getMainCode());
            json.put("subCode", info.getSubCode());

            ReleaseInfo remoteRelease = info.getRelease();
            if (null != remoteRelease) {
                JSONObject jsonRelease = new JSONObject();
                jsonRelease.put("id", remoteRelease.getId());
                jsonRelease.put("backlog", remoteRelease.getBacklog());

                PackageInfo remotePackage = remoteRelease.getPkg();
                if (null != remotePackage) {
                    JSONObject jsonPackage = new JSONObject();
                    jsonPackage.put("id", remotePackage.getId());
                    jsonPackage.put("name", remotePackage.getName());
                    jsonPackage.put("size", remotePackage.getSize());
                    jsonRelease.put("pkg", jsonPackage);
                }

                json.put("release", jsonRelease);
            }

        } catch (JSONException e) {
            // If a put fails, the error is logged and the fields added so far are still returned.
            Log.e("UpdateManager", e.getMessage(), e);
        }

        return json.toString();
    }
}
