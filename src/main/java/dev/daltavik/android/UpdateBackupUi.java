/*
 * Backs up game saves ahead of an app update, doing the work on background threads and posting
 * results to the main looper. beforeInstall lists save folders with items, asks UpdateBackup which
 * are blocked, and either goes straight to run or first explains the blocked ones in a dialog. run
 * shows a progress sheet while UpdateBackup.run copies the saves, and done turns the results into
 * a failure dialog or a toast. Each path ends in proceed or onCancel, except the open-settings
 * button and an activity gone when a result arrives, where neither runs.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The front end of the back up before update switch: backs up game saves before an
 * update installs, with dialogs for saves that can't be backed up or failed.
 */
final class UpdateBackupUi {
    private UpdateBackupUi() {}

    private static final String TAG = "nxupdate";
    /**
     * Every UI change from the worker threads is posted through this main-looper handler.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /** Whether the activity is finishing or already destroyed. */
    private static boolean gone(Activity a) {
        // Checked after each background step before any dialog or callback touches the activity.
        return a.isFinishing() || a.isDestroyed();
    }

    /** Every save this app manages, one item per user folder. */
    static List<UpdateBackup.Item> items(Context ctx) {
        List<UpdateBackup.Item> out = new ArrayList<>();
        Set<String> done = new HashSet<>();
        // Read once per call: a game's backups count as current only with all-files access and a
        // writable backups folder.
        boolean manage = Environment.isExternalStorageManager();
        List<Users.User> users = Users.list(ctx);
        for (Game g : Game.load(ctx)) {
            File save = Folders.save(ctx, g);
            // Games without a save folder add no items.
            if (save == null) continue;
            File backups = SaveUi.backups(g);
            boolean current = manage && SaveZip.writable(backups);
            for (Users.User u : users) {
                File dir = Users.saveDir(save, u.uid);
                // Two folders resolving to one path would queue the backup twice.
                if (!done.add(SaveStore.canon(dir))) continue;
                // One fixed uid gets an empty tag, which label shows as the bare game name; every
                // other user is tagged by the first eight characters of its uid.
                String tag = u.uid.equals(Users.DEFAULT_UID) ? "" : u.uid.substring(0, 8);
                out.add(new UpdateBackup.Item(g.titleId, g.name, tag, dir, save, backups, current));
            }
        }
        return out;
    }

    private static String label(UpdateBackup.Item it) {
        // An empty tag gives just the name; otherwise name and tag go through the per-user string
        // resource.
        return it.user.isEmpty() ? it.name
                : Tx.s(R.string.settings_update_game_user, it.name, it.user);
    }

    /**
     * Backs up the saves when the switch is on, then runs proceed; onCancel when the
     * user backs out, beforeOpenSettings just before the access settings open.
     */
    static void beforeInstall(Activity activity, Runnable proceed,
                              Runnable beforeOpenSettings, Runnable onCancel) {
        // With the switch off nothing is scanned and proceed runs at once on the caller's thread.
        if (!Prefs.backupBeforeUpdate(activity)) { proceed.run(); return; }
        Context app = activity.getApplicationContext();
        // Non-cancelable placeholder while items and the blocked check run off the main thread.
        AlertDialog dlg = new PadFocus.Builder(activity)
                .setMessage(Tx.s(R.string.settings_update_backing_up))
                .setCancelable(false).show();
        new Thread(() -> {
            List<UpdateBackup.Item> items = items(app);
            List<UpdateBackup.Result> blocked = UpdateBackup.blocked(items, AppStorage.root(app));
            UI.post(() -> {
                // Dismissed before the activity check, so the placeholder never stays up after the
                // scan.
                if (!activity.isDestroyed() && dlg.isShowing()) dlg.dismiss();
                if (gone(activity)) return;
                // Nothing blocked: go straight to the backup with no prompt.
                if (blocked.isEmpty()) { run(activity, items, proceed, onCancel); return; }
                StringBuilder list = new StringBuilder();
                // One line per blocked folder; detail "in-app" picks the in-app reason, any other
                // detail the no-access reason.
                for (UpdateBackup.Result r : blocked)
                    list.append(list.length() > 0 ? "\n" : "").append(Tx.s("in-app".equals(r.detail)
                            ? R.string.settings_update_reason_in_app
                            : R.string.settings_update_reason_no_access, label(r.item)));
                // One log line per excluded folder.
                for (UpdateBackup.Result r : blocked)
                    Logs.i(TAG, "save backup before the update refused ("
                            + r.detail + "): " + r.item.save);
                PadFocus.Builder b = new PadFocus.Builder(activity);
                b.setTitle(Tx.s(R.string.settings_update_no_backup_title))
                        .setMessage(Tx.s(R.string.settings_update_no_backup_message, list.toString()))
                        .setNegativeButton(Tx.s(R.string.common_cancel), (d, w) -> onCancel.run())
                        .setNeutralButton(Tx.s(R.string.settings_update_without_backup),
                                (d, w) -> run(activity, items, proceed, onCancel))
                        .setCancelable(false);
                // Offer the settings page only while all-files access is missing.
                if (!Environment.isExternalStorageManager()) b.setPositiveButton(
                        Tx.s(R.string.common_open_settings), (d, w) -> {
                            // beforeOpenSettings runs before the settings activity starts; neither
                            // proceed nor onCancel is called on this path.
                            beforeOpenSettings.run();
                            openAccessSettings(activity);
                        });
                b.show();
            });
        }, "nx-update-saves").start();
    }

