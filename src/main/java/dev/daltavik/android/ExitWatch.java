/*
 * The record of the game process's run, and the tail of a log. The game process writes the record
 * through started once its game is running: one line "<pid> <TITLE ID> <start millis>" in the file
 * game_run under the app's files folder, replaced whole each time. read gives that line to
 * ExitNotice, and alive tells whether that pid is still this app's ":game" process, which also
 * guards against a pid the system gave to another process since. tail reads the end of a log file
 * for an error message.
 */
package dev.daltavik.android;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/** The game process's run record, and log tails. */
final class ExitWatch {

    private ExitWatch() {}

    private static AtomicFile record(Context c) {
        return new AtomicFile(new File(c.getFilesDir(), "game_run"));
    }

    /** Records that this process now runs titleId; called in the game process. */
    static void started(Context c, String titleId) {
        AtomicFile f = record(c);
        FileOutputStream out = null;
        try {
            out = f.startWrite();
            out.write((Process.myPid() + " " + titleId.toUpperCase(Locale.ROOT) + " "
                    + System.currentTimeMillis() + "\n").getBytes(StandardCharsets.US_ASCII));
            f.finishWrite(out);
        } catch (IOException e) {
            if (out != null) f.failWrite(out);
            Logs.i("daltavik", "run record not written: " + e);
        }
    }

    /** The last run record, or null when there is none. */
    static String read(Context c) {
        try {
            return new String(record(c).readFully(), StandardCharsets.US_ASCII).trim();
        } catch (IOException e) {
            return null;
        }
    }

    /** Whether pid is a live ":game" process of this app. */
    static boolean alive(Context c, int pid) {
        ActivityManager am = c.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> all = am == null ? null : am.getRunningAppProcesses();
        if (all == null) return false;
        for (ActivityManager.RunningAppProcessInfo p : all) {
            if (p.pid == pid) return (c.getPackageName() + ":game").equals(p.processName);
        }
        return false;
    }

    /** The last maxBytes of a file as text, from the first whole character; "" when it cannot be read. */
    static String tail(File log, int maxBytes) {
        try (RandomAccessFile f = new RandomAccessFile(log, "r")) {
            long from = Math.max(0, f.length() - maxBytes);
            byte[] b = new byte[(int) (f.length() - from)];
            f.seek(from);
            f.readFully(b);
            int start = 0;
            // A cut through a character leaves its continuation bytes (10xxxxxx) at the front.
            while (from > 0 && start < b.length && (b[start] & 0xC0) == 0x80) start++;
            return new String(b, start, b.length - start, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }
}
