/*
 * Writes Base64-decoded data to a file and reports failures to the log file instead of throwing.
 */
package com.beldavia.common.utils;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * 把Base64数据解码后写入dir/name，返回文件路径，失败时返回""
     */
    public static String saveBase64(String data, String dir, String name) {
        File file = new File(dir, name);
        // A name containing slashes creates nested directories. If they cannot be created, opening
        // the stream throws and "" is returned.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(data, Base64.DEFAULT));
            return file.getPath();
        } catch (IOException | IllegalArgumentException e) {
            WriteLogFile.witeLog("保存文件失败：" + e);
            return "";
        }
    }
}
