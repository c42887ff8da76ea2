/*
 * Adds a row for an already written file to the matching MediaStore collection: videos go to
 * Video, GIFs to Images, and anything else to Audio. Each row carries the path, title, file name,
 * MIME type, size and time added.
 */
package app.lorvobex.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Registers saved outputs in MediaStore.
 */
public class MediaStoreHelper {

    public static Uri insertVideo(Context context, String path, String name) {
        return insert(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path, name);
    }

    /**
     * GIF goes to Images, audio to Audio.
     */
    public static Uri insertMedia(Context context, String path, String name) {
        // getExtension is expected to keep the leading dot, as the ".gif" check here and the
        // substring(1) below both assume.
        String ext = MediaUtils.getExtension(path).toLowerCase();
        Uri collection = ext.equals(".gif") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        return insert(context, collection, path, name);
    }

    private static Uri insert(Context context, Uri collection, String path, String name) {
        File file = new File(path);
        String ext = MediaUtils.getExtension(path);
        // A path with no extension gets a null MIME type; otherwise the dot is dropped and the
        // rest lowercased, so ".MP3" looks up "mp3".
        String mime = ext.isEmpty() ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1).toLowerCase());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // MediaStore keeps this column in seconds, hence the division.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        return context.getContentResolver().insert(collection, values);
    }
}
