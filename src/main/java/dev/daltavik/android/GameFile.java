/*
 * Pure decisions and user-facing messages about a library row's game and save files; nothing here
 * touches the disk, so callers gather presence, readability and titles first and pass them in. The
 * predicates pair with their messages: gone with goneText, saveLocked with saveLockedText,
 * saveGone with saveGoneText, while index finds the row to update and packFix and relinkProblem
 * judge what to record or whether a picked file fits.
 */
package dev.daltavik.android;

import java.util.List;

/** Decisions and messages about a library entry's game and save files. */
final class GameFile {

    private GameFile() {}

    /** The position of the row whose game folder is {@code dir}, or -1. */
    static <T extends GameList.View> int index(List<T> list, String dir) {
        // Linear scan where the first match wins, so with duplicate folders the earliest row is
        // returned; a null dir matches no row and gives -1.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).gameDir().equals(dir)) return i;
        }
        return -1;
    }

    /** True when a file is wanted but not present. */
    static boolean gone(boolean present, boolean wanted) {
        return wanted && !present;
    }

    /** The pack to record for a game: null when {@code pack} is set or
     *  nothing differs from {@code expected}; otherwise the recorded
     *  pack when it differs, else the actual one. */
    static String packFix(String expected, boolean pack, String recorded, String actual) {
        // A set pack means nothing to record, and this wins even over a recorded value that
        // differs.
        if (pack) return null;
        // Example with expected "a": recorded "b" returns "b"; recorded "a" and actual "c" falls
        // through and returns "c"; recorded null and actual "a" returns null. Reaching the next
        // line needs a non-null actual.
        if (recorded != null && !recorded.equals(expected)) return recorded;
        if (actual.equals(expected)) return null;
        return actual;
    }

    /** True when the save folder exists but cannot be both read and
     *  written. */
    static boolean saveLocked(boolean exists, boolean canRead, boolean canWrite) {
        // A read-only folder gives true; a missing folder gives false and is left to saveGone.
        return exists && !(canRead && canWrite);
    }

    /** The message for a save folder this app cannot use. */
    static String saveLockedText(String folder) {
        return "The save folder " + folder + " is there, but this app cannot read or "
                + "write it (it was made or replaced outside the app, by a file manager "
                + "or adb). Nothing was changed. Move that folder out with the tool that "
                + "made it, then use Import save on the game's page.";
    }

    /** True when a save folder is set and expected but not present. */
    static boolean saveGone(String saveDir, boolean present, boolean expected) {
        // A null saveDir means no folder was chosen, so it is never reported gone.
        return saveDir != null && expected && !present;
    }

    /** The message for a missing save folder. */
    static String saveGoneText(String folder) {
        return "The save folder " + folder + " is gone. Use the app's save, or pick "
                + "the folder again.";
    }

    /** The card line for a game whose file is missing. */
    static String goneText(String fileName) {
        return "The game file is gone: " + fileName + ". "
                + "Pick it again, or remove the game.";
    }

    /** Why a picked file cannot re-link the row of {@code title}, or
     *  null when it holds that game. */
    static String relinkProblem(String title, String name, String foundTitle, String where) {
        // A null title is taken as an unreadable file and checked before any comparison.
        if (foundTitle == null) return where + " is not a game this app can read.";
        // Case is ignored, so "Zelda" and "ZELDA" count as the same game and give null.
        if (!foundTitle.equalsIgnoreCase(title)) {
            return where + " holds another game (" + foundTitle + "), not " + name + " ("
                    + title + "). Pick " + name + "'s file, or add it with Add game.";
        }
        return null;
    }
}
