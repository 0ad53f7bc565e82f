/*
 * The save side of a game's page, as the pack and storage screens ask about it: whether a save
 * backup of a title runs, whether the game itself runs, where its backups go and whether they go
 * there as zip exports. A title is busy while a backup copies it, as PackUi keeps its pack jobs.
 */
package dev.daltavik.android;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

final class SaveUi {
    private SaveUi() {}

    // Titles whose saves are being backed up or exported.
    private static final Set<String> busy = new HashSet<>();

    /** Whether a save backup or export of this title runs. */
    static synchronized boolean busy(String titleId) { return busy.contains(titleId); }

    /** Whether this game's :game process is alive, or a game of this app runs. */
    static boolean gameRunning(Context context, Game game) {
        int pid = ExitNotice.runningPid(ExitWatch.read(context), game.titleId);
        return pid > 0 && ExitWatch.alive(context, pid) || Ondevice.gameRunning(context);
    }

    /** The game's backups folder, save-backups/<title> beside the game. */
    static File backups(Game game) {
        return Prefs.backupsDir(new File(game.gameDir), game.titleId);
    }

    /**
     * Whether backups of this game are made as zip exports: without all-files access or a
     * writable folder beside the game they cannot be copies there.
     */
    static boolean exports(Context context, Game game) {
        return !(Environment.isExternalStorageManager() && SaveZip.writable(backups(game)));
    }
}
