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
     * Reads a String, Integer, Long, Boolean or Float value.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type, T defaultValue) {
        if (type == String.class) {
            return (T) prefs.getString(key, (String) defaultValue);
        } else if (type == Integer.class) {
            return (T) Integer.valueOf(prefs.getInt(key, (Integer) defaultValue));
        } else if (type == Long.class) {
            return (T) Long.valueOf(prefs.getLong(key, (Long) defaultValue));
        } else if (type == Boolean.class) {
            return (T) Boolean.valueOf(prefs.getBoolean(key, (Boolean) defaultValue));
        } else if (type == Float.class) {
            return (T) Float.valueOf(prefs.getFloat(key, (Float) defaultValue));
        }
        return defaultValue;
    }

    /**
     * Stores a String, Integer, Long, Boolean or Float value.
     */
    public <T> void put(String key, T value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        }
        editor.apply();
    }
}
