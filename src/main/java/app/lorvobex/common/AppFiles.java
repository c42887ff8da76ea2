package app.lorvobex.common;

import android.os.Environment;

import java.io.File;

public class AppFiles {
    /**
     * Temporary music cuts.
     */
    public static final File OUTPUT_DIR = new File(Environment.getExternalStorageDirectory(), "SampleClips/.temp");

    /**
     * Deletes a file, or a folder with its contents.
     */
    public static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }
}
