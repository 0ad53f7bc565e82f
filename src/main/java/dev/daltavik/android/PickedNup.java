/*
 * Lets Nup open games chosen with the system picker without copying them. picked takes a
 * persistable read grant and derives a hex key from the Uri string. It records key to Uri in the
 * picked preferences and returns an entry File under the app root whose path carries that key.
 * uriOf goes from such a File back to the Uri through PickedPath.keyOf. install sets a PickedNup
 * as Nup's opener; its owns and open answer for those entries by opening the Uri read-only through
 * descriptor, which rejects non-regular files. forget drops a record and grant once no other game
 * names the same Uri.
 */
package dev.daltavik.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * Files picked through the system document picker. Each picked Uri is recorded under a key, and
 * a stand-in File inside the app's storage names it; opening the stand-in opens the Uri.
 */
final class PickedNup implements Nup.Opener {
    private static final String PREFS = "picked";

    /**
     * The application context is kept, not the one passed in, because the opener is stored in the
     * static Nup.opener; root is read once at construction.
     */
    private final Context app;
    private final File root;

    private PickedNup(Context ctx) {
        app = ctx.getApplicationContext();
        root = AppStorage.root(app);
    }

    /** Makes this the opener Nup uses for picked files. */
    static void install(Context ctx) {
        Nup.opener = new PickedNup(ctx);
    }

    private static SharedPreferences prefs(Context ctx) {
        return Prefs.open(ctx, PREFS);
    }

    /** The recorded Uri for a stand-in, or null if it is not a picked file. */
    static String uriOf(Context ctx, File entry) {
        // keyOf gives null for a File that carries no key, which makes uriOf null; otherwise the
        // key is looked up in the picked preferences.
        String hex = PickedPath.keyOf(AppStorage.root(ctx), entry);
        return hex == null ? null : prefs(ctx).getString(hex, null);
    }

    static boolean is(Context ctx, File entry) { return uriOf(ctx, entry) != null; }

    static boolean is(Context ctx, String dir) { return dir != null && is(ctx, new File(dir)); }

    @Override
    public boolean owns(File entry) {
        String hex = PickedPath.keyOf(root, entry);
        // Same lookup as uriOf, but against the root captured at construction.
        return hex != null && prefs(app).getString(hex, null) != null;
    }

    @Override
    public Nup.Source open(File entry) throws IOException {
        // descriptor already rejects unknown, lost and non-regular entries, so only fstat can
        // still fail here.
        ParcelFileDescriptor pfd = descriptor(app, entry);
        try {
            StructStat st = Os.fstat(pfd.getFileDescriptor());
            // From here the stream owns pfd, so closing the Source's stream closes the descriptor,
            // and its channel serves the reads.
            ParcelFileDescriptor.AutoCloseInputStream fis = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
            // The identity string combines the Uri with the file's size and modification time.
            return new Nup.Source(fis.getChannel(), st.st_size,
                    uriOf(app, entry) + "|" + st.st_size + "|" + st.st_mtime, fis);
        } catch (ErrnoException e) {
            // On an fstat failure the stream was never made, so pfd is closed here before
            // rethrowing as IOException.
            pfd.close();
            throw new IOException(entry.getName() + " cannot be read (" + e.getMessage() + ")");
        }
    }

    /**
     * A read-only descriptor for a picked entry. Throws Lost when the provider cannot open it and
     * Streamed when it is not a regular file.
     */
    static ParcelFileDescriptor descriptor(Context ctx, File entry) throws IOException {
        String uri = uriOf(ctx, entry);
        if (uri == null) throw new IOException(entry.getName() + " is not a file this app was given.");
        ParcelFileDescriptor pfd;
        try {
            // Any provider failure to open becomes Lost, whose message tells the user to pick the
            // file again.
            pfd = ctx.getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
        } catch (FileNotFoundException | SecurityException | IllegalArgumentException | IllegalStateException e) {
            throw new Lost(entry.getName(), e.getMessage());
        }
        // A null descriptor is treated the same as a failed open.
        if (pfd == null) throw new Lost(entry.getName(), "the provider gave no descriptor");
        try {
            // Only regular files allow reads at any position.
            if (!OsConstants.S_ISREG(Os.fstat(pfd.getFileDescriptor()).st_mode)) {
                // Closed before throwing, because the caller never receives this descriptor.
                pfd.close();
                throw new Streamed(entry.getName());
            }
        } catch (ErrnoException e) {
            pfd.close();
            throw new IOException(entry.getName() + " cannot be read (" + e.getMessage() + ")");
        }
        return pfd;
    }

    /** The raw descriptor of a picked entry. */
    static int detachedFd(Context ctx, File entry) throws IOException {
        // After detachFd the ParcelFileDescriptor no longer owns the number, so only the caller
        // can close it.
        return descriptor(ctx, entry).detachFd(); // caller must close()
    }

