/*
 * Copies a user-picked folder tree or a single file from a document provider into the app's games
 * folder, on a background thread, while a non-cancelable dialog shows progress and a Stop button.
 * pickTree opens the folder picker, and activityResult receives the pick, keeps read permission
 * and calls start; copyNup starts a single-file copy directly. Data goes into a part location that
 * is renamed to the final name only after every file's written byte count has been checked against
 * its listed size; a copied .zip is then unpacked into the folder of its name and removed (unpack).
 * A static running flag allows only one copy at a time, and the outcome goes back
 * to MainActivity on the UI thread through copied or error.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// Copies a picked folder or file into the app's storage.
final class GameCopy {
    private GameCopy() {}

    /**
     * Request code that activityResult checks to recognise a result from the folder picker.
     */
    static final int PICK_TREE = 50;

    /**
     * Volatile because start sets it on the calling thread and the copy thread clears it.
     */
    private static volatile boolean running;
    static boolean running() { return running; }

    static void pickTree(MainActivity a, Uri seen) {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Opens the picker at the given location instead of its default.
        pick.putExtra("android.provider.extra.INITIAL_URI", seen);
        a.startActivityForResult(pick, PICK_TREE);
    }

    // Copies a single picked file.
    static void copyNup(MainActivity a, Uri src) { start(a, src, false); }

    /**
     * Returns false for other request codes so the caller can pass the result on elsewhere.
     */
    static boolean activityResult(MainActivity a, int code, Intent data) {
        if (code != PICK_TREE) return false;
        Uri tree = data.getData();
        // If the permission cannot be kept, the copy still goes ahead with the grant that came
        // with this pick.
        try { a.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
        catch (SecurityException ignored) {
        }
        start(a, tree, true);
        return true;
    }

    // tree: whole folder; else: single file
    private static void start(MainActivity a, Uri root, boolean tree) {
        // The check here and the set further down both happen on the calling thread before the
        // copy thread starts; the copy thread resets the flag in its finally block.
        if (running) { a.error(Tx.s(R.string.prepare_a_copy_is_already_running)); return; }
        final ContentResolver cr = a.getContentResolver();
        File games = CopyPlan.games(AppStorage.root(a));
        TextView status = Ui.small(a, Tx.s(R.string.prepare_reading_the_list_of_files)); status.setTextSize(15);
        // A one-element array so the Stop button lambda can change it; the copy thread checks it
        // for each listed entry and after each buffer read.
        boolean[] stop = {false};

        final AlertDialog dialog = Ui.sheet(a, Tx.s(R.string.prepare_copy_into_the_app), status)
                .setNegativeButton(Tx.s(R.string.common_stop), (d, w) -> stop[0] = true)
                .setCancelable(false).show();
        a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep the screen on while copying
        running = true;

        new Thread(() -> {
            File game = null, part = null, copied = null;
            String err = null;
            try {
                List<Item> items = new ArrayList<>();
                String top;
                if (tree) {
                    String rootId = DocumentsContract.getTreeDocumentId(root);
                    top = CopyPlan.safeName(displayName(cr, DocumentsContract.buildDocumentUriUsingTree(root, rootId)));
                    if (top == null) throw new IOException("the folder has no name the app can use");
                    list(cr, root, rootId, "", items, stop);
                } else {
                    top = CopyPlan.safeName(displayName(cr, root));
                    if (top == null) throw new IOException("the file has no name the app can use");
                    // A single file must have an extension known to Nup or be an archive that can
                    // be imported.
                    if (Nup.extOf(top) == null && !PickedPath.importArchive(top))
                        throw new IOException(Tx.s(R.string.home_pick_dump_archive));
                    // An empty relative path makes the copy write straight into part instead of
                    // into a file below it.
                    items.add(new Item(root, "", size(cr, root)));
                }
                game = new File(games, top);                 // appears only by renaming the finished part
                part = CopyPlan.partOf(game);
                // The copy is refused rather than overwriting an earlier copy with the same name.
                if (game.exists()) throw new IOException("a copy named " + top + " is already in the app"
                        + " (" + game + Tx.s(R.string.prepare_remove_that_game_with_its));
                long need = 0;
                for (Item it : items) need += Math.max(0, it.size); // a negative size counts as zero
                if (!games.isDirectory() && !games.mkdirs()) throw new IOException("cannot make " + games);
                // fits returns a message when the usable space is not enough, and null otherwise.
                String short_ = CopyPlan.fits(need, games.getUsableSpace());
                if (short_ != null) throw new IOException(short_);
                deleteTree(part);                           // drops what an interrupted copy left behind

                long done = 0, lastNotice = 0;
                // 1 MiB buffer shared by all files of the copy.
                byte[] buf = new byte[1 << 20];
                for (Item it : items) {
                    File target = tree ? new File(part, it.rel) : part;
                    File parent = target.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("cannot make " + parent);
                    long wrote = 0;
                    try (InputStream in = cr.openInputStream(it.uri); OutputStream out = new FileOutputStream(target)) {
                        if (in == null) throw new IOException("cannot open " + it.rel);
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            if (stop[0]) throw new IOException("stopped");
                            out.write(buf, 0, n); done += n; wrote += n;
                            if (done - lastNotice > 64L << 20) {      // every 64 MiB
                                // The text is built on the copy thread and captured in a final
                                // local for the UI lambda. For example, 3 GiB done of 12 GiB
                                // needed shows 25 percent.
                                String line = progress(top, done, need, it.rel);
                                a.runOnUiThread(() -> status.setText(line)); lastNotice = done;
                            }
                        }
                    }
                    // Compares the listed size with the bytes actually written. A single file has
                    // an empty relative path, so it is named by top.
                    err = CopyPlan.shortBy(it.size, wrote, it.rel.isEmpty() ? top : it.rel);
                    if (err != null) throw new IOException(err);    // a short copy is an error, not a game to quietly build from
                }
                // This rename is the step that makes the game visible under its final name; if it
                // fails, the catch below deletes part.
                if (!part.renameTo(game)) throw new IOException("cannot rename " + part + " to " + game);
                // A dump's archive becomes the folder of its name, and the archive goes.
                if (!tree && PickedPath.importArchive(top)) {
                    a.runOnUiThread(() -> status.setText(Tx.s(R.string.home_importing_dump)));
                    game = unpack(game, stop);
                }
                copied = game;
                // Remembers where the copy came from, keyed by the folder name of the copy.
                Prefs.of(a).edit().putString("copied_from_" + game.getName(), root.toString()).commit();
            } catch (IOException | RuntimeException e) {
                // A stop, a short copy or any other failure ends up here, and part is removed so
                // no half-made copy is left.
                err = e.getMessage();
                if (part != null) deleteTree(part);
            } finally { running = false; }
            final File result = copied;
            final String finalError = err;
            a.runOnUiThread(() -> { a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // If the activity has been destroyed, neither the result nor the error is
                // delivered, but the screen-on flag is still cleared first.
                if (a.isDestroyed()) return; dialog.dismiss();
                if (result != null) a.copied(result); else a.error(Tx.s(R.string.err_not_copied, finalError)); });
        }, "game-copy").start();
    }

    /**
     * One file to copy: its document URI, its slash-separated path below the top folder (empty for
     * a single file) and the size the provider reported, which is 0 when unknown.
     */
    private static final class Item { final Uri uri; final String rel; final long size;
        Item(Uri uri, String rel, long size) { this.uri = uri; this.rel = rel; this.size = size; } }

    private static String progress(String top, long done, long need, String rel) {
        // With no known total size the percent stays 0, which avoids dividing by zero.
        int percent = need > 0 ? (int)(done * 100 / need) : 0;
        return Tx.s(R.string.prepare_copying_progress, top,
                CopyPlan.gib(done), CopyPlan.gib(need), percent, rel);
    }

    // Lists the files under a folder, recursively.
    private static void list(ContentResolver cr, Uri tree, String dir, String path, List<Item> out,
                             boolean[] stop) throws IOException {
        // dir is a document id rather than a path, and path builds the relative name; for example,
        // a file main inside a child folder exefs becomes "exefs/main".
        Uri kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, dir);
        try (Cursor c = cr.query(kids, new String[]{ DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE }, null, null, null)) {
            if (c == null) throw new IOException("cannot list " + (path.isEmpty() ? "the folder" : path));
            while (c.moveToNext()) {
                if (stop[0]) throw new IOException("stopped");
                String id = c.getString(0);
                String name = CopyPlan.safeName(c.getString(1));
                String type = c.getString(2);
                // A single unusable name aborts the whole copy rather than skipping that file.
                if (name == null) throw new IOException("a file in " + (path.isEmpty() ? "the folder" : path)
                        + Tx.s(R.string.prepare_has_a_name_the_app) + c.getString(1));
                String sub = path.isEmpty() ? name : path + "/" + name;
                // Folders are walked recursively and only plain files are added. A null size
                // column counts as 0.
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(type)) list(cr, tree, id, sub, out, stop);
                else out.add(new Item(DocumentsContract.buildDocumentUriUsingTree(tree, id), sub,
                        c.isNull(3) ? 0 : c.getLong(3)));
            }
        }
    }

    private static String displayName(ContentResolver cr, Uri uri) {
        try (Cursor c = cr.query(uri, new String[]{ DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null)) {
            // Returns null when the provider gives no cursor or no row.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static long size(ContentResolver cr, Uri uri) {
        try (Cursor c = cr.query(uri, new String[]{ DocumentsContract.Document.COLUMN_SIZE }, null, null, null)) {
            // A missing or null size column gives 0, so that file adds nothing to the space check.
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
        }
    }

    /**
     * Unpacks a copied archive into the folder of its name beside it, leaving out one top folder
     * that holds the whole dump, and removes the archive. An archive that holds no dump is refused
     * with the dump reader's reason, and neither it nor what was unpacked stays.
     */
    private static File unpack(File zip, boolean[] stop) throws IOException {
        File dir = new File(zip.getParentFile(), zip.getName().replaceFirst("(?i)\\.zip$", ""));
        File part = CopyPlan.partOf(dir);
        try {
            if (dir.exists()) throw new IOException("a copy named " + dir.getName() + " is already in the app"
                    + " (" + dir + Tx.s(R.string.prepare_remove_that_game_with_its));
            deleteTree(part);
            Path base = part.toPath().toAbsolutePath().normalize();
            try (ZipFile z = new ZipFile(zip)) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    if (stop[0]) throw new IOException("stopped");
                    Path to = base.resolve(e.getName()).normalize();
                    if (!to.startsWith(base)) throw new IOException("the archive has an entry outside its folder: " + e.getName());
                    if (e.isDirectory()) { Files.createDirectories(to); continue; }
                    Files.createDirectories(to.getParent());
                    try (InputStream in = z.getInputStream(e)) { Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING); }
                }
            }
            // An archive made of the dump's folder holds that folder alone.
            File[] in = part.listFiles();
            File top = Pack.npdmOf(part) == null && in != null && in.length == 1 && in[0].isDirectory() ? in[0] : part;
            if (!top.renameTo(dir)) throw new IOException("cannot rename " + top + " to " + dir);
            String problem = DumpLayout.find(dir, true).error;
            if (problem != null) { deleteTree(dir); throw new IOException(problem); }
            return dir;
        } finally {
            deleteTree(part);
            zip.delete();
        }
    }

    // only the copy is removed; not the pick it came from.
    static boolean deleteCopy(Context c, File game) {
        // Paths that CopyPlan does not treat as a copy inside the app's storage are left alone,
        // and the method reports false.
        if (!CopyPlan.isCopy(AppStorage.root(c), game.getPath())) return false;
        deleteTree(game);
        // Success is judged by whether the folder still exists afterwards, not by the individual
        // deletes.
        return !game.exists();
    }

    private static void deleteTree(File f) {
        // Children are deleted before their folder. A null from listFiles is skipped, and failed
        // deletes are ignored, so the walk always continues.
        if (f.isDirectory()) { File[] kids = f.listFiles(); if (kids != null) for (File kid : kids) deleteTree(kid); }
        f.delete();
    }
}
