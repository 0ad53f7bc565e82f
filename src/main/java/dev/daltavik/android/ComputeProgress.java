/*
 * Reads a small checkpoint file that records how far a compute pass has got, and formats that
 * progress as a percentage or a localized detail string. file() names the checkpoint after the
 * current driver choice and fp16 preference, so changing either setting points at a different
 * file. forBuild() finds the per-build cache directory and then reads the checkpoint from it.
 * read() accepts only one exact line shape and returns null for anything else, so callers treat
 * null as "no progress known".
 */
package dev.daltavik.android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.UUID;

final class ComputeProgress {
    final int done;
    final int total;

    ComputeProgress(int done, int total) {
        this.done = done;
        this.total = total;
    }

    /**
     * The two preference values are joined with a newline, and UUID.nameUUIDFromBytes turns them
     * into a stable name-based UUID, so the same settings always give the same file name.
     */
    static File file(Context context, File cache, String key) {
        String identity = Prefs.driverChoice(context, key) + "\n" + Prefs.fp16(context, key);
        String name = "compute-v2-" + UUID.nameUUIDFromBytes(
                identity.getBytes(StandardCharsets.UTF_8)) + ".progress";
        return new File(cache, name);
    }

    static ComputeProgress read(File file) {
        // Files longer than 160 bytes are rejected before they are opened, which bounds how much
        // is read.
        if (file == null || !file.isFile() || file.length() > 160) return null;
        try (BufferedReader r = new BufferedReader(new FileReader(file))) {
            String line = r.readLine();
            if (line == null) return null;
            String[] f = line.split(" ");
            // Only the first line is read, and it must have exactly five space-separated fields: a
            // literal "1", a 16-character lowercase hex token, then the done, total and keys
            // counts.
            if (f.length != 5 || !f[0].equals("1") || !f[1].matches("[0-9a-f]{16}")) {
                return null;
            }
            int done = Integer.parseInt(f[2]);
            int total = Integer.parseInt(f[3]);
            int keys = Integer.parseInt(f[4]);
            // Enforces 0 <= keys <= done <= total. For example, "1 <hex> 3 10 2" yields 3 of 10,
            // but keys 4 with done 3 is rejected; parse failures also yield null.
            if (total < 0 || done < 0 || done > total || keys < 0 || keys > done) return null;
            return new ComputeProgress(done, total);
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    static ComputeProgress forBuild(Context context, String build, String driver) {
        File root = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, and no progress is
        // reported then.
        if (root == null) return null;
        File cache = GpuCacheLease.cacheDirectory(root, build, driver);
        return read(file(context, cache, build));
    }

    String percent() {
        // Integer math truncates to a whole percent before formatting: done 2 and total 3 give
        // 200/3 = 66, then 0.66, shown as 66%. The long multiply keeps large done values from
        // overflowing, and a zero total counts as 100%.
        return NumberFormat.getPercentInstance().format(
                total == 0 ? 1.0 : done * 100L / total / 100.0);
    }

    String detail() {
        // A zero total gets its own message instead of a 100% checkpoint.
        if (total == 0) return Tx.s(R.string.compute_empty);
        return Tx.s(R.string.compute_checkpoint, percent(),
                NumberFormat.getIntegerInstance().format(done),
                NumberFormat.getIntegerInstance().format(total));
    }
}
