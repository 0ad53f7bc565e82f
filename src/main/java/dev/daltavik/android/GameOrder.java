/*
 * The user's order of the games. id names a game entry by title id and pack folder (so the rename
 * table and the order share it); encode and decode turn the order into the one string Prefs keeps,
 * one id a line.
 */
package dev.daltavik.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The stored order of the games list. */
final class GameOrder {

    private GameOrder() {}

    /** The id of a game entry: its title id, upper case, and its pack folder. */
    static String id(String titleId, String packDir) {
        String t = titleId == null ? "" : titleId.toUpperCase(Locale.ROOT);
        return packDir == null ? t : t + "|" + packDir.replaceAll("[\t\n]", " ");
    }

    /** The order as one string, one id a line; empty ids are left out. */
    static String encode(List<String> order) {
        StringBuilder out = new StringBuilder();
        for (String id : order) {
            if (id == null || id.isEmpty()) continue;
            if (out.length() > 0) out.append('\n');
            out.append(id);
        }
        return out.toString();
    }

    /** The order a stored string holds, as a list the caller may change. */
    static List<String> decode(String stored) {
        List<String> out = new ArrayList<>();
        if (stored == null) return out;
        for (String id : stored.split("\n")) if (!id.isEmpty()) out.add(id);
        return out;
    }
}
