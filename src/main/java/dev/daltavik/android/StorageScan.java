/*
 * Finds what can go from the app's storage, by kind, with sizes, and removes what the user picks:
 * old run logs, shader libraries of other versions, left-over update and driver downloads,
 * unfinished copies and imports, games' temporary folders, shaders built while playing, and the
 * packs and copies of games no longer listed; or everything of one game but the game itself. Saves
 * are never listed or removed, nor anything outside the app's own folders, and the shader library
 * of this version, the APK waiting to install and everything a listed game uses stay.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class StorageScan {
    private StorageScan() {}

    /** The app's storage folders, and the save folders that are never touched. */
    static final class Roots {
        final File appRoot, files, cache, noBackup;
        final List<File> saves = new ArrayList<>();

        Roots(File appRoot, File files, File cache, File noBackup) {
            this.appRoot = appRoot;
            this.files = files;
            this.cache = cache;
            this.noBackup = noBackup;
        }

        /** Registers a save folder; null is ignored. */
        void save(File folder) {
            if (folder != null) saves.add(folder);
        }

        private File[] all() {
            return new File[]{appRoot, files, cache, noBackup};
        }
    }

    /** A game in the library: its title, game and pack folders. */
    static final class Listed {
        final String titleId, gameDir, packDir;

        Listed(String titleId, String gameDir, String packDir) {
            this.titleId = titleId;
            this.gameDir = gameDir;
            this.packDir = packDir;
        }
    }

    /** A kind of thing that can go, in the order the storage sheet lists them. */
    enum Kind {
        OLD_LOGS(R.string.game_old_logs, R.string.game_run_logs_except_the_newest, true),
        OLD_LIBRARIES(R.string.game_old_shader_library_versions,
                R.string.game_libraries_of_earlier_app_versions, true),
        DOWNLOADS(R.string.game_downloads, R.string.game_update_and_driver_downloads_left, true),
        UNFINISHED(R.string.game_unfinished_copies_and_imports, R.string.game_left_by_a_copy_pack, true),
        TEMP(R.string.game_game_temporary_files, R.string.game_each_game_s_temporary_folder, false),
        SHADER_CACHE(R.string.game_shader_cache_built_while_playing,
                R.string.game_shaders_a_game_asked_for, false),
        UNLISTED_PACKS(R.string.game_packs_of_games_not_in, R.string.game_a_game_s_pack_and, false),
        UNLISTED_COPIES(R.string.game_game_copies_not_in_your,
                R.string.game_copies_made_with_copy_into, false),
        GAME_DATA(R.string.game_game_data, R.string.game_a_game_s_pack_and, false);

        final String title, about;
        /** Whether its items start ticked: leftovers do, caches and whole games do not. */
        final boolean preselected;

        Kind(int title, int about, boolean preselected) {
            this.title = Tx.s(title);
            this.about = Tx.s(about);
            this.preselected = preselected;
        }
    }

    /** One file or folder that can go. */
    static final class Item {
        final Kind kind;
        final File file;
        final String label;
        final long bytes;

        Item(Kind kind, File file, String label, long bytes) {
            this.kind = kind;
            this.file = file;
            this.label = label;
            this.bytes = bytes;
        }
    }

    /** What a removal freed and what it could not remove. */
    static final class Result {
        final long freed;
        final List<String> problems;

        Result(long freed, List<String> problems) {
            this.freed = freed;
            this.problems = problems;
        }
    }

    /** Everything that can go; libraryVersion names the shader library kept, keepApk may be null. */
    static List<Item> scan(Roots roots, List<Listed> games, String libraryVersion, File keepApk) {
        List<Item> out = new ArrayList<>();
        File logs = new File(roots.appRoot, "logs");
        File newest = null;
        for (File f : list(logs))
            if (f.getName().endsWith(".log") && (newest == null || f.lastModified() > newest.lastModified()))
                newest = f;
        String keepStem = newest == null ? null : newest.getName().replaceAll("\\.log$", "");
        for (File f : list(logs))
            if ((f.getName().endsWith(".log") || f.getName().endsWith(LogProvider.DIGEST))
                    && (keepStem == null || !f.getName().startsWith(keepStem)))
                add(out, roots, Kind.OLD_LOGS, f, null);

        File packs = new File(roots.appRoot, "packs");
        List<File> packDirs = new ArrayList<>();
        for (Listed g : games) if (g.packDir != null) packDirs.add(new File(g.packDir));
        for (File p : list(packs)) {
            String name = p.getName();
            if (name.startsWith(".import-")) {
                add(out, roots, Kind.UNFINISHED, p, null);
            } else if (p.isDirectory() && !name.startsWith(".") && !name.endsWith(".old")) {
                if (!listed(games, p, name.split("-", 2)[0])) add(out, roots, Kind.UNLISTED_PACKS, p, null);
                else if (!contains(packDirs, p)) packDirs.add(p);
            }
        }
        for (File pack : packDirs) {
            if (!inRoots(roots, pack)) continue;
            for (File v : list(new File(pack, "shaders")))
                if (v.getName().startsWith("v-") && !v.getName().equals("v-" + libraryVersion))
                    add(out, roots, Kind.OLD_LIBRARIES, v, null);
            add(out, roots, Kind.SHADER_CACHE, new File(pack, "shaders/layer"), null);
        }

        for (File f : list(new File(roots.cache, "updates")))
            if (!f.equals(keepApk)) add(out, roots, Kind.DOWNLOADS, f, null);
        // GpuDriver.root: a driver download is unpacked into a hidden .part folder first
        for (File f : list(new File(roots.files, "gpu_drivers")))
            if (f.getName().startsWith(".") && f.getName().endsWith(".part"))
                add(out, roots, Kind.DOWNLOADS, f, null);

        for (File f : list(new File(roots.appRoot, "temp")))
            if (f.isDirectory()) add(out, roots, Kind.TEMP, f, null);

        for (File c : list(CopyPlan.games(roots.appRoot))) {
            String name = c.getName();
            if (name.startsWith(".") && name.endsWith(".part")) add(out, roots, Kind.UNFINISHED, c, null);
            else if (!name.startsWith(".") && !usedBy(games, c)) add(out, roots, Kind.UNLISTED_COPIES, c, null);
        }
        return out;
    }

    /** Whether a listed game has this title, or uses this pack. */
    private static boolean listed(List<Listed> games, File pack, String titleId) {
        for (Listed g : games)
            if (g.titleId.equalsIgnoreCase(titleId) || g.packDir != null && SaveStore.same(pack, new File(g.packDir)))
                return true;
        return false;
    }

    /** Whether a listed game's folder is this copy or lies in it. */
    private static boolean usedBy(List<Listed> games, File copy) {
        for (Listed g : games) if (g.gameDir != null && SaveStore.inside(new File(g.gameDir), copy)) return true;
        return false;
    }

    private static boolean contains(List<File> dirs, File d) {
        for (File f : dirs) if (SaveStore.same(f, d)) return true;
        return false;
    }

    /** One game's data that can go while the game stays: what no other listed entry uses. */
    static List<Item> gameData(Roots roots, Listed game, List<Listed> all) {
        boolean packShared = false, titleShared = false;
        for (Listed o : all) {
            // The game itself is in all too.
            if (o.titleId.equals(game.titleId) && Objects.equals(o.gameDir, game.gameDir)) continue;
            titleShared |= o.titleId.equals(game.titleId);
            packShared |= o.packDir != null && game.packDir != null
                    && SaveStore.same(new File(o.packDir), new File(game.packDir));
        }
        List<Item> out = new ArrayList<>();
        if (game.packDir != null && !packShared
                && SaveStore.inside(new File(game.packDir), new File(roots.appRoot, "packs")))
            add(out, roots, Kind.GAME_DATA, new File(game.packDir), Tx.s(R.string.game_the_game_s_pack_with));
        if (!titleShared) {
            add(out, roots, Kind.GAME_DATA, new File(roots.appRoot, "temp/" + game.titleId),
                    Tx.s(R.string.game_game_temporary_files));
            add(out, roots, Kind.GAME_DATA, new File(roots.noBackup, "gpu-leases/" + game.titleId), null);
        }
        add(out, roots, Kind.GAME_DATA,
                new File(roots.noBackup, "code-packs/" + Verdict.stamp(game.gameDir, game.titleId)), null);
        return out;
    }

    /** Adds f when it exists, lies in the app's folders and touches no save; label defaults to its path. */
    private static void add(List<Item> out, Roots roots, Kind kind, File f, String label) {
        if (!f.exists() || !removable(roots, f) || touchesSave(roots, f)) return;
        out.add(new Item(kind, f, label != null ? label : relative(roots, f), size(f)));
    }

    /** The path below the root that holds f. */
    private static String relative(Roots roots, File f) {
        String path = SaveStore.canon(f);
        for (File r : roots.all()) {
            String root = SaveStore.canon(r);
            if (path.startsWith(root + "/")) return path.substring(root.length() + 1);
        }
        return path;
    }

    private static File[] list(File dir) {
        File[] all = dir == null ? null : dir.listFiles();
        return all == null ? new File[0] : all;
    }

    /** Whether f lies in one of the app's folders and is not one of them. */
    private static boolean removable(Roots roots, File f) {
        for (File r : roots.all()) if (!SaveStore.same(f, r) && SaveStore.inside(f, r)) return true;
        return false;
    }

    private static boolean inRoots(Roots roots, File f) {
        for (File r : roots.all()) if (SaveStore.inside(f, r)) return true;
        return false;
    }

    /** Whether f is a save folder, lies in one or holds one. */
    private static boolean touchesSave(Roots roots, File f) {
        for (File s : roots.saves) if (SaveStore.inside(f, s) || SaveStore.inside(s, f)) return true;
        return false;
    }

    /** The bytes below f; linked folders are not followed. */
    private static long size(File f) {
        return Files.isSymbolicLink(f.toPath()) || !f.isDirectory() ? f.length() : LayerGuard.usage(f);
    }

    /** The items grouped by kind, in kind order, only kinds that have items. */
    static Map<Kind, List<Item>> byKind(List<Item> items) {
        Map<Kind, List<Item>> out = new EnumMap<>(Kind.class);
        for (Item it : items) out.computeIfAbsent(it.kind, k -> new ArrayList<>()).add(it);
        return out;
    }

    /** The items' total size. */
    static long total(List<Item> items) {
        long n = 0;
        for (Item it : items) n += it.bytes;
        return n;
    }

    /** A size for people. */
    static String bytes(long n) {
        return SaveStore.size(n);
    }

    /** The items once each, without those that lie inside another listed item. */
    static List<Item> distinct(List<Item> items) {
        List<Item> out = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            File f = items.get(i).file;
            boolean keep = true;
            for (int j = 0; j < items.size() && keep; j++) {
                File o = items.get(j).file;
                // the same place is kept at its first mention; a place inside another goes with it
                keep = j == i || (SaveStore.same(f, o) ? j > i : !SaveStore.inside(f, o));
            }
            if (keep) out.add(items.get(i));
        }
        return out;
    }

    /**
     * Removes the items, refusing anything outside the app's folders or touching a save. Counts
     * the bytes that went and says what could not go.
     */
    static Result delete(Roots roots, List<Item> items) {
        long freed = 0;
        List<String> problems = new ArrayList<>();
        for (Item it : items) {
            if (!removable(roots, it.file)) {
                problems.add(it.label + ": " + Tx.s(R.string.game_outside_the_app_s_folders));
                continue;
            }
            if (touchesSave(roots, it.file)) {
                problems.add(it.label + ": " + Tx.s(R.string.game_saves_never_removed));
                continue;
            }
            long before = size(it.file);
            try {
                SaveStore.deleteTree(it.file);
                freed += before;
            } catch (IOException e) {
                freed += before - size(it.file);
                problems.add(it.label + ": " + Tx.s(R.string.game_could_be_removed));
            }
        }
        return new Result(freed, problems);
    }
}
