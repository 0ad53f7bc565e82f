/*
 * Drives background shader building for one running title from a tick that repeats every two
 * seconds on its own HandlerThread. Each tick counts pending, built and verify-only requests, asks
 * LayerGuard whether heat, battery or the disk quota hold work back, posts a label to the main
 * thread and, when LayerStatus says a build is due, starts SERVICE with an Intent carrying title,
 * root, build key, quota and worker count. start() must run before any tick and stop() ends them.
 * The kept library is handled on the work thread once it exists, which is why keep() and stop()
 * post to it.
 */
package dev.daltavik.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.Set;

/**
 * Watches the shader layer while a title runs.
 *
 * Every tick counts the pending requests ({@link LayerPending}), updates the status label and,
 * when {@link LayerStatus#buildDue} says so, asks the layer service to build them. Runs that
 * produce nothing or get killed are counted ({@link LayerStatus#runCounts}); past
 * {@link #MAX_EMPTY_RUNS} or {@link #MAX_KILLED_RUNS} of them the watch gives up for this
 * launch. With nothing left to build, played shaders of the kept library may be verified.
 */
final class LayerWatch {
    /**
     * Gets the label text on the main thread; null clears it, as stop() does and as tick() does
     * once the watch has given up.
     */
    interface Shown { void show(String text); }

    /**
     * Keys of the Intent extras that seed() and tick() put on their requests to SERVICE.
     */
    static final String EXTRA_BUILD = "generated_build";
    static final String EXTRA_KEPT = "kept";
    static final String EXTRA_MAX_BYTES = "max_bytes";
    static final String EXTRA_PROCS = "procs";
    static final String EXTRA_SEED_DUMP = "seed_dump";
    static final String EXTRA_SEED_VERSION = "seed_version";
    static final String EXTRA_VERIFY = "verify";
    static final String EXTRA_WARM_OK = "warm_ok";

    // Interval between two ticks.
    static final long TICK_MS = 2000;

    /**
     * Class name of the service; ComponentName(ctx, SERVICE) looks it up in this app's own
     * package.
     */
    static final String SERVICE = "dev.daltavik.android.LayerService";
    // Base wait before the service is asked again after a run.
    static final long RETRY_MS = 5000;
    // Longer wait used by LayerStatus.retryWait for the slower retry line.
    static final long RETRY_SLOW_MS = 30000;
    // Killed runs after which the watch gives up for this launch.
    static final int MAX_KILLED_RUNS = 12;
    // Runs without progress after which the watch gives up for this launch.
    static final int MAX_EMPTY_RUNS = 5;
    // Time since start before an automatic verification may be asked for.
    static final long VERIFY_AFTER_MS = 10 * 6 * TICK_MS;
    // How often usage and quota are measured.
    static final long QUOTA_EVERY_MS = 30 * TICK_MS;

    // The main thread only shows the label.
    private final Handler ui = new Handler(Looper.getMainLooper());
    // The ticks run on this thread; it is created in start() and quit in stop().
    private HandlerThread workThread;
    /**
     * Posts to workThread; null before start() and after stop(), which is how tick() knows not to
     * schedule itself again.
     */
    private Handler work;

    private final Context ctx;
    private final File root;
    private final String titleId;
    private final String version;

    private final Shown shown;

    // Folder of the kept library, null while none is open.
    private File keptFolder;
    /**
     * Set by profile() and sent as EXTRA_BUILD; null until profile() is called.
     */
    private String buildKey;
    private LayerKept kept;
    private boolean seedAsked;
    // When the service was last asked to build; 0 before the first time.
    private long lastStart;
    /**
     * elapsedRealtime at start(); the running time given to pace() and the VERIFY_AFTER_MS wait
     * (10 * 6 * 2000 = 120000 ms) count from it.
     */
    private long startedAt;

    /**
     * Negative so the first measure() passes its interval check: with now at 0, 0 - (-60000) =
     * 60000, which is not below QUOTA_EVERY_MS.
     */
    private long quotaAt = -QUOTA_EVERY_MS;
    private int emptyRuns;
    private int killedRuns;
    /**
     * -1 until a build has been asked for; LayerStatus.runCounts receives it along with the
     * current settled count.
     */
    private int lastSettled = -1;
    /**
     * Set when tick() removes a stale build marker; passed to runCounts at the next due build and
     * then cleared.
     */
    private boolean lastKilled;
    // The quota note is written once per launch.
    private boolean quotaNoted;
    // Settled count at the last automatic verification.
    private int verifySettled;
    /**
     * 0 until the first automatic verification, which makes stood false on the first pass.
     */
    private long lastVerify;

