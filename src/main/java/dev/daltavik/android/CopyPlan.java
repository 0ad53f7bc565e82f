/*
 * Names, places and space for the copies GameCopy makes into the app's storage: copies live in
 * games/ under the app root, are written into a hidden part folder beside their final name first,
 * need their size plus some headroom free, and must end with as many bytes as the provider listed.
 */
package dev.daltavik.android;

import java.io.File;
import java.util.Locale;

final class CopyPlan {
    /** Kept free beyond the copy itself, for the work files that preparing makes. */
    private static final long HEADROOM = 512L << 20;

    private CopyPlan() {
    }

    /** The folder of the copies. */
    static File games(File root) {
        return new File(root, "games");
    }

    /** A display name usable as one file name, or null. */
    static String safeName(String displayName) {
        if (displayName == null) return null;
        String name = displayName.trim();
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0 || name.indexOf('\0') >= 0) return null;
        return name;
    }

    /** The hidden place a copy is written to before it takes its name. */
    static File partOf(File game) {
        return new File(game.getParentFile(), "." + game.getName() + ".part");
    }

    /** Null when need bytes fit in usable with headroom to spare, else a sentence. */
    static String fits(long need, long usable) {
        if (need + HEADROOM <= usable) return null;
        return "not enough free space: the copy needs " + gib(need + HEADROOM) + " GiB, " + gib(usable) + " GiB are free";
    }

    /** Null when the listed size is unknown or was written in full, else a sentence naming the file. */
    static String shortBy(long listed, long wrote, String name) {
        if (listed <= 0 || listed == wrote) return null;
        return name + " was copied with " + wrote + " bytes, but the source lists " + listed;
    }

    /** Bytes as GiB with one decimal, e.g. 1610612736 gives "1.5". */
    static String gib(long bytes) {
        return String.format(Locale.ROOT, "%.1f", bytes / (double) (1L << 30));
    }

    /** Whether path lies inside the app's storage root. */
    static boolean inApp(File root, String path) {
        return path != null && SaveStore.inside(new File(path), root);
    }

    /** Whether path names a copy made by this class: an entry directly in games/. */
    static boolean isCopy(File root, String path) {
        if (path == null) return false;
        File parent = new File(path).getAbsoluteFile().getParentFile();
        return parent != null && parent.equals(games(root).getAbsoluteFile()) && safeName(new File(path).getName()) != null;
    }
}
