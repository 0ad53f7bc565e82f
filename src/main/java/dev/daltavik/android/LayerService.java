/*
 * Takes start commands asking for one shader-tool run on a game's layer root and routes each one
 * to a sample run, a repeated background verify, or a seed-then-build run. onStartCommand checks
 * the intent, a pause gate from LayerWatch and the PackLock layer slot, in that order. It then
 * hands the work to one thread that writes a .building marker and keeps it fresh. That thread's
 * finally block always frees the slot, deletes the marker and stops the service. The static fields
 * working, sampleStop and sampleEngine are shared by that thread, the watcher thread and later
 * stop or timeout calls, so a stop can reach a run started by an earlier command. Each tool run
 * gets its settings through PackEngine.setenv calls made just before engine.run.
 */
package dev.daltavik.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Runs the shader tools (shader_layer.py, shader_sample.py, shader_seed.py)
// on a background thread while holding the PackLock layer slot. Sample and
// idle-verify runs post their own foreground notification and hold a CPU
// wake lock.
public final class LayerService extends Service {
    private static final String TAG = "nxlayer";
    /**
     * Notification id passed to startForeground; every foreground() call posts under this same id.
     */
    private static final int NOTE = 1443;
    private static final String CHANNEL = "sample";
    /**
     * Holds one word, other, calm or busy, telling why a sample start was turned away.
     */
    static final String REFUSED = "refused.txt";

    static final String EXTRA_SAMPLE_VERSION = "sample_version";
    static final String EXTRA_SAMPLE_OLD = "sample_old";
    static final String EXTRA_SAMPLE_N = "sample_n";
    static final String EXTRA_SAMPLE_FIRST = "sample_first";
    /**
     * Must be exactly 16 uppercase hex digits, or onStartCommand ends without a run.
     */
    static final String EXTRA_GAME = "game";
    /**
     * Path of the work directory that receives the marker, the logs and the refusal note.
     */
    static final String EXTRA_ROOT = "root";

    /**
     * Polling period of the idle-verify watcher, so a game may run for up to about this long
     * before the verify run is interrupted.
     */
    private static final long GAME_LOOK_MS = 2000;

    /**
     * A boolean extra; a start carrying it only raises sampleStop and interrupts the current
     * engine, and never starts a run.
     */
    static final String EXTRA_STOP = "sample_stop";

    static final String EXTRA_SAMPLE_PACK = "sample_pack";
    static final String EXTRA_SAMPLE_DUMP = "sample_dump";
    static final String EXTRA_IDLE = "verify_idle";

    /**
     * Sent as --batch, and only for a plain foreground build that is neither background nor
     * verify.
     */
    private static final int LIVE_BATCH = 24;

    // Set while a run holds the layer slot; end() leaves the service up then
    private static volatile boolean working;

    // Asks a sample or idle-verify run to stop: set by the stop extra, a
    // timeout or a game that starts during an idle verify
    private static volatile boolean sampleStop;

    // The engine of the sample or idle-verify run in progress, interrupted
    // on a stop
    private static volatile PackEngine sampleEngine;

    // Descriptors of picked dumps, opened once per path and kept open
    private static final Map<String, ParcelFileDescriptor> nupFds = new HashMap<>();

