/*
 * Builds the UpdateConfig that UpdateChecker needs and opens UpdateActivity with the check
 * results. buildConfig reads the main and sub codes from manifest metadata, then compares them
 * with codes kept in SharedPreferences. It picks either the stored sub code ("native path") or the
 * manifest one ("package path") and records that choice as a boolean in the same preferences.
 * openUpdateActivity passes the config and results as Serializable extras and clears
 * UpdateManager's new-version flag.
 */
package org.syvarel.hybridx.update.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import org.syvarel.hybridx.R;
import org.syvarel.hybridx.update.UpdateActivity;
import org.syvarel.hybridx.update.UpdateManager;
import org.syvarel.hybridx.update.model.UpdateConfig;
import org.syvarel.hybridx.update.model.VersionInfo;

public class UpdateHelper {
    /**
     * Returns null for an unparsable URL, an empty key or secret, or manifest codes below 1.
     * Bundle.getInt gives 0 for a missing key, so a missing metadata entry also ends in null.
     */
    public static UpdateConfig buildConfig(Context context, String url, String appKey, String secret){
        if (!isValidUrl(url) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(secret)){
            return null;
        }

        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        int mainCode = -1;
        int subCode = -1;
        if (appInfo != null && appInfo.metaData != null){
            mainCode = appInfo.metaData.getInt("main-version-code");
            subCode = appInfo.metaData.getInt("sub-version-code");
        }

        if (mainCode<1 || subCode<1){
            return null;
        }

        // Example: manifest main 3 and sub 5, stored "3" and "7". The main codes match and 7 > 5,
        // so path becomes 0 and the config carries sub code 7. Stored "4" and "7", or "3" and "5",
        // keep path 1.
        int path = 1; //0- native path 1- package path
        SharedPreferences sp = context.getSharedPreferences("hbridx_update_share_data", Context.MODE_PRIVATE);
        String  storedMain = "", storedSub = "";
        int storedSubCode = -1;
        int storedMainCode = -1;
        if (sp != null){
            storedMain = sp.getString("hbridx_update_share_data_maincode", "");
            storedSub = sp.getString("hbridx_update_share_data_subcode", "");
            if (!TextUtils.isEmpty(storedMain) && !TextUtils.isEmpty(storedSub)) {
                try {
                    storedMainCode = Integer.parseInt(storedMain);
                    storedSubCode = Integer.parseInt(storedSub);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (mainCode == storedMainCode && storedSubCode > subCode) {
                    path = 0;
                }
            }
        }
        if (path == 0) {
            Log.w("UpdateHelper", "native path  , mainCode ="+storedMainCode+",subCode = " + storedSubCode);
            subCode = storedSubCode;
            sp = context.getSharedPreferences("hbridx_update_share_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // True marks that the stored codes are being used for this config.
            editor.putBoolean("hbridx_update_share_data_status", true);
            editor.apply();

        }else {
            Log.w("UpdateHelper", "package path  , mainCode ="+mainCode+",subCode = " + subCode);
            sp = context.getSharedPreferences("hbridx_update_share_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("hbridx_update_share_data_status", false);
            // The package path empties the stored codes, so the next call sees empty strings and
            // also takes the package path unless new codes are stored in between.
            editor.putString("hbridx_update_share_data_maincode", "");
            editor.putString("hbridx_update_share_data_subcode", "");
            editor.apply();
        }

        UpdateConfig config = new UpdateConfig();
        config.setUrl(url);
        config.setAppKey(appKey);
        config.setSecret(secret);
        config.setMainCode(mainCode);
        config.setSubCode(subCode);

        return config;
    }

    /**
     * Only checks that java.net.URL can parse the string, which needs a protocol it knows; no
     * connection is made.
     */
    private static boolean isValidUrl(String url) {
        if(url != null && url.length() > 0){
            try {
                new URL(url);
                return true;
            } catch (MalformedURLException e) {
                Log.d("UpdateHelper", "isValidURL: e ="+e);
            }
        }

        return false;
    }

    /**
     * NEW_TASK lets a non-Activity context start the screen. The fade transition is applied only
     * when the context is an Activity. mainV and subV may be null, matching checkStatus.
     */
    public static void openUpdateActivity(Context context, UpdateConfig config, int checkStatus, VersionInfo mainV, VersionInfo subV){
        Intent intent = new Intent(context, UpdateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("params", config);
        intent.putExtra("checkStatus", checkStatus);
        intent.putExtra("mainV", mainV);
        intent.putExtra("subV", subV);
        context.startActivity(intent);
        if(context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
        }

        UpdateManager.getInstance().setHasNewVersion(false);
    }
}
