/*
 * Picks a per-title default GPU driver on one device model and installs bundled driver archives
 * from the app's assets into directories under GpuDriver.root. driverFor and assetOf map a title
 * to a driver name and its archive. needsDriver and bundledSelected decide whether that default
 * applies, giving way to a per-title choice or a global "gpu_driver" preference. ensureDriver and
 * ensureBundled both go through installOnce, which serializes installs with the class monitor and
 * a file lock and writes a completion stamp last. staleBundled compares those stamps to find
 * drivers that need reinstalling.
 */
package dev.daltavik.android;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Bundled Turnip drivers for the AYN Thor, installed once from assets into
 * regular Vulkan driver entries.
 */
final class ThorProfile {
    /**
     * Device node probed by onAdreno; if it does not exist, preinstalling and the staleness check
     * both do nothing.
     */
    static String kgsl = "/dev/kgsl-3d0";

    /**
     * Title IDs are compared with equals, so callers must pass exactly this upper-case hex form.
     */
    private static final String KIRBY_AIR_RIDERS = "040077201BE50000";
    private static final String OOT = "0400486024DEC000";

    /**
     * Directory names under GpuDriver.root; present() and stamp() build paths from them, so
     * renaming one leaves an already installed copy unrecognized.
     */
    static final String DRIVER      = "Turnip_944ddb8_aw";
    static final String PLAIN       = "Turnip_944ddb8";
    static final String OQ          = "Turnip_944ddb8_aw_oqnowfi";
    static final String SPARSE      = "Turnip_944ddb8_aw_sparse";
    static final String R3 = "Mesa_Turnip_v27.0.0-20261117-r3";

    /** The bundled driver this game runs on by default. */
    static String driverFor(String titleId) {
        // One title always maps to R3 whatever the device; every other title gets OQ when onThor()
        // holds and DRIVER otherwise.
        if (KIRBY_AIR_RIDERS.equals(titleId)) return R3;
        return onThor() ? OQ : DRIVER;
    }

    /* The bundled asset behind a driver. */
    private static String assetOf(String driver) {
        // In the shown calls only names from driverFor arrive here, and any name other than R3 or
        // OQ falls through to the DRIVER archive.
        if (R3.equals(driver)) return "thor/turnip-r3.zip";
        return OQ.equals(driver) ? "thor/turnip-oq.zip" : "thor/turnip.zip";
    }

    /** Picker label, or null for drivers without one. */
    static String label(String driver) {
        // DRIVER and R3 have no label and return null, so callers must handle a missing label.
        if (PLAIN.equals(driver)) return Tx.s(R.string.thor_driver_stock);
        if (OQ.equals(driver)) return Tx.s(R.string.thor_driver_oq);
        if (SPARSE.equals(driver)) return Tx.s(R.string.thor_driver_sparse);
        return null;
    }

    private static boolean onThor() {
        // Both the model and the SoC must match; the SoC comparison ignores case, the model
        // comparison does not.
        return "AYN Thor".equals(Build.MODEL)
                && ("QCS8550".equalsIgnoreCase(Build.SOC_MODEL) || "SM8550".equalsIgnoreCase(Build.SOC_MODEL));
    }

    private static boolean onAdreno() {
        return new File(kgsl).exists();
    }

    /** Games that get a bundled driver by default on the Thor. */
    private static boolean supportsBundledDriver(String titleId) {
        // Only these two titles qualify, and only on the matched device; every other title never
        // gets a bundled default.
        return (OOT.equals(titleId) || KIRBY_AIR_RIDERS.equals(titleId)) && onThor();
    }

    /** Whether a driver's files are already in place. */
    private static boolean present(Context ctx, String driver) {
        File dir = new File(GpuDriver.root(ctx), driver);
        return new File(dir, "meta.json").isFile()
                && new File(dir, "libvulkan_freedreno.so").isFile();
    }

    /** Whether launching this game needs its driver installed first. */
    static boolean needsDriver(Context ctx, String titleId) {
        // All four must hold: a qualifying title, no per-title choice, no global gpu_driver
        // preference, and the default driver's files missing. Presence checks only meta.json and
        // the library, not the stamp.
        return supportsBundledDriver(titleId)
                && GpuDriver.choice(ctx, titleId) == null
                && !Prefs.of(ctx).contains("gpu_driver")
                && !present(ctx, driverFor(titleId));
    }

