package com.sfit.ctp.info;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.TimeZone;

/**
 * STAND-IN for the supervision SDK's device information collector (not served by any registry).
 * It gathers the device's real information and returns it as UTF-8 JSON, unencrypted.
 */
public class a_2 {

    public static byte[] a(Context context) {
        JSONObject info = new JSONObject();
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            info.put("manufacturer", Build.MANUFACTURER)
                    .put("brand", Build.BRAND)
                    .put("model", Build.MODEL)
                    .put("device", Build.DEVICE)
                    .put("osVersion", Build.VERSION.RELEASE)
                    .put("sdkInt", Build.VERSION.SDK_INT)
                    .put("androidId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
                    .put("screen", metrics.widthPixels + "x" + metrics.heightPixels)
                    .put("operator", telephony == null ? "" : telephony.getNetworkOperatorName())
                    .put("locale", Locale.getDefault().toString())
                    .put("timeZone", TimeZone.getDefault().getID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info.toString().getBytes(StandardCharsets.UTF_8);
    }
}
