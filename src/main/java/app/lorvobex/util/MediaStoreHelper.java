package app.lorvobex.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Registers saved outputs in MediaStore.
 */
public class MediaStoreHelper {
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList(".mp3", ".wav", ".m4a", ".aac",
            ".ogg", ".flac", ".amr");

    public static Uri insertVideo(Context context, String path, String name) {
        return insert(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path, name);
    }

    /**
     * GIF goes to Images, audio to Audio, anything else to Files.
     */
    public static Uri insertMedia(Context context, String path, String name) {
        String ext = MediaUtils.getExtension(path).toLowerCase();
        Uri collection;
        if (ext.equals(".gif")) {
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (AUDIO_EXTENSIONS.contains(ext)) {
            collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            collection = MediaStore.Files.getContentUri("external");
        }
        return insert(context, collection, path, name);
    }

    private static Uri insert(Context context, Uri collection, String path, String name) {
        try {
            File file = new File(path);
            String ext = MediaUtils.getExtension(path);
            String mime = ext.isEmpty() ? null
                    : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1).toLowerCase());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, name);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            return context.getContentResolver().insert(collection, values);
        } catch (Exception e) {
            AppLogger.log("insert media failed: " + e.getMessage());
            return null;
        }
    }
}
