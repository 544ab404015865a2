/*
 * Every call here is only an edit of the app's private "jpush" preferences.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * STAND-IN for the JPush SDK's JPushInterface (the SDK is not served by any registry). It does
 * the local part for real: it keeps the alias, the tags and the push time it is given in the
 * shared preferences "jpush" (keys alias, tags, pushDays, pushStartHour, pushEndHour). There is
 * no push server behind it; the sequence numbers are accepted and not used.
 */
public class JPushInterface {
    private static final String PREFERENCES = "jpush";
    /** A valid tag: 1 to 40 UTF-8 bytes of letters, digits and _ ! @ # $ & * + = . | */
    private static final String TAG_PATTERN = "[\\p{L}\\p{N}_!@#$&*+=.|]+";
    private static final int TAG_MAX_BYTES = 40;

    /**
     * Unlike the JPush SDK, which sends the alias to its server and reports the result for this
     * sequence to a receiver, this only writes the preference.
     */
    public static void setAlias(Context context, int sequence, String alias) {
        preferences(context).edit().putString("alias", alias).apply();
    }

    public static void deleteAlias(Context context, int sequence) {
        preferences(context).edit().remove("alias").apply();
    }

    /**
     * @return the tags that follow the rule of TAG_PATTERN, in their order
     */
    public static Set<String> filterValidTags(Set<String> tags) {
        Set<String> valid = new LinkedHashSet<>();
        for (String tag : tags) {
            if (tag != null && tag.matches(TAG_PATTERN)
                    && tag.getBytes(StandardCharsets.UTF_8).length <= TAG_MAX_BYTES) {
                valid.add(tag);
            }
        }
        return valid;
    }

    /** Replaces the kept tags. */
    public static void setTags(Context context, int sequence, Set<String> tags) {
        preferences(context).edit().putStringSet("tags", new HashSet<>(tags)).apply();
    }

    public static void cleanTags(Context context, int sequence) {
        preferences(context).edit().remove("tags").apply();
    }

    public static void deleteTags(Context context, int sequence, Set<String> tags) {
        Set<String> kept = new HashSet<>(preferences(context).getStringSet("tags", new HashSet<>()));
        kept.removeAll(tags);
        preferences(context).edit().putStringSet("tags", kept).apply();
    }

    /**
     * Keeps the days of the week (0 = Sunday) and the hours (0-23) in which pushes may arrive.
     */
    public static void setPushTime(Context context, Set<Integer> weekDays, int startHour, int endHour) {
        Set<String> days = new HashSet<>();
        for (Integer day : weekDays) {
            days.add(String.valueOf(day));
        }
        preferences(context).edit().putStringSet("pushDays", days)
                .putInt("pushStartHour", startHour).putInt("pushEndHour", endHour).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
