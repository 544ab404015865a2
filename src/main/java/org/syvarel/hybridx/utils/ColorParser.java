package org.syvarel.hybridx.utils;

import android.graphics.Color;

public class ColorParser {

    /**
     * Parses "#RRGGBB", "#AARRGGBB" or a colour name such as "red".
     *
     * @return the colour, or 0 (unset) for null, empty or unparseable text
     */
    public static int parseColor(String color) {
        if (color == null || color.isEmpty()) {
            return 0;
        }
        try {
            return Color.parseColor(color.trim());
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
