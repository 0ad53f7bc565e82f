/*
 * Decides how much storage the shader build layer may use, when builds pause or run slower, how
 * many worker processes to start, when an idle verify may run, and which queued requests the kept
 * library already covers. The storage path has three steps: usage measures the tree, quota
 * compares it with the free space and the library size, and noteFull stores the result in the
 * .quota file. full later reads that file back and checks it again against the free space now.
 * dropCovered first uses entries to check the library header, then has to binary-search the entry
 * table; LayerKept uses the same two methods. Everything is static, and the only state shared
 * between calls lives in files.
 */
package dev.daltavik.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Decisions of the shader build layer: how much storage it may take, when the builds stand down,
 * how many worker procs run, when the background verify runs, and which requests the kept library
 * already covers.
 *
 * RESERVE_* is the part of the space we leave alone. QUOTA_MIN is the floor of the quota, and
 * FULL_NUM/FULL_DEN the share of the built library it grows with.
 */
final class LayerGuard {
    private LayerGuard() {
    }

    /**
     * The most the layer may hold: the larger of QUOTA_MIN and FULL_NUM/FULL_DEN of the built
     * library, but no more than what the used plus the free bytes leave after the reserve
     * (RESERVE_MIN, or 1/RESERVE_DIV of them if that is larger). Never below 0.
     */
    static long quota(long usedBytes, long freeBytes, long libBytes) {
        // Negative sizes are treated as 0, so a bad reading cannot make the base smaller than the
        // other input.
        long used = Math.max(0L, usedBytes);
        long free = Math.max(0L, freeBytes);
        long base = used + free;
        // The reserve is the larger of 1 GiB and 5% of the total. For a 10 GiB total, 10/20 is 512
        // MiB, so 1 GiB is kept back and 9 GiB is allowed; for a 40 GiB total, 2 GiB is kept back
        // and 38 GiB is allowed.
        long allowed = Math.max(base - Math.max(RESERVE_MIN, base / RESERVE_DIV), 0L);
        // Dividing before multiplying keeps the product inside a long for any size, but an odd
        // size loses its half byte. A 1 GiB library gives 512 MiB × 9 = 4.5 GiB; a 100 MiB library
        // gives 450 MiB, so the 2 GiB floor applies instead.
        long budget = Math.max(QUOTA_MIN, Math.max(0L, libBytes) / FULL_DEN * FULL_NUM);
        // Continuing the example, a 1 GiB library on 10 GiB of storage gives min(4.5 GiB, 9 GiB) =
        // 4.5 GiB.
        return Math.max(Math.min(budget, allowed), 0L);
    }

    /**
     * {@link #quota(long, long, long)} for a layer tree: the given usage, the usable space of its
     * storage and the size of the built library of this variant (lib/v-<variant>).
     */
    static long quota(File layerDir, String variant, long selfBytes) {
        // File.length returns 0 for a missing file, so a variant with no built library gets the
        // QUOTA_MIN floor.
        long libBytes = new File(new File(new File(layerDir, "lib"), "v-" + variant),
                "dmsh_vk.lib").length();
        // selfBytes is passed as the used share, so the layer's own bytes count toward the space
        // it may keep.
        return quota(selfBytes, layerDir.getUsableSpace(), libBytes);
    }

    /**
     * Bytes a layer tree holds, as the quota is measured. Under lib, the v- entries of other
     * variants are skipped.
     */
    static long usage(File layerDir, String variant) {
        long used = 0L;
        File[] kids = layerDir.listFiles();
        // listFiles returns null for a non-directory or an I/O error, and that tree counts as
        // empty.
        if (kids == null) return 0L;
        for (File kid : kids) {
            if (variant != null && kid.getName().equals("lib") && kid.isDirectory()) {
                File[] ld = kid.listFiles();
                if (ld != null) {
                    for (File sub : ld) {
                        // Only the v- folders of other variants are skipped; anything else under
                        // lib still counts.
                        if (sub.getName().startsWith("v-") && !sub.getName().equals("v-" + variant))
                            continue;
                        used += sub.isDirectory() ? usage(sub) : sub.length();
                    }
                }
            } else {
                // A symbolic link to a directory is counted by File.length instead of being
                // walked, so a link cannot pull another tree into the total or make the walk loop.
                used += kid.isDirectory() && !Files.isSymbolicLink(kid.toPath()) ? usage(kid)
                        : kid.length();
            }
        }
        return used;
    }

