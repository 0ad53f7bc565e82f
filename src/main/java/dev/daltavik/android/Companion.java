/*
 * Runs a native companion view on its own HandlerThread and keeps one session in a static field.
 * The native calls take no handle, so that field keeps to a single instance. show, hide and finger
 * post their work to the worker, and the run loop there opens the native side once shown, retries
 * until it opens, then ticks it. Because every native open, panel, present, touch, tick and close
 * call this class makes goes through that one thread, the fields only the worker touches need no
 * locking. finish drops queued work and closes on the worker before the thread quits.
 */
package dev.daltavik.android;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/** The companion shown on the lower screen beside the game, driven by native code on its own
 *  worker thread. */
final class Companion {

    private static Companion session;

    private final HandlerThread thread = new HandlerThread("companion");
    private final Handler worker;
    private final String path, data;
    private final long title;
    /**
     * Set from the caller, then replaced on the worker by fullBuild. It is volatile because those
     * are two threads.
     */
    private volatile String build;

    private int width, height;
    /**
     * 0 until open succeeds, negative once open refuses, positive once open.
     */
    private int state;
    /**
     * Volatile because refused() reads it from outside the worker.
     */
    private volatile boolean failed;
    private boolean visible;
    private long deadline;

    /** Opens the companion once it is shown, then ticks it at about 60 per second. */
    private final Runnable run = new Runnable() {
        @Override public void run() {
            // A hide before any open stops the loop here.
            if (!visible && state == 0) return;
            if (state == 0) state = open(path, data, title, build, width, height);
            if (state < 0) {
                failed = true;
                return;
            }
            // open gave 0, so it is tried again in 100 ms.
            if (state == 0) {
                worker.postDelayed(this, 100);
                return;
            }
            tick();
            long now = SystemClock.elapsedRealtimeNanos();
            // The next deadline is the previous one plus 16,666,666 ns, but never sooner than 2 ms
            // from now. If a tick ran 30 ms late, the next one comes 2 ms later, not in a burst of
            // catch-up ticks.
            deadline = Math.max(deadline + 1_000_000_000L / 60, now + 2_000_000);
            // Rounds up to whole milliseconds, so 16,666,666 ns gives a 17 ms delay.
            worker.postDelayed(this, (deadline - now + 999_999) / 1_000_000);
        }
    };

    private Companion(Context ctx, File exefs, String tid, String buildId, File pack, Pack p) {
        path = exefs.getPath();
        data = new File(ctx.getNoBackupFilesDir(), "companion-data/" + tid).getPath();
        // Parsed as unsigned hex into 64 bits. A non-hex ID throws here, out of the constructor.
        title = Long.parseUnsignedLong(tid, 16);
        build = buildId;
        // The thread must be started before its looper can back the handler.
        thread.start();
        worker = new Handler(thread.getLooper());
        // the whole build ID is read off the game's main on the worker
        worker.post(() -> build = fullBuild(pack, p, buildId));
        // Called on the constructing thread, not on the worker.
        arm();
    }

    /** The game main's whole build ID when it begins with the pack's; otherwise the pack's. */
    private static String fullBuild(File pack, Pack p, String buildId) {
        try {
            BuildCheck.Mod main = BuildCheck.mod(pack, p.gameVersion(pack), "main");
            if (main.error == null && main.exists()) {
                // The build ID is read from the first 96 bytes of main. It is accepted only when
                // the pack's ID is a prefix of it.
                String real = BuildCheck.nsoBuildId(main.head(96), main.label);
                if (real.startsWith(buildId)) return real;
                android.util.Log.w("companion", "the game's main (" + real + ") is not the pack's ("
                        + buildId + "): its build ID is passed as the pack has it");
            }
        } catch (IOException | RuntimeException e) {
            android.util.Log.w("companion", "main's whole build ID not read (" + e.getMessage()
                    + "): its first 16 bytes are passed");
        }
        return buildId;
    }

    /** Starts the session when none runs, the game wants it and there is a lower screen. */
    static void start(GameActivity act, String titleId, Pack p, File pack) {
        if (session != null || !wanted(act, titleId)) return;
        if (ThorLowerScreen.presentationDisplay(act) == null) {
            android.util.Log.i("companion", "not started: no lower screen to show it on");
            return;
        }
        // The build passed is the pack's main entry, or an empty string when it has none.
        session = new Companion(act, CompanionFile.active(act, titleId), titleId,
                BuildCheck.builds(p).getOrDefault("main", ""), pack, p);
    }

    /** Whether this game runs the companion at all: a companion file is there and the mode asks
     *  for it. */
    static boolean wanted(Context ctx, String titleId) {
        // Only mode value 3 turns the companion on.
        return CompanionFile.active(ctx, titleId) != null
                && Prefs.companionMode(ctx, titleId) == Prefs.LOWER_COMPANION;
    }

    /** Ends the session: pending work is dropped, and the close runs on the worker before its
     *  thread quits. */
    static void finish() {
        Companion s = session;
        if (s == null) return;
        session = null;
        // Removes queued ticks, shows and touches, so close is the last thing the worker runs.
        s.worker.removeCallbacksAndMessages(null);
        s.worker.post(() -> {
            close();
            s.thread.quit();
        });
    }

    static Companion current() { return session; }

    boolean refused() { return failed; }

    void show(int w, int h) {
        // A size below 1 in either dimension is ignored.
        if (w < 1 || h < 1) return;
        worker.post(() -> {
            width = w;
            height = h;
            if (state > 0) panel(w, h);
            // A repeated show only resizes, and after a refusal the companion is never restarted.
            if (visible || failed) return;
            visible = true;
            if (state > 0) present(true);
            else {
                // The deadline is reset so the first tick's timing starts now, and calling run
                // here opens the native side at once.
                deadline = SystemClock.elapsedRealtimeNanos();
                run.run();
            }
        });
    }

    void hide() {
        worker.post(() -> {
            visible = false;
            // While open the tick loop keeps going, and only presenting is turned off.
            if (state > 0) {
                present(false);
                return;
            }
            // Before open, this drops the pending open retry.
            worker.removeCallbacks(run);
        });
    }

    void finger(int x, int y, int id, boolean down) {
        worker.post(() -> {
            // Touches are dropped while hidden or before a successful open.
            if (!visible || state <= 0) return;
            touch(x, y, id, down);
        });
    }

    private static native int open(String exefs, String data, long title, String build, int w, int h);
    private static native void panel(int w, int h);
    private static native void present(boolean present);
    private static native void arm();
    private static native void touch(int x, int y, int id, boolean down);
    /**
     * battery, frame, haptic and size are package-visible and are not posted to the worker by this
     * class.
     */
    static native void battery(int level, boolean charging);
    private static native void close();
    private static native void tick();
    static native boolean frame(ByteBuffer out, int w, int h, boolean swizzled);
    static native int haptic();
    static native long size();

}
