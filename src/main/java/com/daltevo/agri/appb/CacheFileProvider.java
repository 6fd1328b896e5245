/*
 * Serves the camera and share files from the cache to other apps, one class for both authorities:
 * "<package>.camera" names files in cache/camera, which the camera app may also write, and
 * "<package>.share" names staged shares in cache/share, read-only. Every entry point resolves the
 * URI through file(), which accepts only a single path segment naming an existing plain file
 * directly inside that folder, with no query or fragment; anything else surfaces as a missing
 * file. query reports the display name and size columns; inserts, deletes and updates are refused.
 */
package com.daltevo.agri.appb;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class CacheFileProvider extends ContentProvider {
    private boolean camera(Uri uri) {
        return (getContext().getPackageName() + ".camera").equals(uri.getAuthority());
    }

    private File file(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        String folder = camera(uri) ? "camera"
                : (getContext().getPackageName() + ".share").equals(uri.getAuthority()) ? "share" : null;
        if (folder == null || segments.size() != 1 || uri.getQuery() != null || uri.getFragment() != null
                || !uri.getPath().equals("/" + segments.get(0))) {
            throw new FileNotFoundException();
        }
        String name = segments.get(0);
        File dir = new File(getContext().getCacheDir(), folder);
        File file = new File(dir, name);
        // A decoded segment may still hold a slash ("a%2Fb"), which the parent check refuses.
        if (!dir.equals(file.getParentFile()) || !file.isFile()) {
            throw new FileNotFoundException();
        }
        return file;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if ("r".equals(mode)) return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        // The camera app writes its shot, and "w" replaces it as "wt" does; the share folder stays read-only.
        if (camera(uri) && ("w".equals(mode) || "wt".equals(mode) || "rw".equals(mode))) {
            return ParcelFileDescriptor.open(file(uri),
                    ParcelFileDescriptor.parseMode("w".equals(mode) ? "wt" : mode));
        }
        throw new FileNotFoundException();
    }

    @Override public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name == null) return null;
        name = name.toLowerCase();
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".webp")) return "image/webp";
        if (name.endsWith(".csv")) return "text/csv";
        return null;
    }

    @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
        try {
            File file = file(uri);
            return UpdateFileProvider.row(columns, file.getName(), file.length());
        } catch (Exception ignored) {
            return null;
        }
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
