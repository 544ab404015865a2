/*
 * Gathers device identification and returns it to the web page as JSON. execute checks the
 * required network, phone and location permissions. With all of them granted, CollectInfoTask
 * collects data off the main thread, then replies with a DeepSupervise of IP, MAC and the Base64
 * result. Without them, execute replies "noPermissions" and asks the user. onCompleted, the
 * UserApi.Listener callback, builds the same reply from the cert it receives. Both paths share the
 * callback and activity fields, which hold the values from the latest execute call.
 */
package com.talsaza.htqh.plugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.talsaza.htqh.bean.DeepSupervise;
import com.talsaza.htqh.util.IpUtil;
import com.talsaza.htqh.util.JsonUtil;
import com.talsaza.htqh.util.MacUtil;
import com.sfit.ctp.info.a_2;

import org.syvarel.deepsupervise.UserApi;
import org.syvarel.hybridx.webcall.JsHandler;
import org.syvarel.hybridx.webcall.JsCallback;

import pub.devrel.easypermissions.EasyPermissions;

public class DeepSupervisePlugin implements UserApi.Listener, JsHandler {
    private static final String TAG = "DeepSupervisePlugin";
    private JsCallback callback;
    private Activity activity;

    @Override
    public void execute(JsCallback callback, String action, String params) {
        // These are stored because the task and the listener callbacks run later and must reply to
        // this call's page. A newer execute overwrites them.
        this.callback = callback;
        activity = callback.getActivity();

        String[] perms;
        // READ_PHONE_NUMBERS exists only from API 26 (O), so it is requested only there.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            perms = new String[]{
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
        } else {
            perms = new String[]{
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_PHONE_NUMBERS,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
        }

        if (EasyPermissions.hasPermissions(activity, perms)) {
            new CollectInfoTask().execute();
        } else {
            // The failure is sent before the permission dialog appears, so this reply never waits
            // for the user's choice.
            callback.invokeCallback(false, "noPermissions");

            String rationale = "应用需要访问您的设备信息以便进行穿透式监管信息采集";
            // Request code 112 identifies this request in the activity's permission result.
            EasyPermissions.requestPermissions(
                    activity,
                    rationale,
                    112,
                    perms
            );
        }
    }

    @Override
    public void destroy() {
        Log.i(TAG, "destroy.");
    }

    @Override
    public void onPrepared(int status, String cert) {
        Log.i(TAG, "PREPARE: status= " + status + ", cert= " + cert);
    }

    @Override
    public void onCompleted(int status, String cert) {
        Log.i(TAG, "onCompleted: status= " + status + ", cert= " + cert);

        // This gives the same reply shape as CollectInfoTask, except that the collected info is
        // the cert passed to this listener.
        String ip = IpUtil.getIpAddress(activity);
        String mac = MacUtil.getMacAddress(ip);
        DeepSupervise deepSupervise = new DeepSupervise(ip, mac, cert);
        callback.invokeCallback(true, JsonUtil.toJson(deepSupervise));
    }

    @SuppressLint("StaticFieldLeak")
    private class CollectInfoTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Runs on a worker thread. The bytes are Base64-encoded with NO_WRAP so the value
            // stays a single-line JSON string.
            return Base64.encodeToString(a_2.a(activity), Base64.NO_WRAP);
        }

        @Override
        protected void onPostExecute(String collectInfo) {
            // onPostExecute runs on the main thread, so the callback is invoked from there.
            reportCollectInfo(collectInfo);
        }

        protected void reportCollectInfo(String collectInfo) {
            String ip = IpUtil.getIpAddress(activity);
            // The MAC lookup is keyed by the IP address just found.
            String mac = MacUtil.getMacAddress(ip);
            DeepSupervise deepSupervise = new DeepSupervise(ip, mac, collectInfo);

            callback.invokeCallback(true, JsonUtil.toJson(deepSupervise));
        }
    }
}