    // Last results, read by the diagnosis.
    private volatile int nPending, nBuilt, nVerify;
    private volatile String nPaused;
    private String nNote;
    private volatile boolean nGaveUp;
    // Bytes the layer uses on disk, measured off the ticks.
    private volatile long used = 0;
    // Starts at 2 GB until the first measurement.
    private volatile long quota = 2048L << 20;
    /**
     * True while a measuring thread runs, so at most one runs at a time.
     */
    private volatile boolean measuring;

    /**
     * Cleared by stop(); tick() and the label post both return early once it is false.
     */
    private volatile boolean on;

    // The thermal headroom is read at most once per 10 seconds.
    private static float lastHeadroom = Float.NaN;
    /**
     * -1 until the first reading; static, so every watch shares one cached value under the class
     * lock of headroom().
     */
    private static long headroomAt = -1;

    LayerWatch(Context ctx, String titleId, File root, Shown shown) {
        // Keeps the application context, so the watch does not hold on to the context it was
        // given.
        this.ctx = ctx.getApplicationContext();
        this.titleId = titleId;
        this.root = root;
        this.shown = shown;
        this.version = "ffef6249a256";
    }

    /**
     * Opens the kept library at {@code keptDump} (or closes it when null), on the work
     * thread while it runs.
     */
    void keep(File keptDump, String key) {
        Handler h = work;
        // Read once into a local so a concurrent stop() that sets work to null cannot cause a null
        // dereference between the check and the post.
        if (h != null) h.post(() -> keepNow(keptDump, key));
        else keepNow(keptDump, key);
    }

    private void keepNow(File keptDump, String key) {
        // The old library is closed before a new one replaces it, so at most one is open.
        if (kept != null) kept.close();
        kept = keptDump == null ? null : new LayerKept(keptDump, key);
        // A library that fails ok() is closed and dropped, leaving the watch with no kept library.
        if (kept != null && !kept.ok()) { kept.close(); kept = null; }
        // keptFolder follows kept, so it is null whenever no library is open, and tick() tests it
        // before sending EXTRA_KEPT or verifying.
        keptFolder = kept != null ? keptDump.getParentFile() : null;
    }

    /**
     * Whether a verification may start with an empty queue on this phone: neither a pause
     * nor a note from {@link LayerGuard#pace}.
     */
    static boolean verifyCalm(Context ctx) {
        // Zero pending and Long.MAX_VALUE running time ask pace() about the phone alone; unlike
        // backgroundPause(), a note also blocks.
        LayerGuard.Pace p = pace(ctx, 0, Long.MAX_VALUE);
        return p.pause == null && p.note == null;
    }

    /** Whether background work may start on this phone right now. */
    static boolean backgroundCalm(Context ctx) {
        return backgroundPause(ctx) == null;
    }

    /** What holds back background work on this phone, or null when it may run. */
    static String backgroundPause(Context ctx) {
        return pace(ctx, 0, Long.MAX_VALUE).pause;
    }

    int verifying() { return nVerify; }
    int pending() { return nPending; }
    int built() { return nBuilt; }

    // What keeps the packer from working, null while it may.
    String pausedReason() { return nPaused; }

    boolean gaveUp() { return nGaveUp; }

    void profile(String buildKey) { this.buildKey = buildKey; }

