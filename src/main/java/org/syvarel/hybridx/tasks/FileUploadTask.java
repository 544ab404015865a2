package org.syvarel.hybridx.tasks;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.HybridViewBridge;

/**
 * Hands captured or picked files to the page: each one is copied into the app's files
 * (files/hybridx/upload), and the page's result event gets a JSON array of {name, path, size}, so
 * the page can show or upload them. A failure reaches the page as completed=false with the reason
 * in extras.
 */
public class FileUploadTask extends AsyncTask<Uri, Void, String> {
    protected final Context context;
    private final HybridViewBridge bridge;
    private final int callbackId;
    private String error = "";

    public FileUploadTask(Activity activity, HybridViewBridge bridge, int callbackId) {
        this.context = activity.getApplicationContext();
        this.bridge = bridge;
        this.callbackId = callbackId;
    }

    @Override
    protected String doInBackground(Uri... uris) {
        JSONArray files = new JSONArray();
        try {
            for (Uri uri : uris) {
                if (uri == null) {
                    throw new IOException("no file");
                }
                files.put(describe(copy(uri)));
            }
            return files.toString();
        } catch (Exception e) {
            error = String.valueOf(e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(String data) {
        if (data == null) {
            bridge.notifyPageResult(callbackId, false, "", error);
        } else {
            bridge.notifyPageResult(callbackId, true, data, "");
        }
    }

    /**
     * What the page gets for one file.
     */
    protected JSONObject describe(File file) throws IOException, JSONException {
        JSONObject item = new JSONObject();
        item.put("name", file.getName());
        item.put("path", file.getAbsolutePath());
        item.put("size", file.length());
        return item;
    }

    private File copy(Uri uri) throws IOException {
        File dir = new File(context.getFilesDir(), "hybridx" + File.separator + "upload");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, System.currentTimeMillis() + "_" + displayName(uri));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("cannot read " + uri);
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return new File(cursor.getString(0)).getName();
            }
        } catch (Exception ignored) {
            // A file: Uri or a provider without names: the last path segment is used.
        }
        return new File(String.valueOf(uri.getLastPathSegment())).getName();
    }
}
