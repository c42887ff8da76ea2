/*
 * Writes debug-level log lines, either under a fixed tag or under a given one.
 */
package app.lorvobex.util;

import android.util.Log;

public class AppLogger {
    private static final String TAG = "VideoStudio";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
