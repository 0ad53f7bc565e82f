/*
 * Builds the files and directories where per-game state lives: a modded pack under no-backup
 * storage, and saves and packs under the app's external files directory, or internal files when
 * that is unavailable. Both pack lookups run PackZip.recover before returning, so callers always
 * receive a pack whose interrupted edits have been settled.
 */
package dev.daltavik.android;

import android.content.Context;

import java.io.File;

/** Android storage roots for game-specific app state. */
final class AppStorage {
    private AppStorage() {}

    static File moddedPack(Context context, Game game) {
        // getNoBackupFilesDir is excluded from Android's automatic backup.
        return new File(context.getNoBackupFilesDir(),
                "code-packs/" + Verdict.stamp(game.gameDir, game.titleId) + "/pack");
    }

    static File root(Context context) {
        File app = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, hence the fallback.
        if (app != null) return app;
        return context.getFilesDir();
    }

    static File save(Context context, String workDirName) {
        return new File(root(context), "saves/" + workDirName);
    }

    static File packs(Context context) {
        return new File(root(context), "packs");
    }

    static File pack(Context context, File workDir, String titleId) {
        String key = Profile.dumpKey(workDir, titleId);
        // Without a dump key the pack is keyed by title alone.
        if (key == null) return pack(context, titleId);

        File pack = new File(packs(context), titleId + "-" + key);
        // Finish any interrupted pack edit before the pack is read.
        PackZip.recover(pack);
        return pack;
    }

    static File pack(Context context, String titleId) {
        File pack = new File(packs(context), titleId);
        PackZip.recover(pack);
        return pack;
    }
}
