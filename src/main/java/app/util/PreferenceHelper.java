/*
 * Wraps one private SharedPreferences file behind a process-wide instance. Reads take a default
 * for missing keys. Writes go through apply, so they reach memory at once and disk later.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings, in one SharedPreferences file. */
public class PreferenceHelper {
    private static PreferenceHelper instance;
    private final SharedPreferences prefs;

    private PreferenceHelper(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("myeye_settings", Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceHelper getInstance(Context context) {
        // The instance is rebuilt when the SharedPreferences object the application context
        // returns for the file is not the one already held.
        if (instance == null || instance.prefs != context.getApplicationContext().getSharedPreferences("myeye_settings", Context.MODE_PRIVATE)) {
            instance = new PreferenceHelper(context);
        }
        return instance;
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        // apply returns before the disk write ends, but a read right after still sees the new
        // value.
        prefs.edit().putInt(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
