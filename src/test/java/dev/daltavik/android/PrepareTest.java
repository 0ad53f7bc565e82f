/*
 * Runs Prepare end to end: each test builds a folder dump with two shader files and saves a Job.
 * run() starts PackService with ACTION_START and the job's path, then follows the MSG_STATE
 * bundles sent to a registered Messenger until one reports the worker no longer alive.
 * GpuPrepareService is bound in-process through GpuProcess, which turns the service's killProcess
 * into binder deaths. ThermalPowerManager lets PackService add its thermal listener. The last
 * tests check the progress parser, heat policy, output reruns, zip staging and save locks
 * directly.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

/**
 * Prepare as the app runs it: PackService started with ACTION_START and a job file, followed
 * through its Messenger, on a dump built here, with the packer engine's stand-in running the
 * stand-in packer tree.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrepareTest.ThermalPowerManager.class)
public class PrepareTest {
    private static final String TITLE = TestDumps.T;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = NxApp.app;
    private File dump;
    /**
     * Kept so a test can reach the service's cache lock after the GPU pass.
     */
    private GpuPrepareService gpu;

    @Before
    public void dump() throws IOException {
        dump = dump(tmp.newFolder("games"));
        // The GPU pass binds GpuPrepareService: it runs here, its "process" ends when it kills it.
        gpu = Robolectric.buildService(GpuPrepareService.class).create().get();
        // Binding to GpuPrepareService returns a GpuProcess wrapping the service's own binder, so
        // calls run in this process while death notices stay under the test's control.
        shadowOf((Application) app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GpuPrepareService.class), new GpuProcess(gpu.onBind(null)));
    }

    /** TestDumps' folder dump with two shaders (SPIR-V, *.spv) in its romfs. */
    static File dump(File parent) throws IOException {
        File dump = TestDumps.folder(new File(parent, "Test Game"), 7);
        // Both shaders start with the same header; the failing-step test rewrites b with header 0.
        shader(dump, "a", 0x07230203);
        shader(dump, "b", 0x07230203);
        return dump;
    }

    private static void shader(File dump, String name, int magic) throws IOException {
        // The magic int comes first, then the name's ASCII bytes, so a and b differ past the
        // header.
        TestDumps.write(new File(dump, "base/romfs/shaders/" + name + ".spv"),
                TestDumps.le(16).putInt(magic).put(name.getBytes(StandardCharsets.US_ASCII)).array());
    }

    /** A saved job for the dump, as the Prepare page makes it. */
    private Job job() throws Exception {
        DumpCheck.Result r = DumpCheck.check(dump, false, false);
        assertNull(r.error, r.error);
        Job job = Job.create(r, AppStorage.pack(app, dump, r.titleId));
        // PackService is handed only this file's path through EXTRA_JOB, so the job has to be on
        // disk before the start.
        job.save();
        return job;
    }

    /** Starts PackService on the job, follows MSG_STATE until the worker ends; the last state. */
    private JSONObject run(ServiceController<PackService> service, Job job, Intent also)
            throws Exception {
        Intent start = new Intent(app, PackService.class).setAction(PackService.ACTION_START)
                .putExtra(PackService.EXTRA_JOB, job.file.getPath());
        // startCommand calls onStartCommand at once, so an also intent such as a pause follows the
        // start as start id 2 before the main looper runs.
        service.withIntent(start).startCommand(0, 1);
        if (also != null)
            service.withIntent(also).startCommand(0, 2);
        List<Bundle> states = new ArrayList<>();
        Message register = Message.obtain(null, PackService.MSG_REGISTER);
        // Replies are handled on the main looper, so states only grows while the loop below idles
        // it; each bundle carries "alive" and the job as JSON under EXTRA_JOB.
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> {
            states.add(m.getData());
            return true;
        }));
        new Messenger(service.get().onBind(start)).send(register);
        // Polls for up to 120 seconds: idle the main looper to deliver replies, settle a killed
        // GPU process, and return once the latest state is no longer alive; each pass sleeps 20 ms
        // so worker threads can move.
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            GpuProcess.ended();
            if (!states.isEmpty() && !states.get(states.size() - 1).getBoolean("alive"))
                return new JSONObject(states.get(states.size() - 1).getString(PackService.EXTRA_JOB));
            Thread.sleep(20);
        }
        throw new AssertionError("the job did not end: " + Job.read(job.file).json());
    }

    private JSONObject run(Job job) throws Exception {
        return run(Robolectric.buildService(PackService.class).create(), job, null);
    }

    @Test
    public void fullPrepareRunsEveryStepAndTheGpuPass() throws Exception {
        // An add-on file written before the check gives the dump one DLC folder, which later shows
        // as the pack's aoc entry at index 1.
        TestDumps.write(new File(dump, "dlc/0100000000011001/65536/romfs/a.bin"), new byte[1]);
        Job job = job();
        JSONObject end = run(job);
        assertEquals(end.toString(), "done", end.getString("state"));
        for (String step : Job.STEPS)
            assertEquals(step, "done", end.getJSONObject("steps").getJSONObject(step).getString("state"));
        assertTrue(end.optBoolean("gpu_complete"));
        assertTrue(Job.read(job.file).gpuCompleteFor(RuntimeEnvironment.getApplication()));
        assertNull(Pack.libraryProblem(job.pack(), TITLE));
        assertTrue(new File(job.dir(), "logs/shaders.log").isFile());
        // The dump's add-on folder is the pack's aoc row the start links.
        assertEquals("dlc/0100000000011001/65536", Pack.read(job.pack()).aoc.get(1));
    }

    @Test
    public void aPreparedGameWithAnActiveCompanionGetsMainOrigBinAtPlay() throws Exception {
        Job job = job();
        assertEquals("done", run(job).getString("state"));
        // The GPU pass's process has ended, and with it its lock on the build's cache.
        java.lang.reflect.Field held = GpuPrepareService.class.getDeclaredField("cacheLock");
        held.setAccessible(true);
        ((SaveStore.Lock) held.get(gpu)).close();
        String uuid = "0e0e0e0e-0e0e-0e0e-0e0e-0e0e0e0e0e0e";
        File companion = new File(CompanionFile.root(app), TITLE);
        // A versioned folder with a manifest, plus a current file naming version 1 and that uuid,
        // makes this companion the active one for the title.
        TestDumps.write(new File(companion, "v-1/" + uuid + "/dualscreen/manifest.json"), "{}".getBytes());
        TestDumps.write(new File(companion, "current"), ("1/" + uuid).getBytes());
        // Activities get their own display context, as on a phone.
        System.setProperty("robolectric.createActivityContexts", "true");
        try {
            Robolectric.buildActivity(GameActivity.class, new Intent(app, GameActivity.class)
                    .putExtra("title_id", TITLE).putExtra("name", "Test Game").putExtra("game", dump.getPath())
                    .putExtra("pack", job.pack().getPath())).setup();
        } finally {
            System.clearProperty("robolectric.createActivityContexts");
        }
        File orig = new File(job.pack(), "main.orig.bin");
        // main.orig.bin may appear after setup returns, so the test polls for up to about 5
        // seconds (500 × 10 ms).
        for (int i = 0; i < 500 && !orig.isFile(); i++) Thread.sleep(10);
        // Without mods the pack's code is the game's: no runs, so an empty file.
        assertTrue(orig.isFile());
        assertEquals(0, orig.length());
    }

    @Test
    public void pauseStopsTheJobAndResumeFinishesIt() throws Exception {
        Job job = job();
        ServiceController<PackService> service = Robolectric.buildService(PackService.class).create();
        // The pause goes in as the second start command on the same controller, right after the
        // start.
        JSONObject paused = run(service, job, new Intent(app, PackService.class)
                .setAction(PackService.ACTION_PAUSE).putExtra(PackService.EXTRA_FROM, "test"));
        assertEquals(paused.toString(), "paused", paused.getString("state"));
        assertEquals("user", paused.getString("reason"));
        // Starting the same service again with the saved job resumes it; run() registers anew with
        // a fresh states list.
        JSONObject end = run(service, job, null);
        assertEquals(end.toString(), "done", end.getString("state"));
    }

    @Test
    public void aFailingStepEndsFailedWithItsFix() throws Exception {
        // Replacing b with a zero header makes step 2, the shader step, report one damaged file.
        shader(dump, "b", 0);
        JSONObject end = run(job());
        assertEquals(end.toString(), "failed", end.getString("state"));
        // The failed state names "anyway" as the remedy, and the error text is exactly what
        // PrepareText.toolStopped builds for step 2 from the tool's [RED] line.
        assertEquals("anyway", end.getString("fix"));
        assertEquals(PrepareText.toolStopped(Job.stepText(2), 2,
                "[RED] 1 shader file(s) of the dump are damaged: shaders/b.spv", "").text,
                end.getString("error"));
    }

    @Test
    public void aRefusedStepSaysWhyInOneSentence() throws Exception {
        DumpCheck.Result r = DumpCheck.check(dump, false, false);
        // With the extra true argument the run stops with the imported-full-required string as its
        // whole error.
        Job job = Job.create(r, AppStorage.pack(app, dump, r.titleId), true);
        job.save();
        JSONObject end = run(job);
        assertEquals(end.toString(), "failed", end.getString("state"));
        assertEquals(Tx.s(R.string.prepare_imported_full_required), end.getString("error"));
    }

    @Test
    public void modBuildFinishes() throws Exception {
        Job job = job();
        assertEquals("done", run(job).getString("state"));
        Game game = new Game(TITLE, "Test Game", dump.getPath(), job.pack().getPath());
        File mod = new File(Mods.root(app.getFilesDir(), TITLE), "Faster/exefs");
        TestDumps.write(new File(mod, "main"), Files.readAllBytes(new File(dump, "base/exefs/main").toPath()));
        ModsUi.ModVariant variant = new ModsUi.ModVariant(app, game, Pack.read(job.pack()),
                ModsUi.ModVariant.enabled(app, game));
        ServiceController<Job.ModBuildService> build = Robolectric.buildService(
                Job.ModBuildService.class, Job.ModBuildService.intent(app, game, variant)).create();
        build.startCommand(0, 1);
        File modded = AppStorage.moddedPack(app, game);
        // The build counts as done once the selection file appears in the modded pack, waited for
        // up to 60 seconds, before the main looper is idled.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end
                && !new File(modded, "selection").isFile(); )
            Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(variant.selection, new String(Files.readAllBytes(
                new File(modded, "selection").toPath()), StandardCharsets.US_ASCII));
        assertEquals(TITLE, Pack.read(modded).titleId);
    }

    @Test
    public void aPackGoesToAZipAndBack() throws Exception {
        Job job = job();
        assertEquals("done", run(job).getString("state"));
        File zip = PackZip.export(job.pack(), tmp.newFolder("out"));
        Pack staged = PackZip.stage(zip, AppStorage.packs(app), TITLE);
        assertNull(PackCheck.blocking(app, staged, dump));
        File live = AppStorage.pack(app, dump, TITLE);
        PackZip.swapIn(staged.dir, live);
        assertEquals(TITLE, Pack.read(live).titleId);
        assertNull(Pack.libraryProblem(live, TITLE));
        // The same zip is refused when staged under another title id, with a message naming
        // another game.
        IOException refused = assertThrows(IOException.class,
                () -> PackZip.stage(zip, AppStorage.packs(app), "0100FFFF00000000"));
        assertTrue(refused.getMessage(), refused.getMessage().contains("another game"));
    }

    @Test
    public void missingOutputsRerunOnlyWhileTheirUserStillHasToRun() {
        // Output 1 is not kept and its only user is step 4, while output 3 is kept; redo[1] is
        // true when the first array marks 4 false and false once all five are true.
        int[][] uses = {null, {4}, null, {4}, null};
        boolean[] kept = {true, false, true, true, true};
        assertTrue(Outputs.redo(new boolean[] {true, true, true, true, false}, kept, uses)[1]);
        assertFalse(Outputs.redo(new boolean[] {true, true, true, true, true}, kept, uses)[1]);
    }

    @Test
    public void aCriticalHeatPausesTheJobUntilTheUserGoesOnAnyway() {
        // At CRITICAL with no earlier reason the policy pauses for thermal; once paused for
        // thermal, the fifth argument true clears it, and SEVERE here gives no reason.
        assertEquals("thermal", PackPolicy.reason(80, false, PackPolicy.CRITICAL, null, false, false));
        assertNull(PackPolicy.reason(80, false, PackPolicy.CRITICAL, "thermal", true, false));
        assertNull(PackPolicy.reason(80, false, PackPolicy.SEVERE, null, false, false));
    }

    @Test
    public void toolLinesBecomeProgressNotesAndStopReasons() {
        // A progress line splits into kind, done, total and detail; a stage line is not progress
        // and parses to null.
        PrepareProgress.Line line = PrepareProgress.parse("progress: translate 12/40 main");
        assertEquals("translate 12 40 main", line.kind + " " + line.done + " " + line.total + " " + line.detail);
        assertNull(PrepareProgress.parse("stage: rewriting main"));
        PrepareProgress.Line copy = PrepareProgress.pack("copying 3/9 tasks");
        assertEquals("pack-tasks copy 3", copy.kind + " " + copy.detail + " " + copy.done);
        assertEquals("subsdk2", PrepareProgress.module("rewriting subsdk2"));
        PrepareText.StopReason stop = new PrepareText.StopReason();
        // Only the [RED] line sets a stop reason; from "12 of 4500 shaders are missing" the two
        // counts come back as 12 and 4500.
        assertFalse(stop.line("Traceback"));
        assertTrue(stop.line("[RED] 12 of 4500 shaders are missing"));
        assertArrayEquals(new long[] {12, 4500}, PrepareText.missingShaders(stop.reason));
        assertEquals("update", PrepareText.toolStopped("x", 1, "[RED] translator of another tool version", "").fix);
    }

    @Test
    public void aZipCannotWriteOutsideItsStagingFolderAndAHalfSwapIsSettled() throws Exception {
        File zip = tmp.newFile("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            // An entry named ../escaped would land outside the staging folder; stage has to throw
            // and leave packs empty.
            out.putNextEntry(new ZipEntry("../escaped"));
            out.closeEntry();
        }
        File packs = tmp.newFolder("packs");
        assertThrows(IOException.class, () -> PackZip.stage(zip, packs, TITLE));
        assertEquals(0, packs.list().length);
        // Only the .old folder is left, as after a swap stopped halfway; recover leaves the pack
        // folder in place and the .old name gone.
        File pack = new File(packs, TITLE), old = new File(packs, TITLE + ".old");
        assertTrue(old.mkdirs());
        PackZip.recover(pack);
        assertTrue(pack.isDirectory() && !old.exists());
        // While one lock is held a second tryLock returns null and inUse reports true;
        // try-with-resources releases it at the end.
        try (SaveStore.Lock held = SaveStore.tryLock(new File(packs, "lock"))) {
            assertNotNull(held);
            assertNull(SaveStore.tryLock(new File(packs, "lock")));
            assertTrue(SaveStore.inUse(new File(packs, "lock")));
        }
    }

    /**
     * The bound service's process: GpuPrepareService ends it with Process.killProcess, which the
     * test sees and turns into the binder's death, as Android would.
     */
    static final class GpuProcess extends Binder {
        /**
         * Shared by all GpuProcess instances and guarded by its own monitor, as callers of
         * linkToDeath and ended() need not share a thread.
         */
        private static final List<DeathRecipient> linked = new ArrayList<>();
        private final IBinder service;

        GpuProcess(IBinder service) {
            this.service = service;
        }

        @Override public void linkToDeath(DeathRecipient recipient, int flags) {
            synchronized (linked) { linked.add(recipient); }
        }

        /**
         * Every transaction passes to the service's own binder, so the client talks to
         * GpuPrepareService unchanged.
         */
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            return service.transact(code, data, reply, flags);
        }

        /**
         * Acts only once Process.killProcess has been recorded for this pid: the kill is cleared
         * so it fires once, the list is copied and emptied under the lock, and each recipient is
         * told outside it.
         */
        static void ended() {
            if (!ShadowProcess.wasKilled(android.os.Process.myPid()))
                return;
            ShadowProcess.clearKilledProcesses();
            List<DeathRecipient> dead;
            synchronized (linked) { dead = new ArrayList<>(linked); linked.clear(); }
            for (DeathRecipient r : dead) r.binderDied();
        }
    }

    /** Robolectric's PowerManager lacks the executor form of the thermal listener PackService adds. */
    @Implements(PowerManager.class)
    public static class ThermalPowerManager extends ShadowPowerManager {
        /**
         * The executor is ignored and the listener registered through the shadow's plain form, so
         * PackService's call succeeds.
         */
        @Implementation
        protected void addThermalStatusListener(Executor executor,
                PowerManager.OnThermalStatusChangedListener listener) {
            addThermalStatusListener(listener);
        }
    }
}
