package com.talsaza.htqh.util;

public class StringUtil {

    /**
     * @return true when the text holds more than blanks
     */
    public static boolean isValid(String text) {
        return text != null && !text.trim().isEmpty();
    }

    public static boolean isInvalid(String text) {
        return !isValid(text);
    }
}
