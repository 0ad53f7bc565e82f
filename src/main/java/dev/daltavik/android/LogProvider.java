/*
 * Serves the log files of the app's external "logs" folder to other apps through content URIs,
 * read-only. uri() turns a log file into a URI whose last segment is the encoded file name, and
 * file() turns such a URI back into a file, accepting only a plain name ending in .log or
 * .digest.txt that exists directly in the folder. newest() picks the most recently modified .log,
 * optionally only for one game's stem. Writes through insert, delete and update always throw.
 */
package dev.daltavik.android;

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
import java.util.Arrays;
import java.util.Comparator;

/**
 * Serves the files of the logs folder read-only: only {@code .log} and {@code .digest.txt}
 * files directly inside it.
 */
public final class LogProvider extends ContentProvider {

    static final String AUTHORITY = "dev.asterwake.android.logs";
    static final String DIGEST = ".digest.txt";

    static File dir(Context ctx) {
        File d = new File(ctx.getExternalFilesDir(null), "logs");
        // Created on every call, so later listing and opening find the folder even before the
        // first log is written.
        d.mkdirs();
        return d;
    }

    static File newest(Context ctx) {
        return newest(ctx, null);
    }

    /** The newest log, limited to those of one game when its stem is given. */
    static File newest(Context ctx, String stem) {
        File[] all = dir(ctx).listFiles(
                (d, n) -> n.endsWith(".log") && (stem == null || n.startsWith(stem + "-")));
        if (all == null || all.length == 0) return null;
        return Arrays.stream(all).max(Comparator.comparingLong(File::lastModified)).get();
    }

    static Uri uri(File log) {
        // The name is encoded so that file() gets it back from getLastPathSegment unchanged.
        return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(log.getName()));
    }

    /** Resolves the name of a URI to the file, or throws FileNotFoundException for everything that is not one of our logs. */
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Rejects names containing "/", which keeps the file directly inside the logs folder; ".."
        // fails the suffix check.
        if (name == null || name.contains("/")
                || !(name.endsWith(".log") || name.endsWith(DIGEST))) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        File f = new File(dir(getContext()), name);
        if (!f.isFile()) throw new FileNotFoundException(f.getPath());
        return f;
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "text/plain"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "w", is refused.
        if (!"r".equals(mode)) throw new SecurityException("logs are read-only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] sel, String sort) {
        File f;
        // An unknown or rejected URI returns null instead of throwing.
        try { f = file(uri); } catch (FileNotFoundException e) { return null; }
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // Always one row with name and size, whatever projection is asked for.
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }

    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
