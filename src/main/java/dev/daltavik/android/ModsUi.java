/*
 * Runs the per-game mod screens and turns the enabled mods into what the build and the launch
 * need. A settings row shows how many mods are on, and a sheet toggles, removes or imports mod
 * ZIPs and builds or launches a modded pack. Mod folders live under the files directory per title
 * ID, and their off state is kept in Prefs, so each dialog reads both afresh and the reopen
 * callback rebuilds the screen after a change. Importing spans an activity round trip through
 * pendingFor. ModVariant turns enabled code mods into build arguments and a selection stamp.
 */
package dev.daltavik.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/** UI-Befehle für Mods. */
final class ModsUi {
    /**
     * Request code for the document picker; documentResult ignores results carrying any other
     * code.
     */
    static final int PICK_MOD = 63;
    /**
     * Game whose sheet started the picker, kept across the activity round trip; documentResult
     * reads and clears it.
     */
    private static Game pendingFor;

    private ModsUi() {
    }

    static File root(Context c, String titleId) {
        return Mods.root(c.getFilesDir(), titleId);
    }

    /** Kompakte Einstellungszeile für Mods. */
    static void row(MainActivity a, Game game, Consumer<Ui.Setting> add, Runnable reopen) {
        File r = root(a, game.titleId);
        int on = Mods.on(r, Prefs.modsOff(a, game.titleId));
        // on and all come from the same folder r; an all of zero shows the none text instead of
        // the on-of count.
        int all = Mods.list(r).size();
        add.accept(new Ui.Setting(a, "🧩", Tx.s(R.string.game_mods), v -> sheet(a, game, reopen))
                .value(all == 0 ? Tx.s(R.string.game_mods_none)
                        : Tx.s(R.string.game_mods_on_of, on, all))
                .badge(Tx.s(R.string.game_experimental))
                .note(Tx.s(R.string.game_mods_note))
                .chevron(a));
    }

