/*
 * Detects whether a dump's program-1 folder holds a different title ID, and when the per-title
 * preference is on, swaps the game for that edition at play time. program1 memoizes the ID read
 * from main.npdm in a static map keyed by path, size and modification time, so a changed file is
 * read again. forPlay searches candidate pack folders in a fixed order and returns the first one
 * holding pack.tsv.
 */
package dev.daltavik.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

final class Edition {
    /**
     * An empty string marks "looked up, no ID", which tells a cached failure apart from a missing
     * entry. Every access synchronizes on the map itself.
     */
    private static final Map<String, String> cache = new HashMap<>();

    private Edition() {
    }

    static String program1(File root) {
        File dir = DumpLayout.programDir(root, 1);
        if (dir == null) return null;
        File npdm = new File(dir, "exefs/main.npdm");
        String key = npdm.getAbsolutePath() + ":" + npdm.length() + ":" + npdm.lastModified();
        String id;
        synchronized (cache) {
            if (cache.containsKey(key)) {
                String cached = cache.get(key);
                return cached.isEmpty() ? null : cached;
            }
            id = "";
        }
        // The read happens outside the lock, so file IO does not block other lookups; two threads
        // may read the same key, and the last put wins.
        try {
            id = Pack.programId(npdm);
        } catch (IOException ignored) {
            id = "";
        }
        synchronized (cache) {
            cache.put(key, id);
        }
        return id.isEmpty() ? null : id;
    }

    static boolean offered(Game game) {
        String id = program1(new File(game.gameDir));
        // The edition is offered only when program 1 has an ID that has a known or generatable
        // profile and differs from the game's own title ID.
        return id != null
                && (Profile.of(id) != null || Profile.canGenerate(id))
                && !id.equals(game.titleId);
    }

    static boolean isProgram1(Game game) {
        return game.titleId.equals(program1(new File(game.gameDir)));
    }

    static File control(Context context, Game game) {
        boolean p1 = isProgram1(game);
        // If the game already is program 1, the preference is not consulted; otherwise it must be
        // on and the edition offered. Null is returned unless control.nacp exists.
        if (!p1 && (!on(context, game.titleId) || !offered(game))) return null;
        File p1dir = DumpLayout.programDir(new File(game.gameDir), 1);
        File ctl = p1dir == null ? null : new File(p1dir, "control");
        return ctl != null && new File(ctl, "control.nacp").isFile() ? ctl : null;
    }

    static boolean on(Context context, String titleId) {
        return Prefs.of(context).getBoolean(
                Prefs.gameKey("edition_program1", titleId), false);
    }

    static void set(Context context, String titleId, boolean enabled) {
        Prefs.of(context).edit().putBoolean(
                Prefs.gameKey("edition_program1", titleId), enabled).apply();
    }

    static boolean chosen(Context context, String titleId) {
        // Reports whether any choice was stored, unlike on(), which treats an unset key as false.
        return Prefs.of(context).contains(
                Prefs.gameKey("edition_program1", titleId));
    }

    static Game forPlay(Context context, Game game) {
        if (!on(context, game.titleId) || !offered(game)) return game;
        String edition = program1(new File(game.gameDir));
        File selectedDump = new File(game.gameDir).getAbsoluteFile();
        // Search order: app storage by edition ID, then the "-work/android-pack" folder beside the
        // dump, then app storage by dump and edition.
        File[] packs = {
                AppStorage.pack(context, edition),
                new File(selectedDump.getParentFile(), edition + "-work/android-pack"),
                AppStorage.pack(context, selectedDump, edition),
        };
        for (File pack : packs) {
            if (new File(pack, "pack.tsv").isFile()) {
                return new Game(edition, name(game), game.gameDir, pack.getPath());
            }
        }
        // Unlike the unchanged game returned earlier, null here means the edition is enabled but
        // no prepared pack was found.
        return null;
    }

    static String name(Game game) {
        // Appends a fixed edition suffix to the original game name.
        return game.name + " - Nintendo Switch 2 Edition";
    }
}
