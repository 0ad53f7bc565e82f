/*
 * Runs GameActivity under Robolectric for the test title, with a dump and pack built in setUp, and
 * reads the host's start log to see which args and env values each setting produces. The tests
 * cover starting from home and from shortcuts, the pad's panel, the refusal of a second title or a
 * gone dump, the launcher's way back, the lower-display page, the bundled drivers at app start and
 * add-on linking. settle() steps the main looper until the run record exists or a dialog is up, so
 * each check runs after the start has happened or been refused. Because one process holds one
 * title's host, setUp clears GameActivity's static running field before every test.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Process;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** The game screen on the host's stand-in: play, Back and exit, refusals, the way back, the lower screen, the panel. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Both are set anew in setUp; every test plays this one title.
     */
    private String title;
    private Game game;

    @Before
    public void setUp() throws Exception {
        // Home's background animates frame after frame; the tests step the looper instead.
        ShadowChoreographer.setPaused(true);
        // Activities get their own display context, as on a phone.
        System.setProperty("robolectric.createActivityContexts", "true");
        // All-files access, as the user gave it, and a pid of the game process.
        ShadowEnvironment.addExternalDir("storage");
        // The pid the run record will hold, and the one whose kill the first test checks.
        ShadowProcess.setPid(4321);
        // The package owns this uid and the all-files app op is allowed, so the start's
        // storage-access check passes without a prompt.
        shadowOf(NxApp.app.getPackageManager()).setPackagesForUid(Process.myUid(), NxApp.app.getPackageName());
        shadowOf(NxApp.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), NxApp.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Every test plays the team's test title: one process holds one host.
        title = ShaderLibsTest.TITLE;
        // Dump and pack live under the app's files folder, and their paths reach the host as game
        // and pack.
        File dump = new File(NxApp.app.getFilesDir(), "dumps/Game");
        File pack = new File(NxApp.app.getFilesDir(), "packs/Game");
        byte[] main = TestDumps.nso(0);
        // The 32 bytes from offset 0x40 of the module are set from MAIN written twice, read two
        // hex digits per byte, so MAIN must have at least 32 hex digits.
        for (int i = 0; i < 32; i++)
            main[0x40 + i] = (byte) Integer.parseInt((ShaderLibsTest.MAIN + ShaderLibsTest.MAIN).substring(2 * i, 2 * i + 2), 16);
        TestDumps.write(new File(dump, "base/exefs/main"), main);
        TestDumps.write(new File(dump, "base/exefs/main.npdm"), TestDumps.npdm(title));
        TestDumps.write(new File(dump, "base/romfs/data.bin"), new byte[16]);
        pack.mkdirs();
        // ShaderLibsTest writes the pack from this dump, then a shader library for CHAIN with an
        // empty map, so the start finds shaders for the title.
        ShaderLibsTest.pack(pack, dump);
        ShaderLibsTest.library(new File(pack, "shaders/v-" + ShaderLibsTest.CHAIN + "/dmsh_vk.lib"),
                ShaderLibsTest.CHAIN, title, java.util.Map.of());
        game = new Game(title, "Game", dump.getPath(), pack.getPath());
        // A game started by an earlier test still counts as running in this process.
        Field running = GameActivity.class.getDeclaredField("running");
        running.setAccessible(true);
        running.set(null, null);
    }

    @After
    public void tearDown() {
        // Cleared so test classes run afterwards get the default contexts.
        System.clearProperty("robolectric.createActivityContexts");
    }

    private static Intent intent(Game g) {
        // The extras GameActivity reads: title_id, name, game (the dump folder) and pack.
        return new Intent(NxApp.app, GameActivity.class).putExtra("title_id", g.titleId)
                .putExtra("name", g.name).putExtra("game", g.gameDir).putExtra("pack", g.packDir);
    }

    /** Runs the main looper, frames included, until the game runs or a dialog came up. */
    private static void settle() throws InterruptedException {
        // At most 500 rounds, each a 10 ms sleep and 20 ms of looper time, ending early once the
        // run record exists or a dialog is showing; the final 50 ms and step let work posted by
        // that event run.
        for (int i = 0; i < 500 && ExitWatch.read(NxApp.app) == null
                && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(10);
            step();
        }
        Thread.sleep(50);
        step();
    }

    private static void step() {
        // Advances the main looper by 20 ms of its own clock, running what falls due in that span.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    private ActivityController<GameActivity> play(Intent intent) throws Exception {
        // Drops the dialogs of earlier tests so settle() does not end on one of them.
        ShadowAlertDialog.reset();
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class, intent).setup();
        settle();
        return c;
    }

    private String log() throws Exception {
        // The newest log file of the title, where the start writes its args and env lines.
        return Files.readString(LogProvider.newest(NxApp.app, title).toPath());
    }

    private static String message(AlertDialog d) {
        // The text of the dialog's standard message view.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void playFromTheGamePageStartsTheHostWithTheGamesSettings() throws Exception {
        // Stored per title, this volume must reach the start as DM_AUDIO_VOLUME=40.
        Prefs.volume(NxApp.app, title, 40);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Home only starts the activity; the started intent is then played, so it is home's own
        // intent that is checked.
        home.launch(game);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<GameActivity> c = play(started);
        GameActivity a = c.get();
        String log = log();
        assertTrue(log, log.contains("start: arg " + game.packDir));
        assertTrue(log, log.contains("start: env DM_ROMFS=" + game.gameDir + "/base/romfs"));
        assertTrue(log, log.contains("start: env DM_AUDIO_VOLUME=40"));
        assertEquals(title, a.titleId());
        View controls = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // The touch controls are the second child of the content root's first view.
        assertTrue(((ViewGroup) controls).getChildAt(1) instanceof TouchControls);
        // A second of looper time lets the overlay show a frame rate, so its text contains fps.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(a.overlayText.getText().toString(), a.overlayText.getText().toString().contains("fps"));

        // Back pauses and asks; stopping ends the game's process.
        a.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button stops the game; the activity finishes, and destroying it kills the
        // process.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        step();
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** The first view under v that shows the text. */
    private static View find(View v, String text) {
        // Depth-first search that returns the first TextView whose text equals text exactly.
        if (v instanceof TextView t && text.equals(t.getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) {
            View found = find(g.getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void thePadsHomeOpensThePanelWhoseCapReachesTheRunningGameAndStays() throws Exception {
        GameActivity a = play(intent(game)).get();
        ShadowAlertDialog.reset();
        // The pad's MODE key opens the panel as a dialog, and every tab label must be in it.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_MODE));
        View panel = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        for (String tab : Tx.arr(R.array.arr_panel_tabs)) assertNotNull(tab, find(panel, tab));
        // The second tab holds the frame-rate cap choices.
        find(panel, Tx.arr(R.array.arr_panel_tabs)[1]).performClick();
        // The game's own rate is ticked as stored, and the panel goes back to it.
        RadioButton own = (RadioButton) find(panel, MainActivity.capLabel(-1));
        assertTrue(own.isChecked());
        find(panel, MainActivity.capLabel(30)).performClick();
        // Each choice is sent to the running game, as the log shows, and stored in the title's
        // prefs.
        assertTrue(log(), log().contains("fpsCapSet 30"));
        assertEquals(30, Prefs.fpsCap(NxApp.app, title));
        own.performClick();
        assertTrue(log(), log().contains("fpsCapSet -1"));
        assertEquals(-1, Prefs.fpsCap(NxApp.app, title));
    }

    @Test
    public void thePanelShowsTheShaderLayersLine() throws Exception {
        // One shader the game asked for and the layer has not built yet.
        TestDumps.write(new File(game.packDir, "shaders/layer/req/0123456789abcdef.ctl"), new byte[0]);
        GameActivity a = play(intent(game)).get();
        // The panel is opened again on each check, because the waiting count is read when it opens
        // and may not be ready on the first try.
        UpdaterTest.until(() -> {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_MODE));
            return find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
                    "Shaders: built while playing \u00B7 1 waiting") != null;
        });
    }

    @Test
    public void aPinnedShortcutAndARecentGameShortcutStartTheGame() throws Exception {
        // Stored, so that the recent shortcut, which carries only the title id, can be turned back
        // into the full game.
        Game.put(NxApp.app, game);
        Intent pinned = Shortcuts.intent(NxApp.app, game);
        // The recent-games shortcut targets the class Shortcuts.recentActivity names.
        Intent recent = new Intent(Intent.ACTION_MAIN).setClassName(NxApp.app, Shortcuts.recentActivity(NxApp.app))
                .putExtra("title_id", title);
        Intent started = null;
        for (Intent shortcut : List.of(pinned, recent)) {
            FrontendLaunch front = Robolectric.buildActivity(FrontendLaunch.class, shortcut).setup().get();
            started = null;
            // FrontendLaunch starts the game after its own work, so it is polled for up to about 5
            // s.
            for (int i = 0; i < 500 && started == null; i++) {
                Thread.sleep(10);
                step();
                started = shadowOf(front).getNextStartedActivity();
            }
            assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
            // Both shortcuts must lead to the same dump folder as the stored game.
            assertEquals(game.gameDir, started.getStringExtra("game"));
        }
        // The intent the last shortcut produced is played, so it must really start the host.
        play(started);
        assertTrue(log().contains("start: arg " + game.packDir));
    }

    @Test
    public void aSecondTitleInTheSameProcessIsRefusedWithTheHostsText() throws Exception {
        ActivityController<GameActivity> c = play(intent(game));
        ShadowAlertDialog.reset();
        // Another title reaches the same live activity through a new intent while the first host
        // runs.
        c.newIntent(intent(new Game("0100000000001000", "Other", game.gameDir, game.packDir)));
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog())
                .endsWith("this process runs the host of " + title + ", not 0100000000001000"));
        // The refusal only shows a dialog and leaves the running game open.
        assertFalse(c.get().isFinishing());
    }

    @Test
    public void aGoneDumpIsNamed() throws Exception {
        // A dump path that does not exist; the message uses GameFile.goneText with the folder's
        // last name, Gone.
        Game gone = new Game(title, "Game", "/storage/none/Gone", game.packDir);
        ActivityController<GameActivity> c = play(intent(gone));
        assertEquals(GameFile.goneText("Gone"), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void theLauncherReturnsToTheRunningGame() throws Exception {
        play(intent(game));
        // A remembered game plus a live process named <package>:game with this pid is what the
        // launcher needs to go back.
        GameReturn.remember(NxApp.app, title, game.name, game.gameDir, game.packDir);
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(
                NxApp.app.getPackageName() + ":game", Process.myPid(), null);
        shadowOf(NxApp.app.getSystemService(ActivityManager.class)).setProcesses(List.of(p));
        // Play on a second game, which the game's process refuses, leaves the running one remembered.
        Robolectric.buildActivity(MainActivity.class).setup().get()
                .launch(new Game("0100000000001000", "Other", game.gameDir, game.packDir));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Only created: a launcher intent makes home start the running game again, carrying its
        // title and pack.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launcher).create().get();
        Intent back = shadowOf(home).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(title, back.getStringExtra("title_id"));
        assertEquals(game.packDir, back.getStringExtra("pack"));
    }

    @Test
    public void thorLowerScreenShowsTheStatsOfTheRunningGame() throws Exception {
        // The model string together with an added presentation display named Screen-2 is what
        // makes the game open its lower-screen page.
        ShadowBuild.setModel("AYN Thor");
        int id = ShadowDisplayManager.addDisplay("w480dp-h640dp", 2); // Display.TYPE_EXTERNAL
        Display lower = NxApp.app.getSystemService(DisplayManager.class).getDisplay(id);
        ShadowDisplay shadow = Shadow.extract(lower);
        shadow.setName("Screen-2");
        shadow.setFlags(Display.FLAG_PRESENTATION);
        GameActivity a = play(intent(game)).get();
        // The game starts the page for a result with activity options; building the page with
        // those options puts it on the added display.
        ShadowActivity.IntentForResult shown = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ThorLowerScreen.class.getName(), shown.intent.getComponent().getClassName());
        ThorLowerScreen page = Robolectric.buildActivity(ThorLowerScreen.class, shown.intent,
                shown.options).setup().get();
        ViewGroup stats = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The first stat line is the running game's name.
        assertEquals("Game", ((TextView) stats.getChildAt(0)).getText().toString());
        assertNotNull(page.getDisplay());
        assertEquals(id, page.getDisplay().getDisplayId());
    }

    @Test
    public void onTheThorTheAppsStartPutsTheBundledDriversInPlace() throws Exception {
        ShadowBuild.setModel("AYN Thor");
        ShadowBuild.setSystemOnChipModel("SM8550");
        // The driver node path is pointed at a temp file and restored in finally, so later tests
        // get the node they expect.
        String node = ThorProfile.kgsl;
        ThorProfile.kgsl = Files.createTempFile("kgsl", null).toString();
        try {
            ((NxApp) NxApp.app).onCreate();
            // Waits up to about 5 s for at least five drivers to be installed and none of the
            // bundled ones to be stale.
            for (int i = 0; i < 500 && (GpuDriver.installed(NxApp.app).size() < 5
                    || ThorProfile.staleBundled(NxApp.app)); i++) Thread.sleep(10);
            // The two titles the Thor names start on their bundled drivers.
            assertEquals(ThorProfile.OQ, GpuDriver.selected(NxApp.app, "0400486024DEC000").dir.getName());
            assertEquals(ThorProfile.R3, GpuDriver.selected(NxApp.app, "040077201BE50000").dir.getName());
        } finally {
            ThorProfile.kgsl = node;
        }
    }

    @Test
    public void textureDetailAndPredictPipelinesReachTheStartAndItsNote() throws Exception {
        // Texture detail 2 gives DM_VK_TEX_SOFT=1 and DM_VK_TEX_SOFT_LEVELS=2, and predict gives
        // DM_VK_PREDICT=1.
        Prefs.texDetail(NxApp.app, title, 2);
        Prefs.predictPipelines(NxApp.app, title, true);
        play(intent(game));
        String log = log();
        for (String line : new String[] {"DM_VK_PREDICT=1", "DM_VK_TEX_SOFT=1", "DM_VK_TEX_SOFT_LEVELS=2"})
            assertTrue(log, log.contains("start: env " + line + "\n"));
        // The log also notes where the value came from: the Advanced setting of this game.
        assertTrue(log, log.contains("[adv] DM_VK_TEX_SOFT_LEVELS=2 (Advanced, game)"));
    }

    @Test
    public void theGamePagesOtherValuesReachTheStartEachOnlyWhenTheGameHasOne() throws Exception {
        // The vegetation_detail flag in the profile is what lets the vegetation choice reach the
        // start as DM_FULL_VEGETATION=0.
        Files.writeString(new File(Profile.of(title).gamesDir, "profile.tsv").toPath(), "flags\tvegetation_detail\n",
                java.nio.file.StandardOpenOption.APPEND);
        Prefs.psoAsync(NxApp.app, title, false);
        Prefs.opMode(NxApp.app, title, 1);
        Prefs.gameLang(NxApp.app, title, "fr");
        LinkPlay.mode(NxApp.app, title, "host:wifi");
        Prefs.fullVegetation(NxApp.app, title, false);
        play(intent(game));
        String log = log();
        for (String line : new String[] {"DM_VK_PSO_ASYNC=0", "DM_OP_MODE=1", "DM_LANG=fr", "DM_LP_MODE=host:wifi",
                "DM_FULL_VEGETATION=0", "DM_VK_ADPF_SPAN_ANY=0"})
            assertTrue(log, log.contains("start: env " + line + "\n"));
        // Nothing set these values here, so no line for them may be written.
        assertFalse(log, log.contains("DM_GPU_TS="));
        assertFalse(log, log.contains("DM_TIME_OVERRIDE="));
    }

    @Test
    public void theAddOnsAreLinkedInTheGamesFolderThatTheHostIsToldOf() throws Exception {
        // A dlc folder with a romfs, listed in pack.tsv as add-on 1; add-on 2 points at a folder
        // that does not exist.
        File dlc = new File(game.gameDir, "dlc/0100000000011001");
        TestDumps.write(new File(dlc, "romfs/data.bin"), new byte[4]);
        Files.writeString(new File(game.packDir, "pack.tsv").toPath(), "aoc\t1\tdlc/0100000000011001\naoc\t2\tdlc/gone\n",
                java.nio.file.StandardOpenOption.APPEND);
        File aoc = new File(NxApp.app.getFilesDir(), "aoc/" + title);
        // A file 7 already in the title's add-on folder, which pack.tsv does not list, must not be
        // reported as linked.
        TestDumps.write(new File(aoc, "7"), new byte[1]);
        play(intent(game));
        String log = log();
        // The host is told of the add-on folder, add-on 1 is linked to its dlc folder, and the
        // missing dlc/gone is logged while the game still runs.
        assertTrue(log, log.contains("start: env DM_AOC_DIR=" + aoc + "\n"));
        assertTrue(log, log.contains("start: aoc 1 -> " + dlc + "\n"));
        assertFalse(log, log.contains("start: aoc 7"));
        assertTrue(log, log.contains("aoc: add-on 2: no folder dlc/gone in Game: the game runs without it"));
    }
}