    /** Verwaltung: Mods an/aus, entfernen, ZIP importieren, App mit Code-Mods bauen und spielen. */
    static void sheet(MainActivity a, Game game, Runnable reopen) {
        File r = root(a, game.titleId);
        Set<String> off = Prefs.modsOff(a, game.titleId);
        List<File> mods = Mods.list(r);
        // Entry order matters because the click handler maps positions back: one entry per mod,
        // then import, then the optional build entries.
        List<String> items = new ArrayList<>();
        for (File m : mods)
            items.add(m.getName() + "  ·  "
                    + Tx.s(off.contains(m.getName()) ? R.string.game_off : R.string.game_mods_on));
        items.add(Tx.s(R.string.game_mods_import));
        // Build and play entries appear only when at least one enabled mod is a code mod.
        List<File> active = ModVariant.enabled(a, game);
        // buildAt is the first build entry, one past import. With two mods: 0 and 1 are mods, 2
        // import, 3 build, 4 play modded, 5 play normal, 6 details if a build log exists.
        int buildAt = items.size();
        if (!active.isEmpty()) {
            items.add(Tx.s(R.string.mods_build));
            items.add(Tx.s(R.string.mods_play));
            items.add(Tx.s(R.string.mods_play_normal));
            if (Job.ModBuildService.log(a, game).isFile()) items.add(Tx.s(R.string.common_details));
        }
        new PadFocus.Builder(a)
                .setTitle(Tx.s(R.string.game_mods_title, game.name))
                .setItems(items.toArray(new String[0]), (d, w) -> {
                    // Only the import entry has index mods.size(), since it was added right after
                    // the mod entries.
                    if (w == mods.size()) {
                        pendingFor = game;
                        a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("*/*"), PICK_MOD);
                    } else if (w >= buildAt) {
                        // buildAt + 2 launches the unmodified game; buildAt + 3 shows
                        // ExitWatch.tail of the build log with a limit of 4096.
                        if (w == buildAt + 2) a.launch(game);
                        else if (w == buildAt + 3) a.error(ExitWatch.tail(Job.ModBuildService.log(a, game), 4096));
                        else try {
                            // Pack and ModVariant are built only for build and play modded; any
                            // IOException or RuntimeException, such as a code mod without a
                            // target, is shown as an error.
                            Pack pack = Pack.read(new File(game.packDir));
                            ModVariant variant = new ModVariant(a, game, pack, active);
                            if (w == buildAt) {
                                // The build runs in a foreground service; the toast only confirms
                                // that it started.
                                a.startForegroundService(Job.ModBuildService.intent(a, game, variant));
                                Toast.makeText(a, Tx.s(R.string.prepare_starting), Toast.LENGTH_SHORT).show();
                            } else if (variant.ready()) {
                                a.launch(new Game(game.titleId, game.name, game.gameDir, variant.pack.getPath()));
                            } else a.error(Tx.s(R.string.mods_build_first));
                        } catch (java.io.IOException | RuntimeException ex) {
                            a.error(ex.getMessage());
                        }
                    } else {
                        File m = mods.get(w);
                        boolean disabled = off.contains(m.getName());
                        new PadFocus.Builder(a)
                                .setTitle(m.getName() + " · "
                                        + Tx.s(R.string.game_mods_files, Mods.countFiles(m)))
                                .setItems(new String[]{
                                        Tx.s(disabled ? R.string.game_mods_turn_on : R.string.game_mods_turn_off),
                                        Tx.s(R.string.game_mods_remove)}, (d2, w2) -> {
                                    if (w2 == 0) {
                                        // Writing !disabled flips the mod's off state; reopen then
                                        // rebuilds the list with the new label.
                                        Prefs.modOff(a, game.titleId, m.getName(), !disabled);
                                        reopen.run();
                                    } else new PadFocus.Builder(a)
                                            .setTitle(Tx.s(R.string.game_mods_remove_q, m.getName()))
                                            .setMessage(Tx.s(R.string.game_mods_remove_note))
                                            .setPositiveButton(Tx.s(R.string.game_mods_remove), (d3, b) -> {
                                                Mods.remove(r, m.getName());
                                                // The off mark is cleared along with the folder, so
                                                // a later import under the same name starts enabled.
                                                Prefs.modOff(a, game.titleId, m.getName(), false);
                                                reopen.run();
                                            })
                                            .setNegativeButton(Tx.s(R.string.common_cancel), null)
                                            .show();
                                })
                                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                                .show();
                    }
                })
                .setNegativeButton(Tx.s(R.string.common_close), null)
                .show();
    }

    /** Import-Ergebnis des Dateiauswahldialogs. */
    static boolean documentResult(MainActivity a, int req, Uri uri) {
        // Returning false lets the caller offer the result to other handlers.
        if (req != PICK_MOD) return false;
        Game game = pendingFor;
        // Clearing before use means a second result with this code imports nothing.
        pendingFor = null;
        if (game != null && uri != null) {
            ContentResolver cr = a.getContentResolver();
            try (InputStream in = cr.openInputStream(uri)) {
                // openInputStream may return null; throwing routes that to the same refusal
                // message as a broken ZIP.
                if (in == null) throw new IOException("the file cannot be opened");
                Mods.Imported mod = Mods.importZip(in, root(a, game.titleId), name(cr, uri));
                // Code mods and other mods get different texts, both naming the created folder and
                // the file count importZip reported.
                Toast.makeText(a, Tx.s(Mods.codeMod(mod.dir)
                        ? R.string.mods_imported : R.string.game_mods_imported, mod.dir.getName(), mod.files),
                        Toast.LENGTH_LONG).show();
            } catch (IOException | RuntimeException ex) {
                a.error(Tx.s(R.string.game_mods_refused, String.valueOf(ex.getMessage())));
            }
            // The settings view is refreshed after success or failure so the mods row shows
            // current counts.
            a.gameSettingsTop();
        }
        // True whenever the code matched, including a cancelled pick with a null uri.
        return true;
    }

    /**
     * Suggested mod name: the provider's display name, else the URI's last path segment, else
     * "mod"; query failures are swallowed so naming never stops an import.
     */
    private static String name(ContentResolver cr, Uri uri) {
        try (Cursor c = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (RuntimeException ignored) {
        }
        String segment = uri.getLastPathSegment();
        return segment == null ? "mod" : segment;
    }

    /** Overlay aus den erlaubten Mods. */
    static String overlay(Context c, String titleId) {
        return Mods.overlay(root(c, titleId), Prefs.modsOff(c, titleId));
    }

    /** Pack mit den aktiven Code-Mods; selection stempelt die gewählten Mods und ihre Dateien. */
    static final class ModVariant {
        final File pack;
        /**
         * ready() compares this stamp with the pack's selection file.
         */
        final String selection;
        /**
         * --modules with the base modules comma-joined, then one flag and target=path pair per
         * used mod file.
         */
        final ArrayList<String> args = new ArrayList<>();

        ModVariant(Context c, Game game, Pack base, List<File> active) throws java.io.IOException {
            this.pack = AppStorage.moddedPack(c, game);
            Map<String, String> digests = BuildCheck.builds(base);
            // Starting the key with the base pack's path, version and builds makes a change to the
            // base invalidate an earlier modded build.
            StringBuilder key = new StringBuilder(base.dir.getPath())
                    .append('\n').append(base.version).append(base.builds);
            args.add("--modules");
            args.add(String.join(",", base.modules));
            for (File mod : active) {
                File installation = new File(mod, ".installation");
                key.append('\n').append(mod.getName());
                // When present, the .installation contents, read as US-ASCII, join the key under
                // the mod's name.
                if (installation.isFile())
                    key.append(':').append(new String(java.nio.file.Files.readAllBytes(
                            installation.toPath()), java.nio.charset.StandardCharsets.US_ASCII));
                // Candidates: direct children of exefs, plus children of exefs_patches, where a
                // subfolder adds its own children one level down.
                List<File> changes = new ArrayList<>(Mods.children(new File(mod, "exefs")));
                for (File f : Mods.children(new File(mod, "exefs_patches"))) {
                    if (f.isDirectory()) changes.addAll(Mods.children(f));
                    else changes.add(f);
                }
                int before = args.size();
                for (File f : changes) {
                    String target = f.getName();
                    // Patch files go to the build that target() resolves; other files count only
                    // when named like a module, placed directly in exefs and regular files; the
                    // rest are skipped.
                    if (Mods.patchFile(f)) {
                        target = target(f, digests);
                        args.add("--mod-patches");
                    } else if (Mods.moduleName(target)
                            && f.getParentFile().getName().equals("exefs") && f.isFile()) {
                        args.add("--mod-exefs");
                    } else continue;
                    args.add(target + "=" + f.getPath());
                    // Size and modification time of the file and of its .sha256 sibling go into
                    // the key, so edits change the stamp without hashing; a missing sibling adds
                    // zeros, since File.length and lastModified return 0 for it.
                    File digest = new File(f.getPath() + ".sha256");
                    key.append('\n').append(target + "=" + f.getPath()).append(':')
                            .append(f.length()).append(':').append(f.lastModified())
                            .append(':').append(digest.length()).append(':')
                            .append(digest.lastModified());
                }
                // A code mod whose files were all skipped refuses the whole variant rather than
                // building without it.
                if (args.size() == before)
                    throw new java.io.IOException(Tx.s(R.string.mods_no_target, mod.getName()));
            }
            // The string Verdict.stamp returns for the key is what ready() expects in the
            // selection file.
            selection = Verdict.stamp(key.toString(), "3fe9a61002d0/ffef6249a256");
        }

        /** Alle aktiven Code-Mods. */
        static List<File> enabled(Context c, Game game) {
            List<File> result = new ArrayList<>();
            Set<String> off = Prefs.modsOff(c, game.titleId);
            for (File mod : Mods.list(root(c, game.titleId)))
                if (!off.contains(mod.getName()) && Mods.codeMod(mod)) result.add(mod);
            return result;
        }

        /**
         * A patch inside a module-named folder uses that name. Otherwise the lowercased name
         * without extension must be 16 to 64 hex digits in pairs, padded with zeros to 64, and
         * exactly one digests value must be its prefix. "ABCDEF0123456789.ips" becomes
         * abcdef0123456789 plus 48 zeros, matching a build whose value is abcdef0123456789; no
         * match or two matches throw IOException.
         */
        private static String target(File patch, Map<String, String> digests) throws java.io.IOException {
            String parent = patch.getParentFile().getName();
            if (Mods.moduleName(parent)) return parent;
            String text = patch.getName().toLowerCase(java.util.Locale.ROOT);
            String id = text.substring(0, text.lastIndexOf('.'));
            if (!id.matches("(?:[0-9a-f]{2}){8,32}"))
                throw new java.io.IOException(Tx.s(R.string.mods_no_target, patch.getName()));
            String digest = id + "0".repeat(64 - id.length()), owner = null;
            for (Map.Entry<String, String> build : digests.entrySet()) {
                if (!digest.startsWith(build.getValue())) continue;
                if (owner != null) throw new java.io.IOException(
                        Tx.s(R.string.mods_no_target, patch.getName()));
                owner = build.getKey();
            }
            if (owner == null) throw new java.io.IOException(
                    Tx.s(R.string.mods_no_target, patch.getName()));
            return owner;
        }

        boolean ready() {
            File marker = new File(pack, "selection");
            try {
                // Ready needs pack.tsv plus a selection file holding exactly the stamp in
                // US-ASCII; the length check skips reading a mismatched file, and a read failure
                // means not ready.
                return new File(pack, "pack.tsv").isFile()
                        && marker.length() == selection.length()
                        && java.util.Arrays.equals(java.nio.file.Files.readAllBytes(marker.toPath()),
                        selection.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            } catch (java.io.IOException ignored) {
                return false;
            }
        }
    }
}
