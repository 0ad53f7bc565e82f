/*
 * Turns launch logging on or off from a DM_LOG line in env.txt, read by init(). i() then writes
 * info lines only while it is on.
 */
package dev.daltavik.android;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/** Launch logging that is only written when DM_LOG asks for it. */
final class Logs {
    private Logs() {}

    private static volatile boolean on;

    /**
     * Sets the flag from a DM_LOG value: on when its list names {@code launch} or {@code all}.
     */
    static void set(String value) {
        // Reset first, so a later DM_LOG value that lacks launch or all turns logging off again.
        on = false;
        // Splits on runs of commas and spaces, so "gpu, launch" turns it on.
        for (String f : value.split("[, ]+"))
            if (f.equals("launch") || f.equals("all"))  on = true;
    }

    static void init(Context cx) {
        // env.txt in the app's external files folder.
        File env = new File(cx.getExternalFilesDir(null), "env.txt");
        if (!env.isFile()) return;
        try (BufferedReader r = new BufferedReader(new FileReader(env))) {
            String line;
            while ((line = r.readLine()) != null)
                if (line.trim().startsWith("DM_LOG=")) set(line.trim().substring(7));
        } catch (IOException | RuntimeException e) {
            // A file that cannot be read leaves the flag as it was.
            Log.w("daltavik", "env.txt for DM_LOG: " + e);
        }
    }

    /** An info line that is only logged while launch logging is on. */
    static void i(String tag, String msg) {
        if (on) Log.i(tag, msg);
    }
}