    /** Keep the quota record in step with the layer size: written while over the quota, removed once it fits. */
    static void noteFull(File layerDir, long tree, long quota) {
        File f = new File(layerDir, FULL);
        // Once the tree fits, the record is deleted, which makes full return null again.
        if (tree <= quota) {
            f.delete();
            return;
        }
        try {
            // The record is the usage and the quota, separated by a tab. full reads only the first
            // field. A write failure is ignored, so the previous record (or no record) stays in
            // place.
            Files.write(f.toPath(), (tree + "\t" + quota + "\n").getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
        }
    }

    /**
     * The recorded usage if the layer is still over what its quota allows now, {used, allowed},
     * or null. A negative usableBytes reads the usable space of the storage here.
     */
    static long[] full(File layerDir, String variant, long usableBytes) {
        File f = new File(layerDir, FULL);
        // With no record, the layer counts as not full.
        if (!f.isFile()) return null;
        try {
            String[] p = new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII)
                    .trim().split("\t");
            long usedAtRefusal = Long.parseLong(p[0]);
            // Example: a record of 5 GiB with 2 GiB usable gives a 7 GiB base and 6 GiB allowed,
            // but an absent library makes the budget 2 GiB, so 5 > 2 and the layer is still full.
            long usable = usableBytes < 0L ? layerDir.getUsableSpace() : usableBytes;
            long libBytes = new File(new File(new File(layerDir, "lib"), "v-" + variant),
                    "dmsh_vk.lib").length();
            // The quota is computed again from current conditions, so freeing space or building a
            // larger library can clear the pause without a new build run.
            long allowed = quota(usedAtRefusal, usable, libBytes);
            return usedAtRefusal > allowed ? new long[]{usedAtRefusal, allowed} : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Bytes under a directory, not following symbolic links to directories. */
    static long usage(File layerDir) {
        long used = 0L;
        File[] kids = layerDir.listFiles();
        if (kids == null) return 0L;
        for (File kid : kids) {
            used += kid.isDirectory() && !Files.isSymbolicLink(kid.toPath()) ? usage(kid)
                    : kid.length();
        }
        return used;
    }

    static final long QUOTA_MIN = 2L << 30; // 2 GiB

    static final long FULL_NUM = 9, FULL_DEN = 2; // 4.5x the built library

    static final long QUOTA_MAX = 2L << 30;

    static final long RESERVE_MIN = 1L << 30; // 1 GiB

    static final long RESERVE_DIV = 20; // 5% of the total

    /**
     * This is the record file that noteFull writes and full reads, inside the layer directory.
     */
    static final String FULL = ".quota";

    /** Below this much charge the builds stand down, unless charging. */
    static final int BATTERY_MIN = 15;

    /** At this thermal level and above the panel says the phone is hot. */
    static final int THERMAL_SEVERE = 3;

    /** The device thermal levels 1..4: Light, Moderate, Severe, Critical. */
    static final int THERMAL_LIGHT = 1, THERMAL_MODERATE = 2, THERMAL_CRITICAL = 4;

    /** Headroom at which a moderate level counts as hot, and at which no extra procs start. */
    static final float HEADROOM_HOT = 1.0f, HEADROOM_WARM = 0.85f;

    /**
     * The device decisions of the builder, as data: a hard reason to stand down ({@code pause})
     * and/or the panel note ({@code note}).
     */
    static Pace pace(int thermal, float headroom, int battery, boolean charging,
            int maxStages, long heaviest) {
        // a low battery stands down first, then the thermal level picks the note
        if (battery >= 0 && battery < BATTERY_MIN && !charging) return new Pace("battery low", null);
        // At Severe and above the builds keep running; only the note changes, and procs limits the
        // workers.
        if (thermal >= THERMAL_SEVERE) return new Pace(null, HOT_NOTE());
        // A NaN headroom compares false, so a moderate level with unknown headroom gets the warm
        // note.
        if (thermal >= THERMAL_MODERATE) return new Pace(null, headroom >= HEADROOM_HOT ? HOT_NOTE() : WARM_NOTE());
        return new Pace(null, null);
    }

    /** The hard-pause reason of a device state, or null when the builds run. */
    static String pauseReason(int thermal, int battery, boolean charging) {
        // Only the battery rule in pace ever sets pause. Thermal changes only the note, so NaN
        // headroom and the unused stage arguments do not affect the result.
        return pace(thermal, Float.NaN, battery, charging, 0, Long.MAX_VALUE).pause;
    }

    /** The panel text while the builds stand down. */
    static String pausedText(String reason) {
        return "Shader build paused (" + reason + ")";
    }

    /**
     * MANY_PENDING and MAX_PROCS are the thresholds used by procs.
     */
    static final int MANY_PENDING = 150, MAX_PROCS = 3, VERIFY_BATCH_IDLE = 256, VERIFY_XLATE_IDLE = 16;

    static String WARM_NOTE() {
        return Words.s("game_layer_phone_is_warm", "phone is warm");
    }

    static String HOT_NOTE() {
        return Words.s("game_layer_phone_is_hot_1_worker", "phone is hot: 1 worker");
    }

    /**
     * The worker procs this run starts: with six cores or more, a big pending list, a low level
     * and headroom below HEADROOM_WARM, half the cores between 2 and MAX_PROCS; with six cores or
     * more and a level of 0, two; otherwise one.
     */
    static int procs(int cores, int stages, int pending, float headroom) {
        // !(headroom >= WARM) treats a NaN headroom as cool. With 6 or more cores, cores/2 is at
        // least 3, so this branch always gives MAX_PROCS. For example, 8 cores, 200 pending, 0
        // stages and headroom 0.5 give 3.
        if (cores >= 6 && pending >= MANY_PENDING && stages < MAX_PROCS && !(headroom >= HEADROOM_WARM))
            return Math.max(2, Math.min(MAX_PROCS, cores / 2));
        // Two workers start only when no stage is running yet; otherwise the fallback is a single
        // worker.
        if (cores >= 6 && stages < 1) return 2;
        return 1;
    }

    /** Why the idle verify stops, or null while it may go on. */
    static String idleVerifyStop(boolean playing, boolean killing, boolean killed, String pause,
            boolean full, int toVerify, boolean lastEmpty) {
        // The checks run in priority order, and only the first matching reason is reported.
        if (playing) return "a game runs";
        if (killing) return "the launcher stopped it";
        if (killed) return "a Prepare job starts";
        if (pause != null) return pause;
        if (full) return "storage";
        if (toVerify <= 0) return "nothing left to verify";
        if (lastEmpty) return "the last run verified none";
        return null;
    }

    static final long VERIFY_AFTER_MS = 120_000; // time since the last build before a verify may start

    static final long VERIFY_SLOW_MS = 60_000;   // gap between verify runs on the slow cadence

    static final long VERIFY_GAP_MS = 5_000;     // gap between verify runs otherwise

    /** The device stand-down decisions of one builder tick. */
    static final class Pace {
        final String pause; // hard stand-down, or null
        final String note;  // panel reason the builds run slow, or null

        Pace(String pause, String note) {
            this.pause = pause;
            this.note = note;
        }
    }

    /**
     * True when an idle verify may start: something to verify, no stages running, no game
     * playing, long enough since the last build and the last verify run, and the last run hit.
     */
    static boolean verifyDue(int toVerify, int stages, boolean playing, long sinceBuilt,
            long sinceRun, boolean slow, boolean lastHit) {
        // slow switches the gap between verify runs from 5 s to 60 s. A false lastHit keeps the
        // idle verify off until the caller sets it again.
        return toVerify > 0 && stages == 0 && !playing
                && sinceBuilt >= VERIFY_AFTER_MS && sinceRun >= (slow ? VERIFY_SLOW_MS : VERIFY_GAP_MS)
                && lastHit;
    }

    /**
     * Deletes the requests the kept library already covers (their .ctl and any .code), unless
     * pairs.tsv links them to a request it does not cover. Returns how many were dropped; 0 when
     * there is no library, {@link ShaderLibs#keptVerifies} holds for it, or it cannot be read.
     */
    static int dropCovered(File layerDir, File lib, String variant) {
        int dropped = 0;
        // While keptVerifies holds for the library, nothing is dropped and the requests stay
        // queued.
        if (lib == null || ShaderLibs.keptVerifies(lib)) return 0;
        File reqDir = new File(layerDir, "req");
        // Only names of exactly 20 characters ending in .ctl qualify, which gives a 16-character
        // key stem.
        File[] ctls = reqDir.listFiles((dir, name) -> name.endsWith(".ctl") && name.length() == 20);
        if (ctls == null || ctls.length == 0) return 0;
        Set<String> keys = new TreeSet<>();
        for (File ctl : ctls) keys.add(ctl.getName().substring(0, 16));
        Set<String> covered = new HashSet<>();
        try (RandomAccessFile raf = new RandomAccessFile(lib, "r")) {
            long[] table = entries(raf, variant);
            if (table == null) return 0;
            for (String key : keys) {
                long id;
                try {
                    // A stem that is not hex is skipped and never counts as covered.
                    id = Long.parseUnsignedLong(key, 16);
                } catch (NumberFormatException e) {
                    continue;
                }
                if (has(raf, table[0], table[1], id)) covered.add(key);
            }
        } catch (IOException e) {
            return 0;
        }
        // When nothing is covered, the method returns before pairs.tsv is read.
        if (covered.isEmpty()) return 0;
        Set<String> linked = new HashSet<>();
        File pairsFile = new File(reqDir, "pairs.tsv");
        if (pairsFile.isFile()) {
            try (BufferedReader r = new BufferedReader(new FileReader(pairsFile))) {
                String line;
                while ((line = r.readLine()) != null) {
                    String[] t = line.split("\t");
                    if (t.length != 2) continue;
                    // A side is open when it is requested but not covered. A pair with one open
                    // side keeps both sides. For example, with A covered, B not covered and the
                    // line "A\tB", A is not deleted.
                    boolean open0 = keys.contains(t[0]) && !covered.contains(t[0]);
                    boolean open1 = keys.contains(t[1]) && !covered.contains(t[1]);
                    if (!open0 && !open1) continue;
                    linked.add(t[0]);
                    linked.add(t[1]);
                }
            } catch (IOException e) {
                // If pairs.tsv cannot be read, nothing is dropped, because the links are unknown.
                return 0;
            }
        }
        for (String key : covered) {
            // The .code file is removed only after its .ctl is deleted, and only successful .ctl
            // deletions are counted.
            if (linked.contains(key) || !new File(reqDir, key + ".ctl").delete()) continue;
            dropped++;
            new File(reqDir, key + ".code").delete();
        }
        return dropped;
    }

    /**
     * The entry table of a kept library, {count, offset}, or null when the header is short, of
     * another format, version or variant, or its tables do not fit the file.
     */
    static long[] entries(RandomAccessFile raf, String variant) throws IOException {
        // The header takes the first 128 bytes; a shorter file cannot be a kept library.
        if (raf.length() < 128L) return null;
        byte[] head = new byte[128];
        raf.seek(0L);
        raf.readFully(head);
        // header magic and version 1
        if (u32(head, 0) != 1263948621L || u32(head, 4) != 1L) return null;
        // The variant name sits at bytes 40 to 55 and ends at the first NUL, or after 16 bytes.
        int end = 40;
        while (end < 56 && head[end] != 0) end++;
        // A null variant skips the name check and accepts any variant.
        if (variant != null && !variant.equals(new String(head, 40, end - 40, StandardCharsets.US_ASCII)))
            return null;
        long count = u32(head, 72);
        long offset = u32(head, 76);
        // Each entry is 64 bytes. Because count is below 2^32, this long sum cannot overflow, and
        // the table must start after the header and end within the file.
        if (offset < 128L || 64L * count + offset > raf.length()) return null;
        ShaderLibs.Header header = new ShaderLibs.Header();
        header.entryCount = count;
        header.entryOff = offset;
        header.bindCount = u32(head, 80);
        header.bindOff = u32(head, 84);
        header.modCount = u32(head, 88);
        header.modOff = u32(head, 92);
        // The 64-bit fields are built from two 32-bit halves; << binds tighter than |, so the high
        // half is shifted before the merge.
        header.blobOff = u32(head, 96) | u32(head, 100) << 32;
        header.blobSize = u32(head, 104) | u32(head, 108) << 32;
        // Any problem that tableProblem reports for the other tables rejects the library.
        if (ShaderLibs.tableProblem(header, raf.length()) != null) return null;
        return new long[]{count, offset};
    }

    /** Binary search of the sorted 64-byte entries for a key, read as an unsigned little-endian long. */
    static boolean has(RandomAccessFile raf, long count, long offset, long key) throws IOException {
        long lo = 0L;
        // A count of 0 makes hi -1, so the loop never runs and the answer is false.
        long hi = count - 1L;
        byte[] b = new byte[8];
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint correct even if lo + hi went past
            // Long.MAX_VALUE.
            long mid = (lo + hi) >>> 1;
            raf.seek(offset + 64L * mid);
            raf.readFully(b);
            long k = 0L;
            // Reading from byte 7 down to byte 0 leaves byte 0 as the lowest byte, which is
            // little-endian order.
            for (int i = 7; i >= 0; i--) {
                k = k << 8 | b[i] & 0xff;
            }
            // Keys are compared unsigned to match parseUnsignedLong, so a key such as
            // ffffffffffffffff sorts last. The table must be sorted in that same order.
            int c = Long.compareUnsigned(k, key);
            if (c == 0) return true;
            if (c < 0) lo = mid + 1L;
            else hi = mid - 1L;
        }
        return false;
    }

    /** An unsigned little-endian 32-bit value. */
    private static long u32(byte[] b, int i) {
        // Masking with 0xffL stops sign extension, so the result always lies in 0 to 2^32-1.
        return (b[i] & 0xffL) | (b[i + 1] & 0xffL) << 8 | (b[i + 2] & 0xffL) << 16
                | (b[i + 3] & 0xffL) << 24;
    }
}
