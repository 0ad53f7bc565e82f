/*
 * The user's names for games, kept as one string of lines in Prefs.gameNames. Each line is
 * "id TAB base TAB shown": the game's order id, the name it had before the rename, and the name
 * the user gave it. The functions take the table and return the answer or a new table; nothing
 * here stores anything.
 */
package dev.daltavik.android;

/** The rename table of the games list. */
final class GameNames {

    private GameNames() {}

    /** The line of id as its three fields, or null. */
    private static String[] line(String names, String id) {
        if (names == null || id == null) return null;
        for (String l : names.split("\n")) {
            String[] f = l.split("\t", -1);
            if (f.length == 3 && f[0].equals(id)) return f;
        }
        return null;
    }

    /** The name shown for id: the user's name when one is recorded, else name. */
    static String apply(String names, String id, String name) {
        String[] f = line(names, id);
        return f != null ? f[2] : name;
    }

    /** The name id had before it was renamed, else name. */
    static String original(String names, String id, String name) {
        String[] f = line(names, id);
        return f != null ? f[1] : name;
    }

    /** A typed name fit for the table: no tabs or line breaks, blanks collapsed, trimmed; "" for null. */
    static String clean(String typed) {
        return typed == null ? "" : typed.replaceAll("\\s+", " ").trim();
    }

    /** The table without id's line. */
    static String remove(String names, String id) {
        StringBuilder out = new StringBuilder();
        if (names == null) return "";
        for (String l : names.split("\n")) {
            if (l.isEmpty() || l.startsWith(id + "\t")) continue;
            if (out.length() > 0) out.append('\n');
            out.append(l);
        }
        return out.toString();
    }

    /** The table with id named next, base being its name from before. */
    static String put(String names, String id, String base, String next) {
        String rest = remove(names, id);
        return (rest.isEmpty() ? "" : rest + "\n") + id + "\t" + clean(base) + "\t" + clean(next);
    }

    /** Whether name is a name the user gave id. */
    static boolean renamed(String names, String id, String name) {
        String[] f = line(names, id);
        return f != null && f[2].equals(name);
    }
}
