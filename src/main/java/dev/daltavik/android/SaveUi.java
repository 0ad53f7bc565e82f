/*
 * The save side of a game's page: whether a save backup of a title runs, whether the game itself
 * runs, where its backups go and whether they go there as zip exports; and the Saves tab's three
 * actions, as PackUi does its pack export and import. Back up writes each user's saves as a zip
 * into the backups folder, or into a folder the user picks when backups are exports; restore puts
 * a backup zip back, and import a picked zip or save folder, each after backing the current save
 * up. A pick stores its game in pending until the picker's result comes back; the work runs on a
 * background thread behind a wait dialog while the title is marked busy.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class SaveUi {
    private SaveUi() {}

    /** The folder a backup zip goes to, a save zip to import, a save folder to import. */
    static final int PICK_EXPORT = 78, PICK_ZIP = 79, PICK_DIR = 80;

    /** The game the last pick was for, until the picker hands its result back. */
    private static Game pending;

    // Titles whose saves are being backed up, restored or imported.
    private static final Set<String> busy = new HashSet<>();

    /** Whether a save backup, export or import of this title runs. */
    static synchronized boolean busy(String titleId) { return busy.contains(titleId); }

    /** Marks the title busy while a save job runs (on), or done (off). */
    private static synchronized void mark(String titleId, boolean on) {
        if (on) busy.add(titleId);
        else busy.remove(titleId);
    }

    /** Whether this game's :game process is alive, or a game of this app runs. */
    static boolean gameRunning(Context context, Game game) {
        int pid = ExitNotice.runningPid(ExitWatch.read(context), game.titleId);
        return pid > 0 && ExitWatch.alive(context, pid) || Ondevice.gameRunning(context);
    }

    /** The game's backups folder, save-backups/<title> beside the game. */
    static File backups(Game game) {
        return Prefs.backupsDir(new File(game.gameDir), game.titleId);
    }

    /**
     * Whether backups of this game are made as zip exports: without all-files access or a
     * writable folder beside the game they cannot be copies there.
     */
    static boolean exports(Context context, Game game) {
        return !(Environment.isExternalStorageManager() && SaveZip.writable(backups(game)));
    }

    /** Access, no save job of the title and the game not running; else the reason is shown. */
    private static boolean ready(MainActivity a, Game g) {
        if (a.needAccess()) return false;
        String why = busy(g.titleId) ? Tx.s(R.string.game_backup_or_export_running, g.name)
                : gameRunning(a, g) ? Tx.s(R.string.err_game_running_stop_first, g.name) : null;
        if (why != null) a.error(why);
        return why == null;
    }

    /** Backs the saves up into the backups folder, or, when backups are exports, a picked one. */
    static void backUp(MainActivity a, Game g) {
        if (!ready(a, g)) return;
        if (!exports(a, g)) {
            backUpRun(a, g, backups(g));
            return;
        }
        pending = g;
        a.pickFolder(PICK_EXPORT, Tx.s(R.string.game_backup_zip_summary));
    }

    /** Offers the backups of the game's users, newest first; the one picked is restored. */
    static void restorePick(MainActivity a, Game g) {
        if (!ready(a, g)) return;
        List<UpdateBackup.Item> items = items(a, g, backups(g));
        List<File> zips = new ArrayList<>();
        List<UpdateBackup.Item> of = new ArrayList<>();
        for (UpdateBackup.Item it : items)
            for (File z : UpdateBackup.zips(it)) {
                zips.add(z);
                of.add(it);
            }
        if (zips.isEmpty()) {
            a.error(Tx.s(R.string.game_no_backups_of_name, g.name));
            return;
        }
        String[] names = new String[zips.size()];
        for (int i = 0; i < names.length; i++) names[i] = zips.get(i).getName();
        new PadFocus.Builder(a).setTitle(Tx.s(R.string.game_restore_save_from))
                .setItems(names, (d, w) -> replace(a, g, zips.get(w), of.get(w), items,
                        R.string.home_restore_saves))
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** Asks for a save zip or a save folder to import into the active user's save. */
    static void importPick(MainActivity a, Game g) {
        if (!ready(a, g)) return;
        new PadFocus.Builder(a).setTitle(Tx.s(R.string.game_import_save_a_zip_or))
                .setItems(new String[] { Tx.s(R.string.game_pick_a_zip), Tx.s(R.string.prepare_pick_the_folder) },
                        (d, w) -> {
                            pending = g;
                            if (w == 1) a.pickFolder(PICK_DIR, null);
                            else a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip"), PICK_ZIP);
                        })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** A document picker result: true if the request was the save zip pick. */
    static boolean documentResult(MainActivity a, int rq, Uri uri) {
        if (rq != PICK_ZIP) return false;
        Game g = pending;
        pending = null;
        // The zip is read by path, so the document must be a file on the storage.
        String path = PathUtil.documentToPath(uri);
        if (g != null && path == null) a.error(Tx.s(R.string.err_file_not_on_storage_path, uri));
        else if (g != null) importRun(a, g, new File(path));
        return true;
    }

    /** A folder picker result: true if the request was a save export or folder import. */
    static boolean activityResult(MainActivity a, int rq, File dir) {
        if (rq != PICK_EXPORT && rq != PICK_DIR) return false;
        Game g = pending;
        pending = null;
        if (g != null && rq == PICK_EXPORT) backUpRun(a, g, dir);
        else if (g != null) importRun(a, g, dir);
        return true;
    }

    /** The game's save items, one per user, backing up into dir. */
    private static List<UpdateBackup.Item> items(Context c, Game g, File dir) {
        File save = Folders.save(c, g);
        List<UpdateBackup.Item> out = new ArrayList<>();
        for (Users.User u : Users.list(c))
            out.add(new UpdateBackup.Item(g.titleId, g.name, Users.DEFAULT_UID.equals(u.uid) ? ""
                    : u.uid.substring(0, 8), Users.saveDir(save, u.uid), save, dir, true));
        return out;
    }

    /** Backs up each user's saves into dir; says what happened, or throws the first failure. */
    private static String backUpNow(Context c, Game g, File dir) throws IOException {
        List<UpdateBackup.Result> out = UpdateBackup.run(items(c, g, dir), AppStorage.root(c),
                new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()),
                it -> false, (i, n, cur) -> { });
        for (UpdateBackup.Result r : UpdateBackup.with(out, UpdateBackup.Outcome.FAILED))
            throw new IOException(r.detail);
        return Tx.s(UpdateBackup.gamesBackedUp(out) > 0 ? R.string.game_saves_backed_up
                : UpdateBackup.with(out, UpdateBackup.Outcome.UNCHANGED).isEmpty()
                ? R.string.game_no_backup_made : R.string.settings_update_saves_unchanged);
    }

    private static void backUpRun(MainActivity a, Game g, File dir) {
        run(a, g, R.string.home_back_up_saves, R.string.game_no_backup_made, dir,
                () -> backUpNow(a, g, dir));
    }

    /** Imports a save zip or folder into the active user's save. */
    private static void importRun(MainActivity a, Game g, File from) {
        List<UpdateBackup.Item> items = items(a, g, backups(g));
        File active = Folders.userSave(a, g);
        for (UpdateBackup.Item it : items)
            if (SaveStore.same(it.dir, active)) replace(a, g, from, it, items, R.string.home_import_save);
    }

    /** Backs the current save up, then makes the item's folder hold the files of from. */
    private static void replace(MainActivity a, Game g, File from, UpdateBackup.Item to,
                                List<UpdateBackup.Item> items, int title) {
        run(a, g, title, R.string.err_not_restored, to.dir, () -> {
            // A zip is read from a copy: the backup made first may take the same name within a second.
            File copy = from.isFile() ? File.createTempFile("restore", ".zip", a.getCacheDir()) : from;
            try {
                if (copy != from) Files.copy(from.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                backUpNow(a, g, backups(g));
                SaveZip.restore(copy, to.dir, UpdateBackup.skip(to, items));
            } finally {
                if (copy != from) copy.delete();
            }
            return Tx.s(R.string.game_restored_files);
        });
    }

    /** A save job: returns what to tell the user. */
    private interface Work {
        String run() throws IOException;
    }

    /**
     * Runs the work off the UI thread behind a wait dialog, the title marked busy, then tells the
     * user what it did or, after failed, why it failed, with the folder below.
     */
    private static void run(MainActivity a, Game g, int title, int failed, File dir, Work w) {
        if (!ready(a, g)) return;
        mark(g.titleId, true);
        AlertDialog wait = new PadFocus.Builder(a).setMessage(Tx.s(R.string.settings_update_backing_up))
                .setCancelable(false).show();
        new Thread(() -> {
            String text;
            try {
                text = w.run();
            } catch (IOException | RuntimeException e) {
                text = Tx.s(failed) + ": " + e.getMessage();
            }
            String said = text;
            a.runOnUiThread(() -> {
                mark(g.titleId, false);
                if (a.isDestroyed()) return;
                wait.dismiss();
                Ui.explain(a, Tx.s(title), said, dir.getPath())
                        .setPositiveButton(android.R.string.ok, null).show();
            });
        }, "nx-saves").start();
    }
}
