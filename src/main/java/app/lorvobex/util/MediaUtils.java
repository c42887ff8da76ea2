/*
 * Static helpers shared by the screens and ConvertService: they query MediaStore for device videos
 * and audio into VideoModel and MusicModel lists, filter and format those values, read single
 * metadata values and durations from media files, check file names, parse ffmpeg progress lines
 * and hide the soft keyboard. Each method stands alone, except scanFile, which uses the Context
 * that PrefsHelper.init stores, so init must have run first.
 */
package app.lorvobex.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import dev.video.studio.model.MusicModel;
import dev.video.studio.model.VideoModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaUtils {
    /**
     * The characters containsInvalidChars rejects; indexOf matches each one singly.
     */
    private static final String INVALID_CHARS = "\\/:*?\"<>|";
    /**
     * Captures hours, minutes and seconds after "time=" and stops before any fraction, so
     * "time=00:01:30.50" yields the groups 00, 01 and 30.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("time=(\\d+):(\\d+):(\\d+)");

    /**
     * Lists device videos, newest first; every caller passes sortOrder 0 and folder null.
     * withDuration skips videos whose duration is 0.
     */
    public static ArrayList<VideoModel> getVideos(Context ctx, int sortOrder, String folder, boolean withDuration) {
        ArrayList<VideoModel> list = new ArrayList<>();
        // The column order is fixed: the loop reads path at index 0, name at 1, duration at 2,
        // width at 3 and height at 4.
        String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT};
        // With no selection every external video is returned; DATE_ADDED DESC gives the
        // newest-first order.
        Cursor cursor = ctx.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return list;
        }
        while (cursor.moveToNext()) {
            String path = cursor.getString(0);
            long duration = cursor.getLong(2);
            if (path == null) {
                continue;
            }
            if (withDuration && duration == 0) {
                continue;
            }
            // The duration stays the raw millisecond count as a string, and the resolution is
            // width "x" height, for example "1920x1080".
            list.add(new VideoModel(cursor.getString(1), path, String.valueOf(duration),
                    cursor.getInt(3) + "x" + cursor.getInt(4)));
        }
        cursor.close();
        return list;
    }

    public static List<MusicModel> getAllMusic(Context context) {
        List<MusicModel> list = new ArrayList<>();
        // Read by index below: path at 0, title at 1, duration at 2. No sort order is given, so
        // rows come in the provider's order.
        String[] projection = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION};
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, null);
        if (cursor == null) {
            return list;
        }
        while (cursor.moveToNext()) {
            list.add(new MusicModel(cursor.getString(1), cursor.getString(0), cursor.getLong(2)));
        }
        cursor.close();
        return list;
    }

    /**
     * Items whose name contains the query, ignoring case. An empty query keeps all.
     */
    public static List<MusicModel> filterByName(List<MusicModel> list, String query) {
        List<MusicModel> result = new ArrayList<>();
        // Lowercasing both sides with Locale.ROOT keeps the match independent of the device
        // language; items with a null name never match.
        String q = query.toLowerCase(Locale.ROOT);
        for (MusicModel model : list) {
            if (model.getName() != null && model.getName().toLowerCase(Locale.ROOT).contains(q)) {
                result.add(model);
            }
        }
        return result;
    }

    /**
     * The extension with its dot, for example ".mp4"; "" when the file name has none.
     */
    public static String getExtension(String path) {
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a folder, so "/a.b/clip" gives "" while
        // "/a.b/clip.mp4" gives ".mp4".
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return "";
        }
        return path.substring(dot);
    }

    /**
     * "mm:ss", or "h:mm:ss" from one hour.
     */
    public static String formatDuration(long ms) {
        // Milliseconds below a whole second are dropped: 3725000 ms becomes 3725 s and prints
        // "1:02:05", while 65000 ms prints "01:05".
        long total = ms / 1000;
        long hours = total / 3600;
        long minutes = (total % 3600) / 60;
        long seconds = total % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With nothing focused, the decor view still supplies the window token the input
            // method manager needs.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * True when the name holds any of \ / : * ? " < > |.
     */
    public static boolean containsInvalidChars(String name) {
        for (int i = 0; i < name.length(); i++) {
            // Example: "clip:1" stops at ':' and returns true; an empty name returns false.
            if (INVALID_CHARS.indexOf(name.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Duration in ms read from the file, 0 when it can't be read.
     */
    public static long getDuration(String path) {
        try {
            // A missing value makes getMetadata return null, parseLong then throws, and the catch
            // turns that into 0.
            return Long.parseLong(getMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * One MediaMetadataRetriever value of the file, null when the file or the value can't be read.
     */
    public static String getMetadata(String path, int key) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.extractMetadata(key);
        } catch (Exception e) {
            return null;
        } finally {
            // A failure in release is only printed, so the value already chosen for return still
            // comes back.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void scanFile(String path) {
        // No callback is passed, so the outcome of the scan is not reported.
        MediaScannerConnection.scanFile(PrefsHelper.context, new String[]{path}, null, null);
    }

    /**
     * Whole seconds done, read from the line's "time=HH:MM:SS.xx" and capped at total. Throws
     * IllegalArgumentException when the line has no time.
     */
    public static long parseProgress(String ffmpegLine, long total) {
        Matcher matcher = TIME_PATTERN.matcher(ffmpegLine);
        if (!matcher.find()) {
            throw new IllegalArgumentException("no time= in " + ffmpegLine);
        }
        // Example: "time=01:02:03.40" gives 3600 + 120 + 3 = 3723 seconds; with total 3000 the cap
        // returns 3000.
        long seconds = Long.parseLong(matcher.group(1)) * 3600 + Long.parseLong(matcher.group(2)) * 60
                + Long.parseLong(matcher.group(3));
        return Math.min(seconds, total);
    }
}
