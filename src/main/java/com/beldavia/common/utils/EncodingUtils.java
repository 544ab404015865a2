/*
 * Encodes a string with a named charset and falls back to the platform default for an unknown
 * charset name instead of throwing.
 */
package com.beldavia.common.utils;

import java.io.UnsupportedEncodingException;

public class EncodingUtils {

    /**
     * 按charset编码data；不支持该字符集时按默认字符集编码
     */
    public static byte[] getBytes(String data, String charset) {
        try {
            return data.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            // The default charset on Android is UTF-8.
            return data.getBytes();
        }
    }
}
