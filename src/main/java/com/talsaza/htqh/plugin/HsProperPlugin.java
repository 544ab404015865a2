/*
 * Uploads identity-card photos and a video to Alibaba Cloud OSS for the web page. execute parses
 * the JSON parameters into HsProper and starts a background thread. That thread first fetches
 * temporary STS credentials from the given server URL, then puts each needed file under a
 * per-user, per-timestamp key. The state value picks the files: S3 skips the card photos, S2 skips
 * the video, and any other value uploads all three. The generated keys are kept in fields so
 * reportUploadResult can return them as JSON; any failure reports "上传失败" instead.
 */
package com.talsaza.htqh.plugin;

import android.util.Log;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.talsaza.htqh.R;
import com.talsaza.htqh.bean.HsProper;
import com.talsaza.htqh.util.AppSettings;
import com.talsaza.htqh.util.JsonUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.syvarel.hybridx.webcall.JsHandler;
import org.syvarel.hybridx.webcall.JsCallback;

public class HsProperPlugin implements JsHandler {
    private static final String TAG = "HsProperPlugin";
    private JsCallback callback;
    private String cardFrontKey;
    private String cardBackKey;
    private String videoKey;


    @Override
    public void execute(JsCallback callback, String action, String parameters){
        // Kept in a field because the upload thread and createOssClient use it after execute
        // returns.
        this.callback = callback;
        HsProper proper = JsonUtil.fromJson(parameters, HsProper.class);
        String state = proper.getState();
        uploadFiles(proper, state);
    }

    @Override
    public void destroy() {
        Log.i(TAG, "destroy.");
    }

    private void uploadFiles(HsProper proper, String state){
        // The network calls run in a new Thread rather than the main thread, so every callback in
        // this method is invoked from that thread.
        new Thread(){
            @Override
            public void run() {
                super.run();
                OSSClient ossclient = createOssClient(proper.getServerUrl());
                // Null means fetching the credentials or building the client failed;
                // createOssClient has already printed the cause.
                if (ossclient == null){
                    callback.invokeCallback(false, "上传失败");
                    return;
                }

                final String bucketName = "sample-upload-bucket";
                String userId = proper.getUserId();
                String objectKeyPrefix = "hsProper/" + userId + "/";
                String cardFrontPath = proper.getCardFrontPath();
                String cardBackPath = proper.getCardBackPath();
                String videoPath = proper.getVideoPath();

                long currentTimeMillis = System.currentTimeMillis();
                // One timestamp is shared by the three keys of a call. For example, user u7 at
                // millisecond time 123 gives hsProper/u7/123/cardFront.jpg,
                // hsProper/u7/123/cardBack.jpg and hsProper/u7/123/properVideo.mp4.
                cardFrontKey = objectKeyPrefix + currentTimeMillis + "/cardFront.jpg";
                cardBackKey = objectKeyPrefix + currentTimeMillis + "/cardBack.jpg";
                videoKey = objectKeyPrefix + currentTimeMillis + "/properVideo.mp4";
                // 构造上传请求。
                PutObjectRequest cardFrontPut = new PutObjectRequest(bucketName, cardFrontKey, cardFrontPath);
                PutObjectRequest cardBackPut = new PutObjectRequest(bucketName, cardBackKey, cardBackPath);
                PutObjectRequest videoPut = new PutObjectRequest(bucketName, videoKey, videoPath);
                try {
                    // Each putObject blocks until its upload finishes, so an exception on one
                    // skips the rest. Any files already uploaded stay in the bucket, while the
                    // page receives only the failure text.
                    if(!state.equals("S3")){
                        ossclient.putObject(cardFrontPut);
                        ossclient.putObject(cardBackPut);
                    }

                    if(!state.equals("S2")) {
                        ossclient.putObject(videoPut);
                    }
                    //返回上传的路径
                    reportUploadResult(state);
                    Log.d("PutObject", "UploadSuccess");

                } catch (Exception e) {
                    e.printStackTrace();
                    callback.invokeCallback(false, "上传失败");

                }

            }
        }.start();
    }

    /**
     * POSTs to url and reads accessKeyId, accessKeySecret and securityToken from the reply's data
     * object; missing fields become empty strings. A network error, a parse error or a missing
     * data object returns null.
     */
    private OSSClient createOssClient(String url){
        OSSLog.enableLog();
        OSSClient ossClient = null;
        try {
            URL providerAddress = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) providerAddress.openConnection();
            urlConnection.setRequestMethod("POST");
            InputStream stream = urlConnection.getInputStream();
            String data = IOUtils.readStreamAsString(stream, "utf-8");
            JSONObject jsonObj = new JSONObject(data);
            JSONObject dataJson = jsonObj.getJSONObject("data");
            String accessKeyId = dataJson.optString("accessKeyId", "");
            String accessKeySecret = dataJson.optString("accessKeySecret", "");
            String securityToken = dataJson.optString("securityToken", "");

            OSSStsTokenCredentialProvider credentialProvider;
            credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
            // The endpoint comes from the oss_endpoint string resource, read through AppSettings.
            String endpoint = AppSettings.getString(callback.getActivity(), R.string.oss_endpoint);
            ossClient = new OSSClient(callback.getActivity(), endpoint, credentialProvider);
        } catch (Exception e){
            e.printStackTrace();
        }
        return ossClient;
    }

    /**
     * Mirrors the upload selection. S2 returns only cardFront and cardBack, S3 returns only video,
     * and any other state returns all three keys.
     */
    private void reportUploadResult(String state){
        Map<String, String> keys = new HashMap<>();
        if(!state.equals("S3")){
            keys.put("cardFront", cardFrontKey);
            keys.put("cardBack", cardBackKey);
        }
        if(!state.equals("S2"))
            keys.put("video", videoKey);
        callback.invokeCallback(true, JsonUtil.toJson(keys));

    }

}
