/*
 * Keeps the list of known games as one JSON array in the "games" preferences store, each entry
 * holding a title id, a display name, a game folder, a pack folder and an optional last-used time.
 * Every change follows the same pattern: load the whole array, change it, then save it back under
 * the Game.class lock, so changes from different threads do not interleave. Saving first applies
 * the user's rename table, so stored names already show any renames. key gives each game dump an
 * identity used to find duplicates, and it caches the slower computed key by path, size and
 * modification time.
 */
package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Game implements GameList.View {
    final String titleId, name, gameDir, packDir;
    /**
     * Set from System.currentTimeMillis by touch. A value of 0 means the game was never used, and
     * then toJson leaves the field out and fromJson reads it back as 0.
     */
    final long used; // time stamp

    Game(String titleId, String name, String gameDir, String packDir) { this(titleId, name, gameDir, packDir, 0); }
    Game(String titleId, String name, String gameDir, String packDir, long used) { this.titleId = titleId; this.name = name; this.gameDir = gameDir; this.packDir = packDir; this.used = used; }
    @Override public String titleId() { return titleId; }
    /**
     * Shared by the rename table and the matching in rename, so all entries with the same title id
     * and pack folder share one custom name.
     */
    String orderId() { return GameOrder.id(titleId, packDir); }
    @Override public String gameDir() { return gameDir; }
    @Override public long used() { return used; }

    JSONObject toJson() throws JSONException { JSONObject j = new JSONObject().put("title_id", titleId).put("name", name).put("game", gameDir).put("pack", packDir); if (used > 0) j.put("used", used); return j; }
    static Game fromJson(JSONObject j) throws JSONException { return new Game(j.getString("title_id"), j.getString("name"), j.getString("game"), j.getString("pack"), j.optLong("used", 0)); }

    private static SharedPreferences prefs(Context c) { return Prefs.open(c, "games"); }
    static List<Game> load(Context c) {
        List<Game> out = new ArrayList<>();
        synchronized (Game.class) {
            // A missing list reads as an empty array. The catch sits outside the loop, so a
            // malformed entry ends parsing and the entries read before it are still returned.
            try { JSONArray a = new JSONArray(prefs(c).getString("list", "[]"));
                for (int i = 0; i < a.length(); i++) out.add(fromJson(a.getJSONObject(i)));
            } catch (JSONException ignored) {}
        }
        return out;
    }
    static void save(Context c, List<Game> list) {
        JSONArray a = new JSONArray();
        String names = Prefs.gameNames(c);
        try { for (Game g : list) {
            // Builds a new Game when the rename table gives a different name, because the fields
            // are final. The lock is held only around the commit, which writes synchronously.
            String shown = GameNames.apply(names, g.orderId(), g.name);
            if (!shown.equals(g.name)) g = new Game(g.titleId, shown, g.gameDir, g.packDir, g.used);
            a.put(g.toJson());
        } } catch (JSONException e) { throw new IllegalStateException(e); }
        synchronized (Game.class) { prefs(c).edit().putString("list", a.toString()).commit(); }
    }
    static void rename(Context c, Game game, String typed) {
        synchronized (Game.class) {
            String names = Prefs.gameNames(c);
            String id = game.orderId();
            // base is the name from before any rename. An empty or unchanged typed name drops the
            // rename and restores base; any other name is recorded and becomes the new base.
            String base = GameNames.original(names, id, game.name);
            String next = GameNames.clean(typed);
            if (next.isEmpty() || next.equals(base)) names = GameNames.remove(names, id);
            else { names = GameNames.put(names, id, base, next); base = next; }
            Prefs.gameNames(c, names);
            // Calling load and save here while already holding the Game.class lock does not
            // deadlock, because Java monitors are reentrant. Every entry with this orderId gets
            // the name.
            List<Game> all = load(c);
            for (int i = 0; i < all.size(); i++) {
                Game g = all.get(i);
                if (g.orderId().equals(id)) all.set(i, new Game(g.titleId, base, g.gameDir, g.packDir, g.used));
            }
            save(c, all);
        }
    }
    static boolean renamed(Context c, Game game) { return GameNames.renamed(Prefs.gameNames(c), game.orderId(), game.name); }
    static String key(String dir, String titleId) {
        File f = new File(dir);
        // A strong key from the dump wins, prefixed with the title id. Otherwise the cache key
        // combines path, title id, size and modification time, so a changed file misses the cache
        // and is keyed again.
        String strong = Profile.dumpKey(f, titleId);
        if (strong != null) return titleId + ":" + strong;
        String ck = GameList.canon(dir) + "|" + titleId + "|" + f.length() + "|" + f.lastModified();
        synchronized (keys) { if (keys.containsKey(ck)) return keys.get(ck); }
        // The key is computed outside the map lock, so two threads can compute the same key; the
        // later put simply overwrites an equal value.
        String k = BuildCheck.gameKey(f, titleId);
        synchronized (keys) { keys.put(ck, k); }
        return k;
    }
    static String key(Game g) { return key(g.gameDir, g.titleId); }
    private static final Map<String, String> keys = new HashMap<>();
    // Replaces duplicates of the game in the place of the first one, or appends it.
    static Game put(Context c, Game e, List<String> except) {
        String k = key(e);
        // Keys for the new game and for same-title entries are computed before the lock is taken,
        // so the matching done under the lock can reuse the cached keys while the files are
        // unchanged.
        for (Game known : load(c)) if (known.titleId.equalsIgnoreCase(e.titleId)) key(known);
        synchronized (Game.class) {
            List<Game> list = load(c);
            List<Integer> dupes = GameList.matches(list, e.titleId, e.gameDir, k, Game::key);
            long used = e.used;
            // Keeps the latest use among the replaced entries. For example, e.used 0 with
            // duplicates at 100 and 250 gives 250.
            for (int i : dupes) used = Math.max(used, list.get(i).used);
            List<Game> rebuilt = new ArrayList<>();
            int slot = -1;
            for (int i = 0; i < list.size(); i++) {
                Game g = list.get(i);
                boolean drop = dupes.contains(i) || (except != null && except.contains(g.gameDir));
                // slot is where the first dropped entry would sit. For [A,B,C,D] with B and D
                // dropped, rebuilt is [A,C], slot is 1 and the result is [A,E,C]. Entries whose
                // game folder is in except are dropped too and can set the slot.
                if (drop && slot < 0) slot = rebuilt.size();
                if (!drop) rebuilt.add(g);
            }
            Game added = new Game(e.titleId, e.name, e.gameDir, e.packDir, used);
            if (slot < 0) rebuilt.add(added); else rebuilt.add(slot, added);
            save(c, rebuilt);
            return added;
        }
    }
    static Game put(Context c, Game e) { return put(c, e, null); }
    static void touch(Context c, Game e) {
        synchronized (Game.class) {
            List<Game> list = load(c);
            for (int i = 0; i < list.size(); i++) { Game g = list.get(i);
                // An entry counts as the game only if both its game folder and its pack folder
                // match. If nothing matches, the list is saved unchanged.
                if (g.gameDir.equals(e.gameDir) && g.packDir.equals(e.packDir))
                    list.set(i, new Game(g.titleId, g.name, g.gameDir, g.packDir, System.currentTimeMillis()));
            }
            save(c, list);
        }
    }
    // Merges duplicate entries of the list; nothing on disk is deleted.
    static boolean collapse(Context c) {
        List<Game> first = load(c);
        List<Game> merged;
        // The merge runs on a snapshot outside the lock because it calls ready for each game,
        // which reads pack data. Running out of memory skips the merge.
        try { merged = GameList.collapse(first, Game::key, Game::ready); }
        catch (OutOfMemoryError e) {
            Log.w("daltavik", "Home: duplicate merge skipped, out of memory: " + e.getMessage());
            return false;
        }
        // An unchanged size means nothing was merged, so nothing is written.
        if (merged.size() == first.size()) return false;
        synchronized (Game.class) {
            List<Game> now = load(c); // a parallel change aborts the merge, not corrupts it
            if (!sameList(now, first)) return false;
            save(c, merged);
        }
        // contains compares by identity, because Game does not override equals, so each entry of
        // first that is not carried into merged as the same object is logged.
        for (Game g : first) if (!merged.contains(g))
            Logs.i("daltavik", "Home: duplicate entry merged: " + g.titleId + " " + g.gameDir + " (pack " + g.packDir + "); nothing deleted");
        return true;
    }
    /**
     * Entries are compared only by game folder, pack folder, title id and used time, so entries
     * that differ only in name count as the same.
     */
    private static boolean sameList(List<Game> a, List<Game> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            Game x = a.get(i), y = b.get(i);
            if (!x.gameDir.equals(y.gameDir) || !x.packDir.equals(y.packDir) || !x.titleId.equals(y.titleId) || x.used != y.used) return false;
        }
        return true;
    }
    // The pack must match the title, be complete and have a usable build and library.
    static boolean ready(Game g) {
        try {
            Pack p = Pack.read(new File(g.packDir));
            if (!p.titleId.equalsIgnoreCase(g.titleId) || p.unfinishedModule() != null) return false;
            if (!BuildCheck.build(p, new File(g.gameDir)).ok()) return false;
            File dir = new File(g.packDir);
            // Once the pack matches and builds, the library is accepted if it has no problem, if a
            // playable or legacy library exists, or if shaders are built on demand. Any exception,
            // including running out of memory, makes the game not ready.
            return Pack.libraryProblem(dir, g.titleId) == null
                    || Pack.playableLibrary(dir, g.titleId) != null
                    || Pack.legacyLibrary(dir, g.titleId) != null
                    || Pack.shadersOnDemand(dir, g.titleId, null);
        } catch (IOException | RuntimeException | OutOfMemoryError e) { return false; }
    }
}
