/*
 * Stores Advanced values in SharedPreferences under "adv:" plus the switch name, using a per-game
 * key from Prefs.gameKey for a game and the plain key for the global scope. The rows table and the
 * switch meanings are parsed from assets once and kept in static fields behind synchronized
 * methods. active is the core: it walks the table in order, lets a game's own value beat the
 * global one and keeps only values the row accepts. count, lines and notes all build on it.
 */
package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The rows behind the Advanced screen: their stored values, and the lines and
 *  notes built from them. */
final class AdvancedSettings {
    private AdvancedSettings() {}

    private static final String PREFIX = "adv:";
    /**
     * Shared by every caller. After a failed read the empty list is cached too, so the asset is
     * not read again until the process restarts.
     */
    private static List<AdvancedTable.Row> cache;
    private static Map<String, String> meanings;

    /** The whole table, read once. An empty list, never a crash, when the asset is
     *  missing or cannot be parsed. */
    static synchronized List<AdvancedTable.Row> table(Context ctx, String game) {
        // Only IOException and IllegalArgumentException are turned into an empty table. Any other
        // exception from parsing still propagates.
        if (cache == null) try (InputStream in = ctx.getAssets().open("advanced/advanced_settings.tsv")) {
            cache = AdvancedTable.parse(new String(Streams.readAll(in),
                    StandardCharsets.UTF_8));
        } catch (IOException | IllegalArgumentException ex) {
            cache = new ArrayList<>();
        }
        /* A limited game, or one with its own rate caps, gets no DM_FPS_LIMIT row. */
        if (game != null && (Prefs.limited(game) || Prefs.ownRateCaps(ctx, game))) {
            List<AdvancedTable.Row> filtered = new ArrayList<>(cache);
            filtered.removeIf(r -> r.name.equals("DM_FPS_LIMIT"));
            return filtered;
        }
        return cache;
    }

    /** What a switch name means, parsed once. Empty map, not a crash, when the
     *  asset will not open. */
    static synchronized String meaning(Context ctx, String name) {
        // Only a failure to open or read falls back to an empty map. A name not in the map gives
        // null.
        if (meanings == null) try (InputStream in = ctx.getAssets().open("advanced/env_switches.tsv")) {
            meanings = AdvancedTable.meanings(new String(Streams.readAll(in),
                    StandardCharsets.UTF_8));
        } catch (IOException ex) { meanings = new HashMap<>(); }
        return meanings.get(name);
    }

    private static String key(String name, String game) {
        // The global key is "adv:NAME". A game's key is Prefs.gameKey applied to that same string.
        return game == null ? PREFIX + name : Prefs.gameKey(PREFIX + name, game);
    }

    static String own(Context ctx, String name, String game) {
        return Prefs.of(ctx).getString(key(name, game), null);
    }

    /** The value this game actually gets: its own value beats the global one. */
    static String effective(Context ctx, String name, String game) {
        String mine = game == null ? null : own(ctx, name, game);
        return mine != null ? mine : own(ctx, name, null);
    }

    /** Stores a value, or removes it when value is null. */
    static void set(Context ctx, String name, String game, String value) {
        SharedPreferences.Editor ed = Prefs.of(ctx).edit();
        if (value == null) ed.remove(key(name, game));
        else ed.putString(key(name, game), value);
        // commit writes before returning, so a following own or active call already sees the
        // change.
        ed.commit();
    }

    /** Removes every stored Advanced value, only this game's when one is given. */
    static void resetAll(Context ctx, String game) {
        SharedPreferences prefs = Prefs.of(ctx);
        SharedPreferences.Editor ed = prefs.edit();
        // Iterates over a copy of the key set while building the removals. Global reset removes
        // every adv: key, per-game ones included. A game reset removes only keys that start with
        // adv: and end with "@" plus the game.
        for (String key : new ArrayList<>(prefs.getAll().keySet())) {
            if (!key.startsWith(PREFIX)) continue;
            if (game == null || key.endsWith("@" + game)) ed.remove(key);
        }
        ed.commit();
    }

    static int count(Context ctx, String game) {
        return active(ctx, game, null).size();
    }

    /** Every editable row with a legal value for this game, name mapped to
     *  { value, where it was set }, leaving out the names in skip. */
    static Map<String, String[]> active(Context ctx, String game, Set<String> skip) {
        Map<String, String[]> found = new LinkedHashMap<>();
        for (AdvancedTable.Row row : table(ctx, game)) {
            // Rows that are not editable or not meant for this game are skipped even when a value
            // is stored.
            if (!row.editable() || !row.forGame(game)) continue;
            if (skip != null && skip.contains(row.name)) continue;
            String mine = game == null ? null : own(ctx, row.name, game);
            String value = mine != null ? mine : own(ctx, row.name, null);
            // A stored value the row no longer accepts is left out of the result but stays in
            // storage.
            if (value != null && row.accepts(value))
                found.put(row.name, new String[] {value, mine != null ? "game" : "global"});
        }
        return found;
    }

    /** The KEY=value lines, in the table's order. */
    static List<String> lines(Context ctx, String game, Set<String> skip) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String[]> one : active(ctx, game, skip).entrySet())
            out.add(one.getKey() + "=" + one.getValue()[0]);
        return out;
    }

    /** The active rows as redacted note lines, followed by the DM lines of the
     *  given { "KEY=value", where } extras. */
    static List<String> notes(Context ctx, String game, Set<String> skip,
            List<String[]> extras) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String[]> one : active(ctx, game, skip).entrySet())
            out.add("[adv] " + one.getKey() + "="
                    + AdvancedTable.redact(one.getKey(), one.getValue()[0])
                    + " (Advanced, " + one.getValue()[1] + ")");
        /* The hand-written ones. */
        for (String[] hand : extras) {
            // Each extra is { "KEY=value", where }. Only keys that start with "DM" and have a
            // non-empty name before '=' are kept. For example, "DM_X = 2" gives "[adv] DM_X=" +
            // redact("DM_X", "2") + " (where)".
            int eq = hand[0].indexOf('=');
            if (eq <= 0 || !hand[0].startsWith("DM")) continue;
            out.add("[adv] " + hand[0].substring(0, eq).trim() + "="
                    + AdvancedTable.redact(hand[0].substring(0, eq).trim(),
                            hand[0].substring(eq + 1).trim()) + " (" + hand[1] + ")");
        }
        // A single explanatory line stands in when nothing is set, so the result is never empty.
        if (out.isEmpty()) out.add("[adv] none: no Advanced row is set and no DM_ line"
                + " of env.txt or Extra environment");
        return out;
    }
}