    /**
     * Asks the service to build the starter set {@code dump}; asked at most once per launch.
     */
    void seed(String dump, String dumpVersion) {
        if (seedAsked || dump == null) return;
        // Set before the try, so a starter set that fails to start is not asked for again in this
        // launch.
        seedAsked = true;
        try {
            ctx.startService(new Intent()
                .setComponent(new ComponentName(ctx, SERVICE))
                .putExtra("game", titleId)
                .putExtra("root", root.getPath())
                .putExtra(EXTRA_BUILD, buildKey)
                .putExtra(EXTRA_MAX_BYTES, quota)
                .putExtra(EXTRA_PROCS, LayerGuard.procs(Runtime.getRuntime().availableProcessors(),
                        thermal(ctx), 150, headroom(ctx)))
                .putExtra(EXTRA_WARM_OK, true)
                .putExtra(EXTRA_SEED_DUMP, dump)
                .putExtra(EXTRA_SEED_VERSION, dumpVersion));
            // Counts as a first run: lastStart is no longer 0, so tick() shows a run as started
            // and times retries from here.
            lastStart = SystemClock.elapsedRealtime();
        } catch (RuntimeException e) {
            Native.note("shader layer: the starter set cannot be asked for: " + e);
        }
    }

    void start() {
        // A second start() while running does nothing, so only one work thread and tick chain
        // exist.
        if (on) return;
        on = true;
        startedAt = SystemClock.elapsedRealtime();
        // Static, so it is shared by every watch in the process.
        LayerPending.selfPackage = ctx.getPackageName();
        workThread = new HandlerThread("nxlayer-watch");
        workThread.start();
        work = new Handler(workThread.getLooper());
        // Remove the marker of a stopped build before the first tick.
        work.post(() -> {
            if (LayerPending.clearStale(root, System.currentTimeMillis())) Native.note(
                    "shader layer: the build marker of a stopped build is removed, builds start at once");
        });
        // The first tick comes one TICK_MS after start, after the stale-marker cleanup posted
        // above it.
        work.postDelayed(this::tick, TICK_MS);
    }

    void stop() {
        on = false;
        // Drops label posts not yet run, so an old label cannot appear after the null shown next.
        ui.removeCallbacksAndMessages(null);
        shown.show(null);
        // The kept library is closed on the work thread, like keep() does.
        if (work != null) {
            work.removeCallbacksAndMessages(null);
            work.post(() -> { if (kept != null) { kept.close(); kept = null; } });
            // quitSafely still runs the close posted just before, since it was already due, and
            // then ends the looper.
            workThread.quitSafely();
            work = null;
            workThread = null;
            return;
        }
        if (kept != null) { kept.close(); kept = null; }
    }

    /** The current thermal status of the phone. */
    static int thermal(Context ctx) {
        PowerManager pm = ctx.getSystemService(PowerManager.class);
        // Without a PowerManager the status counts as no throttling.
        return pm == null ? PowerManager.THERMAL_STATUS_NONE : pm.getCurrentThermalStatus();
    }

    /**
     * The thermal headroom forecast 10 seconds ahead, NaN when it cannot be read. A reading
     * is reused for 10 seconds.
     */
    static synchronized float headroom(Context ctx) {
        long now = SystemClock.elapsedRealtime();
        // Within 10000 ms of the last read the cached value is returned, even when it is NaN.
        if (headroomAt >= 0 && now - headroomAt < 10000) return lastHeadroom;
        headroomAt = now;
        PowerManager pm = ctx.getSystemService(PowerManager.class);
        // headroomAt is updated before the read, so a failed read also waits 10 seconds before the
        // next try.
        if (pm == null) return lastHeadroom = Float.NaN;
        try {
            return lastHeadroom = pm.getThermalHeadroom(10);
        } catch (RuntimeException ignored) {
            return lastHeadroom = Float.NaN;
        }
    }

    /**
     * Reads thermal and battery state and lets {@link LayerGuard#pace} decide.
     */
    static LayerGuard.Pace pace(Context ctx, int pending, long runningMs) {
        BatteryManager bm = ctx.getSystemService(BatteryManager.class);
        // -1 when the battery level cannot be read.
        int battery = bm == null ? -1 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        // Without a BatteryManager the phone counts as not charging.
        boolean charging = bm != null && bm.isCharging();
        return LayerGuard.pace(thermal(ctx), headroom(ctx), battery, charging, pending, runningMs);
    }

    /**
     * What keeps the packer from working on this phone, null while it may.
     */
    static String pauseReason(Context ctx, boolean pending) {
        // With pending work pace() sees 150 requests and no running time; without it, 0 requests
        // and Long.MAX_VALUE.
        return pace(ctx, pending ? 150 : 0, pending ? 0 : Long.MAX_VALUE).pause;
    }

