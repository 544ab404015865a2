/*
 * Appends timestamped lines to beldavia.log in the app's files directory. initLogFile must run
 * first; until it does, messages are dropped.
 */
package com.beldavia.common.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 开户流程日志，写在应用私有目录的beldavia.log中
 */
public class WriteLogFile {
    private static File logFile;

    public static void initLogFile(Context context) {
        logFile = new File(context.getFilesDir(), "beldavia.log");
    }

    /**
     * 追加一行带时间的日志；initLogFile之前不记录
     */
    public static synchronized void witeLog(String msg) {
        if (logFile == null) {
            return;
        }
        // The file is opened in append mode on each call and closed right away. synchronized keeps
        // lines written by two threads in this process from interleaving.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            // Time is in the device's time zone as yyyy-MM-dd HH:mm:ss, followed by a space and
            // the message.
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date())
                    + " " + msg + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
