/*
 * Decides which pack folder and which save folder each game uses, and builds the dialogs that show
 * and change them. Per-title picks stored in Prefs come first; without one, a pack search or the
 * app's own storage decides. The per-game dialog stores its game in the static current before it
 * starts a folder pick, and activityResult later routes a PICK_PACK or PICK_SAVE result to
 * packPicked or savePicked, which read current to learn which game the pick is for. A pack pick is
 * written into the stored game list through setPack. After a change, each dialog reopens itself so
 * it shows the new state.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * Which folder the pack and the save of a game live in, and the dialogs that show and pick them.
 */
final class Folders {

    /**
     * Request codes handed to activity.pickFolder and matched again in activityResult, which
     * claims any result carrying either of them.
     */
    static final int PICK_PACK = 20;
    static final int PICK_SAVE = 21;

    /**
     * Set by dialog(activity, game) and by the pick button of saveGoneDialog, and cleared by
     * pickPack; being static, a later dialog replaces it, and the next pick result applies to that
     * newer game.
     */
    private static Game current; // the game the open dialog (and the pick after it) are about

    private Folders() {
    }

    /** The pack folder the user picked for this game, if any. */
    static String pickedPack(Context context, String titleId) {
        // The per-title key wins at once, without checking that the folder still holds a pack.
        String chosen = Prefs.folder(context, "pack_" + titleId);
        if (chosen != null) {
            return chosen;
        }
        /* The older single "pack" key still counts where it holds a pack for this title. */
        String legacy = Prefs.folder(context, "pack");
        if (legacy != null) {
            try {
                // Pack.read throws IOException where the folder holds no readable pack; the legacy
                // folder counts only when its title ID matches exactly, case included.
                if (Pack.read(new File(legacy)).titleId.equals(titleId)) {
                    return legacy;
                }
            } catch (IOException ignored) {
                // an old key at a pack that is no longer there
            }
        }
        // Null means nothing picked, and callers then fall back to a search.
        return null;
    }

    /**
     * A null folder clears the pick; repack and the Default button use it that way.
     */
    static void pickedPack(Context context, String titleId, String folder) {
        Prefs.folder(context, "pack_" + titleId, folder);
    }

    /** The pack folder this game launches from. */
    static File packFor(Context context, File game, String titleId) {
        String picked = pickedPack(context, titleId);
        // The picked folder becomes a search candidate only while it still reads as a pack of this
        // title; otherwise the search runs without it.
        File pickedPack = picked != null && isPackOf(new File(picked), titleId) ? new File(picked) : null;
        PackFind.Found found = find(context, pickedPack, game, titleId);
        if (found != null) {
            return found.dir;
        }
        /* Nothing found: the picked pack where the game has no dump key, else the old default. */
        if (pickedPack != null && Profile.dumpKey(game, titleId) == null) {
            return pickedPack;
        }
        return oldDefault(context, game, titleId);
    }

