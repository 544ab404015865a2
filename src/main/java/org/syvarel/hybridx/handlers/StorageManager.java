/*
 * Serves the web page's storage queries for named files in the app's private file directory and
 * for string values in one shared-preferences file, "hybridx_user_prefs". handleQuery is the
 * single entry point. It picks the operation by method name, pulls fileName, content, key or value
 * out of the JSON with optString, and turns each boolean result into the string "true" or "false".
 * saveFile and appendFile differ only in the mode they pass to writeFile, which does the UTF-8
 * writing for both. Failures are logged rather than thrown, so the caller gets a string or null
 * back.
 */
package org.syvarel.hybridx.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.BridgeCallback;

public class StorageManager extends BridgeModule {

    public StorageManager(Activity activity, WebView webView, BridgeCallback callback) {
        super(activity, webView, callback);
    }

    /**
     * Returns the names of the app's private files as a JSON array string, for example
     * ["notes.txt","cache.json"]. If the array cannot be built, the error is logged and "[]" comes
     * back, so the caller still gets parseable JSON.
     */
    private String listFiles() {
        String fileList[] = activity.fileList();
        try {
            JSONArray array = new JSONArray(fileList);
            return array.toString();
        } catch (JSONException e) {
            Log.e("StorageManager", Log.getStackTraceString(e));
        }
        return "[]";
    }

    /**
     * Reads the file as UTF-8, line breaks included, so it comes back as it was saved. A
     * null or blank name gives "". A read error is only logged and returns whatever was read so
     * far, so a missing file and an empty file both give "".
     */
    private String readFile(String fileName) {
        if (fileName != null && !fileName.trim().isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            FileInputStream fileInputStream = null;
            BufferedReader bufferedReader = null;
            InputStreamReader inputStreamReader = null;
            try {
                fileInputStream = activity.openFileInput(fileName);
                inputStreamReader = new InputStreamReader(fileInputStream, StandardCharsets.UTF_8);
                bufferedReader = new BufferedReader(inputStreamReader);
                char[] buffer = new char[1024];
                int length;
                while ((length = bufferedReader.read(buffer)) != -1) {
                    stringBuilder.append(buffer, 0, length);
                }
            } catch (Exception e) {
                Log.e("StorageManager", Log.getStackTraceString(e));
            } finally {
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                    if (inputStreamReader != null) {
                        inputStreamReader.close();
                    }
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (Exception e) {
                    Log.e("StorageManager", Log.getStackTraceString(e));
                }
            }
            return stringBuilder.toString();
        }
        return "";
    }

    /**
     * Deletes a private file by name and passes on deleteFile's result, so a file that did not
     * exist gives false, as does a null or blank name.
     */
    private boolean removeFile(String fileName) {
        if (fileName != null && !fileName.trim().isEmpty()) {
            return activity.deleteFile(fileName);
        }
        return false;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * true only means the removal was made, including for a key that was never set.
     */
    private boolean removePref(String key) {
        if (key != null && !key.trim().isEmpty()) {
            SharedPreferences preferences = activity.getSharedPreferences("hybridx_user_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key);
            editor.apply();
            return true;
        }
        return false;
    }

    @Override
    public String handleQuery(String methodName, @Nullable JSONObject dataJson) {
        if ("files".equals(methodName)) {
            return listFiles();
        } else if (dataJson != null) {
            if ("read".equals(methodName)) {
                return readFile(dataJson.optString("fileName"));
            } else if ("save".equals(methodName)) {
                String content = dataJson.optString("content");
                String fileName = dataJson.optString("fileName");
                return saveFile(fileName, content)?"true":"false";
            } else if ("append".equals(methodName)) {
                String content = dataJson.optString("content");
                String fileName = dataJson.optString("fileName");
                return appendFile(fileName, content)?"true":"false";
            } else if ("remove".equals(methodName)) {
                String fileName = dataJson.optString("fileName");
                return removeFile(fileName)?"true":"false";
            } else if ("getItem".equals(methodName)) {
                String key = dataJson.optString("key");
                return getPref(key);
            } else if ("setItem".equals(methodName)) {
                String key = dataJson.optString("key");
                String value = dataJson.optString("value");
                return setPref(key, value)?"true":"false";
            } else if ("removeItem".equals(methodName)) {
                String key = dataJson.optString("key");
                return removePref(key)?"true":"false";
            }
        }
        return null;
    }

    @Override
    public void handleAction(String methodName, @Nullable JSONObject dataJson) {

    }

    /**
     * Stores the value with apply(), so getPref sees it at once and it reaches disk later. An
     * empty value is accepted; only a null or blank key is refused.
     */
    private boolean setPref(String key, String value) {
        if (key != null && !key.trim().isEmpty() && value!=null) {
            SharedPreferences preferences = activity.getSharedPreferences("hybridx_user_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            editor.apply();
            return true;
        }
        return false;
    }

    private boolean appendFile(String fileName, String content) {
        if (fileName != null && !fileName.trim().isEmpty() && content != null) {
            return writeFile(fileName, content, Context.MODE_APPEND);
        }
        return false;
    }

    /**
     * The mode decides the effect: MODE_PRIVATE replaces the file's contents, MODE_APPEND adds to
     * the end, and both create the file if it is absent. saved turns true only after write and
     * flush succeed, and an error while closing is logged without changing the result.
     */
    private boolean writeFile(String fileName, String content, int mode) {
        FileOutputStream fileOutputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        boolean saved = false;
        try {
            fileOutputStream = activity.openFileOutput(fileName, mode);
            outputStreamWriter = new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8);
            outputStreamWriter.write(content);
            outputStreamWriter.flush();
            saved = true;
        } catch (Exception e) {
            Log.e("StorageManager", Log.getStackTraceString(e));
        } finally {
            try {
                if (outputStreamWriter != null) {
                    outputStreamWriter.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception se) {
                Log.e("StorageManager", Log.getStackTraceString(se));
            }
        }
        return saved;
    }

    /**
     * Returns "" for a blank key and for a key that was never set, so a stored empty string and a
     * missing key look the same to the page.
     */
    private String getPref(String key) {
        if (key != null && !key.trim().isEmpty()) {
            SharedPreferences preferences = activity.getSharedPreferences("hybridx_user_prefs", Context.MODE_PRIVATE);
            return preferences.getString(key, "");
        }
        return "";
    }

    /**
     * Replaces the whole file with content; an empty content string is allowed and leaves an empty
     * file.
     */
    private boolean saveFile(String fileName, String content) {
        if (fileName != null && !fileName.trim().isEmpty() && content != null) {
            return writeFile(fileName, content, Context.MODE_PRIVATE);
        }
        return false;
    }
}
