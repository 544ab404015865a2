/*
 * Checks and requests the camera and microphone permissions, plus the storage permissions below
 * Android 13, and opens the app's system settings page. Outcomes reach the activity
 * asynchronously: permission results arrive in onRequestPermissionsResult with request code 600,
 * and the return from settings arrives in onActivityResult with request code 601.
 */
package com.beldavia.common.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * 开户流程所需权限的检查、申请(请求码600)和去设置页开启(请求码601)
 */
public class PermissionsChecker {
    // 拍照、视频见证、扫码和存储文件所需的权限；Android 13起不再授予存储权限（申请即被拒）
    public static final String[] PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}
            : new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Activity activity;

    public PermissionsChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * 申请尚未获得的权限
     */
    public void checkPermissions(String... permissions) {
        // Only missing permissions are requested, so when all are granted no dialog appears and no
        // permission result arrives.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (lacksPermissions(permission)) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // Activity.requestPermissions exists from API 23.
            activity.requestPermissions(missing.toArray(new String[0]), 600);
        }
    }

    /**
     * True as soon as one of the given permissions is not granted; false for an empty argument
     * list.
     */
    public boolean lacksPermissions(String... permissions) {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * 打开本应用的系统设置页
     */
    public void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI opens this app's own details page; the activity receives code 601 when
        // the user comes back.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, 601);
    }
}
