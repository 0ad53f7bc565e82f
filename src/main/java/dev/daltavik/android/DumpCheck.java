/*
 * Validates a game dump folder and prepares a working folder beside it, collecting the findings in
 * a Result whose error is null on success. The public check() overloads default supported to false
 * and program to 0, then rely on DumpLayout.find. Title, build flags and detail are copied before
 * its error is checked, so they are available for messages even on failure. Only after a
 * successful find does space() resolve the work folder, measure free space and create the ondevice
 * subfolder.
 */
package dev.daltavik.android;

import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class DumpCheck {
    /**
     * 2 GiB.
     */
    static final long NEED_BYTES = 2L * 1024 * 1024 * 1024;

    static final class Result {
        File dump;
        File work;
        String titleId;
        long version;
        /**
         * Stays -1 unless DumpLayout finds the dump without error.
         */
        long build = -1;
        Map<String, String> buildIds = new LinkedHashMap<>();
        int dlc;
        long free;
        int program;
        boolean otherBuild;
        boolean untested;
        String detail = "";
        String buildKey;
        String error;

        boolean ok() {
            return error == null;
        }
    }

    private DumpCheck() {
    }

    static Result check(File dump, boolean allow) {
        return check(dump, allow, false);
    }

    static String versionPath(File root, long selected, String logical) {
        return DumpLayout.path(root, selected, logical);
    }

    static File workOf(File dump, String title) {
        File absolute = dump.getAbsoluteFile();
        File parent = absolute.getParentFile();
        // The work folder is "<title>-work" next to the dump, or inside the dump itself when it
        // has no parent. When Profile.dumpKey returns a key, a per-dump subfolder inside it is
        // used.
        File work = new File(parent == null ? dump : parent, title + "-work");
        String dumpKey = Profile.dumpKey(dump, title);
        return dumpKey == null ? work : new File(work, dumpKey);
    }

    static Result check(File dump, boolean allow, boolean supported) {
        return check(dump, allow, supported, 0);
    }

    static Result check(File root, boolean allow, boolean supported, int program) {
        Result r = new Result();
        r.dump = root;
        r.program = program;
        r.error = check(r, allow, supported);
        return r;
    }

    private static String check(Result r, boolean allow, boolean supported) {
        DumpLayout.Found found = DumpLayout.find(r.dump, supported, r.program);
        r.titleId = found.titleId;
        r.otherBuild = found.otherBuild;
        r.untested = found.untested;
        r.detail = found.detail;
        if (found.error != null) return found.error;
        r.version = found.version;
        r.buildKey = found.profile == null ? null : found.profile.buildKey;
        r.build = found.build;
        // The IDs are copied entry by entry into this Result's own LinkedHashMap, keeping the
        // iteration order of the found map.
        for (Map.Entry<String, String> id : found.buildIds.entrySet()) {
            r.buildIds.put(id.getKey(), id.getValue());
        }
        r.dlc = found.dlc;

        return space(r, allow);
    }

    private static String space(Result r, boolean allow) {
        r.work = workOf(r.dump, r.titleId);
        // The work folder may not exist yet, so the walk climbs to the nearest existing ancestor
        // so that StatFs can query the volume it will live on.
        File existing = r.work.isDirectory() ? r.work : r.work.getParentFile();
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        if (existing == null) {
            return "Cannot locate storage for " + r.work;
        }
        try {
            r.free = new StatFs(existing.getPath()).getAvailableBytes();
        } catch (IllegalArgumentException ignored) {
            return "Cannot read the free space of " + existing + ".";
        }
        // The 2 GiB minimum applies only when allow is true; the free byte count is recorded
        // either way.
        if (allow && r.free < NEED_BYTES) {
            return String.format(Locale.ROOT,
                    "Preparing needs %.1f GB free beside the dump; %s has %.2f GB free.",
                    NEED_BYTES / 1073741824d, existing, r.free / 1073741824d);
        }
        File ondevice = new File(r.work, "ondevice");
        // mkdirs also creates the work folder and any missing parents, and a failure is returned
        // as an error string rather than thrown.
        if (!ondevice.isDirectory() && !ondevice.mkdirs()) {
            return "Cannot make " + ondevice + ": the folder beside the dump is not writable.";
        }
        return null;
    }

    static String nsoBuildId(File main) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(main, "r")) {
            // Exactly the first 96 bytes are read; readFully throws EOFException, an IOException,
            // for shorter files, and parsing is left to BuildCheck.
            byte[] head = new byte[96];
            in.readFully(head);
            return nsoBuildId(head, main.getName());
        }
    }

    static String nsoBuildId(byte[] nso, String name) throws IOException {
        return BuildCheck.nsoBuildId(nso, name);
    }
}
