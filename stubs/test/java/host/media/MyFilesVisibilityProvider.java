/*
 * Stand-in for the file manager app's Bluetooth visibility provider
 * (content://com.sec.android.app.myfiles.provider/bt_visibility): one row per file or folder
 * under external storage, with its path and its depth (the number of '/' in the path); answers
 * the query "file_depth = ? and path like ?" from the disk.
 */
package host.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class MyFilesVisibilityProvider extends ContentProvider {
    public static final String AUTHORITY = "com.sec.android.app.myfiles.provider";

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor rows = new MatrixCursor(new String[] {"path", "file_depth"});
        add(rows, Environment.getExternalStorageDirectory(), Integer.parseInt(selectionArgs[0]),
                selectionArgs[1].replace("%", ""));
        return rows;
    }

    private static void add(MatrixCursor rows, File dir, int depth, String prefix) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String path = child.getPath();
            int d = path.length() - path.replace("/", "").length();
            if (d == depth && path.startsWith(prefix)) {
                rows.addRow(new Object[] {path, d});
            }
            add(rows, child, depth, prefix);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
