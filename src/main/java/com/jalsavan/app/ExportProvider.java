/*
 * Exposes files in the cache's updates folder as content URIs under AUTHORITY with the path
 * updates/<name>, opened read-only. uriFor builds the URI from the file's name alone, and fileFor
 * resolves it back, refusing anything but an existing plain file directly inside that folder;
 * openFile and query both resolve through fileFor. Inserts, deletes and updates change nothing.
 */
package com.jalsavan.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the app's shared files (the downloaded update) to other apps, read-only. */
public class ExportProvider extends ContentProvider {

    static final String AUTHORITY = "com.jalsavan.app.export";
    private static final String UPDATES = "updates";

    static File updateDir(Context context) {
        File dir = new File(context.getCacheDir(), UPDATES);
        if (!dir.isDirectory()) dir.mkdirs();
        return dir;
    }

    /**
     * Only the name is kept, so the file must lie in updateDir for fileFor to find it again.
     */
    static Uri uriFor(Context context, File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(UPDATES).appendPath(file.getName()).build();
    }

    /** Only plain names inside the update folder resolve. */
    private File fileFor(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        File dir = updateDir(getContext());
        File file = name == null ? null : new File(dir, name);
        // A URI with no segments has no name and fails before get(0) is reached; a name holding a
        // separator gets another parent and is refused, and a folder fails isFile.
        if (file == null || !UPDATES.equals(uri.getPathSegments().get(0)) || !dir.equals(file.getParentFile())
                || !file.isFile()) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        return file;
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored: the descriptor is always read-only.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        // A name ending in .apk gets the Android package archive type, which package installers
        // accept; anything else is plain binary.
        return String.valueOf(uri).endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Both OpenableColumns come back whatever projection is asked for.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        try {
            File file = fileFor(uri);
            cursor.addRow(new Object[]{file.getName(), file.length()});
        } catch (FileNotFoundException missing) {
            // An unknown file gives an empty cursor.
        }
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
