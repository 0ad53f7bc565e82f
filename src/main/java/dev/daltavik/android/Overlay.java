/*
 * Builds a small text overlay of runtime stats (frame rate, a throttling dot, GPU time, CPU
 * frequency caps, battery, memory, and pipeline or shader build progress) and hands it to native
 * code as a pixel buffer. The static rows helper builds the settings checkboxes, which write their
 * preferences as they change. An Overlay instance is polled through tick, which reads only the
 * sources for enabled items and returns a styled CharSequence, or null when there is nothing to
 * show. Block renders that text through a TextView into a reused ARGB bitmap and passes it to
 * Native.overlaySet, skipping the upload while key() of the text is unchanged. Memory is read on a
 * shared daemon single-thread executor into volatile fields, while all other state is plain
 * fields.
 */
package dev.daltavik.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Overlay {

    /**
     * Each row pairs the preference key that tick passes to Prefs.overlayItem with its checkbox
     * label, so a key here must match the string tick uses.
     */
    static final String[][] ITEMS = {
            {"fps", Tx.s(R.string.game_frame_rate_and_frame_time)},
            {"throttle", Tx.s(R.string.game_throttle_dot_green_yellow_red)},
            {"gpu", Tx.s(R.string.game_gpu_time_a_frame)},
            {"cpu", Tx.s(R.string.game_cpu_clock_caps)},
            {"battery", Tx.s(R.string.game_battery_temperature_and_level)},
            {"tag", Tx.s(R.string.game_build_tag)},
            {"memory", Tx.s(R.string.game_memory_the_game_s_and)},
    };
    /**
     * Indexed by the 0, 1, 2 result of level(); tick also reuses index 2 to color the low-memory
     * marker.
     */
    private static final int[] DOT = {0xFF4CAF50, 0xFFFFC107, 0xFFF44336};

    static String[] labelChoices() { return Tx.arr(R.array.arr_layer_label); }

    /**
     * Adds a master checkbox and then one indented checkbox per ITEMS row, each saving its
     * preference on change. Child boxes are enabled only while the master is checked, both at
     * creation and through the master's listener. A non-null line is appended to the master label.
     */
    static void rows(android.content.Context ctx, android.widget.LinearLayout col, String line) {
        android.widget.CheckBox sw = new android.widget.CheckBox(ctx);
        sw.setText(Tx.s(R.string.game_show_overlay) + (line == null ? "" : line));
        sw.setChecked(Prefs.overlay(ctx));
        col.addView(sw);
        java.util.List<android.widget.CheckBox> kids = new java.util.ArrayList<>();
        // Converts 24 dp to pixels; for example, a density of 2.75 gives 66 px.
        int indent = Math.round(24 * ctx.getResources().getDisplayMetrics().density);
        for (String[] it : ITEMS) {
            android.widget.CheckBox cb = new android.widget.CheckBox(ctx);
            cb.setText(it[1]);
            cb.setChecked(Prefs.overlayItem(ctx, it[0]));
            cb.setEnabled(sw.isChecked());
            // The loop variable is captured per iteration, so each listener writes its own key.
            cb.setOnCheckedChangeListener((b, on) -> Prefs.overlayItem(ctx, it[0], on));
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = indent;
            col.addView(cb, lp);
            kids.add(cb);
        }
        sw.setOnCheckedChangeListener((b, on) -> {
            Prefs.overlay(ctx, on);
            for (android.widget.CheckBox c : kids) c.setEnabled(on);
        });
    }

    private final Context ctx;
    private final PowerManager power;
    private final ActivityManager am;

    /**
     * ticks counts tick calls and drives the slow reads on ticks where ticks % 4 == 1 (the 1st,
     * 5th, 9th and so on). thermal and level use -1 for unknown. noted starts at -2, a value
     * level() never returns, so the first note() always logs.
     */
    private int ticks, thermal = -1, level = -1, noted = -2;
    private long notedAt;
    private int batLevel = -1;
    private float headroom = Float.NaN;
    private float batTemp = Float.NaN;
    private boolean charging;

    /**
     * Filled by Native.fps. tick reads index 0 as the shown rate, index 1 as a second rate, index
     * 2 as milliseconds, index 3 as a mode (1 or 2 shows both rates and "LSFG", negative shows "no
     * LSFG") and index 5 as GPU milliseconds when it is non-negative.
     */
    private final float[] rate = new float[6];

    private final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
    /**
     * Shared by all instances and created lazily under the class lock.
     */
    private static ExecutorService memThread;
    private final Runnable readMem = this::readMemory;
    /**
     * These are volatile because readMemory writes them on the overlay-mem thread while tick reads
     * them. rss is -1 when unreadable, and memTotal stays 0 until the first successful system
     * read.
     */
    private volatile long rss = -1, memAvail, memTotal;
    private volatile boolean memLow;
    /**
     * -2 means never polled. Otherwise this holds the last progress code, where 0 to 99 is a
     * percent, 100 is done, and negative codes are handled by pollPipelines and pipelineText.
     */
    private int pipelines = -2;
    private boolean sourcePrograms;
    /**
     * An elapsedRealtime deadline that keeps a final pipeline message on screen for 6 seconds
     * after completion or after a code below -2.
     */
    private long pipelinesUntil;
    /**
     * When this is set and done < total, tick adds a compute-paused line, as long as the layer
     * label is nonzero.
     */
    ComputeProgress offline;

    Overlay(Context ctx) {
        this.ctx = ctx;
        this.power = ctx.getSystemService(PowerManager.class);
        this.am = ctx.getSystemService(ActivityManager.class);
    }

    /**
     * Runs only on the overlay-mem thread, which is also why memInfo can be reused. Any read or
     * parse failure of /proc/self/status leaves rss at -1, but the system figures are still read.
     */
    private void readMemory() {
        try {
            rss = MemText.vmRss(new String(Files.readAllBytes(new File("/proc/self/status").toPath()),
                    StandardCharsets.US_ASCII));
        }
        catch (IOException | RuntimeException e) { rss = -1; }
        // Without an ActivityManager, memTotal stays 0, so tick never shows memory lines and
        // askMemory keeps submitting reads on every tick.
        if (am == null) return;
        am.getMemoryInfo(memInfo);
        memAvail = memInfo.availMem;
        memLow = memInfo.lowMemory;
        memTotal = memInfo.totalMem;
    }

    private void askMemory() {
        // Once memTotal is known, a read is queued only every fourth tick. Before that, one is
        // queued on every tick until the first read succeeds.
        if (ticks % 4 != 1 && memTotal > 0) return;
        synchronized (Overlay.class) {
            if (memThread == null) memThread = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "overlay-mem");
                t.setDaemon(true);
                return t;
            });
        }
        // execute only queues the read, so its results appear on a later tick.
        memThread.execute(readMem);
    }

    static String readText(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim();
    }

    /**
     * Returns -1 for a missing, unreadable or non-numeric file. Callers treat values of zero or
     * less as unknown.
     */
    static long readLong(File f) {
        try { return Long.parseLong(readText(f)); }
        catch (IOException | RuntimeException e) { return -1; }
    }

    /**
     * Holds one cpufreq policy directory, with frequencies in kHz as sysfs reports them. capKHz is
     * refreshed by every readCpu call.
     */
    private static final class Cluster {
        String dir;
        int cores;
        long maxKHz;
        long capKHz;
    }

    private List<Cluster> clusters;

    /**
     * Counts cores as whitespace-separated entries of related_cpus, so "4 5 6" gives 3, and counts
     * 1 if the file fails. Policies without a positive max frequency are dropped. The sort puts
     * the most cores first and breaks ties by lower max frequency, so a 4-core cluster precedes a
     * 3-core one whatever their speeds.
     */
    private void findClusters() {
        clusters = new ArrayList<>();
        File[] pol = new File("/sys/devices/system/cpu/cpufreq").listFiles((d, n) -> n.startsWith("policy"));
        // The list stays empty but non-null, so readCpu never scans again.
        if (pol == null) return;
        for (File d : pol) {
            Cluster c = new Cluster();
            c.dir = d.getPath();
            c.maxKHz = readLong(new File(d, "cpuinfo_max_freq"));
            try { c.cores = readText(new File(d, "related_cpus")).split("\\s+").length; }
            catch (IOException | RuntimeException e) { c.cores = 1; }
            if (c.maxKHz > 0) clusters.add(c);
        }
        clusters.sort((a, b) -> a.cores != b.cores ? b.cores - a.cores : Long.compare(a.maxKHz, b.maxKHz));
    }

    private void readCpu() {
        if (clusters == null) findClusters();
        // A cap that cannot be read becomes -1; caps() skips it and mainCap treats it as unknown.
        for (Cluster c : clusters) c.capKHz = readLong(new File(c.dir, "scaling_max_freq"));
    }

    private void readThermal(boolean slow) {
        thermal = power != null ? power.getCurrentThermalStatus() : -1;
        // Thermal status is read on every call, but headroom only on slow calls, using a 10-second
        // forecast.
        if (power != null && slow) headroom = power.getThermalHeadroom(10);
    }

    private void readBattery(boolean slow) {
        // Fast calls skip the read once a level is known; sampleDevice always passes true.
        if (!slow && batLevel >= 0) return;
        // Registering a null receiver returns the sticky battery intent without registering
        // anything.
        Intent b = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (b == null) return;
        int level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int temp = b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
        int status = b.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Normalizes to percent, so level 45 at scale 50 gives 90. Temperature arrives in tenths
        // of a degree, so 315 becomes 31.5.
        batLevel = level >= 0 && scale > 0 ? level * 100 / scale : -1;
        batTemp = temp != Integer.MIN_VALUE ? temp / 10f : Float.NaN;
        // Also counts as charging whenever any plug is reported, even if the status says
        // otherwise.
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL
                || b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /**
     * Refreshes the caps, the thermal status without headroom, and the battery unconditionally;
     * level is not recomputed here.
     */
    void sampleDevice() {
        readCpu();
        readThermal(false);
        readBattery(true);
    }

    boolean thermalWarning() {
        return thermal >= PowerManager.THERMAL_STATUS_MODERATE;
    }

    /**
     * Gives the cap-to-max ratio of the first sorted cluster; for example, 1248000/1804800 is
     * about 0.69. maxKHz is positive by the findClusters filter.
     */
    float mainCap() {
        if (clusters != null && !clusters.isEmpty() && clusters.get(0).capKHz > 0)
            return (float) clusters.get(0).capKHz / clusters.get(0).maxKHz;
        return Float.NaN;
    }

    // 0 green, 1 yellow, 2 red, -1 when nothing could be read
    private int level() {
        float cap = mainCap();
        // NaN comparisons are false, so an unknown input never raises the level on its own; -1 is
        // returned only when all three are unknown.
        if (thermal < 0 && Float.isNaN(headroom) && Float.isNaN(cap)) return -1;
        // For example, a cap of 0.69 with no thermal data is not below 0.65 but is below 0.85, so
        // the result is yellow.
        if (thermal >= PowerManager.THERMAL_STATUS_MODERATE
                || headroom >= 1.0f || cap < 0.65f) return 2;
        if (thermal >= PowerManager.THERMAL_STATUS_LIGHT
                || headroom >= 0.85f || cap < 0.85f) return 1;
        return 0;
    }

    /**
     * Inserts a newline only between lines, never before the first.
     */
    private static void line(SpannableStringBuilder s, String t) {
        s.append(s.length() > 0 ? "\n" : "").append(t);
    }

    /**
     * Gives null when no level was read. For example, 31.5 degrees and 80 percent while charging
     * gives "32°C 80% ⚡︎", because %.0f rounds half up.
     */
    String batteryText() {
        if (batLevel < 0) return null;
        return (Float.isNaN(batTemp) ? "" : String.format(Locale.ROOT, "%.0f\u00b0C ", batTemp))
                + batLevel + (charging ? "% \u26a1\ufe0e" : "%");
    }

    /**
     * Writes one line per cluster with a readable cap, for example "CPU 1.2/1.8" then "2.4/3.0
     * GHz". The unit is appended only after the last line.
     */
    private void caps(SpannableStringBuilder s) {
        int n = 0;
        for (Cluster c : clusters) {
            if (c.capKHz <= 0) continue;
            line(s, (n++ == 0 ? "CPU " : "")
                    + String.format(Locale.ROOT, "%.1f/%.1f",
                    c.capKHz / 1e6, c.maxKHz / 1e6));
        }
        if (n == 0) line(s, "CPU cap ?");
        else s.append(" GHz");
    }

    private void pollPipelines() {
        // Polling stops once the code reaches 100 or goes negative; -2 only means not yet polled.
        if (pipelines != -2 && (pipelines < 0 || pipelines == 100)) return;
        pipelines = Native.prepareProgress();
        // When prepare reports -1, the source query is used instead, and sourcePrograms records
        // that it answered with progress or -3.
        if (pipelines == -1) {
            pipelines = Native.sourceProgress();
            sourcePrograms = pipelines >= 0 || pipelines == -3;
        }
        if (pipelines == 100 || pipelines < -2)
            pipelinesUntil = SystemClock.elapsedRealtime() + 6000;
    }

    /**
     * Maps done, -3 and -4 to messages and other progress values to a localized percent; -1 and -2
     * give null.
     */
    private String pipelineText() {
        if (pipelines == 100) return Tx.s(sourcePrograms
                ? R.string.source_ready : R.string.pipelines_ready);
        if (pipelines == -3) return Tx.s(sourcePrograms
                ? R.string.source_incomplete : R.string.pipelines_incomplete);
        if (pipelines == -4) return Tx.s(R.string.pipelines_unsaved);
        if (pipelines < 0) return null;
        return Tx.s(sourcePrograms ? R.string.loading_shaders : R.string.building_pipelines,
                NumberFormat.getPercentInstance().format(pipelines / 100.0));
    }

    String pipelineDetails() {
        pollPipelines();
        return pipelineText();
    }

    /**
     * Each call advances ticks and reads only what the enabled items need. A layer label of 0
     * suppresses the build, shader and compute lines. Lines always appear in a fixed order, with
     * extra last.
     */
    CharSequence tick(String extra) {
        ticks++;
        boolean showFps = Prefs.overlayItem(ctx, "fps");
        boolean showThermal = Prefs.overlayItem(ctx, "throttle");
        boolean showGpu = Prefs.overlayItem(ctx, "gpu");
        boolean showCpu = Prefs.overlayItem(ctx, "cpu");
        boolean showBattery = Prefs.overlayItem(ctx, "battery");
        boolean showMemory = Prefs.overlayItem(ctx, "memory");

        pollPipelines();
        int label = Prefs.layerLabel(ctx);
        String building = null;
        // The build message shows while progress is under 100, or until the deadline after it
        // ends.
        if (label != 0 && (pipelines >= 0 && pipelines < 100
                || SystemClock.elapsedRealtime() < pipelinesUntil)) building = pipelineText();
        String shaders = null;
        if (label != 0) {
            int pl = Native.psoLibsProgress();
            if (pl >= 0) shaders = Tx.s(R.string.building_libraries,
                    NumberFormat.getPercentInstance().format(pl / 100.0));
        }
        boolean computing = label != 0 && offline != null && offline.done < offline.total;

        // Returning early here skips every device and native read.
        if (!showFps && !showThermal && !showGpu && !showCpu && !showBattery
                && !showMemory && building == null && shaders == null
                && !computing && extra == null) return null;

        if (showMemory) askMemory();
        if (showThermal || showCpu) readCpu();
        if (showThermal) {
            readThermal(ticks % 4 == 1);
            level = level();
            note();
        }
        if (showBattery) readBattery(ticks % 4 == 1);
        // Native.fps is called only when fps or GPU is shown. When ok is false, rate keeps its
        // earlier contents.
        boolean ok = (showFps || showGpu) && Native.fps(rate);

        SpannableStringBuilder s = new SpannableStringBuilder();

        if (showThermal) {
            s.append("\u25cf");
            // The dot is drawn gray when level is -1.
            s.setSpan(new ForegroundColorSpan(level >= 0 ? DOT[level] : 0xFF888888),
                    s.length() - 1, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new android.text.style.RelativeSizeSpan(1.3f),
                    s.length() - 1, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The space keeps the dot and the rate on the same line.
            if (showFps) s.append(" ");
        }
        if (showFps) {
            if (!ok) s.append("-- fps");
            else if (rate[3] == 1 || rate[3] == 2)
                s.append(String.format(Locale.ROOT, "%.0f\u2192%.0f fps", rate[0], rate[1]));
            else s.append(String.format(Locale.ROOT, "%.0f fps", rate[0]));
        }
        if (showFps && ok) line(s, String.format(Locale.ROOT, "%.1f ms", rate[2]));
        if (showFps && (rate[3] == 1 || rate[3] == 2)) line(s, "LSFG");
        else if (showFps && rate[3] < 0) line(s, "no LSFG");
        if (showGpu && ok && rate[5] >= 0)
            line(s, String.format(Locale.ROOT, "GPU %.1f ms", rate[5]));
        if (showCpu) caps(s);
        if (showBattery && batLevel >= 0) line(s, batteryText());
        if (showMemory && memTotal > 0) {
            line(s, MemText.app(rss));
            line(s, MemText.system(memTotal, memAvail));
            if (memLow) {
                // The span covers only the last three characters, "low", not the leading space.
                s.append(" low");
                s.setSpan(new ForegroundColorSpan(DOT[2]),
                        s.length() - 3, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (building != null) line(s, building);
        if (shaders != null) line(s, shaders);
        if (computing) line(s, Tx.s(R.string.compute_paused, offline.percent()));
        if (extra != null) line(s, extra);
        return s;
    }

    /**
     * Appends each foreground span's start and color after NUL separators, so a dot that only
     * changes color still gives a new key. Other span types are ignored.
     */
    static String key(CharSequence s) {
        if (!(s instanceof Spanned)) return s.toString();
        StringBuilder key = new StringBuilder(s);
        Spanned sp = (Spanned) s;
        for (ForegroundColorSpan c : sp.getSpans(0, s.length(), ForegroundColorSpan.class))
            key.append('\0').append(sp.getSpanStart(c))
                    .append(':').append(c.getForegroundColor());
        return key.toString();
    }

    private void note() {
        long now = SystemClock.elapsedRealtime();
        // Logs only when the level differs from the last noted one and at least 10 seconds have
        // passed; a change that lasts is noted on a later tick.
        if (level == noted || now - notedAt < 10_000) return;
        noted = level;
        notedAt = now;
        StringBuilder caps = new StringBuilder();
        if (clusters != null) for (Cluster c : clusters)
            caps.append(' ').append(c.capKHz / 1000).append('/').append(c.maxKHz / 1000);
        Native.note(String.format(Locale.ROOT,
                "[overlay] throttle %s: thermal status %d, headroom %.2f, CPU caps (MHz)%s",
                level < 0 ? "unknown" : new String[]{"green", "yellow", "red"}[level],
                thermal, headroom, caps.length() > 0 ? caps : " unreadable"));
    }

    /**
     * Renders one overlay slot. key and sent remember the last upload so unchanged text is not
     * redrawn, and the insets add transparent margins.
     */
    static final class Block {
        private final int slot;
        private final TextView view;
        private Bitmap bm;
        private Canvas canvas;
        private ByteBuffer px;
        private String key;
        private boolean sent;
        private int inL, inT, inR;

        void inset(int left, int top, int right) {
            // Changing any inset clears sent, so the next host call redraws.
            if (left == inL && top == inT && right == inR) return;
            inL = left;
            inT = top;
            inR = right;
            sent = false;
        }

        Block(int slot, TextView view) {
            this.slot = slot;
            this.view = view;
            // A view that is not attached may have no layout params, so WRAP_CONTENT params are
            // set.
            if (view.getLayoutParams() == null) view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * A negative state clears sent, forcing a full resend once the state recovers. Otherwise
         * an upload happens only when nothing was sent or the key changed, and null text clears
         * the slot. Returns true only when sent and the state is 1.
         */
        boolean host(CharSequence text) {
            int state = Native.overlayState();
            if (state < 0) {
                sent = false;
                return false;
            }
            String k = text == null ? null : Overlay.key(text);
            if (!sent || !Objects.equals(k, key)) {
                key = k;
                sent = text == null
                        ? Native.overlaySet(slot, null, 0, 0, 0)
                        : draw(text);
                state = Native.overlayState();
            }
            return sent && state == 1;
        }

        /**
         * Measures unconstrained, so the text keeps its natural size. The bitmap only grows, with
         * 32 by 16 of slack; for example, needing 200x90 on a 150x80 bitmap gives 232x106. Only
         * the needW by needH area is uploaded, using the bitmap's row stride.
         */
        private boolean draw(CharSequence text) {
            view.setText(text);
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(spec, spec);
            int w = view.getMeasuredWidth(), h = view.getMeasuredHeight();
            if (w <= 0 || h <= 0) return Native.overlaySet(slot, null, 0, 0, 0);
            view.layout(0, 0, w, h);
            int needW = inL + w + inR, needH = inT + h;
            if (bm == null || bm.getWidth() < needW || bm.getHeight() < needH) {
                bm = Bitmap.createBitmap(Math.max(needW + 32, bm != null ? bm.getWidth() : 0),
                        Math.max(needH + 16, bm != null ? bm.getHeight() : 0),
                        Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bm);
                px = ByteBuffer.allocateDirect(bm.getByteCount());
            }
            // Clears any earlier, larger content that may remain from a previous frame.
            bm.eraseColor(Color.TRANSPARENT);
            canvas.save();
            canvas.translate(inL, inT);
            // Applies the view's alpha to the whole text as one layer, so 0.8 becomes 204.
            int layer = canvas.saveLayerAlpha(0, 0, w, h, Math.round(view.getAlpha() * 255));
            view.draw(canvas);
            canvas.restoreToCount(layer);
            canvas.restore();
            ((Buffer) px).rewind();
            // The copy writes from the buffer's position and advances it, so the rewind before it
            // makes each frame start at offset 0.
            bm.copyPixelsToBuffer(px);
            return Native.overlaySet(slot, px, needW, needH, bm.getRowBytes());
        }
    }
}
