/*
 * Runs a second activity on the Thor's lower display while a GameActivity plays on the default
 * display, and keeps either activity from being stranded on the wrong screen. Static state links
 * the two: showFor records the game and launches this activity on the presentation display,
 * onCreate registers the instance in lower, and release or onDestroy clears them again. onCreate
 * picks a mode: black, cover art, live stats or a companion page. onResume starts one background
 * HandlerThread that either loads the cover or reads device sensors, while sampleStats polls frame
 * rates on the main thread every 250 ms. Results from a worker are dropped once that worker
 * handler is no longer the current one.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.system.Os;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/** Uses Thor's lower screen as a minimal monitor and companion screen. */
public final class ThorLowerScreen extends Activity
{
  /**
   * Intent extras that, when present, replace title_id and pack when loadCover builds the Game
   * whose cover is shown.
   */
  static final String COVER_TITLE = "cover_title";
  static final String COVER_PACK = "cover_pack";

  private static final String MODEL = "AYN Thor";
  private static final String TOP = "thor_top";
  private static final String LOWER = "Screen-2";
  /**
   * Together with HISTORY_MS this sizes the graph's ring buffer: 60000 / 250 + 1 = 241 samples.
   */
  private static final int SAMPLE_MS = 250;
  private static final int HISTORY_MS = 60_000;

  /**
   * game is the GameActivity being served, lower the live instance of this activity, and triedTask
   * the task id keepOnTop has already tried to move, or -1.
   */
  private static GameActivity game;
  private static ThorLowerScreen lower;
  private static int triedTask = -1;

  static boolean supported()
  {
    return MODEL.equals(Build.MODEL);
  }

  static boolean lowerScreen(String model, int display, String name)
  {
    return MODEL.equals(model) && display != Display.DEFAULT_DISPLAY && LOWER.equals(name);
  }

  private static boolean onLowerScreen(Activity activity)
  {
    Display display = activity.getDisplay();
    return display != null && lowerScreen(Build.MODEL, display.getDisplayId(), display.getName());
  }

  /**
   * Returns true only when it has relaunched the activity toward the default display; the TOP
   * extra marks the copy so a relaunch that still lands on the lower screen is not relaunched
   * again.
   */
  static boolean moveToTop(Activity activity)
  {
    Intent intent = activity.getIntent();
    if (!onLowerScreen(activity) || intent.getBooleanExtra(TOP, false))
      return false;
    Intent top = new Intent(intent)
      .putExtra(TOP, true)
      .setFlags(intent.getFlags() & 3 | Intent.FLAG_ACTIVITY_NEW_TASK);
    ActivityManager manager = activity.getSystemService(ActivityManager.class);
    if (!manager.isActivityStartAllowedOnDisplay(activity, Display.DEFAULT_DISPLAY, top))
      return false;
    ActivityOptions options = ActivityOptions.makeBasic()
      .setLaunchDisplayId(Display.DEFAULT_DISPLAY);
    activity.finishAndRemoveTask();
    activity.startActivity(top, options.toBundle());
    return true;
  }

  /**
   * Leaving the lower screen resets triedTask, so a later arrival there is tried again; otherwise
   * each task is moved at most once.
   */
  static void keepOnTop(Activity activity)
  {
    if (!onLowerScreen(activity))
    {
      triedTask = -1;
      return;
    }
    if (triedTask == activity.getTaskId())
      return;
    // Start the same activity again on the default display, once per task.
    Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    ActivityManager manager = activity.getSystemService(ActivityManager.class);
    if (!manager.isActivityStartAllowedOnDisplay(activity, Display.DEFAULT_DISPLAY, intent))
      return;
    // Recorded only after the start check passes, so a refused check is retried on the next call.
    triedTask = activity.getTaskId();
    Bundle options = ActivityOptions.makeBasic()
      .setLaunchDisplayId(Display.DEFAULT_DISPLAY)
      .toBundle();
    activity.getApplicationContext().startActivity(intent, options);
  }