    /** Points a game whose pack folder has gone at a pack that is there, and stores that in the list of games. */
    static Game repack(Context context, Game game) {
        File pack = new File(game.packDir);
        // Acts only when pack.tsv is missing and the folder could be seen at all, either with
        // all-files access or inside the app's own storage; otherwise a missing file may just mean
        // an unreadable folder, so the game comes back unchanged.
        if (new File(pack, "pack.tsv").isFile()
                || (!Environment.isExternalStorageManager()
                && !CopyPlan.inApp(AppStorage.root(context), game.packDir))) {
            return game;
        }
        // Reads the per-title key directly, so the legacy single key is not involved here.
        String picked = Prefs.folder(context, "pack_" + game.titleId);
        if (picked != null && !new File(picked).exists()) {
            /* A picked pack folder that no longer exists is dropped. */
            pickedPack(context, game.titleId, null);
        }
        // Runs after a stale pick is cleared, so the search no longer sees it as picked.
        File launchPack = packFor(context, new File(game.gameDir), game.titleId);
        // The launch pack is passed only where it reads as a pack of this title, together with the
        // app's own pack folder for this game; a non-null result is the folder the game moves to.
        String moved = GameFile.packFix(game.packDir, false,
                launchPack != null && isPackOf(launchPack, game.titleId) ? launchPack.getPath() : null,
                AppStorage.pack(context, new File(game.gameDir), game.titleId).getPath());
        if (moved == null) {
            return game;
        }
        Logs.i("daltavik", game.titleId + ": the pack folder " + game.packDir + " is gone; using " + moved);
        // The returned game keeps the caller's use time, while the stored entry below keeps its
        // own.
        Game fixed = new Game(game.titleId, game.name, game.gameDir, moved, game.used);
        // Load, change and save of the game list happen under the Game.class lock, so they do not
        // interleave with other code that locks the same class.
        synchronized (Game.class) {
            /* Update the stored entry only while it still points at the old pack, keeping its own use time. */
            List<Game> list = Game.load(context);
            int existing = GameFile.index(list, game.gameDir);
            // If the stored entry was already repointed or removed, the list is left alone, while
            // the caller still gets the fixed game.
            if (existing >= 0 && list.get(existing).packDir.equals(game.packDir)) {
                list.set(existing, new Game(game.titleId, game.name, game.gameDir, moved,
                        list.get(existing).used));
                Game.save(context, list);
            }
        }
        return fixed;
    }

    /** The picked save folder that has gone, or null, in which case there is nothing to ask. */
    static File goneSave(Context context, Game game) {
        // Null picked means the app's own save folder is in use; GameFile.saveGone judges from the
        // path, whether it is a directory now, and whether it could be seen.
        String picked = Prefs.folder(context, "save_" + game.titleId);
        /* Whether the folder could be seen at all if it were there. */
        boolean reachable = Environment.isExternalStorageManager()
                || picked != null && CopyPlan.inApp(AppStorage.root(context), picked);
        if (!GameFile.saveGone(
                picked,
                picked != null && new File(picked).isDirectory(),
                reachable)
        ) {
            return null;
        }
        return new File(picked);
    }

