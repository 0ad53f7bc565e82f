/*
 * Offers cleanup of app storage. dialog checks busy, scans on a background thread using roots
 * (storage directories plus every known save folder) and the listed games, then show builds
 * checkboxes grouped by kind and a removal button per game. Both paths end in confirm, which
 * checks busy again, deletes on another thread through StorageScan.delete and refreshes the
 * activity. Results come back with runOnUiThread and are dropped when the activity is finishing or
 * destroyed.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The storage review dialog: what a scan found that can be removed, and the
 * removal of one game's data.
 *
 * <p>Nothing is removed that {@link StorageScan} did not list.
 */
final class StorageUi {
    private StorageUi() {}

    /** Why storage must not be reshaped right now, or null when it may be. */
    static String busy(Context ctx, List<Game> games) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs =
                am == null ? null : am.getRunningAppProcesses();
        if (procs != null) for (ActivityManager.RunningAppProcessInfo p : procs) {
            if (p.processName == null) continue;
            // A ":game" process blocks at any importance.
            if (p.processName.endsWith(":game"))
                return "A game is running: stop it first (its in-game panel › Stop the game).";
            // A ":pack" process blocks only while its importance number is below
            // IMPORTANCE_BACKGROUND; lower numbers mean more important, so a cached pack process
            // is ignored.
            if (p.processName.endsWith(":pack")
                    && p.importance < ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
                return Tx.s(R.string.game_prepare_or_a_shader_build);
        }
        // A copy into the app is still writing files a scan would see.
        if (GameCopy.running()) return Tx.s(R.string.game_a_copy_into_the_app);
        // A backup or export of any listed game is still using its files.
        for (Game g : games)
            if (SaveUi.busy(g.titleId) || PackUi.busy(g.titleId))
                return Tx.s(R.string.game_backup_or_export_running, g.name);
        return null;
    }

    /** The app's storage roots plus every save folder it knows of. */
    static StorageScan.Roots roots(Context ctx, List<Game> games) {
        // Roots start from the app's four storage directories; the save folders added below are
        // passed to r.save.
        StorageScan.Roots r = new StorageScan.Roots(AppStorage.root(ctx),
                ctx.getFilesDir(), ctx.getCacheDir(), ctx.getNoBackupFilesDir());
        // The LinkedHashSet keeps each title id once whether it is profiled, installed or both, in
        // first-seen order.
        Set<String> seen = new LinkedHashSet<>();
        for (Profile p : Profile.all()) seen.add(p.titleId);
        for (Game g : games) {
            seen.add(g.titleId);
            r.save(Folders.save(ctx, g));
            // The old default save folder beside the game counts as a save too.
            r.save(Prefs.oldSaveDefault(new File(g.gameDir), g.titleId));
        }
        // Save folders of every known title, installed or only profiled: the
        // chosen folder if one is stored, and the app's own.
        for (String id : seen) {
            // A folder stored under "save_" plus the id is added as a save in addition to the
            // app's own save folder.
            String chosen = Prefs.folder(ctx, "save_" + id);
            if (chosen != null) r.save(new File(chosen));
            r.save(AppStorage.save(ctx, id));
        }
        return r;
    }

    /**
     * Reduces each game to its title id and game and pack directories for StorageScan.
     */
    static List<StorageScan.Listed> listed(List<Game> games) {
        List<StorageScan.Listed> out = new ArrayList<>();
        for (Game g : games) out.add(new StorageScan.Listed(g.titleId, g.gameDir, g.packDir));
        return out;
    }

    static void dialog(MainActivity a) {
        // The library is read once, and this same list feeds busy, the roots, the scan and the
        // dialog.
        List<Game> games = Game.load(a);
        String busy = busy(a, games);
        if (busy != null) { a.error(busy); return; }

        AlertDialog wait = new PadFocus.Builder(a)
                .setMessage(Tx.s(R.string.game_looking_at_the_app_s))
                .setCancelable(false).show();
        Context app = a.getApplicationContext();
        new Thread(() -> {
            StorageScan.Roots roots = roots(app, games);
            List<StorageScan.Item> found = StorageScan.scan(
                    roots, listed(games), "ffef6249a256", Updater.pending());
            a.runOnUiThread(() -> {
                wait.dismiss();
                if (gone(a)) return;
                show(a, roots, games, found);
            });
        }, "nxstorage-scan").start();
    }

    private static boolean gone(Activity a) { return a.isFinishing() || a.isDestroyed(); }

    private static void show(MainActivity a, StorageScan.Roots roots,
                             List<Game> games, List<StorageScan.Item> found) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView summary = Ui.body(a, "");
        box.addView(summary);

        // ticks and shown are parallel lists: index i in both is the same item, and tally and the
        // removal handler rely on that.
        List<CheckBox> ticks = new ArrayList<>();
        List<StorageScan.Item> shown = new ArrayList<>();
        Runnable tally = () -> {
            long sel = 0;
            for (int i = 0; i < ticks.size(); i++)
                if (ticks.get(i).isChecked()) sel += shown.get(i).bytes;
            // The summary shows the total of everything found next to the bytes of the ticked
            // items, and is recomputed on every tick change.
            summary.setText(Tx.s(R.string.game_storage_found,
                    StorageScan.bytes(StorageScan.total(found)), StorageScan.bytes(sel)));
        };

