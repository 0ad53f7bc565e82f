/*
 * Reads a shader layer root: the requests the game left in req/, what shader_layer.py built into
 * lib/v-<version>/dmsh_vk.lib, the keys it recorded as failed or verified beside it, and the
 * .building marker LayerService keeps fresh while a run lasts. pending is requested minus settled,
 * and settled grows with every run that reaches an outcome. Everything is static and reads the
 * files anew on each call; the only shared state is selfPackage, which tells a marker of this app
 * from another's.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** What a layer root holds and asks for. */
final class LayerPending {
    private LayerPending() {}

    /**
     * The package whose processes own live markers; set by LayerWatch.start. Null leaves the pid
     * check out, so only the age of a marker counts.
     */
    static volatile String selfPackage;

    /** LayerService touches the marker every 30 s; three missed beats make it stale. */
    static final long STALE_MS = 95_000;

    /** Keys shader_layer.py could not build, one 16-hex key a line, beside the library. */
    static final String FAILED = "failed.txt";

    /** Keys shader_layer.py --verify found equal in the kept library, one a line. */
    static final String VERIFIED = "verified.txt";

    /** The prefix of the timing summary line shader_layer.py ends each run with. */
    static final String TIMING = "timing: ";

    /** The text of the .building marker: the pid and package of the run's process. */
    static String markerText(int pid, String packageName) {
        return pid + " " + packageName + "\n";
    }

    /** Whether a run's marker is there and was touched within {@link #STALE_MS}. */
    static boolean building(File root, long nowMs) {
        File marker = new File(root, ".building");
        return marker.isFile() && nowMs - marker.lastModified() <= STALE_MS;
    }

    /**
     * Deletes the marker of a run that stopped without removing it: one that is too old, or
     * whose pid is no live process of {@link #selfPackage}. True when a marker was deleted.
     */
    static boolean clearStale(File root, long nowMs) {
        File marker = new File(root, ".building");
        if (!marker.isFile()) return false;
        boolean stale = nowMs - marker.lastModified() > STALE_MS;
        String self = selfPackage;
        if (!stale && self != null) {
            try {
                String[] p = new String(Files.readAllBytes(marker.toPath()),
                        StandardCharsets.US_ASCII).trim().split(" ");
                int pid = Integer.parseInt(p[0]);
                // A pid of 0 or less names no process, so only the age decides.
                if (pid > 0 && p.length > 1 && p[1].equals(self)) {
                    File cmdline = new File("/proc/" + pid + "/cmdline");
                    stale = !cmdline.isFile() || !new String(Files.readAllBytes(cmdline.toPath()),
                            StandardCharsets.US_ASCII).startsWith(self);
                }
            } catch (IOException | RuntimeException unreadable) {
                // A marker that cannot be read is judged by its age alone.
            }
        }
        return stale && marker.delete();
    }

    /** The 16-hex keys of the requests in req/ (the stems of its 20-character .ctl files). */
    static Set<String> requested(File root) {
        Set<String> keys = new HashSet<>();
        File[] ctls = new File(root, "req").listFiles(
                (dir, name) -> name.endsWith(".ctl") && name.length() == 20);
        if (ctls != null) for (File ctl : ctls) keys.add(ctl.getName().substring(0, 16));
        return keys;
    }

    /** The keys of the entries built into lib/v-<version>/dmsh_vk.lib, printed as 16 hex. */
    static Set<String> builtKeys(File root, String version) {
        Set<String> keys = new HashSet<>();
        File lib = new File(libDir(root, version), "dmsh_vk.lib");
        if (!lib.isFile()) return keys;
        try (RandomAccessFile raf = new RandomAccessFile(lib, "r")) {
            // The layer's library carries the game's name, which is not known here.
            long[] table = LayerGuard.entries(raf, null);
            if (table == null) return keys;
            byte[] b = new byte[8];
            for (long i = 0; i < table[0]; i++) {
                raf.seek(table[1] + 64L * i);
                raf.readFully(b);
                long k = 0L;
                for (int j = 7; j >= 0; j--) k = k << 8 | b[j] & 0xff;
                keys.add(String.format(Locale.ROOT, "%016x", k));
            }
        } catch (IOException e) {
            keys.clear();
        }
        return keys;
    }

    /** The requests that reached no outcome yet: not built, not failed, not verified. */
    static Set<String> pending(File root, String version) {
        Set<String> keys = requested(root);
        if (keys.isEmpty()) return keys;
        keys.removeAll(settledKeys(root, version));
        return keys;
    }

    /** How many shaders the layer has built. */
    static int built(File root, String version) {
        return builtKeys(root, version).size();
    }

    /** How many shaders reached an outcome: built, failed or verified. */
    static int settled(File root, String version) {
        return settledKeys(root, version).size();
    }

    private static Set<String> settledKeys(File root, String version) {
        Set<String> keys = builtKeys(root, version);
        File dir = libDir(root, version);
        for (String name : new String[] {FAILED, VERIFIED}) {
            File f = new File(dir, name);
            if (!f.isFile()) continue;
            try {
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.US_ASCII)) {
                    if (line.trim().length() == 16) keys.add(line.trim().toLowerCase(Locale.ROOT));
                }
            } catch (IOException unreadable) {
                // An unreadable list adds nothing.
            }
        }
        return keys;
    }

    private static File libDir(File root, String version) {
        return new File(new File(root, "lib"), "v-" + version);
    }

    /** The last line of a log that contains {@code needle}, or null. */
    static String lastLineWith(File log, String needle) {
        if (!log.isFile()) return null;
        try {
            List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
            for (int i = lines.size() - 1; i >= 0; i--) {
                if (lines.get(i).contains(needle)) return lines.get(i);
            }
        } catch (IOException | RuntimeException unreadable) {
            // A log that is not text, or cannot be read, has no such line.
        }
        return null;
    }

    /** The last timing summary line of a layer.log, or null. */
    static String lastTiming(File log) {
        return lastLineWith(log, TIMING);
    }

    /** The panel label while a build runs or has been asked for. */
    static String text(int pending) {
        return Words.s("game_building_shaders_label", "Building shaders (") + pending + ")";
    }
}