    /** Opens this app's all-files access page, else the general list. */
    private static void openAccessSettings(Activity activity) {
        try {
            // Tries the per-app page first; a RuntimeException such as ActivityNotFoundException
            // falls back to the general all-files list.
            activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (RuntimeException e) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    private static void run(Activity activity, List<UpdateBackup.Item> items,
                            Runnable proceed, Runnable onCancel) {
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView status = Ui.body(activity, Tx.s(R.string.settings_update_backing_up));
        col.addView(status);
        ProgressBar bar = Ui.progress(activity);
        // At least 1, so an empty item list still gives a usable progress maximum.
        bar.setMax(Math.max(1, items.size()));
        Ui.add(col, bar, 12);
        AlertDialog dlg = Ui.sheet(activity,
                Tx.s(R.string.settings_update_backing_up), col)
                .setCancelable(false).show();
        Context app = activity.getApplicationContext();
        // Locale.ROOT keeps the timestamp in ASCII digits whatever the device language; one stamp
        // is shared by every item in this run.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
                .format(new Date());
        new Thread(() -> {
            // The busy predicate flags items whose game is in use; the progress callback posts
            // each step to the UI thread and shows item i+1 of n when cur is non-null.
            List<UpdateBackup.Result> out = UpdateBackup.run(items, AppStorage.root(app), stamp,
                    it -> SaveUi.busy(it.titleId),
                    (i, n, cur) -> UI.post(() -> {
                        bar.setProgress(i);
                        if (cur != null) status.setText(Tx.s(R.string.settings_update_backing_up_game,
                                label(cur), i + 1, n));
                    }));
            // Every result is logged, with its detail in parentheses when present.
            for (UpdateBackup.Result r : out)
                Logs.i(TAG, "save backup before the update: " + r.outcome
                        + " " + r.item.save + (r.detail != null ? " (" + r.detail + ")" : ""));
            UI.post(() -> {
                if (!activity.isDestroyed() && dlg.isShowing()) dlg.dismiss();
                if (gone(activity)) return;
                done(activity, out, proceed, onCancel);
            });
        }, "nx-update-saves").start();
    }

    private static void done(Activity activity, List<UpdateBackup.Result> out,
                             Runnable proceed, Runnable onCancel) {
        // FAILED results hold the update behind a dialog; IN_USE ones are only mentioned, as a
        // comma-separated list of labels.
        List<UpdateBackup.Result> failed = UpdateBackup.with(out, UpdateBackup.Outcome.FAILED);
        List<UpdateBackup.Result> inUse = UpdateBackup.with(out, UpdateBackup.Outcome.IN_USE);
        StringBuilder names = new StringBuilder();
        for (UpdateBackup.Result r : inUse) names.append(names.length() > 0 ? ", " : "").append(label(r.item));
        String skipped = inUse.isEmpty() ? ""
                : Tx.s(R.string.settings_update_skipped_running, names.toString());
        // Any failure shows the dialog instead of a toast; "anyway" runs proceed and cancel runs
        // onCancel.
        if (!failed.isEmpty()) {
            StringBuilder list = new StringBuilder();
            for (UpdateBackup.Result r : failed)
                list.append(list.length() > 0 ? "\n" : "").append(label(r.item))
                        .append(": ").append(r.detail);
            if (!skipped.isEmpty()) list.append("\n").append(skipped);
            Ui.explain(activity,
                            Tx.s(R.string.settings_update_backup_failed_title),
                            Tx.s(R.string.settings_update_backup_failed_message),
                            list.toString())
                    .setPositiveButton(Tx.s(R.string.settings_update_anyway),
                            (d, w) -> proceed.run())
                    .setNegativeButton(Tx.s(R.string.common_cancel), (d, w) -> onCancel.run())
                    .setCancelable(false).show();
            return;
        }
        // Message order: the count of games backed up, else an unchanged note when any result was
        // UNCHANGED, else nothing; e.g. two backed up plus one in use gives the plural line, a
        // newline, then the skipped note.
        int backed = UpdateBackup.gamesBackedUp(out);
        String msg = backed > 0
                ? Tx.n(R.plurals.settings_update_saves_backed_up, backed, backed)
                : !UpdateBackup.with(out, UpdateBackup.Outcome.UNCHANGED).isEmpty()
                ? Tx.s(R.string.settings_update_saves_unchanged) : "";
        if (!skipped.isEmpty()) msg = msg.isEmpty() ? skipped : msg + "\n" + skipped;
        // With an empty message no toast shows, but proceed still runs.
        if (!msg.isEmpty()) Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        proceed.run();
    }
}
