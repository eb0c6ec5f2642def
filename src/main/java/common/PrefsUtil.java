/*
 * Reads, writes and removes strings in one private SharedPreferences file. Writes use apply, so
 * they reach disk later, while reads in the same process see them at once.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's values in one SharedPreferences file.
 */
public class PrefsUtil {
    private static final String PREFS_NAME = "stonepass_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * "" when nothing is kept under key.
     */
    public static String get(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
