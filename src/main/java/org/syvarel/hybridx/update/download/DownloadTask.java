/*
 * Background job that fetches one package URL, buffers the whole body in memory while hashing it
 * with MD5 and publishing percent progress, and writes it to disk only if SignatureVerifier
 * accepts the hex digest against the response's Signature header and the app secret.
 * doInBackground returns 1 when the file was written and null on any failure. onPostExecute then
 * calls the listener's onSuccess with type, directory and file name, or onFailure. fileName is set
 * in the background step and read afterwards in finish.
 */
package org.syvarel.hybridx.update.download;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.syvarel.hybridx.utils.RandomUtil;
import org.syvarel.hybridx.utils.SignatureVerifier;

public class DownloadTask extends AsyncTask<String, Integer, Integer> {
    private String savePath;
    /**
     * Set from Content-Disposition or a type default during doInBackground, then passed to
     * onSuccess.
     */
    private String fileName;
    private int downType = 0;
    private String appSecret;
    private DownloadListener listener;

    public DownloadTask(String appSecret, int downType, String savePath, DownloadListener listener) {
        this.appSecret = appSecret;
        this.downType = downType;
        this.savePath = savePath;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(String... strings) {
        String downUrl = strings[0];
        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        // An empty URL or save path skips everything and returns null, which leads to onFailure.
        if (!TextUtils.isEmpty(downUrl) && !TextUtils.isEmpty(savePath)) {
            try {
                URL url = new URL(downUrl);
                conn = (HttpURLConnection) url.openConnection();
                // Times are in milliseconds: three seconds to connect, ten seconds for each read.
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(10000);
                long total = conn.getContentLength();
                String signature = conn.getHeaderField("Signature");
                //获取文件名
                String contentDisposition = conn.getHeaderField("Content-Disposition");
                if (!TextUtils.isEmpty(contentDisposition)) {
                    // The header text is turned back into its raw ISO-8859-1 bytes and decoded
                    // again as GBK, so multi-byte file names come out readable.
                    contentDisposition = new String(contentDisposition.getBytes(StandardCharsets.ISO_8859_1), "GBK");
                    if (!TextUtils.isEmpty(contentDisposition)) {
                        // Takes the text between the first and last double quote: attachment;
                        // filename="h5v2.zip" gives h5v2.zip. With no quotes the substring call
                        // throws, and the catch turns that into a null result.
                        fileName = contentDisposition.substring(contentDisposition.indexOf('"') + 1, contentDisposition.lastIndexOf("\""));
                    }
                }
                if (TextUtils.isEmpty(fileName)) {
                    // Type 0 falls back to hybridx.apk; every other type falls back to h5.zip.
                    fileName = downType == 0 ? "hybridx.apk" : "h5.zip";
                }
                Log.i("DownloadTask", "total  = " + total + "，fileName=" + fileName);
                is = conn.getInputStream();
                int len = 0;
                long received = 0;
                byte[] buf = new byte[1024];

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                while ((len = bis.read(buf)) != -1) {
                    // The hash is fed the same bytes that are buffered, so verification covers
                    // exactly what is later written.
                    md5.update(buf, 0, len);
                    baos.write(buf, 0, len);
                    received += len;
                    // Without a Content-Length (total is -1) there is no percentage to report.
                    if (total > 0) {
                        // Float percentage: 512 of 2048 bytes gives 0.25 * 100 = 25.
                        int value = (int) ((received * 1.0f / total) * 100f);
                        publishProgress(value);
                    }
                }
                baos.close();

                byte[] bytes = md5.digest();
                String md5sig = RandomUtil.bytesToHex(bytes);
                Log.i("DownloadTask", "\nmd5sig  = " + md5sig + ",\nsignature  = " + signature);
                // Nothing touches the disk unless this returns true.
                boolean result = SignatureVerifier.verify(md5sig, signature, appSecret);
                if (result) {
                    Log.d("DownloadTask", "digest verify success ");
                    File file = new File(savePath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    // A name such as ../x.apk resolves outside savePath and fails this prefix
                    // test. The thrown IOException ends as a null result.
                    String basePath = file.getCanonicalPath() + File.separator;
                    file = new File(savePath + File.separator + fileName);
                    if (!file.getCanonicalPath().startsWith(basePath)) {
                        throw new IOException("Invalid file name: " + fileName);
                    }
                    if (file.exists()) {
                        // A stale file of the same name is removed before it is rewritten.
                        file.delete();
                    }
                    fos = new FileOutputStream(file);
                    fos.write(baos.toByteArray());
                    Log.w("DownloadTask", "downLoad success ");
                    // Reports 1 only if the file exists after the write. The stream is still open
                    // here; finally closes it before onPostExecute runs.
                    return file.exists() ? 1 : null;

                } else {
                    Log.d("DownloadTask", "digest verify failure ");
                }

            } catch (Exception e) {
                // Network, header, digest and path errors all land here and fall through to return
                // null.
                Log.e("DownloadTask", "", e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e("DownloadTask", "", e);
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Log.e("DownloadTask", "", e);
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }

            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        finish(integer);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }


    protected void updateProgress(Integer... values) {
        super.onProgressUpdate(values);
        // values[0] is the percentage published in doInBackground.
        int value = values[0];
        if (listener != null) {
            listener.onProgress(value);
        }
    }

    protected void finish(Integer integer) {
        super.onPostExecute(integer);
        // Only the exact value 1 counts as success; null means failure. With no listener, both
        // outcomes are dropped silently.
        if (integer != null && integer == 1) {
            if (listener != null) {
                listener.onSuccess(downType, savePath, fileName);
            }
        } else {
            if (listener != null) {
                listener.onFailure();
            }
        }
    }
}
