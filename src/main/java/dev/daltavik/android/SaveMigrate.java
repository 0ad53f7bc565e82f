/*
 * The move of saves from the old folder beside the game into the app's own save folder: whether
 * one is still due.
 */
package dev.daltavik.android;

import java.io.File;

final class SaveMigrate {
    private SaveMigrate() {}

    /** Whether beside holds saves while inApp has none yet. */
    static boolean needed(File beside, File inApp) {
        return !empty(beside) && empty(inApp);
    }

    /** Whether dir is missing, not a folder, or holds nothing. */
    private static boolean empty(File dir) {
        String[] names = dir == null ? null : dir.list();
        return names == null || names.length == 0;
    }
}