    /** True when this game's bundled default is actually in effect. */
    static boolean bundledSelected(Context ctx, String titleId) {
        // Unlike needsDriver, a per-title choice does not matter here; only the global preference
        // and the files being present do.
        return supportsBundledDriver(titleId)
                && !Prefs.of(ctx).contains("gpu_driver")
                && present(ctx, driverFor(titleId));
    }

    /** Install this game's driver if absent, blocking on the asset the first time. */
    static synchronized void ensureDriver(Context ctx, String titleId) throws IOException {
        // Synchronized on the class, so two threads in this process cannot both pass needsDriver
        // and install at once; installOnce rechecks under its file lock as well.
        if (needsDriver(ctx, titleId)) installOnce(ctx, driverFor(titleId), assetOf(driverFor(titleId)));
    }

    /** Preinstall every bundled driver on Adreno devices. */
    static synchronized void ensureBundled(Context ctx) throws IOException {
        // Returns before opening any asset when the GPU device node is missing.
        if (!onAdreno()) return;
        for (String[] d : bundled()) installOnce(ctx, d[0], d[1]);
    }

    private static java.util.List<String[]> bundled() {
        // Pairs of driver name and asset path, in install order; ensureBundled and staleBundled
        // share this list, so a driver added here is covered by both.
        java.util.List<String[]> out = new java.util.ArrayList<>();
        out.add(new String[]{DRIVER, "thor/turnip.zip"});
        out.add(new String[]{PLAIN, "thor/turnip-plain.zip"});
        out.add(new String[]{OQ, assetOf(OQ)});
        out.add(new String[]{SPARSE, "thor/turnip-sparse.zip"});
        out.add(new String[]{R3, assetOf(R3)});
        return out;
    }

    /** True when an installed bundled driver lacks the current stamp and needs reinstalling. */
    static boolean staleBundled(Context ctx) {
        if (!onAdreno()) return false;
        // Must equal the value installOnce writes, otherwise every present driver would report
        // stale on every call.
        String ok = String.valueOf(399);
        for (String[] d : bundled()) {
            if (!present(ctx, d[0])) continue; // not everything has to be installed
            // A missing or unreadable stamp reads as null and counts as stale, as does any other
            // content.
            if (!ok.equals(readStamp(stamp(ctx, d[0])))) return true;
        }
        return false;
    }

    /** Written only after the install finished, so its absence means "reinstall". */
    private static final String BUNDLED_STAMP = ".bundled";

    private static java.io.File stamp(Context ctx, String driver) {
        return new java.io.File(new java.io.File(GpuDriver.root(ctx), driver), BUNDLED_STAMP);
    }

    private static String readStamp(java.io.File f) {
        try {
            // Trimmed so surrounding whitespace does not break the comparison; any read failure, a
            // missing file included, yields null.
            return new String(java.nio.file.Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }

    // Concurrent installs must not write into the same driver directory at once.
    private static void installOnce(Context ctx, String driver, String asset) throws IOException {
        // A file lock, so a second process on the same data dir is covered too.
        try (java.io.RandomAccessFile lock = new java.io.RandomAccessFile(
                new java.io.File(ctx.getFilesDir(), "thor-driver-install.lock"), "rw");
             java.nio.channels.FileLock held = lock.getChannel().lock()) {
            final java.io.File st = stamp(ctx, driver);
            final String ok = String.valueOf(399);
            // Rechecked under the lock: a caller that waited here finds the first caller's
            // finished install and returns without reinstalling.
            if (present(ctx, driver) && ok.equals(readStamp(st))) return;
            // If the asset or the install throws, the exception propagates before the stamp is
            // written, so the next call retries the install.
            try (java.io.InputStream in = ctx.getAssets().open(asset)) {
                GpuDriver.install(ctx, in, driver);
            }
            // The stamp is written only after install returned, so an interrupted install never
            // looks complete.
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(st)) {
                out.write(ok.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // Installed; a missing stamp only costs one redundant reinstall.
                Log.w("daltavik", "bundled driver " + driver + ": stamp not written", e);
            }
        }
    }

    private ThorProfile() {}
}
