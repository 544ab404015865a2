/*
 * Asks a remote server whether newer main and sub versions exist and reports the answer through a
 * callback. checkUpdate validates the config, signs a timestamp and nonce with the app key and
 * secret, builds a GET query, and starts a new thread running requestVersion. requestVersion reads
 * the JSON reply, and parseVersion turns its "main" and "sub" objects into VersionInfo trees. The
 * callback then gets a status code and both results on that worker thread, not on the caller's
 * thread.
 */
package org.syvarel.hybridx.update.check;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.syvarel.hybridx.utils.RandomUtil;
import org.syvarel.hybridx.utils.SignUtil;
import org.syvarel.hybridx.update.model.PackageInfo;
import org.syvarel.hybridx.update.model.ReleaseInfo;
import org.syvarel.hybridx.update.model.UpdateConfig;
import org.syvarel.hybridx.update.model.VersionInfo;

public class UpdateChecker {

    private static final String TAG = "UpdateChecker";

    /**
     * Returns without calling the callback when config is null or any field fails validation. Both
     * version codes must be at least 1, so 0 or a negative code also stops the check.
     */
    public void checkUpdate(final UpdateConfig config, final UpdateCallback callback) {
        if (config == null){
            return;
        }

        final String baseUrl = config.getUrl();
        String appKey = config.getAppKey();
        String secret = config.getSecret();
        final int mainCode = config.getMainCode();
        final int subCode = config.getSubCode();
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(secret) || mainCode<1 || subCode<1) {
            Log.e(TAG, "params can not null ");
            return;
        }

        // The timestamp in milliseconds and the 10-character random nonce go into both the
        // signature and the query, so the server gets every input needed to recompute the
        // signature.
        String timestamp = "" + System.currentTimeMillis();
        String nonce = RandomUtil.randomString(10);

        String signature = SignUtil.sign(appKey, secret, timestamp, nonce);

        final String url = baseUrl + "/v1/versions/latest" + "?app_key=" + appKey + "&timestamp=" + timestamp
                + "&nonce=" + nonce + "&signature=" + signature
                + "&platform=android&main_code=" + mainCode + "&sub_code=" + subCode;

        // Every call starts its own thread. Nothing reuses, limits or cancels these threads, so
        // the network work stays off the calling thread.
        new Thread(()->requestVersion(url, callback)).start();
    }

    private void requestVersion(String url, UpdateCallback callback){
        HttpURLConnection conn = null;
        InputStream is = null;

        VersionInfo mainV = null;
        VersionInfo subV = null;

        // Stays -1 when the request throws, the response is not 200, or the body has no "content"
        // object. This differs from 0, which means "content" was present but held neither version.
        int checkStatus = -1;
        try {
            conn = (HttpURLConnection) (new URL(url)).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int responseCode = conn.getResponseCode();
            Log.i(TAG, "check response.status=" + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();

                byte[] buffer = new byte[1024];
                int length = -1;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Copies the body in 1024-byte chunks until read returns -1 at end of stream.
                while ((length = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, length);
                }
                baos.close();
                // toString decodes with the platform default charset.
                String content = baos.toString();
                JSONObject jsonObject = new JSONObject(content);
                // The server's status and message are only logged; they have no effect on
                // checkStatus.
                int status = jsonObject.optInt("status", 0);
                String message = jsonObject.optString("message", "");
                Log.d(TAG, "status: "+ status + " message: "+message);
                JSONObject contentJson = jsonObject.optJSONObject("content");
                if (contentJson != null) {
                    JSONObject mainVersionJson = contentJson.optJSONObject("main");
                    mainV = parseVersion(mainVersionJson);
                    JSONObject subVersionJson = contentJson.optJSONObject("sub");
                    subV = parseVersion(subVersionJson);

                    // For example, if "main" parses and "sub" is absent, mainV is non-null and
                    // subV null, so the status is 1.
                    if (mainV != null && subV != null){
                        checkStatus = 3;
                    }else if (mainV != null){
                        checkStatus = 1;
                    }else if (subV != null){
                        checkStatus = 2;
                    }else {
                        checkStatus = 0;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Runs once per started request, after the stream and connection are released, even when
        // the check failed.
        if (callback != null){
            callback.onResult(checkStatus, mainV, subV);
        }
    }

    /**
     * Returns null only for a null object. Missing scalar keys fall back to 0 or an empty string,
     * and release and pkg are attached only when their nested objects exist, so getRelease and
     * getPkg may return null.
     */
    private VersionInfo parseVersion(JSONObject versionJson) {
        if (versionJson == null) {
            return null;
        }
        VersionInfo versionInfo = new VersionInfo();
        versionInfo.setId(versionJson.optLong("id"));
        versionInfo.setName(versionJson.optString("name"));
        versionInfo.setType(versionJson.optInt("type"));
        versionInfo.setMode(versionJson.optInt("mode"));
        versionInfo.setMainCode(versionJson.optInt("mainCode"));
        versionInfo.setSubCode(versionJson.optInt("subCode"));
        versionInfo.setDesc(versionJson.optString("desc"));
        JSONObject releaseJson = versionJson.optJSONObject("release");
        if (releaseJson != null) {
            ReleaseInfo releaseInfo = new ReleaseInfo();
            releaseInfo.setId(releaseJson.optLong("id"));
            releaseInfo.setBacklog(releaseJson.optString("backlog"));
            JSONObject packageJson = releaseJson.optJSONObject("pkg");
            if (packageJson != null) {
                PackageInfo packageInfo = new PackageInfo();
                packageInfo.setId(packageJson.optLong("id"));
                packageInfo.setName(packageJson.optString("name"));
                packageInfo.setSize(packageJson.optLong("size"));
                releaseInfo.setPkg(packageInfo);
            }
            versionInfo.setRelease(releaseInfo);
        }

        return versionInfo;
    }

    public interface UpdateCallback{
        /**
         * 检测结果回调
         * @param status 0-没有更新 1-有master版升级 2-有slave版升级 3-两个版本都有升级
         * @param mainV master版升级信息
         * @param subV slave版升级信息
         */
        void onResult(int status, VersionInfo mainV, VersionInfo subV);
    }
}