    /**
     * Refused starts end through end(), which leaves the service up while another run holds the
     * slot. working and sampleStop are set only after tryLayer succeeds, so a refused start never
     * clears a stop meant for a running job. Every path returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop start: the flag is read by sample() and build() before launch and by verifyIdle's
        // guard, and the interrupt reaches a tool that is already running. If no run holds the
        // slot, the service stops at once for this startId.
        if (intent != null && intent.getBooleanExtra(EXTRA_STOP, false)) {
            sampleStop = true;
            PackEngine engine = sampleEngine;
            if (engine != null) engine.interrupt();
            if (!working) stopSelf(startId);
            return START_NOT_STICKY;
        }
        // A sample start is recognized by the old-version extra alone. Its pack and dump extras
        // are checked only on the worker thread; if they are missing, the thread falls through to
        // the idle or build branch.
        boolean sample = intent != null && intent.getStringExtra(EXTRA_SAMPLE_OLD) != null;
        boolean idle = intent != null && intent.getBooleanExtra(EXTRA_IDLE, false);
        // Sample and idle-verify runs need their own foreground notification
        if (sample || idle) {
            // Going foreground comes before the game and slot checks. If the system refuses it, a
            // sample start records 'other' and the service ends without a run.
            if (!foreground()) {
                refused(intent, intent.getStringExtra(EXTRA_ROOT), "other");
                end(startId);
                return START_NOT_STICKY;
            }
        }

        String game = intent != null ? intent.getStringExtra(EXTRA_GAME) : null;
        String root = intent != null ? intent.getStringExtra(EXTRA_ROOT) : null;
        // Lowercase hex or a length other than 16 fails this check, and the start ends with no
        // refusal note.
        if (game == null || root == null || !game.matches("[0-9A-F]{16}")) {
            end(startId);
            return START_NOT_STICKY;
        }
        // Sample starts consult only backgroundPause; all other starts use pauseReason with
        // warm_ok passed through. A non-null result is the reason to wait and gives a 'calm'
        // refusal.
        String gate = sample ? LayerWatch.backgroundPause(this)
                : LayerWatch.pauseReason(this, intent.getBooleanExtra("warm_ok", false));
        if (gate != null) {
            refused(intent, root, "calm");
            Log.i(TAG, "layer build waits: " + gate);
            end(startId);
            return START_NOT_STICKY;
        }
        // tryLayer claims the single layer slot. When it is held, whether by a Prepare job or by
        // another build, a sample start records 'busy'.
        if (!PackLock.tryLayer()) {
            refused(intent, root, "busy");
            Log.i(TAG, "layer build waits: "
                    + (PackLock.jobRunning() ? "a Prepare job runs" : "a build runs"));
            end(startId);
            return START_NOT_STICKY;
        }
        // Both fields are set on the caller's thread before the worker starts, so a start arriving
        // in between sees working and does not stop the service. Clearing sampleStop keeps an
        // earlier stop from cancelling this new run.
        working = true;
        sampleStop = false;

        String generatedBuild = intent.getStringExtra("generated_build");
        String seedDump = intent.getStringExtra("seed_dump");
        String seedVersion = intent.getStringExtra("seed_version");
        String kept = intent.getStringExtra("kept");
        String sampleOld = intent.getStringExtra(EXTRA_SAMPLE_OLD);
        boolean verify = intent.getBooleanExtra("verify", false);
        String samplePack = intent.getStringExtra(EXTRA_SAMPLE_PACK);
        String sampleDump = intent.getStringExtra(EXTRA_SAMPLE_DUMP);
        String sampleVersion = intent.getStringExtra(EXTRA_SAMPLE_VERSION);
        // Defaults when the extras are absent: 300 samples, first 200, and a cap of
        // 2*1024*1024*1024 = 2147483648 bytes.
        int sampleN = intent.getIntExtra(EXTRA_SAMPLE_N, 300);
        int sampleFirst = intent.getIntExtra(EXTRA_SAMPLE_FIRST, 200);
        long maxBytes = intent.getLongExtra("max_bytes", 2L * 1024 * 1024 * 1024);
        // Clamped to the range 1..3; for example 0 becomes 1 and 8 becomes 3. verifyIdle ignores
        // this value and picks its own count.
        int procs = Math.max(1, Math.min(3,
                intent.getIntExtra("procs", 1)));
        File rootDir = new File(root);
        File marker = new File(rootDir, ".building");

        // From here on the worker thread owns the slot. Every path through it, early returns
        // included, reaches the finally block that gives the slot back.
        Thread run = new Thread(() -> {
            Thread beat = null;
            try {
                String build = generatedBuild;
                // An unknown game ends the run with nothing built. A generated profile is swapped
                // for the profile of the imported build, which must have non-empty shaderInputs.
                Profile profile = Profile.of(game);
                if (profile == null) return;
                if (profile.generated) {
                    profile = Profile.forBuild(game, build);
                    if (profile == null || profile.shaderInputs.isEmpty()) {
                        Log.w(TAG, "layer: the imported build has no published shader inputs");
                        return;
                    }
                }
                // Both values are set on every run, to empty strings for profiles that are not
                // generated, so a value left by an earlier generated run is overwritten.
                PackEngine.setenv("DM_GAMES_DIR",
                        profile.generated ? profile.gamesDir.getPath() : "");
                PackEngine.setenv("DM_GAMES_FIRST", profile.generated ? "1" : "");
                rootDir.mkdirs();
                try {
                    // The marker holds the pid and package name from LayerPending.markerText. A
                    // failed write is only logged, and the run goes on.
                    Files.write(marker.toPath(),
                            LayerPending.markerText(android.os.Process.myPid(), getPackageName())
                                    .getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    Log.w(TAG, "no build marker: " + e);
                }
                // Touches the marker every 30 s while the run lasts
                beat = new Thread(() -> {
                    try {
                        while (true) {
                            Thread.sleep(30_000);
                            marker.setLastModified(System.currentTimeMillis());
                        }
                    } catch (InterruptedException stop) {
                        // The marker is about to be deleted.
                    }
                }, "nxlayer-beat");
                // Daemon, so it never keeps the process alive; the finally block interrupts it
                // before the marker is deleted.
                beat.setDaemon(true);
                beat.start();
                // All three sample extras give a sample run. Otherwise, the idle flag together
                // with a kept path gives a background verify. Anything else seeds (when a dump is
                // given) and then builds, live or as a kept verify.
                if (sampleOld != null && samplePack != null && sampleDump != null) {
                    PowerManager.WakeLock lock = wakeLock("daltavik:sample");
                    try {
                        sample(game, rootDir, new File(samplePack), new File(sampleDump),
                                sampleVersion, sampleOld, sampleN, sampleFirst, procs);
                    } finally {
                        // Released only if still held, since the 30-minute timeout may already
                        // have dropped the lock during a long run.
                        if (lock != null && lock.isHeld()) lock.release();
                    }
                } else if (idle && kept != null) {
                    PowerManager.WakeLock lock = wakeLock("daltavik:verify");
                    try {
                        verifyIdle(game, rootDir, kept, lock);
                    } finally {
                        if (lock != null && lock.isHeld()) lock.release();
                    }
                } else {
                    // Only this branch lowers the thread to background priority; sample and verify
                    // runs keep the default.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    // The starter set first, then the build
                    if (seedDump != null) {
                        try {
                            seed(game, rootDir, new File(seedDump), seedVersion, procs);
                        } catch (IOException | RuntimeException e) {
                            // Best effort: the build runs either way.
                            Log.w(TAG, "starter set not seeded", e);
                        }
                    }
                    // All arguments here come straight from the intent. The exit code is not
                    // checked, and background false means no batch bounds.
                    build(game, rootDir, maxBytes, procs, kept, verify, false);
                }
            } catch (RuntimeException | IOException e) {
                // Failures are only logged; nothing is retried.
                Log.e(TAG, "layer build failed", e);
            } finally {
                // The heartbeat is stopped before the marker is deleted, so no later beat touches
                // the marker path. working is then cleared and the slot freed.
                if (beat != null) beat.interrupt();
                marker.delete();
                working = false;
                PackLock.endLayer();
                // Ends on the main thread, where starts are handled, so a start that claimed the
                // slot meanwhile keeps the service and its notification.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (working) return;
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    // stopSelf() without an id stops the service whatever starts came in during
                    // the run.
                    stopSelf();
                });
            }
        }, "nxlayer");
        run.start();
        return START_NOT_STICKY;
    }

    // A partial wake lock with a 30-minute timeout; later acquires renew
    // the hold since it is not reference counted.
    private PowerManager.WakeLock wakeLock(String tag) {
        try {
            PowerManager power = getSystemService(PowerManager.class);
            // A null return means running with no lock; callers check for null before renewing or
            // releasing.
            if (power == null) return null;
            PowerManager.WakeLock lock = power.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, tag);
            lock.setReferenceCounted(false);
            lock.acquire(30 * 60 * 1000L);
            return lock;
        } catch (RuntimeException e) {
            // Any runtime failure, such as a missing wake lock permission, yields null, and the
            // run goes on unlocked.
            Log.w(TAG, tag + ": no wake lock: " + e);
            return null;
        }
    }

    // Background verify of the kept library: repeats verify runs until the
    // guard names a reason to stop or a run fails. A watcher thread stops
    // the run once a game starts.
    private void verifyIdle(String game, File rootDir, String kept,
                            PowerManager.WakeLock lock) throws IOException {
        // Version key shared by the settled count, the to-verify list, the status directory and
        // the guard; the same literal names the seed marker and the sample result.
        final String version = "ffef6249a256";
        File library = new File(kept, "dmsh_vk.lib");
        // Polls every GAME_LOOK_MS. When a game is running it raises sampleStop, interrupts the
        // current engine and exits; otherwise the loop's finally block interrupts it when the
        // verify ends.
        Thread watcher = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Thread.sleep(GAME_LOOK_MS);
                    if (Ondevice.gameRunning(this)) {
                        sampleStop = true;
                        PackEngine engine = sampleEngine;
                        if (engine != null) engine.interrupt();
                        break;
                    }
                }
            } catch (InterruptedException stop) {
                // run ended
            }
        }, "nxlayer-game");
        watcher.setDaemon(true);
        watcher.start();

        // -1 means no run has finished yet, so the first pass never counts as a pass that made no
        // progress.
        int lastSettled = -1;
        try {
            for (int iter = 1;; iter++) {
                // Each pass rereads its state from disk: the settled shaders, how many the kept
                // library still has to verify (0 when LayerKept is not ok), and the guard's usage
                // and quota.
                int settled = LayerPending.settled(rootDir, version);
                int left = 0;
                // The kept library is closed at the end of this block, before the build starts.
                try (LayerKept k = new LayerKept(library, game)) {
                    if (k.ok()) left = k.toVerify(rootDir, version).size();
                }
                LayerStatus.writeVerifyLeft(
                        new File(rootDir, "lib/v-" + version), left);
                long guardUsage = LayerGuard.usage(rootDir, version);
                long guardQuota = LayerGuard.quota(rootDir, version, guardUsage);
                LayerGuard.noteFull(rootDir, guardUsage, guardQuota);
                // Stops on a running game, a stop request, a Prepare job asking for the slot, a
                // background pause, usage over quota, nothing left, or no gain in settled shaders
                // since the last run (settled still 40 after a pass that began at 40). A non-null
                // reason ends the loop.
                String stop = LayerGuard.idleVerifyStop(Ondevice.gameRunning(this),
                        sampleStop, PackLock.layerStopAsked(),
                        LayerWatch.backgroundPause(this),
                        guardUsage > guardQuota,
                        left, lastSettled >= 0 && settled <= lastSettled);
                if (stop != null) {
                    Log.i(TAG, "background verify ends: " + stop
                            + " (" + left + " played shaders of the kept library left to verify, "
                            + (iter - 1) + " runs)");
                    return;
                }
                // The worker count is chosen on each pass from core count, thermal state, work
                // left and headroom.
                int procs = LayerGuard.procs(Runtime.getRuntime().availableProcessors(),
                        LayerWatch.thermal(this), left, LayerWatch.headroom(this));
                Log.i(TAG, "background verify: " + left
                        + " played shaders of the kept library to verify, run " + iter
                        + " (" + procs + (procs == 1 ? " worker)" : " workers)"));
                // Acquiring the non-counted lock again restarts its 30-minute timeout for each
                // run.
                if (lock != null) lock.acquire(30 * 60 * 1000L);
                // The guard quota serves as the byte cap. background true adds batch bounds and
                // publishes the engine so it can be stopped.
                int rc = build(game, rootDir, guardQuota, procs, kept, true, true);
                // Any nonzero exit ends the loop, including -1 for a run that never launched.
                if (rc != 0) {
                    Log.i(TAG, "background verify ends: " + (sampleStop
                            ? "stopped (a game starts, or the launcher asked)"
                            : "the run's exit " + rc));
                    return;
                }
                // The next pass stops if the settled count has not risen above this one.
                lastSettled = settled;
            }
        } finally {
            watcher.interrupt();
        }
    }

    private void end(int startId) {
        if (working) return; // the build will end the service itself
        // Removes any foreground notice; stopSelf(startId) stops the service only if this was the
        // latest start.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf(startId);
    }

    // Posts the service's own low-importance notification; false when the
    // system refuses the foreground start.
    private boolean foreground() {
        try {
            // The channel is created on every call; creating an existing channel again does not
            // add a second one.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Checking shaders",
                            NotificationManager.IMPORTANCE_LOW));
            // Typed as data sync. When the system refuses a foreground start, it throws, and the
            // method reports false.
            startForeground(NOTE, new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.ic_banana_mono)
                    .setOnlyAlertOnce(true)
                    .setCategory(Notification.CATEGORY_PROGRESS)
                    .setContentTitle("Checking shaders")
                    .setContentText("A quick check of the shaders after an update")
                    .build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "sampled keep: no foreground: " + e);
            return false;
        }
    }

    // The foreground time limit ran out: stop the run and the service.
    @Override
    public void onTimeout(int startId, int type) {
        // Unlike a stop start, it stops the service without waiting for working to clear; the
        // worker still frees the slot in its finally block.
        sampleStop = true;
        PackEngine engine = sampleEngine;
        if (engine != null) engine.interrupt();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    // For sample starts only: leaves the refusal reason in the root's
    // refused.txt. Best effort
    private static void refused(Intent intent, String root, String reason) {
        // Only sample starts leave a note; build and verify refusals are only logged.
        if (intent.getStringExtra(EXTRA_SAMPLE_OLD) == null) return;
        try {
            File dir = new File(root);
            dir.mkdirs();
            // Overwrites any earlier note, so the file holds only the latest reason.
            Files.write(new File(dir, REFUSED).toPath(),
                    reason.getBytes(StandardCharsets.US_ASCII));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "no refusal note: " + e);
        }
    }

    // Runs shader_seed.py once per packer version from the dump and the
    // game's shader_first.tsv; a marker file records a successful run.
    private void seed(String game, File root, File first, String versionRaw, int procs)
            throws IOException {
        // A simulated engine skips seeding entirely.
        PackEngine engine = PackEngine.create(this);
        if (engine.simulated()) return;
        long version;
        try {
            // A missing version parses as 0; a non-number skips seeding without a log line.
            version = Long.parseLong(versionRaw == null ? "0" : versionRaw.trim());
        } catch (NumberFormatException e) {
            return;
        }
        File tsv = new File(PackNative.repo(), "dm/games/"
                + game + "/shader_first.tsv");
        // One marker per packer version; once it exists, seeding is skipped for this root.
        File marker = new File(root, ".seeded-" + "ffef6249a256");
        // Also skips when the game has no shader_first.tsv or when a Prepare job has asked for the
        // slot.
        if (!tsv.isFile() || marker.exists() || PackLock.layerStopAsked()) return;
        // A picked dump goes to the tool as an open descriptor
        String nup = "";
        // A picked dump is opened once, cached in nupFds under its absolute path, and passed as
        // descriptor, colon, path; descriptor 57 gives '57:' followed by the path.
        if (Nup.picked(first)) {
            try {
                // seed and sample share the map. Entries are never closed here, so a cached
                // descriptor number stays usable on later runs.
                synchronized (nupFds) {
                    ParcelFileDescriptor per = nupFds.get(first.getAbsolutePath());
                    if (per == null) {
                        per = PickedNup.descriptor(this, first);
                        nupFds.put(first.getAbsolutePath(), per);
                    }
                    nup = per.getFd() + ":" + first.getAbsolutePath();
                }
            } catch (IOException e) {
                Log.w(TAG, "starter set: " + e.getMessage());
                return;
            }
        }
        PackEngine.setenv("DM_GAME", game);
        PackEngine.setenv("J", "1");
        // Empty when the dump is not picked, overwriting any descriptor set by an earlier run.
        PackEngine.setenv("DM_NUP_FD", nup);
        PackEngine.setenv("TMPDIR", getCacheDir().getPath());
        PackEngine.setenv("DM_PACKER_COMMIT", "3fe9a61002d0");
        root.mkdirs();
        long started = System.currentTimeMillis();
        // Reads romfs and exefs/main from the dump's copy for this version and writes its output
        // to seed.log in the root.
        int rc = engine.run("dm/gfx/tools/shader_seed.py", new String[]{
                "--game", game, "--root", root.getPath(), "--first", tsv.getPath(),
                "--romfs", DumpCheck.versionPath(first, version, "romfs"),
                "--main", DumpCheck.versionPath(first, version, "exefs/main")},
                new File(root, "seed.log").getPath());
        Log.i(TAG, "shader_seed.py: exit " + rc + " in "
                + (System.currentTimeMillis() - started) / 1000
                + " s (log " + new File(root, "seed.log") + ")");
        // Only a zero exit writes the marker.
        if (rc == 0) {
            try {
                marker.createNewFile();
            } catch (IOException e) {
                // Without the marker the seeding runs again next time.
            }
        }
    }

    // Runs shader_sample.py against the pack and the dump; a fresh result
    // file means the run finished and its work tree is removed.
    private void sample(String game, File root, File pack, File dump, String version,
            String old, int n, int first, int procs) throws IOException {
        PackEngine engine = PackEngine.create(this);
        if (engine.simulated()) return;
        long main;
        try {
            main = Long.parseLong(version == null ? "0" : version.trim());
        } catch (NumberFormatException e) {
            return;
        }
        Profile profile = Profile.of(game);
        // An unknown game, or a Prepare job asking for the slot, ends the sample before any setup.
        if (profile == null || PackLock.layerStopAsked()) return;
        // A picked dump goes to the tool as an open descriptor
        String nup = "";
        // Unlike seed, an IOException while opening the descriptor propagates here and ends the
        // whole run.
        if (Nup.picked(dump)) {
            synchronized (nupFds) {
                ParcelFileDescriptor per = nupFds.get(dump.getAbsolutePath());
                if (per == null) {
                    per = PickedNup.descriptor(this, dump);
                    nupFds.put(dump.getAbsolutePath(), per);
                }
                nup = per.getFd() + ":" + dump.getAbsolutePath();
            }
        }
        PackEngine.setenv("DM_GAME", game);
        PackEngine.setenv("J", "1");
        PackEngine.setenv("DM_NUP_FD", nup);
        PackEngine.setenv("XLATE", "libdmsh_xlate.so");
        PackEngine.setenv("SPIRV_VAL", "libSPIRV-Tools-shared.so");
        PackEngine.setenv("DMSH_VK_XLATE_J", Integer.toString(procs));
        PackEngine.setenv("DMSH_VK_PROCS", Integer.toString(procs));
        PackEngine.setenv("TMPDIR", getCacheDir().getPath());
        PackEngine.setenv("DM_PACKER_COMMIT", "3fe9a61002d0");
        root.mkdirs();
        // Checked after setup, just before launch, so a stop that arrived meanwhile keeps the tool
        // from starting.
        if (sampleStop) {
            Log.i(TAG, "sampled keep: stopped before it started");
            return;
        }
        long started = System.currentTimeMillis();
        // Published so a stop start, onTimeout or the run's own stop can interrupt this engine; it
        // is cleared in finally even if run throws.
        sampleEngine = engine;
        int rc;
        try {
            rc = engine.run("dm/gfx/tools/shader_sample.py", new String[]{
                "--game", game,
                "--pack", pack.getPath(),
                "--old", old,
                "--abi", "4e5aa1485a71",
                "--same-abis", "30a7ebc749cc 4fbeb79f5ab7 228b73bd10f6",
                "--inputs", profile.shaderInputs,
                "--work", root.getPath(),
                "--romfs", DumpCheck.versionPath(dump, main, "romfs"),
                "--main", DumpCheck.versionPath(dump, main, "exefs/main"),
                "--n", Integer.toString(n),
                "--first", Integer.toString(first)},
                new File(root, "sample.log").getPath());
        } finally {
            sampleEngine = null;
        }
        // Exit codes as logged: 0 accepted, 10 differences, 12 or 130 stopped with no verdict,
        // anything else not kept.
        Log.i(TAG, "shader_sample.py: exit " + rc + " in "
                + (System.currentTimeMillis() - started) / 1000
                + " s (" + (rc == 0 ? "accepted" : rc == 10 ? "differences, not accepted"
                        : rc == 12 || rc == 130 ? "stopped, no verdict" : "not kept") + ")");
        // Copies the tool's last summary line into the app log.
        String sum = LayerPending.lastLineWith(new File(root, "sample.log"), "sampled keep: ");
        if (sum != null) Log.i(TAG, sum);
        File result = ShaderLibs.sampleResultFile(pack, "ffef6249a256");
        // A result file touched no more than 2 s before the start counts as this run's result: a
        // start at 100000 ms accepts a modification time of 98000 or later. Otherwise the work
        // tree is kept.
        if (result.isFile() && result.lastModified() >= started - 2000L) {
            deleteTree(root);
        }
    }

    /**
     * Depth-first, so each directory is empty by the time it is deleted. listFiles gives null for
     * a plain file, which is then deleted directly. Failed deletes are ignored.
     */
    private static void deleteTree(File dir) {
        File[] kids = dir.listFiles();
        if (kids != null) for (File kid : kids) deleteTree(kid);
        dir.delete();
    }

