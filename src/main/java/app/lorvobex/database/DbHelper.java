/*
 * Keeps one SQLite table of saved outputs behind a process-wide singleton. insertRecord adds a
 * row, and getRecords returns a cursor over one type, which MyStudioFragment shows and closes
 * through its adapter. The _id column is what SimpleCursorAdapter needs.
 */
package app.lorvobex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The saved outputs listed in My Studio. Record types: 0 video, 1 audio, 2 GIF.
 */
public class DbHelper extends SQLiteOpenHelper {
    public static final String TABLE = "records";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_RESOLUTION = "resolution";
    public static final String COLUMN_EXTRA = "extra";

    /**
     * Created lazily under the class lock in getInstance and never released.
     */
    private static DbHelper instance;

    private DbHelper(Context context) {
        super(context, "studio.db", null, 1);
    }

    public static synchronized DbHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so that the helper outlives whichever activity first
            // asks for it.
            instance = new DbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // size is stored as text, and readers parse it back into a long number of bytes.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_NAME + " TEXT, " + COLUMN_PATH + " TEXT, " + COLUMN_DURATION + " INTEGER, "
                + COLUMN_SIZE + " TEXT, " + COLUMN_TYPE + " INTEGER, " + COLUMN_RESOLUTION + " TEXT, "
                + COLUMN_EXTRA + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insertRecord(String name, String path, long duration, String size, int type,
                             String resolution, String extra) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, name);
        values.put(COLUMN_PATH, path);
        values.put(COLUMN_DURATION, duration);
        values.put(COLUMN_SIZE, size);
        values.put(COLUMN_TYPE, type);
        values.put(COLUMN_RESOLUTION, resolution);
        values.put(COLUMN_EXTRA, extra);
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
        return getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * The records of one type, newest first.
     */
    public Cursor getRecords(int type) {
        // Each call opens a new cursor that the caller owns and must close; type 1, for example,
        // gives the audio rows with the most recently inserted first.
        return getReadableDatabase().query(TABLE, null, COLUMN_TYPE + " = ?",
                new String[]{String.valueOf(type)}, null, null, "_id DESC");
    }
}
