/*
 * Holds the hidden folder for temporary music cuts under external storage, along with a file
 * delete helper.
 */
package app.lorvobex.common;

import android.os.Environment;

import java.io.File;

public class AppFiles {
    /**
     * Temporary music cuts.
     */
    public static final File OUTPUT_DIR = new File(Environment.getExternalStorageDirectory(), "SampleClips/.temp");

    public static boolean deleteFile(File file) {
        return file.delete();
    }
}
