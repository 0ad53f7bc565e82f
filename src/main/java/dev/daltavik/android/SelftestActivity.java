/*
 * Runs the graphics self-test on a full-screen surface. onCreate loads the native library for the
 * first profile's title, opens a time-stamped detail log and notes the device. The first
 * surfaceCreated then starts the native self-test on a worker thread, which posts its pass or fail
 * code back to the status line on the main thread. The running flag keeps a recreated surface from
 * starting a second run; later surfaces are only handed to the native side. Leaving with Back ends
 * the whole process.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The graphics self-test: the native side draws a fixed number of frames on the surface
 * and reports pass or fail, writing its detail log to a time-stamped file.
 */
public final class SelftestActivity extends Activity implements SurfaceHolder.Callback {

    // Frames the self-test draws.
    private static final int FRAMES = 600;

    /**
     * Main-looper handler. The worker thread posts its result through it, because the status view
     * may only be touched on the UI thread. Back also schedules the process kill on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView status;
    /**
     * Set by the surfaceCreated call that starts the run, or by onCreate when the log cannot be
     * opened, and never cleared, so the test runs at most once per activity instance.
     */
    private boolean running;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Native.load(Profile.first().titleId);
        FrameLayout root = new FrameLayout(this);

        SurfaceView view = new SurfaceView(this);
        view.getHolder().addCallback(this);
        root.addView(view);

        status = new TextView(this);
        status.setTextColor(0xffffffff);
        status.setShadowLayer(4, 0, 0, 0xff000000);
        status.setTextSize(20);
        status.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        status.setPadding(24, 48, 24, 24);
        root.addView(status);

        root.addView(new TouchControls(this, Native.hasInput()),
                new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);

        // The detail log, named after the start time.
        java.io.File log = new java.io.File(LogProvider.dir(this),
                "selftest-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
                .format(new Date()) + ".log");
        // A nonzero return from openLog means the log could not be opened; the status shows its
        // path and the rest of onCreate is skipped.
        if (Native.openLog(log.getPath()) != 0) {
            status.setText("FAIL: cannot open the log " + log);
            running = true;
            return;
        }
        // Which build ran, on which device.
        Native.note("graphics selftest: daltavik 1.0.13 (3fe9a61002d0)"
                + BuildKind.logNote(Prefs.buildKind())
                + "; device " + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT
                + "), " + Build.SUPPORTED_ABIS[0]);

        // Without a self-test in the host the status says so, and surfaceCreated then only passes
        // surfaces along.
        if (!Native.hasSelftest()) {
            status.setText(Tx.s(R.string.ready_fail_this_host_has_no));
            return;
        }
        status.setText(Tx.s(R.string.ready_graphics_self_test_waiting_for));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (running || !Native.hasSelftest()) {  // not the first surface, or no self-test
            Native.setSurface(holder.getSurface());
            return;
        }
        running = true;
        // The text gets the frame count and FRAMES / 60; with 600 frames that second value is 10.
        status.setText(Tx.s(R.string.ready_selftest_running, FRAMES, FRAMES / 60));
        // The self-test blocks until it is done, so it runs off the UI thread.
        new Thread(null, () -> {
            // The self-test uses the GPU driver picked for the app, or the system's.
            GpuDriver.Info g = GpuDriver.selected(this);
            Native.note("graphics selftest: GPU driver: "
                    + (g == null ? "system" : g.label() + " (" + g.dir + ")"));
            // A picked driver reaches the native side as DM_VK_DRIVER in the self-test's
            // environment; with the system driver the array is empty.
            Native.selftestEnv(g == null ? new String[0]
                    : new String[] {"DM_VK_DRIVER=" + g.dir.getPath()});
            // rc 0 turns the status green with the pass text; any other value turns it red and is
            // shown in the fail text. The thread gets a 1 MiB stack (1 << 20 bytes).
            int rc = Native.selftest(holder.getSurface(), FRAMES);
            ui.post(() -> {
                status.setTextColor(rc == 0 ? 0xff00ff00 : 0xffff0000);
                status.setText(Tx.s(rc == 0 ? R.string.ready_selftest_pass : R.string.ready_selftest_fail,
                        rc));
            });
        }, "nxselftest", 1 << 20).start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Size or format changes are forwarded only once a run has started.
        if (running) Native.setSurface(holder.getSurface());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Hands null to the native side whenever the surface goes away, whether or not a run is
        // going.
        Native.setSurface(null);
    }

    // Leaving the self-test ends the process.
    @Override
    public void onBackPressed() {
        // Written to the detail log before finishing, so the log records that the user ended the
        // run.
        Native.note("graphics selftest: left by the user");
        finish();
        // A short delay before the process kills itself.
        ui.postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 300);
    }
}
