/*
 * Builds the cheat rows of a game's settings and the file pane they open, then finishes the pane's
 * import and export work once a document picker answers. Picking an action in the pane saves the
 * game in pendingFor and starts a picker with one of the three request codes. documentResult later
 * takes that game, clears pendingFor and hands the picked bytes or streams to Cheats. Only one
 * request can be pending at a time, and a new tap replaces the saved game. Every outcome,
 * including a refusal, ends by returning to the top of the game settings.
 */
package dev.daltavik.android;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** The cheats' settings rows, the file pane where cheat files are listed, imported, exported and
 *  removed, and the handling of the document requests that pane makes. */
final class CheatsUi {

    private CheatsUi() {}

    /** Request codes of the document pickers started from the file pane. */
    static final int PICK_FILE = 60;
    static final int PICK_ZIP = 61;
    static final int CREATE_ZIP = 62;

    /** The game a pending document request was made for; null when none is pending. */
    private static Game pendingFor;

    /** The folder holding a game's imported cheat files. */
    static File folder(android.content.Context c, String titleId) {
        // Resolves to the files dir, then cheats, then the title ID. Building the File does not
        // create the folder.
        return new File(new File(c.getFilesDir(), "cheats"), titleId);
    }

    /** The game's build IDs, from its pack when it has one and lists any, else from its profile. */
    static Set<String> builds(Game g) {
        if (g.packDir != null) {
            try {
                // The pack's build list is joined with spaces so that builds16 parses it in the
                // same string form a profile's builds field has.
                Set<String> b = Cheats.builds16(String.join(" ", Pack.read(new File(g.packDir)).builds));
                if (!b.isEmpty()) return b;
            } catch (java.io.IOException ignore) {}
        }
        // Reached when there is no pack, the pack cannot be read, or its builds give an empty set.
        Profile p = Profile.of(g.titleId);
        return Cheats.builds16(p == null ? "" : p.builds);
    }

    /** The game's cheat rows: the master switch, and a row opening the file pane. */
    static void rows(MainActivity act, Game g, java.util.function.Consumer<Ui.Setting> add,
                     Runnable reload) {
        String tid = g.titleId;
        // The master switch for the game's cheats.
        Ui.Setting master = new Ui.Setting(act, "🧪", act.getString(R.string.cheats_title), null)
                .toggle(act, Prefs.cheats(act, tid), (b, on) -> Prefs.cheats(act, tid, on));
        master.badge(Tx.s(R.string.game_experimental))
                .says(act.getString(R.string.cheats_on), act.getString(R.string.cheats_off));
        add.accept(master);
        // The file row, counting the imported files and whether the game's own are used too
        int imported = Cheats.importedFiles(folder(act, tid)).size();
        boolean shipsOwn = Prefs.cheatsGame(tid);
        // With the game's own file in use and 0 imported, the row names only the game's own file.
        // With 3 imported it uses the plural string filled with 3. Without the game's own file and
        // 0 imported, it shows the none text.
        String count = shipsOwn
                ? (imported == 0 ? Tx.s(R.string.game_the_game_s_own)
                   : Tx.n(R.plurals.game_own_and_imported, imported, imported))
                : (imported == 0 ? Tx.s(R.string.game_mods_none)
                                 : Tx.s(R.string.cheats_imported_count, imported));
        // The pane is handed the same reload, so a removal there can refresh these rows.
        add.accept(new Ui.Setting(act, "📄", act.getString(R.string.cheats_files_title),
                v -> CheatsUi.sheet(act, g, reload))
                .value(count)
                .note(act.getString(shipsOwn ? R.string.cheats_files_note
                                              : R.string.cheats_files_note_import))
                .chevron(act).sub());
    }

