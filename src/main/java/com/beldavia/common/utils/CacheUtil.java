/*
 * Names the WebView cache directory inside the app's cache directory, and deletes a directory tree
 * recursively.
 */
package com.beldavia.common.utils;

import android.content.Context;

import java.io.File;

/**
 * WebView应用缓存目录
 */
public class CacheUtil {

    public static String getAppCacheDir(Context context) {
        return new File(context.getCacheDir(), "beldavia_webcache").getAbsolutePath();
    }

    /**
     * 删除缓存目录dir下的全部文件
     */
    public static void clearWebViewCache(Context context, String dir) {
        // Deletes dir itself as well as everything beneath it.
        delete(new File(dir));
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or an unreadable directory, which ends the
        // recursion. Children are deleted first because delete fails on a directory that is not
        // empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
