/*
 * Serves clipboard copy and paste to web content and answers a device identifier query. Copy is an
 * action posted to the web view's thread. Paste and getDeviceId are queries whose string result is
 * returned directly, with null for any other query name.
 */
package org.syvarel.hybridx.handlers;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import java.util.UUID;

import org.json.JSONObject;
import org.syvarel.hybridx.BridgeCallback;
import org.syvarel.hybridx.utils.HashUtils;

/**
 * 处理剪贴板读写及设备ID获取
 */
public class ClipboardHandler extends BridgeModule {

    public ClipboardHandler(Activity activity, WebView webView, BridgeCallback listener) {
        super(activity, webView, listener);
    }

    private void copyText(String text) {
        // Posting defers the clipboard write to the web view's UI thread rather than the calling
        // thread.
        webView.post(() -> copyToClipboard(text));
    }

    private void copyToClipboard(String text) {
        ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = ClipData.newPlainText("text", text);
        if (manager != null) {
            manager.setPrimaryClip(data);
        }
    }

    @Override
    public void handleAction(String action, @Nullable JSONObject params) {
        if (params == null) {
            return;
        }
        if ("copy".equals(action)) {
            // optString gives an empty string for a missing text key, so copy then sets an empty
            // clip rather than doing nothing.
            String text = params.optString("text");
            copyText(text);
        }
    }

    @Override
    public String handleQuery(String action, @Nullable JSONObject params) {
        if ("paste".equals(action)) {
            return readClipboard();
        } else if ("getDeviceId".equals(action)) {
            return getDeviceId();
        }
        return null;
    }

    private String getDeviceId() {
        // Each of the 13 Build fields contributes the last decimal digit of its length; a MODEL of
        // length 12 contributes 2. With the two-character prefix this always gives a 15-character
        // digit string.
        String devId = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
                (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) +
                (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) +
                (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) +
                (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) +
                (Build.USER.length() % 10);

        String serial;
        try {
            // SERIAL is read reflectively. Any failure, including a missing field or a null value,
            // falls back to the literal "serial", so an id is still produced.
            serial = Build.class.getField("SERIAL").get(null).toString();
        } catch (Exception ex) {
            Log.e("TopBarManager", Log.getStackTraceString(ex));
            serial = "serial";
        }
        // The two int hash codes, widened to long, become the high and low halves of a UUID. Its
        // text form is then passed to HashUtils.hash and upper-cased.
        UUID uuid = new UUID(devId.hashCode(), serial.hashCode());
        return HashUtils.hash(uuid.toString()).toUpperCase();
    }

    private String readClipboard() {
        ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager != null) {
            // Every item's text is appended with no separator; an absent or empty clipboard yields
            // an empty string.
            ClipData data = manager.hasPrimaryClip() ?manager.getPrimaryClip() : null;
            String text = "";
            if (data != null) {
                int count = data.getItemCount();
                for (int i = 0;i < count;i++) {
                    text += data.getItemAt(i).getText();
                }
            }
            return text;
        }

        return "";
    }

}
