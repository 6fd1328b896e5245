/*
 * Serves downloaded update APKs from the cache's "app-updates" folder to other apps through a
 * read-only content provider. Every entry point resolves the URI through apk(), which accepts only
 * an existing file named by 64 lowercase hex digits plus ".apk", with no query or fragment.
 * Anything else surfaces as a missing file. query reports the display name and size columns;
 * inserts, deletes and updates are refused.
 */
package com.daltevo.agri.appb;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class UpdateFileProvider extends ContentProvider {
    // Only plain "/<64 hex digits>.apk" paths inside the update cache are served.
    private File apk(Uri uri) throws FileNotFoundException {
        String name = uri.getPath(), q = uri.getQuery();
        // The pattern allows no slash after the first one, so a URI can only name a direct child
        // of app-updates. "/abc.apk" fails because exactly 64 hex digits are required.
        if (name == null || !name.matches("/[a-f0-9]{64}\\.apk") || q != null || uri.getFragment() != null) {
            throw new FileNotFoundException();
        }
        // The path keeps its leading slash, so this yields "app-updates/<hash>.apk" under the
        // cache directory.
        File file = new File(getContext().getCacheDir(), "app-updates" + name);
        if (!file.isFile()) {
            throw new FileNotFoundException();
        }
        return file;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" opens the file; "w", "rw" or "rwt" are reported as not found.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(apk(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
        try {
            // Every APK gets the same fixed display name whatever its hash.
            return row(columns, "示例应用更新.apk", apk(uri).length());
        } catch (Exception ignored) {
            return null;
        }
    }

    // One row of the name and size columns; CacheFileProvider answers its queries with it too.
    static Cursor row(String[] columns, String name, long size) {
        // A null projection means all columns, which here are the name and the size.
        if (columns == null) {
            columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor result = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int index = 0; index < columns.length; index += 1) {
            // Columns other than name and size get null.
            row[index] = OpenableColumns.DISPLAY_NAME.equals(columns[index])
                    ? name
                    : OpenableColumns.SIZE.equals(columns[index]) ? Long.valueOf(size) : null;
        }
        result.addRow(row);
        return result;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String where, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override public boolean onCreate() {
        return true;
    }
}