    /** Ask what to do about a save folder that has gone. */
    static void saveGoneDialog(MainActivity activity, Game game, File gone) {
        Ui.explain(activity,
                        Tx.s(R.string.prepare_save_folder_gone),
                        GameFile.saveGoneText(gone.getName()),
                        gone.getPath())
                .setPositiveButton(Tx.s(R.string.prepare_use_the_app_s_save), (dialog, which) -> {
                    // Clearing the per-title key makes save() fall back to the app's folder, or to
                    // the old folder beside the game.
                    Prefs.folder(activity, "save_" + game.titleId, null);
                    activity.refresh();
                })
                .setNeutralButton(Tx.s(R.string.prepare_pick_the_folder), (dialog, which) -> {
                    // Set before the pick so that savePicked applies the result to this game.
                    Folders.current = game;
                    activity.pickFolder(PICK_SAVE,
                            Tx.s(R.string.prepare_pick_folder_for_save, game.name));
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /** The pack folder a game gets when nothing was picked for it. */
    static File defaultPack(Context context, File game, String titleId) {
        // No picked folder is given, so only the default places are searched.
        PackFind.Found found = find(context, null, game, titleId);
        return found != null ? found.dir : oldDefault(context, game, titleId);
    }

    /** The best pack the search finds for a game, with the picked folder among the candidates. */
    static PackFind.Found find(Context context, File picked, File game, String titleId) {
        // candidates gathers the picked folder, the app's pack folder for this game, the game
        // itself and its volume root; best chooses among them for this title, given whether the
        // game is a dump and a per-pack PackCheck.blocking check.
        return PackFind.best(
                PackFind.candidates(picked, AppStorage.pack(context, game, titleId), game, titleId,
                        PackFind.volumeRoot(game)),
                titleId,
                Pack.isDump(game),
                pack -> PackCheck.blocking(context, pack, game),
                /* Only a game without a dump key whose shader layer is covered. */
                Profile.dumpKey(game, titleId) == null && ShaderLibs.layerCovers(titleId, Prefs.layerEnv(context, titleId)));
    }

    /**
     * Fallback order: the app's own pack folder where it holds this title's pack, then, for a game
     * without a dump key only, Pack.find near the game; null where neither gives one.
     */
    private static File oldDefault(Context context, File game, String titleId) {
        File folder = AppStorage.pack(context, game, titleId);
        if (isPackOf(folder, titleId)) {
            return folder;
        }
        /* A game with a dump key is not searched for a pack beside it. */
        if (Profile.dumpKey(game, titleId) != null) {
            return null;
        }
        return Pack.find(game, titleId);
    }

    /**
     * Any IOException, a folder that does not exist included, counts as not a pack of this title.
     */
    private static boolean isPackOf(File folder, String titleId) {
        try {
            return Pack.read(folder).titleId.equals(titleId);
        } catch (IOException notThere) {
            return false;
        }
    }

    /** The save folder of this game: the picked one, else the app's own folder. */
    static File save(Context context, Game game) {
        // A null game gives a null folder.
        if (game == null) {
            return null;
        }
        // A picked folder is returned without checking that it exists; goneSave is what reports a
        // vanished one.
        String picked = Prefs.folder(context, "save_" + game.titleId);
        if (picked != null) {
            return new File(picked);
        }
        File defaultSave = AppStorage.save(context, game.titleId);
        File beside = Prefs.oldSaveDefault(new File(game.gameDir), game.titleId);
        /* Saves in the old folder beside the game that were not moved into the app yet stay in use there. */
        if (Prefs.migratedFrom(context, game.titleId) == null && SaveMigrate.needed(beside, defaultSave)) {
            return beside;
        }
        return defaultSave;
    }

    /** The save folder the active profile plays in. */
    static File userSave(Context context, Game game) {
        // Users.activeSave turns the game's save folder into the active profile's one.
        return Users.activeSave(context, save(context, game));
    }

    /** Says what the save folder is now and how backups of it are made. */
    static String saveState(Context context, Game game, File save) {
        // copy is the app's own save folder; when the shown save is anywhere else, such as the old
        // folder beside the game, a separate message naming the app folder is used.
        File copy = AppStorage.save(context, game.titleId);
        if (!SaveStore.same(save, copy)) {
            return Tx.s(R.string.prepare_save_default_earlier, copy.toString());
        }
        String from = Prefs.migratedFrom(context, game.titleId);
        // from is null when nothing was migrated and is passed to the format either way; the
        // backup sentence appended depends on whether SaveUi.exports holds for this game.
        return Tx.s(from != null ? R.string.prepare_save_default_in_app_copied
                        : R.string.prepare_save_default_in_app, from)
                + (SaveUi.exports(context, game)
                ? " " + Tx.s(R.string.prepare_backup_makes_zip)
                : " " + Tx.s(R.string.prepare_backup_puts_copies, SaveUi.backups(game).toString()));
    }

    /** Show, and change, the folders for one game: where the game is, the pack, the save folder. */
    static void dialog(MainActivity activity) {
        // Zero stored games shows an error, one opens its dialog directly, and more show a chooser
        // labelled by name and title ID.
        List<Game> games = Game.load(activity);
        if (games.isEmpty()) {
            activity.error(Tx.s(R.string.prepare_no_games_yet_add_game));
            return;
        }
        if (games.size() == 1) {
            dialog(activity, games.get(0));
            return;
        }
        String[] labels = new String[games.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = games.get(i).name + "  (" + games.get(i).titleId + ")";
        }
        new PadFocus.Builder(activity)
                .setTitle(Tx.s(R.string.prepare_folders_of_which_game))
                .setItems(labels, (dialog, which) -> dialog(activity, games.get(which)))
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    static void dialog(MainActivity activity, Game asked) {
        // The entry as stored now, so the dialog reopened after a pick shows the new folders.
        Game game = Game.load(activity).stream().filter(g -> g.titleId.equals(asked.titleId)
                && g.gameDir.equals(asked.gameDir)).findFirst().orElse(asked);
        // Picks started from this dialog read current to know they belong to this game.
        current = game;
        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        // The button handlers are built before the dialog exists, so they reach it through this
        // slot, which is filled at the end; each handler dismisses first.
        final AlertDialog[] dialog = new AlertDialog[1]; // the buttons finish the dialog they stand in

        String picked = pickedPack(activity, game.titleId);
        // A null problem means the library is there; otherwise the problem is shown, with a note
        // that play still works where shaders can be built on demand.
        String broken = Pack.libraryProblem(new File(game.packDir), game.titleId);
        String library = "\n" + (broken == null
                ? "Shader library ffef6249a256: present."
                : broken
                + (Pack.shadersOnDemand(new File(game.packDir), game.titleId,
                        Prefs.layerEnv(activity, game.titleId))
                        ? " The game plays anyway and builds its shaders as you play." : ""));
        File save = save(activity, game);
        // Reflects only the per-title key; save() may still return the old folder beside the game.
        boolean savePicked = Prefs.folder(activity, "save_" + game.titleId) != null;

        // Pick on the game row leaves this dialog for addGame instead of a folder pick.
        row(activity, rows, Nup.isNup(new File(game.gameDir))
                        ? "Game (.nup file)" : "Game folder",
                game.gameDir,
                Tx.s(R.string.prepare_pick),
                v -> {
                    dialog[0].dismiss();
                    activity.addGame();
                },
                null, null);
        // Used only to label the pack path as picked, default in the app, or default beside the
        // game.
        boolean inApp = SaveStore.inside(new File(game.packDir), AppStorage.packs(activity));
        row(activity, rows, Tx.s(R.string.prepare_pack_and_shader_folder_pack),
                game.packDir + (picked != null
                        ? Tx.s(R.string.prepare_picked_paren)
                        : inApp
                        ? Tx.s(R.string.prepare_default_in_app_paren)
                        : Tx.s(R.string.prepare_default_beside_game_paren))
                        + library,
                Tx.s(R.string.prepare_pick),
                v -> {
                    dialog[0].dismiss();
                    activity.pickFolder(PICK_PACK, Tx.s(R.string.common_pick_the_pack_folder_the));
                },
                picked != null ? Tx.s(R.string.home_default) : null,
                v -> {
                    dialog[0].dismiss();
                    pickedPack(activity, game.titleId, null);
                    /* The old single-folder pick goes too where it is this one. */
                    if (picked.equals(Prefs.folder(activity, "pack"))) {
                        Prefs.folder(activity, "pack", null);
                    }
                    // Where no default is found, the stored games keep their current pack path.
                    File found = defaultPack(activity, new File(game.gameDir), game.titleId);
                    if (found != null) {
                        setPack(activity, game.titleId, found);
                    }
                    // Reopens the dialog so it shows the cleared pick.
                    dialog(activity, game);
                });
        row(activity, rows, Tx.s(R.string.prepare_save_folder),
                save.getPath()
                        + (savePicked ? Tx.s(R.string.prepare_picked_paren) : saveState(activity, game, save)),
                Tx.s(R.string.prepare_pick),
                v -> {
                    dialog[0].dismiss();
                    activity.pickFolder(PICK_SAVE,
                            Tx.s(R.string.prepare_pick_folder_for_save, game.name));
                },
                savePicked ? Tx.s(R.string.home_default) : null,
                v -> {
                    dialog[0].dismiss();
                    // Clearing the key sends save() back to the app's folder or the old folder
                    // beside the game.
                    Prefs.folder(activity, "save_" + game.titleId, null);
                    dialog(activity, game);
                });
        Ui.add(rows, Ui.small(activity,
                        Tx.s(R.string.prepare_these_are_kept_when_the)),
                16);

        // Done only closes; dialog[0] is filled here before any row button can be tapped.
        dialog[0] = Ui.sheet(activity,
                        Tx.s(R.string.game_title_for, Tx.s(R.string.common_folders), game.name),
                        rows)
                .setPositiveButton(Tx.s(R.string.common_done), null)
                .show();
    }

    /**
     * Builds one tinted block: a bold label, the value as selectable small text, then the buttons,
     * spaced 4, 10 and 12 from what comes before.
     */
    private static void row(MainActivity activity, LinearLayout rows, String label, String value,
                            String primary, View.OnClickListener onPrimary, String alternate, View.OnClickListener onAlternate) {
        /* The label, the path selectable so it can be copied, then the buttons. */
        LinearLayout row = Ui.inner(activity, R.color.bn_tint);
        row.addView(Ui.text(activity, label, 16, R.color.bn_text, 700));
        TextView path = Ui.small(activity, value);
        path.setTextIsSelectable(true);
        Ui.add(row, path, 4);
        /* The main action first, the optional second one beside it. */
        LinearLayout actions = Ui.row(activity);
        actions.addView(Ui.button(activity, primary, Ui.Kind.PRIMARY, onPrimary));
        // A null alternate leaves the primary button alone in the row.
        if (alternate != null) {
            LinearLayout.LayoutParams gap = Ui.wrap();
            gap.setMarginStart(Ui.dp(activity, 10));
            actions.addView(Ui.button(activity, alternate, Ui.Kind.QUIET, onAlternate), gap);
        }
        Ui.add(row, actions, 10);
        Ui.add(rows, row, 12);
    }

    /** Points the games of this title at a new pack folder; a generated profile's pack only goes to its own build. */
    static void setPack(MainActivity activity, String titleId, File pack) {
        // Example: for a title whose own profile is generated, a pack with no profile of its own
        // changes nothing; when the pack's profile is generated, only games whose dump key equals
        // its buildKey are repointed.
        List<Game> games = Game.load(activity);
        Profile target = Pack.profileFor(pack, titleId);
        Profile byId = Profile.of(titleId);
        if (byId != null && byId.generated && target == null) {
            /* A generated game takes no pack without a profile of its own. */
            return;
        }
        // The build-key check comes before the title check, but only entries of this title are
        // ever changed.
        for (int i = 0; i < games.size(); i++) {
            Game existing = games.get(i);
            if (target != null && target.generated
                    && !target.buildKey.equals(Profile.dumpKey(new File(existing.gameDir), titleId))) {
                continue;
            }
            if (existing.titleId.equals(titleId)) {
                games.set(i, new Game(existing.titleId, existing.name, existing.gameDir, pack.getPath(),
                        existing.used));
            }
        }
        // The list is saved and the screen refreshed even when no entry matched.
        Game.save(activity, games);
        activity.refresh();
    }

    static void pickPack(MainActivity activity) {
        // A null current lets packPicked accept a pack of any title and reopen no per-game dialog
        // afterwards.
        current = null;
        activity.pickFolder(PICK_PACK, Tx.s(R.string.common_pick_the_pack_folder_the));
    }

    /**
     * A folder was picked. Returns whether the request code belongs to this class.
     */
    static boolean activityResult(MainActivity activity, int requestCode, File folder) {
        // Returns false for other request codes so the caller can handle them itself.
        if (requestCode == PICK_PACK) {
            packPicked(activity, folder);
            return true;
        }
        if (requestCode == PICK_SAVE) {
            savePicked(activity, folder);
            return true;
        }
        return false;
    }

    private static void packPicked(MainActivity activity, File folder) {
        Pack pack;
        try {
            // Any IOException stops here with its message in the error, and no pick is stored.
            pack = Pack.read(folder);
        } catch (IOException e) {
            activity.error(Tx.s(R.string.err_not_a_pack_folder, e.getMessage()));
            return;
        }
        // A non-null text from Profile.missing is shown as the error, and the pick is dropped.
        String problem = Profile.missing(pack.titleId, pack.name);
        if (problem != null) {
            activity.error(problem);
            return;
        }
        Game game = current; // null when the pick is not coming from a per-game dialog
        // A pick made from a game's dialog must hold that game's title.
        if (game != null && !pack.titleId.equals(game.titleId)) {
            activity.error(Tx.s(R.string.err_pack_is_for_other, pack.titleId, game.name, game.titleId));
            return;
        }
        /* The pack belongs to the title it was picked under; its shader library is checked and reported. */
        pickedPack(activity, pack.titleId, folder.getPath());
        setPack(activity, pack.titleId, folder);
        String broken = Pack.libraryProblem(folder, pack.titleId);
        // The message shows the folder, then either the library as present, the on-demand note
        // where shaders can be built while playing, or the problem text.
        new PadFocus.Builder(activity)
                .setTitle(Tx.s(R.string.prepare_pack_folder_set))
                .setMessage(folder
                        + "\n\n" + (broken == null
                        ? Tx.s(R.string.prepare_has_this_apps_library, "ffef6249a256")
                        : Pack.shadersOnDemand(folder, pack.titleId,
                        Prefs.layerEnv(activity, pack.titleId))
                        ? ShaderState.onDemandNote(
                        game == null
                                || Pack.isDump(new File(game.gameDir)))
                        : broken))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // OK reopens the folder dialog only when the pick came from one.
                    if (game != null) {
                        dialog(activity, game);
                    }
                })
                .show();
    }

    private static void savePicked(MainActivity activity, File folder) {
        // A null current means no game for this pick, and the result is ignored.
        Game game = current;
        if (game == null) {
            return; // no game the pick is for
        }
        String key = "save_" + game.titleId;
        File old = save(activity, game);
        /* Picking the folder already in use changes nothing. */
        if (old != null && old.getAbsolutePath().equals(folder.getAbsolutePath())) {
            dialog(activity, game);
            return;
        }
        // The copy offer appears only when the new folder is empty or cannot be listed and the old
        // one lists at least one entry.
        if (isEmpty(folder) && old != null && !isEmpty(old)) {
            /* An empty folder in place of one with saves: offer to copy them over first. */
            new PadFocus.Builder(activity)
                    .setTitle(Tx.s(R.string.prepare_copy_the_save))
                    .setMessage(Tx
                            .s(R.string.prepare_copy_save_question, old.toString(), folder.toString()))
                    .setPositiveButton(Tx.s(R.string.prepare_copy_and_use), (d, w) -> new Thread(() -> {
                        // The copy runs off the UI thread; on failure the stored folder stays as
                        // it was, and on success it is stored and the dialog reopened on the UI
                        // thread.
                        String error = null;
                        try {
                            copyTree(old, folder);
                        } catch (IOException | RuntimeException e) {
                            error = e.getMessage() != null ? e.getMessage() : e.toString();
                        }
                        // A separate final variable, because error is assigned twice and the
                        // lambda needs an effectively final one.
                        String failure = error;
                        activity.runOnUiThread(() -> {
                            if (failure != null) {
                                activity.error(Tx.s(R.string.err_copy_failed_save_unchanged, failure));
                            } else {
                                Prefs.folder(activity, key, folder.getPath());
                                dialog(activity, game);
                            }
                        });
                    }, "nx-save-copy").start())
                    .setNeutralButton(Tx.s(R.string.prepare_use_it_empty), (d, w) -> {
                        Prefs.folder(activity, key, folder.getPath());
                        dialog(activity, game);
                    })
                    .setNegativeButton(Tx.s(R.string.common_cancel), null)
                    .show();
            return;
        }
        Prefs.folder(activity, key, folder.getPath());
        dialog(activity, game);
    }

    /** Whether a folder holds nothing at all. */
    private static boolean isEmpty(File folder) {
        // File.list returns null for a non-directory or an I/O failure, and that counts as empty.
        String[] children = folder.list();
        return children == null || children.length == 0;
    }

    /**
     * Copies recursively, creating directories as needed; files already present in the target are
     * kept, not overwritten, and a failure partway leaves what was already copied.
     */
    private static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs()) {
                throw new IOException("cannot create " + to);
            }
            File[] children = from.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyTree(child, new File(to, child.getName()));
                }
            }
        } else if (!to.exists()) {
            Files.copy(from.toPath(), to.toPath());
        }
    }
}