    /** The file pane: the pack's own file when the game's cheats are used, each imported file to
     *  remove, then import of a file, export to a zip and import of a zip. */
    static void sheet(MainActivity act, Game g, Runnable reload) {
        File folder = folder(act, g.titleId);
        Set<String> builds = builds(g);
        // Only the first build in the set is used, and null is passed on when there is none.
        String build = builds.isEmpty() ? null : builds.iterator().next();
        // The cheat file the pack carries for this build, if any
        File shipped = g.packDir != null ? Cheats.packFile(new File(g.packDir), build) : null;
        List<File> imported = Cheats.importedFiles(folder);
        List<String> rows = new ArrayList<>();
        // Decides whether row 0 is the shipped-file line, and every index below is shifted by it.
        boolean own = Prefs.cheatsGame(g.titleId);
        if (own) {
            rows.add(shipped != null ? act.getString(R.string.cheats_shipped, shipped.getName())
                                     : act.getString(R.string.cheats_shipped_missing));
        }
        for (File f : imported) rows.add(f.getName() + "  ·  " + act.getString(R.string.cheats_remove));
        rows.add(act.getString(R.string.cheats_import_file));
        rows.add(act.getString(R.string.cheats_export));
        rows.add(act.getString(R.string.cheats_import_zip));
        new PadFocus.Builder(act)
                .setTitle(act.getString(R.string.cheats_files_title) + " · " + g.name)
                .setItems(rows.toArray(new String[0]), (d, i) -> {
                    // the pack's own file is only shown; a tap on it does nothing
                    if (i < (own ? 1 : 0)) return;
                    // Example: own is true and there are 2 imported files. Taps 1 and 2 pick
                    // imported files 0 and 1, and taps 3, 4 and 5 are the three actions.
                    int after = i - (own ? 1 : 0);
                    if (after < imported.size()) {
                        File f = imported.get(after);
                        new PadFocus.Builder(act)
                                .setTitle(act.getString(R.string.cheats_remove) + " " + f.getName() + "?")
                                .setMessage(Tx.s(R.string.game_its_cheats_leave_the_in))
                                .setPositiveButton(act.getString(R.string.cheats_remove), (dd, ww) -> {
                                    // The file is removed by name from the game's folder, and
                                    // reload redraws the rows so the count is current.
                                    Cheats.remove(folder, f.getName());
                                    reload.run();
                                })
                                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                                .show();
                        return;
                    }
                    // after is now 0, 1 or 2, matching the order the action rows were added.
                    after -= imported.size();
                    // Saved before the picker starts, because documentResult has no other way to
                    // know which game the answer belongs to.
                    pendingFor = g;
                    if (after == 0) {
                        act.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_FILE);
                    } else if (after == 1) {
                        // The suggested name stamps the time with Locale.ROOT, so its digits stay
                        // ASCII whatever the device locale is.
                        act.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                                .putExtra(Intent.EXTRA_TITLE,
                                        Cheats.zipName(g.titleId, new java.text.SimpleDateFormat(
                                                "yyyyMMdd-HHmmss", Locale.ROOT).format(new java.util.Date()))),
                                CREATE_ZIP);
                    } else {
                        // Any type is offered, and readZip judges the content.
                        act.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_ZIP);
                    }
                })
                .setNegativeButton(Tx.s(R.string.common_close), null)
                .show();
    }

    /** Handles the result of a document request made by the file pane; false when the request
     *  code is not one of this class's. */
    static boolean documentResult(MainActivity act, int req, Uri uri) {
        // Returning false lets the caller pass other request codes on to other handlers.
        if (req != PICK_FILE && req != PICK_ZIP && req != CREATE_ZIP) return false;
        Game g = pendingFor;
        // Cleared before any work, so one request is consumed only once. With no saved game the
        // result is still claimed as this class's.
        pendingFor = null;
        if (g == null) return true;
        File folder = folder(act, g.titleId);
        Set<String> builds = builds(g);
        ContentResolver cr = act.getContentResolver();
        try {
            if (req == PICK_FILE) {
                // The bytes are capped by read, and the provider's display name goes with them.
                // The toast names the file importFile returns.
                File got = Cheats.importFile(folder, read(cr, uri), name(cr, uri), builds);
                Toast.makeText(act, act.getString(R.string.cheats_imported, got.getName()),
                        Toast.LENGTH_LONG).show();
            } else if (req == PICK_ZIP) {
                Cheats.ZipContent z;
                // The input stream is closed before takeZip runs, so only the parsed content is
                // used after this block.
                try (InputStream in = cr.openInputStream(uri)) {
                    if (in == null) throw new IOException("the zip cannot be opened");
                    z = Cheats.readZip(in, g.titleId, builds);
                }
                int applied = Cheats.takeZip(folder, z, builds);
                // The master switch and the per-file switches change only when the zip carried
                // them, that is, when they are non-null.
                if (z.master != null) Prefs.cheats(act, g.titleId, z.master);
                if (z.on != null) Prefs.cheatsOn(act, g.titleId, z.on);
                Toast.makeText(act, act.getString(R.string.cheats_zip_done, applied), Toast.LENGTH_LONG).show();
            } else {
                // With no build known, the export is given an empty build string.
                String build = builds.isEmpty() ? "" : builds.iterator().next();
                try (OutputStream out = cr.openOutputStream(uri)) {
                    if (out == null) throw new IOException("the place picked cannot be written");
                    Cheats.exportZip(out, g.titleId, build, folder,
                            Prefs.cheats(act, g.titleId), Prefs.cheatsOn(act, g.titleId));
                }
                // Reached only after the stream has closed without throwing.
                Toast.makeText(act, act.getString(R.string.cheats_exported), Toast.LENGTH_LONG).show();
            }
        } catch (IOException | RuntimeException refused) {
            // Cheats refuses by throwing with what is wrong, and that is reported
            act.error(act.getString(R.string.cheats_refused, refused.getMessage()));
        }
        // Runs after success and after a reported refusal alike.
        act.gameSettingsTop();
        return true;
    }

    /** A picked file's bytes; reading stops once more than 256 KiB have been read. */
    private static byte[] read(ContentResolver cr, Uri uri) throws IOException {
        byte[] chunk = new byte[8192];
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        try (InputStream in = cr.openInputStream(uri)) {
            if (in == null) throw new IOException("the file cannot be opened");
            // The loop ends when read returns -1 at the end of the stream, or 0.
            for (int n; (n = in.read(chunk)) > 0;) {
                whole.write(chunk, 0, n);
                // The size is checked after each write, so up to one chunk past the cap can be
                // kept. Example: 262144 bytes after 32 chunks passes the check, the 33rd chunk
                // brings 270336 and stops the loop, and those bytes are returned truncated.
                if (whole.size() > 262144) break;
            }
        }
        return whole.toByteArray();
    }

    /**
     * Asks the provider for the display name. If the query throws or returns no cursor, no row or
     * a null value, it falls back to the URI's last path segment, and to an empty string when that
     * is null.
     */
    private static String name(ContentResolver cr, Uri uri) {
        try (android.database.Cursor c =
                     cr.query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME},
                             null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (RuntimeException ignore) {}
        String path = uri.getLastPathSegment();
        return path == null ? "" : path;
    }
}