  /**
   * Returns the first presentation display that passes lowerScreen, or null on other models or
   * when none matches.
   */
  static Display presentationDisplay(Activity activity)
  {
    if (!supported())
      return null;
    for (Display display : activity.getSystemService(DisplayManager.class)
         .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION))
      if (lowerScreen(Build.MODEL, display.getDisplayId(), display.getName()))
        return display;
    return null;
  }

  /**
   * Acts only for a game on the default display that is not already being served; game is set
   * before the start so the new activity's onCreate finds it instead of finishing.
   */
  static void showFor(GameActivity activity)
  {
    if (activity.getDisplay().getDisplayId() != Display.DEFAULT_DISPLAY || game == activity)
      return;
    Display display = presentationDisplay(activity);
    if (display == null)
      return;
    Intent intent = new Intent(activity, ThorLowerScreen.class)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    ActivityManager manager = activity.getSystemService(ActivityManager.class);
    if (!manager.isActivityStartAllowedOnDisplay(activity, display.getDisplayId(), intent))
      return;
    ActivityOptions options = ActivityOptions.makeBasic()
      .setLaunchDisplayId(display.getDisplayId());
    game = activity;
    activity.startActivity(intent, options.toBundle());
  }

  /**
   * Only the game that opened the lower screen can close it; game is cleared first, so active()
   * fails for any pending worker result.
   */
  static void release(GameActivity activity)
  {
    if (game != activity)
      return;
    game = null;
    if (lower != null)
    {
      lower.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
      lower.finishAndRemoveTask();
    }
  }

  static boolean coverGone()
  {
    return lower == null;
  }

  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * One Runnable instance, so removeCallbacks in stopWorker can cancel every pending sample.
   */
  private final Runnable sample = this::sampleStats;
  private GameActivity owner;
  private TextView rates;
  private TextView times;
  private TextView device;
  private TextView cpuCap;
  private TextView driver;
  private FrameGraph graph;
  private ImageView art;
  private CompanionPage companion;
  /**
   * Filled by Native.fps; entries 0 and 1 are shown as rates, entry 2 is graphed and shown in ms,
   * and entry 5 is shown only when not negative.
   */
  private float[] rate;
  private DeviceReadings readings;
  private boolean coverReady;
  private boolean devicePending;
  private boolean hadFrames;
  private long nextText;
  private boolean resumed;
  private Handler worker;
  /**
   * Static so only one worker thread exists across instances; it is set back to null on the main
   * thread only after its looper has quit.
   */
  private static HandlerThread workerThread;

  @Override
  protected void onCreate(Bundle saved)
  {
    super.onCreate(saved);
    // Started without a live game, the activity closes at once and never registers itself in
    // lower.
    if (game == null || game.isFinishing())
    {
      finishAndRemoveTask();
      return;
    }
    lower = this;
    // Not focusable, so keys and the input method stay with the game.
    getWindow().addFlags(
      WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    int mode;
    if (onLowerScreen(this))
    {
      String titleId = game.getIntent().getStringExtra("title_id");
      // A title with an active companion file uses its per-game mode; otherwise the global
      // lower-screen preference applies. Off the lower screen, mode 2 leaves a black page.
      mode = CompanionFile.active(this, titleId) == null ? Prefs.lowerScreen(this)
        : Prefs.companionMode(this, titleId);
    }
    else
      mode = Prefs.LOWER_OFF;
    // Mode 3 shows the companion page
    if (mode == Prefs.LOWER_COMPANION)
    {
      setContentView(companion = new CompanionPage(this));
      return;
    }
    showMode(mode);
  }

  /**
   * Falls back from the companion page: with the per-game quiet_lower_screen preference off (it
   * defaults to on) the screen is released, otherwise the global mode is shown. startWorker is
   * called because onResume may already have run while owner was still null.
   */
  void companionUnavailable()
  {
    companion = null;
    if (game == null)
      return;
    if (!Prefs.of(this).getBoolean(Prefs.gameKey("quiet_lower_screen", game.titleId()), true))
    {
      release(game);
      return;
    }
    showMode(Prefs.lowerScreen(this));
    startWorker();
  }

  // Mode 2 is a black screen, mode 1 the cover, anything else the stats page.
  private void showMode(int mode)
  {
    if (mode == Prefs.LOWER_OFF)
    {
      View black = new View(this);
      black.setBackgroundColor(Color.BLACK);
      setContentView(black);
      return;
    }
    // owner is set only for cover and stats, so the black page never starts a worker; those pages
    // also stop taking touches.
    owner = game;
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    if (mode == Prefs.LOWER_COVER)
    {
      showCover();
      return;
    }
    showStats(owner.getIntent());
  }

  private void showCover()
  {
    art = new ImageView(this);
    art.setBackgroundColor(Color.BLACK);
    art.setScaleType(ImageView.ScaleType.FIT_CENTER);
    setContentView(art);
  }

  /**
   * Runs on the worker thread; a local bitmap is posted to the main thread, otherwise the icon
   * from the game's control metadata is used through a callback.
   */
  private void loadCover(Handler source, Intent intent)
  {
    String title = intent.getStringExtra(COVER_TITLE);
    String pack = intent.getStringExtra(COVER_PACK);
    Game cover = new Game(title == null ? intent.getStringExtra("title_id") : title,
      intent.getStringExtra("name"), intent.getStringExtra("game"),
      pack == null ? intent.getStringExtra("pack") : pack);
    Bitmap local = Covers.bitmap(this, cover);
    if (local != null)
    {
      ui.post(() -> applyCover(source, local));
      return;
    }
    GameMeta.loadControl(new File(cover.gameDir), Edition.control(this, cover), cover.titleId,
      meta -> applyCover(source, meta.icon));
  }

  /**
   * A result is kept only while the requesting worker is current; coverReady stops the next resume
   * from loading the cover again.
   */
  private void applyCover(Handler source, Bitmap bitmap)
  {
    if (active(source) && bitmap != null)
    {
      art.setImageBitmap(bitmap);
      coverReady = true;
    }
  }

  private void showStats(Intent intent)
  {
    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setBackgroundColor(Color.BLACK);
    int padding = Ui.dp(this, 16f);
    page.setPadding(padding, padding, padding, padding);
    TextView name = text(page, 22);
    name.setSingleLine();
    name.setEllipsize(TextUtils.TruncateAt.END);
    name.setText(intent.getStringExtra("name"));
    rates = text(page, 18);
    times = text(page, 16);
    graph = new FrameGraph();
    // Zero height with weight 1 lets the graph fill whatever vertical space the text rows leave.
    page.addView(graph, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    text(page, 13).setText(R.string.lower_screen_graph);
    device = text(page, 16);
    cpuCap = text(page, 14);
    driver = text(page, 14);
    driver.setMaxLines(1);
    driver.setEllipsize(TextUtils.TruncateAt.END);
    setContentView(page);
    // Allocated only on the stats page; since art stays null there, startWorker takes the stats
    // branch.
    rate = new float[6];
  }

  private TextView text(LinearLayout page, int size)
  {
    TextView text = new TextView(this);
    text.setTextColor(Color.WHITE);
    text.setTextSize(size);
    page.addView(text);
    return text;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    resumed = true;
    startWorker();
  }

  private void startWorker()
  {
    // Starts only when resumed, no worker thread is alive, a cover or stats page is showing for
    // the current game, and the activity is not finishing.
    if (resumed && workerThread == null && owner != null && game == owner && !isFinishing())
    {
      workerThread = new HandlerThread("thor-lower", Process.THREAD_PRIORITY_BACKGROUND)
      {
        @Override
        public void run()
        {
          // super.run() returns only after the looper quits, which happens in stopWorker.
          super.run();
          // Once the looper has quit, let the current lower screen start a new worker.
          ui.post(() ->
          {
            workerThread = null;
            if (lower != null)
              lower.startWorker();
          });
        }
      };
      workerThread.start();
      // getLooper blocks until the new thread has prepared its looper, so the handler is usable at
      // once.
      Handler source = worker = new Handler(workerThread.getLooper());
      if (art != null)
      {
        if (!coverReady)
        {
          Intent intent = owner.getIntent();
          source.post(() -> loadCover(source, intent));
        }
        return;
      }
      // Fresh readings per start reset the CPU baseline, so the first load reading after a resume
      // is NaN rather than spanning the pause.
      readings = new DeviceReadings();
      devicePending = false;
      hadFrames = false;
      nextText = 0;
      rates.setText(R.string.lower_screen_waiting);
      times.setText(null);
      ui.post(sample);
    }
  }

  @Override
  protected void onPause()
  {
    stopWorker();
    super.onPause();
  }

  /**
   * Quitting the looper ends the thread; its run override then clears workerThread and restarts a
   * worker only if this screen is resumed again.
   */
  private void stopWorker()
  {
    resumed = false;
    ui.removeCallbacks(sample);
    if (worker != null)
    {
      worker.getLooper().quit();
      worker = null;
    }
  }

  /**
   * Worker results count only when they came from the current worker, for the game this page was
   * built for, and the activity is still alive.
   */
  private boolean active(Handler source)
  {
    return source != null && worker == source && game == owner && !isFinishing();
  }

  private void sampleStats()
  {
    if (!active(worker))
      return;
    // Without the NX_BUILD_TAG variable or a successful Native.fps read, the page shows the stale
    // message once after frames had been seen, then retries each second.
    if (Os.getenv("NX_BUILD_TAG") == null || !Native.fps(rate))
    {
      if (hadFrames)
      {
        rates.setText(R.string.lower_screen_stale);
        times.setText(null);
        hadFrames = false;
      }
      ui.postDelayed(sample, 1_000);
      return;
    }
    long now = SystemClock.elapsedRealtime();
    // The driver line is filled once, on the first sample with frame data.
    if (driver.length() == 0)
    {
      String name = owner.readinessDriverName();
      driver.setText(getString(R.string.lower_screen_driver, TextUtils.isEmpty(name)
        ? getString(R.string.lower_screen_unknown) : name));
    }
    hadFrames = true;
    graph.add(now, rate[2]);
    // The graph takes every 250 ms sample, while text and device readings refresh at most once per
    // second.
    if (now >= nextText)
    {
      updateRates();
      requestDeviceReadings();
      nextText = now + 1_000;
    }
    ui.postDelayed(sample, SAMPLE_MS);
  }

  private void updateRates()
  {
    String unknown = getString(R.string.lower_screen_unknown);
    rates.setText(getString(R.string.lower_screen_rates, rate[0], rate[1]));
    times.setText(getString(R.string.lower_screen_times,
      getString(R.string.lower_screen_ms, rate[2]),
      rate[5] >= 0 ? getString(R.string.lower_screen_ms, rate[5]) : unknown));
  }

  /**
   * devicePending keeps at most one reading in flight; if the worker changes first it stays true
   * until startWorker resets it. The readings object is captured so an old job never touches a
   * newer one.
   */
  private void requestDeviceReadings()
  {
    if (devicePending)
      return;
    devicePending = true;
    Handler source = worker;
    DeviceReadings current = readings;
    source.post(() ->
    {
      current.overlay.sampleDevice();
      int temperature = current.socTemperature();
      float cpu = current.gameCpuLoad(SystemClock.elapsedRealtime());
      float cap = current.overlay.mainCap();
      String power = current.overlay.batteryText();
      boolean warning = current.overlay.thermalWarning();
      ui.post(() ->
      {
        // Readings from a replaced worker are dropped; they are applied only while frames are
        // flowing.
        if (!active(source))
          return;
        devicePending = false;
        if (hadFrames)
          updateDevice(temperature, cpu, cap, power, warning);
      });
    });
  }

  /**
   * Integer.MIN_VALUE means no thermal zone gave a plausible value, and NaN CPU means no baseline
   * yet. A load of 0.05 formats as 5% in the first configured locale.
   */
  private void updateDevice(int temperature, float cpu, float cap, String power, boolean warning)
  {
    String unknown = getString(R.string.lower_screen_unknown);
    NumberFormat percent = NumberFormat.getPercentInstance(
      getResources().getConfiguration().getLocales().get(0));
    device.setText(getString(R.string.lower_screen_device,
      temperature == Integer.MIN_VALUE ? unknown
        : getString(R.string.lower_screen_celsius, temperature),
      Float.isNaN(cpu) ? unknown : percent.format(cpu), power == null ? unknown : power));
    // Orange text marks a thermal warning from the overlay readings.
    device.setTextColor(warning ? 0xffffbd80 : Color.WHITE);
    cpuCap.setVisibility(Float.isNaN(cap) ? View.GONE : View.VISIBLE);
    if (!Float.isNaN(cap))
      cpuCap.setText(getString(R.string.lower_screen_cpu_cap, percent.format(cap)));
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    if (companion != null)
      companion.start();
  }

  @Override
  protected void onStop()
  {
    if (companion != null)
      companion.stop();
    super.onStop();
  }

  @Override
  protected void onPostResume()
  {
    super.onPostResume();
    if (game == null)
      return;
    // Tasks are matched by id and only the first match is moved.
    ActivityManager manager = getSystemService(ActivityManager.class);
    // Bring the game's task back in front of this one.
    for (ActivityManager.AppTask task : manager.getAppTasks())
      if (task.getTaskInfo().taskId == game.getTaskId())
      {
        task.moveToFront();
        break;
      }
  }

  @Override
  protected void onDestroy()
  {
    stopWorker();
    // Cleared only if this is still the registered instance, so a newer lower screen is not
    // forgotten.
    if (lower == this)
      lower = null;
    super.onDestroy();
  }

  /**
   * Draws frame times for the last minute from a ring buffer of 241 samples filled by add.
   */
  private final class FrameGraph extends View
  {
    // Guide line at the frame time of 30 fps.
    private static final float GUIDE_MS = 1_000f / 30;
    private final long[] time = new long[HISTORY_MS / SAMPLE_MS + 1];
    private final float[] frame = new float[time.length];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path trace = new Path();
    private int next;
    private int count;

    FrameGraph()
    {
      super(ThorLowerScreen.this);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(Ui.dp(ThorLowerScreen.this, 2f));
    }

    void add(long now, float ms)
    {
      time[next] = now;
      frame[next] = ms;
      // next wraps to 0 after slot 240, and count stops growing at 241, so the oldest slot is
      // overwritten first.
      next = (next + 1) % time.length;
      count = Math.min(count + 1, time.length);
      invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
      if (count == 0)
        return;
      // Example: with next 5 and a full buffer of 241, oldest is (5 + 241 - 241) % 241 = 5.
      int oldest = (next + time.length - count) % time.length;
      long end = time[(next + time.length - 1) % time.length];
      long start = end - HISTORY_MS;
      // The vertical scale never drops below 50 ms; it grows to the slowest frame within the last
      // minute.
      float max = 50;
      for (int i = 0; i < count; i++)
      {
        int index = (oldest + i) % time.length;
        if (time[index] >= start)
          max = Math.max(max, frame[index]);
      }
      // With max 50 the 33.3 ms guide sits one third of the height from the top.
      float guide = getHeight() * (1 - GUIDE_MS / max);
      paint.setColor(0xff505050);
      canvas.drawLine(0, guide, getWidth(), guide, paint);
      trace.rewind();
      // Starting two windows back makes the first drawn point begin a new segment.
      long last = end - HISTORY_MS * 2;
      for (int i = 0; i < count; i++)
      {
        int index = (oldest + i) % time.length;
        if (time[index] < start)
          continue;
        float x = getWidth() * (float) (time[index] - start) / HISTORY_MS;
        float y = getHeight() * (1 - frame[index] / max);
        // A gap over 500 ms, such as the one-second retries while stats are stale, breaks the line
        // instead of joining across it.
        if (time[index] - last > SAMPLE_MS * 2)
          trace.moveTo(x, y);
        else
          trace.lineTo(x, y);
        last = time[index];
      }
      paint.setColor(0xff80d7f5);
      canvas.drawPath(trace, paint);
    }
  }

  private final class DeviceReadings
  {
    /**
     * socZones is found once, on the first call, and reused; the class is used only from worker
     * jobs.
     */
    private List<File> socZones;
    private long cpuAt;
    private long cpuMillis;
    final Overlay overlay = new Overlay(ThorLowerScreen.this);

    // Highest temperature among the CPU and GPU thermal zones, skipping trip zones.
    private int socTemperature()
    {
      if (socZones == null)
      {
        socZones = new ArrayList<>();
        File[] zones = new File("/sys/class/thermal").listFiles((dir, name) ->
          name.startsWith("thermal_zone"));
        if (zones != null)
          for (File zone : zones)
            try
            {
              String role = Overlay.readText(new File(zone, "type"));
              if ((role.startsWith("cpu") || role.startsWith("gpu")) && !role.contains("trip"))
                socZones.add(new File(zone, "temp"));
            }
            catch (IOException ignore)
            {
              // Skip unreadable zones
            }
      }
      int value = Integer.MIN_VALUE;
      for (File zone : socZones)
      {
        long reading = Overlay.readLong(zone);
        // Values over 1000 are read as millidegrees, so 45000 becomes 45; anything outside 0 to
        // 199 is ignored.
        if (reading > 1_000)
          reading /= 1_000;
        if (reading >= 0 && reading < 200)
          value = Math.max(value, (int) reading);
      }
      return value;
    }

    /**
     * Load is the process CPU time used since the previous call divided by the elapsed wall time
     * and the core count. Example: 400 ms of CPU over 1000 ms on 8 cores gives 0.05; the first
     * call only sets the baseline and returns NaN.
     */
    private float gameCpuLoad(long now)
    {
      long millis = Process.getElapsedCpuTime();
      float load = cpuAt == 0 ? Float.NaN :
        (float) (millis - cpuMillis) / (now - cpuAt) / Runtime.getRuntime().availableProcessors();
      cpuAt = now;
      cpuMillis = millis;
      return load;
    }
  }
}
