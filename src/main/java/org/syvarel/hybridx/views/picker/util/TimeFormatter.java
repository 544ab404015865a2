/*
 * Turns millisecond durations into clock text.
 */
package org.syvarel.hybridx.views.picker.util;

import java.util.Locale;

public class TimeFormatter {

    /**
     * A duration in milliseconds as m:ss, or h:mm:ss from one hour on, e.g. 65000 gives 1:05.
     */
    public static String format(long duration) {
        // Integer division drops the remainder, so 999 gives 0:00; 3725000 takes the hour branch
        // and gives 1:02:05.
        long seconds = duration / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
