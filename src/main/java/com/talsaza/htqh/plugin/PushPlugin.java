/*
 * Dispatches numeric command strings from JavaScript to notification-permission checks and to
 * JPush alias, tag and push-time calls. Only command 1001 replies through the callback; the others
 * act without replying, and unknown actions match no case and do nothing. Each JPush alias and tag
 * call gets a sequence number made by casting the current millisecond time to int, which keeps
 * only the low 32 bits and can be negative.
 */
package com.talsaza.htqh.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import cn.jpush.android.api.JPushInterface;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.webcall.JsHandler;
import org.syvarel.hybridx.webcall.JsCallback;

public class PushPlugin implements JsHandler {
    private static final String TAG = "PushPlugin";

    private static final String CMD_QUERY_STATUS = "1001";
    private static final String CMD_OPEN_SETTINGS = "1002";
    private static final String CMD_SET_ALIAS = "1003";
    private static final String CMD_DELETE_ALIAS = "1004";
    private static final String CMD_SET_TAGS = "1005";
    private static final String CMD_DELETE_TAGS = "1006";
    private static final String CMD_SET_PUSH_TIME = "1007";

    @Override
    public void execute(JsCallback jsCallback, String action, String data) {
        Log.d(TAG, action + " / " + data);
        Context context = jsCallback.getActivity().getApplicationContext();
        Activity activity = jsCallback.getActivity();

        // action must not be null, because a switch on a null String throws NullPointerException.
        switch (action) {
            // 查询通知配置信息
            case CMD_QUERY_STATUS: {
                // Reports the app-wide notification switch as "ON" or "OFF"; per-channel settings
                // are not consulted.
                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(activity);
                boolean isEnabled = notificationManagerCompat.areNotificationsEnabled();
                jsCallback.invokeCallback(true, isEnabled ? "ON" : "OFF");
                break;
            }

            // 打开系统通知配置
            case CMD_OPEN_SETTINGS:
                openNotificationSettings(activity);
                break;

            // 设置推送别名
            case CMD_SET_ALIAS: {
                if (!TextUtils.isEmpty(data)) {
                    // An empty alias is ignored rather than sent.
                    JPushInterface.setAlias(context, (int) System.currentTimeMillis(), data);
                }
                break;
            }

            // 删除推送别名
            case CMD_DELETE_ALIAS: {
                JPushInterface.deleteAlias(context, (int) System.currentTimeMillis());
                break;
            }

            // 设置推送标签
            case CMD_SET_TAGS: {
                if (!TextUtils.isEmpty(data)) {
                    try {
                        JSONArray jsonArray = new JSONArray(data);
                        // An empty array returns from execute without touching tags. Invalid JSON
                        // is only printed by the catch below.
                        if (jsonArray.length() == 0) {
                            return;
                        }
                        Set<String> sets = new HashSet<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Elements are converted to text with optString, and the HashSet drops
                            // duplicates.
                            sets.add(jsonArray.optString(i));
                        }

                        // filterValidTags drops tags that JPush would reject before setTags is
                        // called.
                        Set<String> validSets = JPushInterface.filterValidTags(sets);
                        JPushInterface.setTags(context, (int) System.currentTimeMillis(), validSets);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }

            // 删除推送标签
            case CMD_DELETE_TAGS: {
                // Missing data or an empty array clears every tag; otherwise only the listed tags
                // are deleted.
                if (TextUtils.isEmpty(data)) {
                    JPushInterface.cleanTags(context, (int) System.currentTimeMillis());
                } else {
                    try {
                        JSONArray jsonArray = new JSONArray(data);
                        if (jsonArray.length() == 0) {
                            JPushInterface.cleanTags(context, (int) System.currentTimeMillis());
                            return;
                        }
                        Set<String> sets = new HashSet<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            sets.add(jsonArray.optString(i));
                        }
                        JPushInterface.deleteTags(context, (int) System.currentTimeMillis(), sets);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }

            // 设置推送允许时间
            case CMD_SET_PUSH_TIME: {
                // All seven day values, 0 through 6, are allowed, so only the hours restrict
                // delivery.
                Set<Integer> days = new HashSet<>();
                days.add(0);
                days.add(1);
                days.add(2);
                days.add(3);
                days.add(4);
                days.add(5);
                days.add(6);

                try {
                    JSONObject jsonObject = new JSONObject(data);
                    int startTime = jsonObject.optInt("startTime", 0);
                    int endTime = jsonObject.optInt("endTime", 0);

                    // The OR is positive only when neither hour is negative and at least one is
                    // nonzero. For example, start 8 and end 22 give 8|22 = 30, so push is limited
                    // to 8 through 22. Missing keys default to 0, which gives 0|0 = 0 and leaves
                    // the push time unchanged.
                    if ((startTime | endTime) > 0) {
                        JPushInterface.setPushTime(context, days, startTime, endTime);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            }
        }
    }

    @Override
    public void destroy() {
        Log.i(TAG, "SystemPlugin destroy.");
    }

    /**
     * From API 26 the intent targets the app's notification settings screen. The app_package and
     * app_uid extras are added on every version.
     */
    private void openNotificationSettings(Activity activity) {
        Intent intent = new Intent();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, activity.getApplicationInfo().uid);
            }
            intent.putExtra("app_package", activity.getPackageName());
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
        } catch (Exception e) {
            // If building the intent throws, it falls back to the application details screen for
            // this package.
            e.printStackTrace();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.putExtra("package", activity.getPackageName());
        }
        activity.startActivity(intent);
    }
}