    // One shader_layer.py --build run: --kept/--verify for a kept library,
    // batch bounds for background verify, --live otherwise. Returns the
    // run's exit (-1 when nothing started, stop requested before launch).
    private int build(String game, File root, long maxBytes, int procs, String kept,
            boolean verify, boolean background) throws IOException {
        PackEngine engine = PackEngine.create(this);
        // A simulated engine returns -1, the same as a run that never started.
        if (engine.simulated()) return -1;
        PackEngine.setenv("DM_GAME", game);
        PackEngine.setenv("XLATE", "libdmsh_xlate.so");
        PackEngine.setenv("SPIRV_VAL", "libSPIRV-Tools-shared.so");
        PackEngine.setenv("DMSH_VK_XLATE_J", Integer.toString(procs));
        PackEngine.setenv("DMSH_VK_PROCS", Integer.toString(procs));
        PackEngine.setenv("TMPDIR", getCacheDir().getPath());
        PackEngine.setenv("DM_PACKER_COMMIT", "3fe9a61002d0");
        File log = new File(root, "layer.log");
        root.mkdirs();
        // Checked after setup, just before launch; the -1 makes verifyIdle end its loop.
        if (PackLock.layerStopAsked()) {
            Log.i(TAG, "layer build not started: a Prepare job starts");
            return -1;
        }
        long started = System.currentTimeMillis();
        // A live build with default extras gives --game G --root R --build --max-bytes 2147483648
        // --live --batch 24.
        List<String> args = new ArrayList<>(Arrays.asList("--game", game,
                        "--root", root.getPath(),
                        "--build",
                        "--max-bytes", Long.toString(maxBytes)));
        if (kept != null) {
            args.add("--kept");
            args.add(kept);
            if (verify) args.add("--verify");
        }
        // Background verify passes --verify-batch 256 and --xlate-batch 16 on every run.
        if (background) {
            args.addAll(Arrays.asList("--verify-batch", Integer.toString(256),
                    "--xlate-batch", Integer.toString(16)));
        }
        // --live goes only to a plain foreground build; verify runs, foreground or background,
        // never get it.
        if (!background && !verify) {
            args.addAll(Arrays.asList("--live", "--batch", Integer.toString(LIVE_BATCH)));
        }
        // Background runs check sampleStop again so that a game the watcher saw during setup
        // prevents the launch.
        if (background && sampleStop) return -1;
        // Only background runs publish the engine, so a stop start cannot interrupt a foreground
        // build.
        if (background) sampleEngine = engine;
        int rc;
        try {
            rc = engine.run("dm/gfx/tools/shader_layer.py",
                    args.toArray(new String[0]), log.getPath());
        } finally {
            if (background) sampleEngine = null;
        }
        Log.i(TAG, "shader_layer.py: exit " + rc + " in "
                + (System.currentTimeMillis() - started) / 1000 + " s (log " + log + ")");
        // Copies the last timing line from layer.log into the app log, if there is one.
        String line = LayerPending.lastTiming(log);
        if (line != null) Log.i(TAG, line);
        return rc;
    }

    /**
     * Start-only service: onBind returns null, so clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
