/*
 * Bound service that starts one signed package download at a time and hands it to a DownloadTask.
 * A client binds, gets the instance through DownloadBinder.getService, then calls startDownload
 * with a type, package id, config and listener. The service keeps only the current task; it builds
 * the request URL and the save directory, and the task reports back through the listener.
 */
package org.syvarel.hybridx.update.download;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;

import org.syvarel.hybridx.utils.FileUtils;
import org.syvarel.hybridx.utils.RandomUtil;
import org.syvarel.hybridx.utils.SignUtil;
import org.syvarel.hybridx.update.model.UpdateConfig;

public class DownloadService extends Service {
    /**
     * The only task tracked; startDownload creates a new one only when this is null or finished.
     */
    private DownloadTask downloadTask;


    public void startDownload(int downType, long packageId, UpdateConfig config, DownloadListener listener) {
        // One download at a time; a finished one makes room for the next.
        if (downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        // config must be non-null, and all three values must be non-empty or the call logs and
        // returns without downloading.
        String baseUrl = config.getUrl();
        String appKey = config.getAppKey();
        String appSecret = config.getSecret();

        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            Log.e("DownloadService", "baseUrl 、appkey and appsecret can not null ");
            return;
        }
        // Type 1 saves under the files dir and type 0 under the cache dir. Any other type leaves
        // this empty, and the task then skips the download and reports failure.
        String savePath = "";
        //内部存储 不需要权限
        if (downType == 1) {
            savePath = getFilesDir().getAbsolutePath() + File.separator + "hybridx";

        } else if (downType == 0) {
            savePath = getCacheDir().getAbsolutePath() + File.separator + "hybridx";
            // Wiping the cache folder first means each type 0 download starts from an empty
            // directory.
            FileUtils.deleteFile(new File(savePath));
        } else {
            Log.e("DownloadService", "downType error =" + downType);
        }
        // Fresh timestamp and nonce per call. For packageId 42 the URL becomes
        // baseUrl/v1/packages/42?app_key=..&timestamp=..&nonce=..&signature=.., with the signature
        // from SignUtil over key, secret, timestamp and nonce. The secret is not put in the URL;
        // it goes to the task for verifying the response.
        String timestamp = System.currentTimeMillis() + "";
        String nonce = RandomUtil.randomString(10);
        String finalUrl = baseUrl + "/v1/packages/" + packageId
                + "?app_key=" + appKey
                + "&timestamp=" + timestamp
                + "&nonce=" + nonce
                + "&signature=" + SignUtil.sign(appKey, appSecret, timestamp, nonce);
        downloadTask = new DownloadTask(appSecret,downType,savePath, listener);
        // The network work runs in doInBackground off the main thread; progress and result
        // callbacks arrive on the main thread.
        downloadTask.execute(finalUrl);
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, and every binder exposes this same service instance.
        return new DownloadBinder();
    }


    public class DownloadBinder extends Binder {

        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