        if (found.isEmpty())
            Ui.add(box, Ui.small(a, Tx.s(R.string.game_nothing_to_clean_up)), 8);
        for (Map.Entry<StorageScan.Kind, List<StorageScan.Item>> g :
                StorageScan.byKind(found).entrySet()) {
            Ui.add(box, Ui.section(a, g.getKey().title + " · "
                    + StorageScan.bytes(StorageScan.total(g.getValue()))), 16);
            // Each group shows its explanation above its items.
            Ui.add(box, Ui.small(a, g.getKey().about), 2);
            for (StorageScan.Item it : g.getValue()) {
                CheckBox c = new CheckBox(a);
                c.setText(it.label + " · " + StorageScan.bytes(it.bytes));
                // Whether a box starts ticked comes from its kind, not from the item.
                c.setChecked(g.getKey().preselected);
                c.setOnCheckedChangeListener((b, on) -> tally.run());
                Ui.add(box, c, 2);
                ticks.add(c);
                shown.add(it);
            }
        }
        tally.run();

        if (!games.isEmpty()) {
            Ui.add(box, Ui.section(a, Tx.s(R.string.game_a_game_s_data)), 16);
            Ui.add(box, Ui.small(a,
                    Tx.s(R.string.game_a_game_s_pack_and)), 2);
        }
        // The holder is filled by show below; the buttons can only be pressed after that, so me[0]
        // is set when they run.
        AlertDialog[] me = {null};
        for (Game g : games)
            Ui.add(box, Ui.button(a, Tx.s(R.string.game_remove_name_data, g.name),
                    Ui.Kind.TONAL,
                    v -> { me[0].dismiss(); gameData(a, roots, games, g); }), 6);

        AlertDialog.Builder b = Ui.sheet(a, Tx.s(R.string.game_storage), box)
                .setNegativeButton(Tx.s(R.string.common_close), null);
        // The remove button exists only when something was found; with nothing ticked the handler
        // returns and nothing is removed.
        if (!found.isEmpty()) b.setPositiveButton(Tx.s(R.string.game_remove_ticked), (d, w) -> {
            List<StorageScan.Item> sel = new ArrayList<>();
            for (int i = 0; i < ticks.size(); i++) if (ticks.get(i).isChecked()) sel.add(shown.get(i));
            if (sel.isEmpty()) return;
            confirm(a, roots, Tx.n(R.plurals.game_remove_n_items, sel.size(), sel.size()), sel, null);
        });
        me[0] = b.show();
    }

    private static void gameData(MainActivity a, StorageScan.Roots roots,
                                 List<Game> games, Game g) {
        // The chosen game is passed alone and also with all listed games.
        List<StorageScan.Item> mine = StorageScan.gameData(roots,
                listed(List.of(g)).get(0), listed(games));
        if (mine.isEmpty()) {
            a.error(Tx.s(R.string.err_no_data_that_can_go, g.name));
            return;
        }
        confirm(a, roots, Tx.s(R.string.game_remove_name_data_question, g.name), mine,
                Tx.s(R.string.game_the_game_stays_in_your));
    }

    /** Lists what will go, asks for confirmation, then removes it in the background. */
    private static void confirm(MainActivity a, StorageScan.Roots roots, String title,
                                List<StorageScan.Item> items, String removesGame) {
        // The list, the total and the deletion all use this distinct list, so what the user
        // confirms is exactly what is removed.
        List<StorageScan.Item> distinct = StorageScan.distinct(items);
        StringBuilder what = new StringBuilder();
        for (StorageScan.Item it : distinct)
            what.append("· ").append(it.label).append(" (")
                    .append(StorageScan.bytes(it.bytes)).append(")\n");
        what.append("\n").append(Tx.s(R.string.game_in_all_cannot_be_undone,
                StorageScan.bytes(StorageScan.total(distinct))));
        // Without a removesGame line the message states that saves are never removed.
        what.append(" ").append(removesGame != null ? removesGame : Tx.s(R.string.game_saves_never_removed));

        Ui.confirmDanger(a, title, what, Tx.s(R.string.common_remove), () -> {
            // Check again: something may have started since the scan.
            String busy = busy(a, Game.load(a));
            if (busy != null) { a.error(busy); return; }
            AlertDialog wait = new PadFocus.Builder(a)
                    .setMessage(Tx.s(R.string.game_removing)).setCancelable(false).show();
            new Thread(() -> {
                // The roots from the scan are reused, so deletion works against the same folders
                // that were listed.
                StorageScan.Result r = StorageScan.delete(roots, distinct);
                a.runOnUiThread(() -> {
                    wait.dismiss();
                    if (gone(a)) return;
                    // The library has to be read again for the screen to show
                    // what now exists.
                    a.refresh();
                    String msg = Tx.s(R.string.game_n_freed, StorageScan.bytes(r.freed));
                    // Any problems reported by the deletion are shown one per line below the freed
                    // total.
                    if (r.problems.isEmpty())
                        new PadFocus.Builder(a).setMessage(msg)
                                .setPositiveButton(android.R.string.ok, null).show();
                    else
                        Ui.explain(a, Tx.s(R.string.game_not_everything_was_removed), msg,
                                String.join("\n", r.problems))
                                .setPositiveButton(android.R.string.ok, null).show();
                });
            }, "nxstorage-remove").start();
        });
    }
}
