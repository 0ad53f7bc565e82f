/*
 * The overlay's memory lines: vmRss reads the resident size out of /proc/self/status, app prints
 * it as the game's line and system prints the phone's RAM in use of its total. Nothing follows the
 * numbers, since the overlay may append " low".
 */
package dev.daltavik.android;

import java.util.Locale;

/** Texts of the overlay's memory lines. */
final class MemText {

    private MemText() {}

    private static final double GB = 1024.0 * 1024 * 1024;

    /** The VmRSS figure of a /proc status text in bytes; -1 when the line is missing or bad. */
    static long vmRss(String procStatus) {
        for (String line : procStatus.split("\n")) {
            if (!line.startsWith("VmRSS:")) continue;
            // "VmRSS:	  123456 kB"
            String[] f = line.substring(6).trim().split("\\s+");
            try {
                return Long.parseLong(f[0]) * 1024;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /** The game's line, "Game 1.9 GB"; "Game ?" when the size is not known. */
    static String app(long rssBytes) {
        return rssBytes < 0 ? "Game ?" : String.format(Locale.ROOT, "Game %.1f GB", rssBytes / GB);
    }

    /** The phone's line, RAM in use of the total: "RAM 7.2/11.2 GB". */
    static String system(long totalBytes, long availBytes) {
        return String.format(Locale.ROOT, "RAM %.1f/%.1f GB", (totalBytes - availBytes) / GB, totalBytes / GB);
    }
}
