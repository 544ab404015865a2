/*
 * Blank checks in which null, empty and whitespace-only strings all count as blank.
 */
package com.beldavia.common.utils;

public class StringUitl {

    /**
     * null、空串或只有空白时为true
     */
    public static boolean isBlank(String str) {
        // trim strips every character up to U+0020, so " \t" counts as blank.
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