    /** Why a picked entry cannot be opened, or null if it can. */
    static String problem(Context ctx, File entry) {
        try {
            // Opens and closes at once; any failure, whether Lost, Streamed or a plain
            // IOException, is reduced to its message.
            ParcelFileDescriptor f = descriptor(ctx, entry);
            if (f != null) f.close();
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    static final class Lost extends IOException {
        Lost(String name, String why) {
            super("The app can no longer open " + name
                    + ". It may have been moved, renamed or deleted. Pick it again."
                    + (why == null ? "" : " (" + why + ")"));
        }
    }

    static final class Streamed extends IOException {
        Streamed(String name) {
            super(name + " is in a place that only streams files (a cloud folder?), and the game reads a .nup at any position. Copy it into the app, or put it on the phone's storage or an SD card and pick it there.");
        }
    }

    /** The picker's intent, asking for a persistable read grant. */
    static Intent pickIntent() {
        // Any MIME type is offered; the file is judged by its name in picked.
        return new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    /**
     * Records a picked file and returns its stand-in. Refuses a bad name, a Uri whose read grant
     * cannot be kept, and a file that cannot be opened.
     */
    static File picked(Context ctx, Uri uri) throws IOException {
        ContentResolver cr = ctx.getContentResolver();
        String name = displayName(cr, uri);
        String why = PickedPath.nameProblem(name);
        // A refused name without a known extension is reported as not a .nup.
        if (why != null && name != null && Nup.extOf(name.toLowerCase(Locale.ROOT)) == null)
            throw new NotNup(why, name);
        // Other refused names, such as one whose extension is known, fail with only the reason.
        if (why != null) throw new IOException(why);
        try {
            // The grant is taken before anything is recorded, so a provider that refuses
            // persistable grants leaves no record behind.
            cr.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
            throw new IOException("The place " + name + " is in does not let the app keep "
                    + "reading it after a restart. Put the .nup on the phone's storage or an "
                    + "SD card and pick it there, or copy it into the app.");
        }
        // The key is derived from the Uri string alone, and the entry path is built from the root,
        // that key and the display name.
        String hex = PickedPath.key(uri.toString());
        File entry = PickedPath.standIn(AppStorage.root(ctx), hex, name);
        File dir = entry.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot make " + dir + ".");
        // commit writes synchronously, so the record exists before descriptor looks it up below.
        prefs(ctx).edit().putString(hex, uri.toString()).commit();
        // Make sure the file opens; otherwise undo the record.
        try {
            ParcelFileDescriptor pfd = descriptor(ctx, entry);
            if (pfd != null) pfd.close();
        } catch (IOException deny) {
            // forget removes the record and releases the grant again, unless another game uses the
            // same Uri.
            forget(ctx, entry);
            throw deny;
        }
        return entry;
    }

    /** Thrown when the picked file is not a .nup; carries its name. */
    static final class NotNup extends IOException {
        final String name;
        NotNup(String reason, String name) { super(reason); this.name = name; }
    }

    /** Drops a picked entry's record and read grant, unless another game still uses the same Uri. */
    static void forget(Context ctx, File entry) {
        String uri = uriOf(ctx, entry);
        String hex = PickedPath.keyOf(AppStorage.root(ctx), entry);
        if (uri != null) {
            // If any other game's entry maps to the same Uri, both record and grant are kept; the
            // game whose path is this entry's own path is skipped.
            for (Game other : Game.load(ctx)) {
                if (other.gameDir.equals(entry.getPath())) continue;
                if (uri.equals(uriOf(ctx, new File(other.gameDir)))) return;
            }
            // The record is removed before the grant is released; a SecurityException from the
            // release, raised when the grant is no longer held, is ignored.
            prefs(ctx).edit().remove(hex).commit();
            try {
                ctx.getContentResolver().releasePersistableUriPermission(
                        Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {}
        }
    }

    /** Whether a persisted read grant is still held for the entry's Uri. */
    static boolean granted(Context ctx, File entry) {
        String uri = uriOf(ctx, entry);
        if (uri == null) return false;
        // Compares Uri strings exactly against the app's persisted read grants.
        for (UriPermission grant
                : ctx.getContentResolver().getPersistedUriPermissions())
            if (grant.isReadPermission() && grant.getUri().toString().equals(uri)) return true;
        return false;
    }

    /** The one picked game whose file is named <name>; null if there is none or more than one. */
    static Game byName(Context ctx, String name) {
        Game hit = null;
        for (Game g : Game.load(ctx)) {
            // Only picked games count, and a second match makes the name ambiguous, so null is
            // returned at once.
            if (!is(ctx, g.gameDir) || !new File(g.gameDir).getName().equals(name)) continue;
            if (hit != null) return null;
            hit = g;
        }
        return hit;
    }

    static String displayName(ContentResolver cr, Uri uri) {
        try (Cursor c = cr.query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // A failed query, null cursor or missing row gives null, which picked then passes to
            // PickedPath.nameProblem.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
