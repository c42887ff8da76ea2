/*
 * Keeps every inserted MediaStore row in one in-memory list, each tagged with the collection named
 * in its URI. insert copies the values and adds the tag. query returns, in insertion order, the
 * rows whose tag matches the URI's collection, and applies no selection, arguments or sort order.
 * paths lets tests read the _data values of one collection, and rows are never changed or removed.
 */
package app.lorvobex.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's MediaStore ("media" authority): rows kept per collection (video, audio, images,
 * file), as the device's media provider would hold them. Queries honour the projection only.
 */
public class FakeMediaProvider extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    private static String collection(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The columns come from the projection, so a query needs one; a column the row lacks is
        // filled with null.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            if (collection(uri).equals(row.getAsString("collection"))) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copied so that later changes to the caller's values don't reach the stored row.
        ContentValues row = new ContentValues(values);
        row.put("collection", collection(uri));
        rows.add(row);
        // The id is the count of all rows across collections; for example, the third insert
        // overall gets id 3.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    /**
     * Paths of the rows in one collection.
     */
    public List<String> paths(String collection) {
        List<String> paths = new ArrayList<>();
        for (ContentValues row : rows) {
            if (collection.equals(row.getAsString("collection"))) {
                // _data is MediaStore's DATA column, which holds the file path.
                paths.add(row.getAsString("_data"));
            }
        }
        return paths;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Rows are never removed, so no rows are reported as affected.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