    /** Measures usage and quota at most once per {@link #QUOTA_EVERY_MS}. */
    private void measure(long now) {
        // Returns while a measurement is running or less than one minute (30 * 2000 ms) after the
        // last one began.
        if (measuring || now - quotaAt < QUOTA_EVERY_MS) return;
        quotaAt = now;
        measuring = true;
        // On its own thread so the ticks do not wait for the disk.
        new Thread(() -> {
            try {
                long u = LayerGuard.usage(root, version);
                long q = LayerGuard.quota(root, version, u);
                used = u;
                quota = q;
                LayerGuard.noteFull(root, u, q);
            } finally {
                // Cleared in finally, so a failed measurement does not block later ones; used and
                // quota keep their old values then.
                measuring = false;
            }
        }, "nxlayer-quota").start();
    }

    private void tick() {
        if (!on) return;
        long now = SystemClock.elapsedRealtime();
        // Everything below works from this one count; verify-only requests are taken off it before
        // any decision.
        Set<String> pending = LayerPending.pending(root, version);
        int nPendingNow = pending.size();
        // Pending requests the kept library holds are only verified, not built.
        nVerify = 0;
        if (kept != null && nPendingNow > 0) {
            Set<String> toVerify = kept.verifyOnly(new File(root, "req"), LayerPending.requested(root),
                    LayerPending.builtKeys(root, version));
            // Only requests still pending count; for example 40 pending with 15 of them in the
            // kept library gives nVerify 15 and 25 left to build.
            toVerify.retainAll(pending);
            nVerify = toVerify.size();
            nPendingNow -= nVerify;
        }
        // Usage is measured only while something is left to build; the result arrives on a later
        // tick.
        if (nPendingNow > 0) measure(now);
        // A removed stale marker counts against the last run as killed, via runCounts at the next
        // due build.
        if (LayerPending.clearStale(root, System.currentTimeMillis())) lastKilled = true;

        // pace() is consulted only when something is pending; otherwise pause and note stay null.
        LayerGuard.Pace pace = nPendingNow > 0
                ? pace(ctx, nPendingNow, now - startedAt) : null;
        String paused = pace == null ? null : pace.pause;
        nNote = pace == null ? null : pace.note;

        // Past the quota no more shaders are built this launch.
        boolean atCap = nPendingNow > 0 && used > quota;
        if (atCap && !quotaNoted) {
            quotaNoted = true;
            Native.note("[RED] shader layer: it holds " + (used >> 20)
                    + " MB, past its quota of " + (quota >> 20)
                    + " MB (at least 2 GB, room for its whole library; never less than 1 GB"
                    + " free on the phone): no more shaders are built this run."
                    + " Free space, or Storage > Shader cache built while playing, or Import a library");
        }

        // Uses the counters as they stood before this tick, so a run that reaches a limit stops
        // the label and builds from the next tick on.
        boolean gaveUp = emptyRuns >= MAX_EMPTY_RUNS || killedRuns >= MAX_KILLED_RUNS;

        boolean building = LayerPending.building(root, System.currentTimeMillis());

        nPending = nPendingNow;
        nBuilt = LayerPending.built(root, version);
        nGaveUp = gaveUp;
        // Nothing pending shows no pause; past the quota "storage" replaces whatever pace() said.
        nPaused = nPendingNow == 0 ? null : (atCap ? "storage" : paused);

        // Seconds until the next try, shown in the label.
        long retryMs = LayerStatus.retryWait(emptyRuns, killedRuns, RETRY_MS, RETRY_SLOW_MS);
        // For example, with retryMs 5000 and 1200 ms since lastStart: (5000 - 1200 + 999) / 1000 =
        // 4 seconds; an overdue retry still shows 1.
        int nextInS = building || lastStart == 0 || emptyRuns == 0
                ? 0 : (int) Math.max(1, (retryMs - (now - lastStart) + 999) / 1000);

        // Computed here on the work thread, so the posted lambda only shows it.
        String shownText = gaveUp ? null : LayerStatus.shown(
                Prefs.layerLabel(ctx), nPendingNow, nPaused,
                lastStart != 0 || building, building, nextInS, nNote);
        ui.post(() -> {
            if (!on) return;
            try {
                shown.show(shownText);
            } catch (RuntimeException e) {
                Log.w("daltavik", "shader label: " + e);
            }
        });

        // When a build is due, the run counters are updated first, and the service is started only
        // if they stay under both limits.
        if (LayerStatus.buildDue(nPendingNow, gaveUp, atCap, paused, building,
                now, lastStart, retryMs)) {
            int settled = LayerPending.settled(root, version);
            // lastStart == 0 tells runCounts that no run has been asked for yet.
            int[] runs = LayerStatus.runCounts(
                    emptyRuns, killedRuns, lastStart == 0, lastKilled, settled, lastSettled);
            emptyRuns = runs[0];
            killedRuns = runs[1];
            lastKilled = false;
            lastStart = now;
            lastSettled = settled;
            // The same limits as gaveUp, applied to the counters just updated, so the run that
            // reaches a limit asks for nothing.
            if (emptyRuns < MAX_EMPTY_RUNS && killedRuns < MAX_KILLED_RUNS) {
                int procs = LayerGuard.procs(Runtime.getRuntime().availableProcessors(), thermal(ctx),
                        nPendingNow, headroom(ctx));
                boolean warmOk = nNote == null;
                try {
                    ctx.startService(new Intent()
                            .setComponent(new ComponentName(ctx, SERVICE))
                            .putExtra("game", titleId)
                            .putExtra("root", root.getPath())
                            .putExtra(EXTRA_BUILD, buildKey)
                            .putExtra(EXTRA_MAX_BYTES, quota)
                            .putExtra(EXTRA_PROCS, procs)
                            .putExtra(EXTRA_WARM_OK, warmOk)
                            .putExtra(EXTRA_KEPT,
                                    keptFolder == null ? null : keptFolder.getPath()));
                    Native.note("shader layer: " + nPendingNow
                            + " requests, the packer is asked to build them ("
                            + procs + (procs == 1 ? " worker)" : " workers)"));
                } catch (RuntimeException e) {
                    // A service that cannot start is not asked again this launch.
                    Native.note("shader layer: the packer cannot be started: " + e);
                    // Reaching MAX_EMPTY_RUNS makes gaveUp true from the next tick on, hiding the
                    // label.
                    emptyRuns = MAX_EMPTY_RUNS;
                }
            }
        } else if (nPendingNow == 0) {
            // Nothing pending: the run counters start over.
            emptyRuns = 0;
            killedRuns = 0;
            lastKilled = false;
            // -1 again, so the next run after a quiet spell has no earlier settled count.
            lastSettled = -1;
        }

        // With nothing left to build, played shaders of the kept library may be verified.
        int built = -1;
        // built stays -1, skipping verification, unless everything left is verify-only, a kept
        // library is open, no build runs and two minutes have passed since start.
        if (nVerify > 0 && nPendingNow == 0 && keptFolder != null && !building
                && now - startedAt >= VERIFY_AFTER_MS) {
            built = LayerPending.settled(root, version);
        }
        if (built >= 0) {
            long quiet = now - startedAt, idle = now - lastVerify;
            // Nothing new settled since the last verification.
            boolean stood = lastVerify != 0 && built <= verifySettled;
            if (LayerGuard.verifyDue(
                    nVerify, nPendingNow, building, quiet, idle, stood, LayerWatch.verifyCalm(ctx))) {
                lastVerify = now;
                verifySettled = built;
                try {
                    ctx.startService(new Intent()
                            .setComponent(new ComponentName(ctx, SERVICE))
                            .putExtra("game", titleId)
                            .putExtra("root", root.getPath())
                            .putExtra(EXTRA_BUILD, buildKey)
                            .putExtra(EXTRA_MAX_BYTES, quota)
                            .putExtra(EXTRA_PROCS, 1)
                            .putExtra(EXTRA_WARM_OK, false)
                            .putExtra(EXTRA_KEPT, keptFolder.getPath())
                            .putExtra(EXTRA_VERIFY, true));
                    Native.note("shader layer: " + nVerify
                            + " played shaders of the kept library to verify, the packer is asked for a few");
                } catch (RuntimeException ignored) { }
            }
        }
        Handler h = work;
        // Read into a local like in keep(); after stop() work is null and the tick chain ends
        // here.
        if (h != null) h.postDelayed(this::tick, TICK_MS);
    }
}
