/*
 * The activity a game runs in, in its own process (":game") and task. onCreate reads the four
 * extras (title_id, name, game, pack), loads the title's host through Native.load and lays a
 * SurfaceView, the on-screen controls and two labels over the screen. A worker thread then reads
 * the pack, configures the host, installs a bundled driver, takes the GPU cache lease, opens the
 * game log, links the game's add-ons in a folder of its own, builds the launch arguments and
 * environment from the game's settings and calls Native.start; once it returned 0 the run is
 * recorded for ExitWatch, the host is given fast cores, the cheats that are on and the pads (the one
 * preferred as Player 1 first, rumble as the game wants), main.orig.bin is made for an active
 * companion, and the companion, the lower screen, the shader-layer watch, frame generation and the
 * overlay ticks start; the starting line stays until the host presents its first frame. The game's
 * live settings (volume, frame rate cap, hold 60, full speed, dynamic resolution, window) are pushed
 * to the host then, at each return (the game page may have changed them) and from the in-game
 * panel, which the controls' long press or the pad's gesture opens: tabs of arr_panel_tabs whose
 * rows change the running game and keep the game's own values. Lifecycle, keys, sticks, motion and
 * audio route changes go to Native while the game runs. Back pauses and asks; stopping the game
 * finishes the activity and ends the process, since the process holds only this one host. A
 * start of another title while one runs is refused with Native.load's text.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.stream.IntStream;

/** The running game's screen: the host's picture with the on-screen controls and the overlay. */
public final class GameActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Native.lifecycle states in the order of an activity's callbacks; Native.stopping sends the
     * last one, 6.
     */
    private static final int CREATED = 1, STARTED = 2, RESUMED = 3, PAUSED = 4, STOPPED = 5;
    /** How often the overlay is refreshed. */
    private static final long OVERLAY_MS = 500;
    /** The shader chain, runtime and ABIs the host is built for, as GpuPrepareService names them. */
    private static final String VK_CHAIN = "ffef6249a256", RUNTIME = "4e5aa1485a71",
            ABIS = "30a7ebc749cc 4fbeb79f5ab7 228b73bd10f6 674db0a4ff79";
    /** The Switch buttons − and + in PadMap.SWITCH bit order, held together to open the panel. */
    private static final int MINUS_PLUS = 1 << 10 | 1 << 11;
    /** Text scale of the panel by its text size choice (arr_panel_look). */
    private static final float[] PANEL_TEXT = {0.85f, 1f, 1.2f};

    /**
     * The title whose host this process started; set once Native.start returned 0, so a recreated
     * activity of the same title joins the running game instead of starting it again.
     */
    private static String running;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final AudioFocus focus = new AudioFocus();
    private String titleId, name, gameDir, packDir;
    private String buildKey;
    private TouchControls controls;
    /** Status line at the top: starting, paused, or the shader layer's label. */
    private TextView status;
    private Overlay overlay;
    /** The overlay's text; the host composites what Block draws from it. */
    TextView overlayText;
    private Overlay.Block block;
    private GpuCacheLease lease;
    private LayerWatch layer;
    private Runnable lsfgStop;
    private AudioFocusRequest focusRequest;
    private AudioManager.OnModeChangedListener modeListener;
    /**
     * Shows or hides the controls in their Auto mode as pads come and go, and hands the pads to
     * the running host.
     */
    private final InputManager.InputDeviceListener pads = new InputManager.InputDeviceListener() {
        @Override public void onInputDeviceAdded(int id) {
            controls.setGamepad(HintBar.hasPad(GameActivity.this));
            if (running != null) padAdded(id);
        }
        @Override public void onInputDeviceRemoved(int id) {
            controls.setGamepad(HintBar.hasPad(GameActivity.this));
            if (running != null) Native.deviceRemoved(id);
        }
        @Override public void onInputDeviceChanged(int id) { }
    };
    /** Tells the host when audio devices come or go, so it can follow the route. */
    private final AudioDeviceCallback route = new AudioDeviceCallback() {
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) { Native.audioRouteChanged(); }
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) { Native.audioRouteChanged(); }
    };
    /** Pad maps by label layout (0 to 2), read again at each resume. */
    private final PadMap[] maps = new PadMap[3];
    /** Switch buttons held on pads, in PadMap.SWITCH bit order. */
    private int buttons;
    /** How a pad opens the panel (arr_pad_open), read again at each resume. */
    private int padOpen;
    private boolean stopped, paused, presented;
    private long resumedAt;
    private String report;
    /** The build tag, for the lower screen's stats and the overlay's "tag" item. */
    private String tag;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // The starting line covers the screen until the host has shown its first frame.
            if (!presented && Native.gamePresent() != 0) {
                presented = true;
                if (!paused) status.setText(null);
            }
            String extra = Prefs.overlayItem(GameActivity.this, "tag") ? tag : null;
            block.host(Prefs.overlay(GameActivity.this) ? overlay.tick(extra) : null);
            ui.postDelayed(this, OVERLAY_MS);
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // A start that landed on the Thor's lower screen is started again on the main display.
        if (ThorLowerScreen.moveToTop(this)) return;
        Intent intent = getIntent();
        titleId = intent.getStringExtra("title_id");
        name = intent.getStringExtra("name");
        gameDir = intent.getStringExtra("game");
        packDir = intent.getStringExtra("pack");
        Logs.init(this);
        setRequestedOrientation(Prefs.rotationAuto(this, titleId)
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            Native.load(titleId);
        } catch (IllegalStateException e) {
            fail(Tx.s(R.string.err_cannot_start_name, name), e.getMessage(), true);
            return;
        }
        FrameLayout root = new FrameLayout(this);
        SurfaceView view = new SurfaceView(this);
        view.getHolder().addCallback(this);
        root.addView(view);
        controls = new TouchControls(this, Native.hasInput());
        controls.openSettings = this::panel;
        controls.setMode(TouchControls.mode(this, titleId));
        controls.setPicture(Prefs.stretch(this, titleId), Prefs.pictureSize(this, titleId));
        controls.setClean(Prefs.clean(this));
        controls.setGamepad(HintBar.hasPad(this));
        getSystemService(InputManager.class).registerInputDeviceListener(pads, ui);
        root.addView(controls, new FrameLayout.LayoutParams(-1, -1));
        status = new TextView(this);
        status.setTextColor(0xffffffff);
        status.setShadowLayer(4, 0, 0, 0xff000000);
        status.setGravity(Gravity.TOP | Gravity.START);
        status.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), 0);
        // Tapping the line continues a game paused on return.
        status.setOnClickListener(v -> unpause());
        root.addView(status, new FrameLayout.LayoutParams(-2, -2));
        setContentView(root);
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> aspect(r - l, b - t));
        WindowInsetsController bars = getWindow().getInsetsController();
        if (bars != null) {
            bars.hide(WindowInsets.Type.systemBars());
            bars.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
        overlayText = new TextView(this);
        overlayText.setTextColor(0xffffffff);
        overlayText.setShadowLayer(3, 0, 0, 0xff000000);
        overlayText.setTextSize(12);
        overlay = new Overlay(this);
        block = new Overlay.Block(0, overlayText);
        UserPicker.screen(this);
        Native.lifecycle(CREATED);
        tag = Prefs.buildTag(this);
        if (titleId.equals(running)) {
            started();
            return;
        }
        status.setText(Tx.s(R.string.game_name_starting, name));
        new Thread(null, this::launch, "nx-game", 1 << 20).start();
    }

    /** The title id of the game this activity plays. */
    String titleId() {
        return titleId;
    }

    /**
     * The name of the GPU driver the running game uses: from the host's readiness report once
     * there is one (its facts are kept for the recommendations), else the selected driver's label,
     * else the system driver's word from the stored facts; null when none is known.
     */
    String readinessDriverName() {
        if (report == null) {
            report = Native.readiness(new String[1]);
            if (report != null) Prefs.rememberFacts(this, Prefs.driverChoice(this, titleId), report);
        }
        if (report != null) return Readiness.driverWord(Readiness.facts(report));
        GpuDriver.Info driver = GpuDriver.selected(this, titleId);
        return driver != null ? driver.label()
                : Readiness.driverWord(Prefs.facts(this, ":system"));
    }

    /** Whether this pad is the Thor's built-in one, whose buttons carry the Thor's labels. */
    static boolean usesThorLabels(InputDevice device) {
        return device != null
                && PadMap.thorByLabel(Build.MODEL, device.getVendorId(), device.getProductId());
    }

    /** Worker thread: everything from the pack to Native.start; a failure ends in a dialog. */
    private void launch() {
        try {
            File pack = new File(packDir), game = new File(gameDir);
            boolean picked = PickedNup.is(this, game);
            String gone = picked ? PickedNup.problem(this, game) : null;
            if (gone != null || !picked && !game.exists()) {
                throw new IOException(gone != null ? gone : GameFile.goneText(game.getName()));
            }
            Pack p = Pack.read(pack);
            buildKey = Native.configure(p);
            ui.post(() -> status.setText(Tx.s(R.string.thor_preparing_driver)));
            ThorProfile.ensureDriver(this, titleId);
            ui.post(() -> status.setText(Tx.s(R.string.game_name_starting, name)));
            // The play reservation makes a background compiler of this build let go; the writer
            // lock follows once it has.
            lease = new GpuCacheLease(GpuCacheLease.scope(getNoBackupFilesDir(), titleId, buildKey));
            while (!lease.tryPlay()) Thread.sleep(250);
            File log = new File(LogProvider.dir(this), titleId + "-"
                    + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".log");
            if (Native.openLog(log.getPath()) != 0) throw new IOException("cannot open the log " + log);
            Native.note("game: " + name + " (" + titleId + "), daltavik 1.0.13 (3fe9a61002d0)"
                    + BuildKind.logNote(Prefs.buildKind()) + "; device " + Build.MANUFACTURER + " "
                    + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (SDK "
                    + Build.VERSION.SDK_INT + "), " + Build.SUPPORTED_ABIS[0]);
            List<String> args = new ArrayList<>(List.of("nxhost", pack.getPath()));
            // A generic host got its modules from configure; another host takes them as arguments.
            if (!"generic".equals(Native.host())) args.addAll(Arrays.asList(p.modules));
            List<String> env = environment(p, pack, game);
            Os.setenv("NX_BUILD_TAG", tag, true);
            int rc = Native.start(args.toArray(new String[0]), env.toArray(new String[0]),
                    log.getPath(), getFilesDir().getPath());
            if (rc != 0) throw new IOException("the game host did not start (" + rc + ")");
            running = titleId;
            // What the game's settings ask of the running host: fast cores, its cheats, the pads.
            if (Prefs.pinThreads(this, titleId)) Native.pinThreads();
            if (Prefs.cheats(this, titleId)) {
                Set<String> on = Prefs.cheatsOn(this, titleId);
                cheats().forEach((cheat, code) -> { if (on.contains(cheat)) Native.cheatSet(code, true); });
            }
            for (int id : InputDevice.getDeviceIds()) padAdded(id);
            ExitWatch.started(this, titleId);
            // A game with an active companion gets main.orig.bin made in its pack, in the background.
            OrigFill.startIfNeeded(this, titleId, game, pack);
            Companion.start(this, titleId, p, game);
            File layerRoot = new File(pack, "shaders/layer");
            // The layer is built in the pack, or in the title's temporary folder where it cannot be.
            if (!(layerRoot.isDirectory() ? layerRoot.canWrite() : layerRoot.mkdirs())) {
                layerRoot = ShaderLibs.tempOf(titleId);
            }
            File root = layerRoot;
            String version = p.gameVersion(game);
            ui.post(() -> {
                if (isFinishing()) return;
                started();
                if (Prefs.layerBuild(this, titleId)
                        && ShaderLibs.layerCovers(titleId, Prefs.layerEnv(this, titleId))) {
                    layer = new LayerWatch(this, titleId, root, text -> {
                        if (!paused) status.setText(text);
                    });
                    layer.profile(buildKey);
                    if (Pack.isDump(game)) layer.seed(game.getPath(), version);
                    layer.start();
                }
            });
        } catch (IOException | ErrnoException | InterruptedException | RuntimeException
                 | LinkageError e) {
            ui.post(() -> fail(Tx.s(R.string.err_cannot_start_name, name), e.getMessage(), true));
        }
    }

    /** The launch environment, built from the game's settings. */
    private List<String> environment(Pack p, File pack, File game) throws IOException {
        String romfs = Nup.isNup(game) ? p.romfsPath(game) : path(p.romfs(game));
        if (romfs == null) throw new IOException(Tx.s(R.string.err_game_has_no_romfs));
        Nup.Ref nup = Nup.parse(romfs);
        // A picked container reaches the host through a descriptor it can read.
        if (nup != null && PickedNup.is(this, nup.path)) {
            File source = new File(nup.path);
            romfs = PickedPath.forHost(romfs, source, PickedNup.detachedFd(this, source));
        }
        File cache = GpuCacheLease.cacheDirectory(getExternalFilesDir(null), titleId, buildKey);
        if (!cache.isDirectory() && !cache.mkdirs()) throw new IOException("cannot create " + cache);
        List<String> env = new ArrayList<>(List.of(
                "DM_ROMFS=" + romfs,
                "DM_ROOT=" + getFilesDir(),
                "HOME=" + getFilesDir(),
                "TMPDIR=" + getCacheDir(),
                "DM_SAVE=" + Folders.userSave(this, new Game(titleId, name, gameDir, packDir)),
                "DM_TEMP=" + cache));
        // The add-ons, linked in a folder of the game's own that a line names; a picked container
        // is linked through a descriptor the host holds, as the romfs is. Each problem is noted.
        List<String> problems = new ArrayList<>();
        Map<String, String> addOns = p.aocLinks(game, problems);
        File aoc = new File(getFilesDir(), "aoc/" + titleId);
        aoc.mkdirs();
        problems.addAll(Pack.makeAocLinks(aoc, addOns, target -> {
            File holder = new File(target);
            try {
                return PickedNup.is(this, holder) ? "/proc/self/fd/" + PickedNup.detachedFd(this, holder) : target;
            } catch (IOException e) {
                problems.add("add-on " + holder.getName() + " cannot be opened: " + e.getMessage());
                return target;
            }
        }, (target, link) -> Files.createSymbolicLink(new File(link).toPath(), new File(target).toPath())));
        for (String problem : problems) Native.note("aoc: " + problem);
        env.add("DM_AOC_DIR=" + aoc);
        File library = ShaderLibs.hostLibrary(pack, titleId, VK_CHAIN, RUNTIME, ABIS);
        if (library != null) env.add("DM_VK_SHLIB=" + library);
        if (Prefs.fp16(this, titleId)) {
            env.add("TU_DEBUG=fp16");
            env.add("FD_MESA_DEBUG=fp16");
        }
        // The recommended driver stays fixed while this game runs.
        Prefs.pinDriver(this, titleId);
        GpuDriver.env(this, titleId, env);
        GameUpscaler.env(this, titleId, env);
        Lsfg.env(this, env);
        add(env, AppVolume.envLine(Prefs.volume(this, titleId)));
        add(env, UserImages.env(this));
        Profile profile = Profile.of(titleId);
        // The game page's other values, each named after its stored key; a choice only when the
        // game has one, a row of the profile's only where it has the row. The Advanced rows and
        // the hand-written lines below come later and win.
        env.add("DM_VK_PSO_ASYNC=" + bit(Prefs.psoAsync(this, titleId)));
        env.add("DM_VK_ADPF_SPAN_ANY=" + bit(Prefs.keepGpuUp(this, titleId)));
        env.add("DM_VK_INSTANCE=" + bit(Prefs.instancedDraws(this, titleId)));
        env.add("DM_VK_CLASSIC_RP=" + bit(Prefs.classicPasses(this, titleId)));
        env.add("DM_RAM_SAVER2=" + bit(Prefs.ramSaver(this, titleId)));
        int mode = Prefs.opMode(this, titleId);
        add(env, own("DM_OP_MODE", mode < 0 ? null : String.valueOf(mode)));
        add(env, own("DM_LANG", Prefs.gameLang(this, titleId)));
        add(env, own("DM_GPU_TS", Prefs.gpuTs(this, titleId)));
        add(env, own("DM_LP_MODE", LinkPlay.mode(this, titleId)));
        if (profile.timeOfDay) add(env, own("DM_TIME_OVERRIDE", Prefs.timeOverride(this)));
        if (profile.vegetationDetail) env.add("DM_FULL_VEGETATION=" + bit(Prefs.fullVegetation(this, titleId)));
        if (Prefs.skipLayersGame(titleId)) env.add("DM_VK_SKIP_LAYERS=" + bit(Prefs.skipLayers(this, titleId)));
        if (Prefs.hasFpsLocker(titleId)) env.add("DM_FPS_LOCKER=" + bit(Prefs.fpsLocker(this, titleId)));
        // The render quality, which renderSet does not carry.
        if (profile.renderCfg()) env.add("DM_GFX_QUALITY=" + bit(Prefs.render(this, profile, titleId).quality));
        // An option is on by its own switch or through one that implies it, as the game page shows.
        for (Profile.Option o : profile.options) {
            if (Prefs.gameOption(this, titleId, o.env) || Profile.findImpliedBy(profile.options, o,
                    on -> Prefs.gameOption(this, titleId, on)) != null) env.add(o.env + "=1");
        }
        // Rows a recommended option covers are left to the option, as on the Advanced page.
        Set<String> skip = new HashSet<>();
        for (String key : Prefs.recommended(this, titleId).keySet()) {
            if (key.startsWith("option.")) skip.add(key.substring("option.".length()));
        }
        env.addAll(AdvancedSettings.lines(this, titleId, skip));
        Mods.addTo(env, ModsUi.overlay(this, titleId));
        // The hand-written lines come last: env.txt, then the game's Extra environment.
        List<String[]> extras = new ArrayList<>();
        File envTxt = new File(getExternalFilesDir(null), "env.txt");
        if (envTxt.isFile()) {
            for (String line : Files.readAllLines(envTxt.toPath())) extras.add(new String[] {line.trim(), "env.txt"});
        }
        for (String line : Prefs.layerEnv(this, titleId).split("\n")) {
            extras.add(new String[] {line.trim(), "Extra environment"});
        }
        for (String[] hand : extras) {
            if (hand[0].indexOf('=') > 0 && !hand[0].startsWith("#")) env.add(hand[0]);
        }
        for (String note : AdvancedSettings.notes(this, titleId, skip, extras)) Native.note(note);
        return env;
    }

    private static String path(File f) {
        return f == null ? null : f.getPath();
    }

    private static void add(List<String> env, String line) {
        if (line != null) env.add(line);
    }

    /** A switch's value in a line: 1 for on, 0 for off. */
    private static String bit(boolean on) {
        return on ? "1" : "0";
    }

    /** The line of a value the game may have, or null when it has none. */
    private static String own(String name, String value) {
        return value == null || value.isEmpty() ? null : name + "=" + value;
    }

    /** UI thread, once the host runs: settings, lower screen, frame generation, overlay, audio. */
    private void started() {
        push();
        ThorLowerScreen.showFor(this);
        lsfgStop = Lsfg.follow(this, ui);
        ui.post(tick);
        AudioManager audio = getSystemService(AudioManager.class);
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setOnAudioFocusChangeListener(change -> {
                    boolean pause = focus.changed(change);
                    if (pause || change == AudioFocus.GAIN) Native.audioInterrupt(pause);
                }, ui)
                .build();
        askFocus();
        modeListener = mode -> Native.audioInterrupt(AudioFocus.interrupts(mode));
        audio.addOnModeChangedListener(getMainExecutor(), modeListener);
        audio.registerAudioDeviceCallback(route, ui);
    }

    /**
     * Sends the game's live settings to the running host, as the game page and the panel keep
     * them; each only where the game page offers it.
     */
    private void push() {
        Native.audioVolume(AppVolume.gain(Prefs.volume(this, titleId)));
        // A limited game, or one at its own rate, is paced instead of capped (AdvancedSettings
        // leaves its DM_FPS_LIMIT out); one at its own rate without a cap of its own picks its pace.
        if (Prefs.limited(titleId) || Prefs.ownRateCaps(this, titleId)) {
            Native.fpsLimitSet(Prefs.limited(titleId) || Prefs.hostCapped(this, titleId)
                    ? Prefs.paceCap(this, titleId) : 0);
        } else {
            Native.fpsCapSet(Prefs.fpsCap(this, titleId));
        }
        if (Prefs.steps(titleId)) Native.hold60Set(Prefs.hold60(this, titleId));
        if (Prefs.fullSpeed(titleId)) Native.decoupleSet(Prefs.decouple(this, titleId));
        if (Prefs.drsGame(titleId)) {
            int[] drs = Prefs.DRS[Prefs.drs(this, titleId)];
            Native.drsSet(drs[0], drs[1]);
        }
        // The window changes at once; its render percent comes with it where the game has one.
        Profile lp = Profile.of(titleId);
        if (lp == null || !lp.hasResolution() && !lp.renderCfg()) return;
        Profile.Render r = lp.renderCfg() ? Prefs.render(this, lp, titleId)
                : new Profile.Render(Prefs.startWindow(this, titleId), 100, true);
        String[] wh = String.valueOf(r.out).split("x");
        if (wh.length == 2 && r.out.matches("\\d+x\\d+")) {
            Native.renderSet(r.pct, Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
        }
    }

    /**
     * Hands a pad to the running host: the one preferred as Player 1 first, an Xbox pad
     * (Microsoft's vendor id) as XInput; its player's rumble follows the game's setting.
     */
    private void padAdded(int id) {
        InputDevice pad = InputDevice.getDevice(id);
        if (pad == null || (pad.getSources() & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD) return;
        int slot = pad.getDescriptor().equals(Prefs.padFirst(this))
                ? Native.deviceFirst(id, pad.getName())
                : Native.deviceAdded(id, pad.getName(), pad.getVendorId() == 0x045e);
        if (slot >= 0) Native.rumbleRoute(slot, Prefs.rumble(this, titleId));
    }

    /** The cheats of the game's build, the pack's own and the imported ones: name to its text. */
    private Map<String, String> cheats() {
        Map<String, String> out = new LinkedHashMap<>();
        for (String build : CheatsUi.builds(new Game(titleId, name, gameDir, packDir))) {
            File own = Prefs.cheatsGame(titleId) ? Cheats.packFile(new File(packDir), build) : null;
            for (File f : new File[] {own, new File(CheatsUi.folder(this, titleId), build + ".txt")}) {
                if (f == null || !f.isFile()) continue;
                try {
                    Cheats.sections(Files.readString(f.toPath()))
                            .forEach((cheat, code) -> out.put(cheat, cheat + "\n" + String.join("\n", code)));
                } catch (IOException e) {
                    Native.note("cheats: " + f.getName() + " is left out: " + e.getMessage());
                }
            }
        }
        return out;
    }

    private void askFocus() {
        AudioManager audio = getSystemService(AudioManager.class);
        focus.requested(audio.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    /** A start that cannot go on: the reason in a dialog; with end, closing it ends this game. */
    private void fail(String title, String why, boolean end) {
        if (isDestroyed()) return;
        new PadFocus.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(title)
                .setMessage(why)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(d -> { if (end) finish(); })
                .show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String other = intent.getStringExtra("title_id");
        // The same title only comes back to the front; another one is refused by Native.load.
        if (titleId == null || other == null || other.equals(titleId)) return;
        try {
            Native.load(other);
        } catch (IllegalStateException e) {
            fail(Tx.s(R.string.err_name_is_running, name),
                    Tx.s(R.string.err_stop_it_first_then_start) + "\n\n" + e.getMessage(), false);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Native.setSurface(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Native.setSurface(holder.getSurface());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Native.setSurface(null);
    }

    /** The picture's aspect for the controls' layout: "W:H", or "screen" for the view's own. */
    private void aspect(int width, int height) {
        String ratio = Prefs.aspect(this, titleId);
        if (ratio == null || height <= 0) return;
        String[] wh = ratio.split(":");
        controls.setAspect("screen".equals(ratio) ? width / (float) height
                : wh.length == 2 ? Float.parseFloat(wh[0]) / Float.parseFloat(wh[1]) : 0f);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (controls != null) Native.lifecycle(STARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (controls == null) return;
        Arrays.fill(maps, null);
        padOpen = Prefs.panelPad(this, titleId);
        resumedAt = SystemClock.elapsedRealtime();
        // Back from the game page, its changes reach the running game.
        if (running != null) push();
        if (focusRequest != null && focus.askAgain()) askFocus();
        Native.motionSens(Prefs.motionFactor(this, titleId));
        Native.motionRotation(getDisplay().getRotation());
        Native.motionStart();
        // Back from the background, the game may wait for a tap.
        if (stopped && Prefs.pauseOnReturn(this, titleId)) {
            paused = true;
            status.setText(Tx.s(R.string.game_paused_n_ntap_to_continue, name));
        } else if (!paused) {
            Native.lifecycle(RESUMED);
        }
        stopped = false;
    }

    /** Continues a game paused on return or by Back. */
    private void unpause() {
        if (!paused) return;
        paused = false;
        status.setText(null);
        Native.lifecycle(RESUMED);
    }

    @Override
    protected void onPause() {
        if (controls != null) {
            Native.motionStop();
            Native.lifecycle(PAUSED);
            Prefs.addPlayedMs(this, titleId, SystemClock.elapsedRealtime() - resumedAt);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (controls != null) {
            stopped = running != null;
            Native.lifecycle(STOPPED);
        }
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (controls != null) Native.motionRotation(getDisplay().getRotation());
    }

    /** Back pauses the game and asks whether to stop it. */
    @Override
    public void onBackPressed() {
        if (controls == null || running == null) {
            finish();
            return;
        }
        paused = true;
        Native.lifecycle(PAUSED);
        new PadFocus.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(Tx.s(R.string.game_stop_the_game))
                .setMessage(Tx.s(R.string.game_the_game_ends_unsaved_progress))
                .setPositiveButton(Tx.s(R.string.game_stop_the_game_2), (d, w) -> finish())
                .setNegativeButton(Tx.s(R.string.game_keep_running), null)
                .setOnDismissListener(d -> { if (!isFinishing()) unpause(); })
                .show();
    }

    /**
     * The in-game panel the controls' long press and the pad's gesture open, as wide as its size
     * choice: the tabs of arr_panel_tabs over the rows of one tab.
     */
    private void panel() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        panelTab(box, 0);
        Ui.sheet(this, Tx.s(R.string.game_panel), box)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(Tx.s(R.string.game_stop_the_game_2), (d, w) -> finish())
                .show().getWindow()
                .setLayout(getResources().getDisplayMetrics().widthPixels * (2 + Prefs.panelSize(this)) / 4, -2);
    }

    /**
     * Fills the panel with the shader layer's line, the tab strip and one tab's rows, texts at the
     * panel's text size. The rows change the running game at once and keep the game's own values,
     * as the game page does:
     * Picture (window, upscaler), Speed (frame rate cap, hold 60, full speed, dynamic resolution,
     * frame generation), Controls (on-screen controls, pads, cheats), Overlay.
     */
    private void panelTab(LinearLayout box, int tab) {
        box.removeAllViews();
        box.addView(Ui.small(this, Tx.s(R.string.game_the_game_runs_on_behind)));
        // The shader layer's line: built, waiting and what holds it back, or why it is off.
        boolean watched = layer != null;
        box.addView(Ui.small(this, LayerStatus.panelLine(watched,
                Pack.libraryOf(new File(packDir)) != null, watched ? layer.built() : 0,
                watched ? layer.pending() : 0, watched ? layer.pausedReason() : null,
                watched && layer.gaveUp())));
        box.addView(Ui.tabs(this, Tx.arr(R.array.arr_panel_tabs), tab, t -> panelTab(box, t)));
        Profile lp = Profile.of(titleId);
        if (tab == 0) {
            String[] windows = lp == null ? null : lp.renderCfg() ? lp.renderOutputs()
                    : lp.modes() != null ? lp.modes() : lp.hasResolution() ? Prefs.WINDOWS : null;
            if (windows != null) {
                String[] names = new String[windows.length];
                for (int i = 0; i < names.length; i++) {
                    names[i] = lp.windowLabel(windows[i], Prefs.windowName(windows[i], false));
                }
                choice(box, Tx.s(R.string.game_window), names,
                        Arrays.asList(windows).indexOf(Prefs.startWindow(this, titleId)), i -> {
                            // As on the game page, a chosen window makes a preset game's choice
                            // its own.
                            if (!ResPresets.presets(lp).isEmpty()) Prefs.resPreset(this, titleId, "advanced");
                            Prefs.gameWindow(this, titleId, windows[i]);
                        });
            }
            if (GameUpscaler.shown(this, titleId)) {
                GameUpscaler.rows(this, titleId, box);
                if (Prefs.dlssGame(titleId)) GameUpscaler.screenRows(this, titleId, box);
            }
        } else if (tab == 1) {
            boolean pace = Prefs.limited(titleId) || Prefs.ownRateCaps(this, titleId);
            // The app's caps come after the game's own rate (-1), as on the game page.
            int[] caps = pace ? Prefs.paceCaps(this, titleId)
                    : IntStream.concat(IntStream.of(-1), Arrays.stream(Prefs.FPS_CAPS)).toArray();
            String[] names = new String[caps.length];
            for (int i = 0; i < caps.length; i++) {
                names[i] = pace ? Prefs.paceLabel(titleId, caps[i]) : MainActivity.capLabel(caps[i]);
            }
            int cap = pace ? Prefs.paceCap(this, titleId) : Prefs.fpsCap(this, titleId);
            choice(box, Tx.s(R.string.common_frame_rate_cap), names,
                    Arrays.stream(caps).boxed().toList().indexOf(cap), i -> Prefs.fpsCap(this, titleId, caps[i]));
            String now = Native.fpsCapStatus();
            if (now != null && !now.isEmpty()) box.addView(Ui.small(this, Tx.s(R.string.game_now_status, now)));
            if (Prefs.steps(titleId)) {
                box.addView(new Ui.Setting(this, "\uD83C\uDFAF", Tx.s(R.string.game_hold_60_fps), null)
                        .toggle(this, Prefs.hold60(this, titleId), (x, on) -> {
                            Prefs.hold60(this, titleId, on);
                            push();
                        }).view);
            }
            if (Prefs.fullSpeed(titleId)) {
                box.addView(new Ui.Setting(this, "\uD83C\uDFC3", Tx.s(R.string.game_full_game_speed), null)
                        .toggle(this, Prefs.decouple(this, titleId), (x, on) -> {
                            Prefs.decouple(this, titleId, on);
                            push();
                        }).view);
            }
            if (Prefs.drsGame(titleId)) {
                choice(box, Tx.s(R.string.common_dynamic_resolution), Prefs.DRS_NAMES,
                        Prefs.drs(this, titleId), i -> Prefs.drs(this, titleId, i));
            }
            Lsfg.rows(this, box, Native.frameGenStatus(), () -> Lsfg.push(this));
        } else if (tab == 2) {
            box.addView(Ui.section(this, Tx.s(R.string.common_on_screen_controls)));
            controls.controlRows(this, box);
            controls.positionRows(this, box);
            // The pads and their players; a tap makes a pad Player 1, now and in later games.
            box.addView(Ui.section(this, Tx.s(R.string.game_controllers)));
            int n = 0;
            for (int id : InputDevice.getDeviceIds()) {
                InputDevice pad = InputDevice.getDevice(id);
                if (pad == null || (pad.getSources() & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD) continue;
                int player = Native.devicePlayer(id);
                box.addView(new Ui.Setting(this, "\uD83C\uDFAE", pad.getName(), v -> {
                    Prefs.padFirst(this, pad.getDescriptor());
                    Native.deviceFirst(id, pad.getName());
                    panelTab(box, tab);
                }).value(player < 0 ? null : player == 0 ? Tx.s(R.string.game_player_1)
                        : Tx.s(R.string.game_player_n, player + 1)).view);
                n++;
            }
            if (n == 0) box.addView(Ui.small(this, Tx.s(R.string.game_no_gamepad)));
            if (Prefs.cheats(this, titleId)) {
                box.addView(Ui.section(this, Tx.s(R.string.cheats_title)));
                box.addView(Ui.small(this, Tx.s(R.string.cheats_caution)));
                Set<String> on = Prefs.cheatsOn(this, titleId);
                cheats().forEach((cheat, code) -> box.addView(new Ui.Setting(this, "\uD83E\uDDEA", cheat, null)
                        .toggle(this, on.contains(cheat), (x, b) -> {
                            Prefs.cheatOn(this, titleId, cheat, b);
                            Native.cheatSet(code, b);
                        }).view));
            }
        } else {
            String line = overlay.pipelineDetails();
            Overlay.rows(this, box, line == null ? null : " \u00B7 " + line);
        }
        scale(box, PANEL_TEXT[Prefs.panelText(this)]);
    }

    /** A titled choice in the panel: a pick is kept through store and reaches the game at once. */
    private void choice(LinearLayout box, String title, String[] names, int checked, IntConsumer store) {
        box.addView(Ui.section(this, title));
        RadioGroup group = new RadioGroup(this);
        for (int i = 0; i < names.length; i++) {
            RadioButton b = new RadioButton(this);
            b.setText(names[i]);
            b.setId(5000 + i);
            group.addView(b);
            b.setChecked(i == checked);
        }
        group.setOnCheckedChangeListener((g, id) -> {
            store.accept(id - 5000);
            push();
        });
        box.addView(group);
    }

    /** Scales every text under v by the factor. */
    private static void scale(View v, float by) {
        if (v instanceof TextView t) t.setTextSize(TypedValue.COMPLEX_UNIT_PX, t.getTextSize() * by);
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) scale(g.getChildAt(i), by);
        }
    }

    /**
     * Pad buttons go through the game's button mapping; other keys go to the host as they are.
     * The pad's Home, or − and + held together, open the panel as the game's choice allows.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (controls == null || running == null) return super.dispatchKeyEvent(event);
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_MODE && padOpen <= 1) {
            if (down && event.getRepeatCount() == 0) panel();
            return true;
        }
        int source = PadMap.sourceOfKey(event.getKeyCode());
        InputDevice device = event.getDevice();
        if (source >= 0 && device != null && (device.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
            int target = map(device).target[source];
            if (target != PadMap.NONE) {
                buttons = down ? buttons | 1 << target : buttons & ~(1 << target);
                // The panel takes the pad's keys from here, so the game sees every button let go.
                boolean open = (buttons & MINUS_PLUS) == MINUS_PLUS && (padOpen == 1 || padOpen == 2);
                if (open) buttons = 0;
                Native.ctrlButton(buttons);
                if (open) panel();
                return true;
            }
        }
        if (event.getAction() != KeyEvent.ACTION_MULTIPLE
                && Native.key(event.getKeyCode(), event.getMetaState(), down)) return true;
        return super.dispatchKeyEvent(event);
    }

    /** The game's mapping for this pad's labels: the chosen Xbox layout, the Thor's, or Switch. */
    private PadMap map(InputDevice device) {
        int layout = Prefs.xboxButtons(this, titleId) == 2 ? 2 : usesThorLabels(device) ? 1 : 0;
        if (maps[layout] == null) maps[layout] = PadMap.parse(Prefs.padMap(this, titleId), layout);
        return maps[layout];
    }

    /** Sticks, triggers and the hat of a pad, with the device that moved them. */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (controls != null && running != null
                && (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                && event.getAction() == MotionEvent.ACTION_MOVE) {
            float[] values = {
                    event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y),
                    event.getAxisValue(MotionEvent.AXIS_Z), event.getAxisValue(MotionEvent.AXIS_RZ),
                    event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                    event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                    event.getAxisValue(MotionEvent.AXIS_HAT_X),
                    event.getAxisValue(MotionEvent.AXIS_HAT_Y)};
            if (Native.axes(event.getSource(), new int[] {event.getDeviceId()}, values)) return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    protected void onDestroy() {
        ui.removeCallbacksAndMessages(null);
        if (controls != null) {
            UserPicker.gone(this);
            getSystemService(InputManager.class).unregisterInputDeviceListener(pads);
            ThorLowerScreen.release(this);
            if (lsfgStop != null) lsfgStop.run();
            if (layer != null) layer.stop();
            AudioManager audio = getSystemService(AudioManager.class);
            if (focusRequest != null) audio.abandonAudioFocusRequest(focusRequest);
            if (modeListener != null) audio.removeOnModeChangedListener(modeListener);
            audio.unregisterAudioDeviceCallback(route);
        }
        super.onDestroy();
        if (!isFinishing() || controls == null) return;
        // The game ends with its process: the host cannot load another title in it.
        Companion.finish();
        if (lease != null) lease.close();
        Native.stopping();
        GameReturn.homeInRecents(this, true);
        Process.killProcess(Process.myPid());
    }
}
