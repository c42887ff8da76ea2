/*
 * Keeps one SharedPreferences wrapper in a static field and offers typed reads and string writes.
 * getInstance returns null until init has run, and init also stores the application Context that
 * MediaUtils.scanFile uses.
 */
package app.lorvobex.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton over the app's SharedPreferences. MainActivity calls init first.
 */
public class PrefsHelper {
    private static PrefsHelper instance;
    static Context context;
    private final SharedPreferences prefs;

    private PrefsHelper(Context ctx) {
        prefs = ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        instance = new PrefsHelper(context);
    }

    public static PrefsHelper getInstance() {
        return instance;
    }

    /**
     * The stored value of the key, or defaultValue when none is stored.
     */
    public <T> T get(String key, Class<T> type, T defaultValue) {
        Object value = prefs.getAll().get(key);
        // type.cast throws ClassCastException when the stored value has another type; put only
        // ever stores strings.
        return value == null ? defaultValue : type.cast(value);
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
