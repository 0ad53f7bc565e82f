/*
 * Keeps the whole state of one on-device Prepare in a JSON object that is mirrored to job.json.
 * The five steps run in STEPS order, and each has a state, done and total counts and a stage, so
 * next(), current() and overall() can work out where the job stands from the data alone. When all
 * steps are done, a GPU pass follows, tracked by the gpu_* flags. Every access to the data holds
 * the Job's lock, and save() writes it to disk through a temporary file. The text methods turn
 * that same data into monitor lines. ModBuildService builds a Mods layer: it makes an unsaved
 * code-only Job only to get its rewrite arguments, builds into a staging folder and swaps the
 * result in.
 */
package dev.daltavik.android;

import android.content.Intent;
import android.os.IBinder;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prepare as a file. job.json is written after each change, so the next start reads the
 * file again and goes on where the last pass stood.
 */
final class Job {
    /**
     * read() rejects a job.json whose "format" differs from this number, so a file in another
     * layout is never taken as a job.
     */
    static final int FORMAT = 2;

    /**
     * The order is the run order; next(), current(), overall() and the index constants below all
     * depend on it.
     */
    static final String[] STEPS = {"identify", "rewrite", "split", "shaders", "pack"};

    static String stepText(int step) {
        // The array is built on each call and indexed by step, so the texts must follow STEPS
        // order; a step outside 0..4 throws ArrayIndexOutOfBoundsException.
        return new String[]{Tx.s(R.string.prepare_step_checking_the_dump),
                Tx.s(R.string.prepare_step_rewriting_the_game_s_code),
                Tx.s(R.string.prepare_step_finding_the_shaders),
                Tx.s(R.string.prepare_step_translating_shaders),
                Tx.s(R.string.prepare_step_finishing_the_pack)}[step];
    }

    /**
     * Indexes into STEPS; they must match its order.
     */
    static final int REWRITE = 1, SHADERS = 3, PACK = 4;

    // The share of each step in the overall bar.
    private static final int[] WEIGHT = {1, 5, 12, 78, 4};

    /** For each step, the steps that use its output. */
    private static final int[][] USES = {
            null, {PACK}, null, {PACK}, null};
    /**
     * In overall(), the archives stage fills 90 % of a step and the archive-files stage the last
     * 10 %: archives at half gives 0.45, archive files at half gives 0.9 + 0.05 = 0.95.
     */
    private static final double ARCHIVE_SHARE = 0.9;
    /**
     * Index of the shaders step; resetChainSteps starts here, or one step earlier at split when
     * the split output is incomplete.
     */
    static final int FIRST_CHAIN_STEP = SHADERS;

    /**
     * Path of job.json; its parent folder is dir(), which holds the job's working files.
     */
    final File file;
    /**
     * Holds all job state; it is read and changed only under this object's lock.
     */
    private JSONObject data;
    /**
     * Rate history for the ETA. It is replaced whenever a step turns running and is never saved,
     * so a restart begins its estimate afresh.
     */
    private PrepareProgress.Rate rate = new PrepareProgress.Rate();
    /** Arguments of the Mods layer this pass builds. */
    private String[] modArgs = new String[0];

    /**
     * Set by ModBuildService.build; it stays empty otherwise, and the empty array makes
     * rewriteArgs choose --code-only.
     */
    String[] modArgs() {
        return modArgs;
    }

    /**
     * Private: jobs come only from create, adopt, read and of.
     */
    private Job(File file, JSONObject data) {
        this.file = file;
        this.data = data;
    }

    /** The job file in a work folder. */
    static File fileOf(File work) {
        // For work /w this is /w/ondevice/job.json, so dir() is /w/ondevice.
        return new File(new File(work, "ondevice"), "job.json");
    }

    static Job create(DumpCheck.Result r, File scratch) throws JSONException {
        // Starts a full job that includes the split and shader steps.
        return create(r, scratch, false);
    }

    /** @param codeOnly start as a code-only job, with the split and shader steps marked done */
    static Job create(DumpCheck.Result r, File scratch, boolean codeOnly) throws JSONException {
        // Every step starts pending with zero counts. The name falls back to the title id when no
        // profile is known. The "apk" object records the current tools, and apkChanged() later
        // compares against it.
        JSONObject d = new JSONObject()
                .put("format", FORMAT)
                .put("title_id", r.titleId)
                .put("name", Profile.of(r.titleId) != null ? Profile.of(r.titleId).name : r.titleId)
                .put("version", r.version)
                .put("dump", r.dump.getPath())
                .put("work", r.work.getPath())
                .put("apk", apk())
                .put("state", "pending").put("reason", "").put("error", "")
                .put("step", STEPS[0]).put("created", System.currentTimeMillis())
                .put("try_anyway", r.untested);
        // Stored only when there is a key; buildKey() returns null when "generated_build" is
        // absent.
        if (r.buildKey != null) d.put("generated_build", r.buildKey);
        // Stored only when positive; program() then reads 0 and programArgs adds no selector.
        if (r.program > 0) d.put("program", r.program);
        // The validation fake packs to scratch instead of the right folder.
        if ("fake".equals("native"))
            scratch = new File(r.work, "ondevice/fake-pack");
        // own_pack is decided before anything is written: it is true only when the folder is
        // missing or empty at creation, and ownsPack() relies on that.
        d.put("pack", scratch.getPath());
        d.put("own_pack", isNew(scratch));
        JSONObject steps = new JSONObject();
        for (String s : STEPS)
            steps.put(s, new JSONObject().put("state", "pending").put("done", 0).put("total", 0)
                    .put("stage", ""));
        d.put("steps", steps);
        // The job file lives under the dump's work folder, not inside the pack.
        Job j = new Job(fileOf(r.work), d);
        // Marks split and shaders done right away, so next() skips them.
        if (codeOnly) j.codeOnly(true);
        return j;
    }

    /**
     * A job for a pack that already exists. Steps whose output is kept are marked done; when
     * neither the code nor the shaders are redone, the job is finished at once.
     */
    static Job adopt(DumpCheck.Result r, File pack, boolean codeOnly,
                     boolean calibrated) throws JSONException {
        // create() runs first, so every step starts pending before the keep rules below mark some
        // done.
        Job j = create(r, pack);
        boolean engine = "fake".equals("native");
        // whole means neither the code nor the shaders are redone.
        boolean whole = !codeOnly && !calibrated;
        if (whole || !engine) j.data.put("pack", pack.getPath());
        for (String s : STEPS) {
            boolean chain = s.equals("split") || s.equals("shaders");
            // With codeOnly true and calibrated false, identify, split and shaders are marked done
            // while rewrite and pack stay pending. With codeOnly false and calibrated true,
            // identify and rewrite are done and split, shaders and pack stay pending.
            boolean keep = whole || s.equals("identify") || !codeOnly && s.equals("rewrite")
                    || !calibrated && chain;
            if (keep) j.stepState(s, "done");
        }
        // Kept shaders are read from the adopted pack.
        if (!calibrated && !whole && !engine)
            j.data.put("shader_cache", new File(pack, "shaders").getPath());
        // A pack without a shader library can only be rebuilt as code.
        if (!calibrated && !whole && Pack.libraryOf(pack) == null) j.codeOnly(true);
        // With nothing to redo the state is done at once; every step was marked done above, so
        // next() is -1.
        if (whole) j.data.put("state", "done");
        // The adopted path makes ownsPack() false and makes redoesCode() follow redo_code.
        j.data.put("adopted", pack.getPath());
        j.data.put("redo_code", codeOnly);
        return j;
    }

    /** @throws IOException the file is there but unreadable or from another format */
    static Job read(File file) throws IOException {
        // A missing file fails in readAllBytes with an IOException, which reaches the caller
        // unchanged.
        try {
            JSONObject d = new JSONObject(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8));
            // optInt gives 0 when the key is absent, so a file without a format is rejected too.
            if (d.optInt("format") != FORMAT)
                throw new IOException(file + ": job format " + d.optInt("format")
                        + ", this app writes " + FORMAT);
            return new Job(file, d);
        } catch (JSONException e) {
            // A parse error is passed on as an IOException, so callers deal with a single failure
            // type.
            throw new IOException(file + ": " + e.getMessage());
        }
    }

    /**
     * Unlike read(), there is no format check, and malformed JSON gives null instead of an
     * exception.
     */
    static Job of(File file, String json) {
        try {
            return new Job(file, new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /** The tools the pack was built with. */
    static JSONObject apk() {
        // These values are fixed in the code. apkChanged() compares all of them except
        // version_code.
        try {
            return new JSONObject()
                    .put("engine", "native").put("dmsh_chain", "4be777c4d7a5")
                    .put("dmsh_vk_chain", "ffef6249a256")
                    .put("xlate_source", "7316b83422981976")
                    .put("version_code", 399);
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /**
     * A true result means the stored tools differ from apk() in engine, either chain or the
     * translator source.
     */
    synchronized boolean apkChanged() {
        // A code-only job keeps no shaders, so a change of the shader tools does not touch it.
        if (codeOnly()) return false;
        JSONObject was = data.optJSONObject("apk"), now = apk();
        // A job without a recorded "apk" counts as changed.
        if (was == null) return true;
        for (String k : new String[]{"engine", "dmsh_chain", "dmsh_vk_chain", "xlate_source"})
            if (!now.optString(k).equals(was.optString(k))) return true;
        return false;
    }

    /**
     * Whether a finished job differs from the current tools only in the vk chain and the
     * pack's kept library already belongs to the current one.
     */
    synchronized boolean keptLibrarySettles() {
        // Only a finished job that is not code-only qualifies; next() is -1 only when every step
        // is done.
        if (codeOnly() || next() >= 0) return false;
        JSONObject was = data.optJSONObject("apk"), now = apk();
        // The vk chain must differ while the other three tool keys match; then the pack's kept
        // library decides.
        if (was == null || now.optString("dmsh_vk_chain").equals(was.optString("dmsh_vk_chain")))
            return false;
        for (String k : new String[]{"engine", "dmsh_chain", "xlate_source"})
            if (!now.optString(k).equals(was.optString(k))) return false;
        return ShaderLibs.keptFor(pack(), titleId(), "ffef6249a256");
    }

    /** Takes the current tools into a job whose kept library settles. Returns the old vk
     *  chain, or null when nothing settled. */
    String settleKeptChain() {
        // The check and the update share one lock, so the data cannot change between them;
        // afterwards apkChanged() is false and kept_from holds the old chain.
        synchronized (this) {
            if (!keptLibrarySettles()) return null;
            String was = null;
            try {
                was = data.optJSONObject("apk").optString("dmsh_vk_chain");
                data.put("apk", apk()).put("kept_from", was);
            } catch (JSONException e) { throw new IllegalStateException(e); }
            return was;
        }
    }

    /**
     * Whether the kept library of a job past the split was written for the current vk chain
     * after this job was created, and the published pack is whole.
     */
    boolean keptLibraryEndsReset() {
        // The lock covers only the job's own fields; the file checks below run without it, and
        // pack() and titleId() take it again on their own.
        int n;
        synchronized (this) {
            n = next();
            if (codeOnly() || apkChanged() || n < SHADERS) return false;
        }
        // The keep file must be newer than the job's creation time, so a library kept from before
        // this job does not count.
        File keep = new File(pack(), "shaders/v-ffef6249a256/sampled-keep.json");
        return keep.isFile() && keep.lastModified() > created()
                && ShaderLibs.keptFor(pack(), titleId(), "ffef6249a256") && publishedPack();
    }

    /** Marks every step from the first unfinished one on as done. */
    synchronized void endWithKeptLibrary() {
        // When all steps are done next() is -1, and the max turns that into 0, so the loop covers
        // every step.
        for (int i = Math.max(next(), 0); i < STEPS.length; i++) stepState(STEPS[i], "done");
    }

    /** Sets the shader chain back to pending after a tool change. The split is redone only
     *  when its output is incomplete. */
    synchronized void resetChainSteps() throws JSONException {
        // Clearing the GPU flags means the GPU pass runs again once the chain is rebuilt.
        data.remove("gpu_complete");
        data.remove("gpu_recheck");
        // A code-only job has no shader chain, so it only takes in the new tools.
        if (codeOnly()) { data.put("apk", apk()); return; }
        // A complete split output lets the reset start at shaders (3); otherwise it starts at
        // split (2). Steps are replaced directly, without stepState, which is why the GPU flags
        // are cleared above.
        boolean split = Outputs.complete(new File(dir(), "split"));
        for (int s = split ? FIRST_CHAIN_STEP : FIRST_CHAIN_STEP - 1; s < STEPS.length; s++)
            data.getJSONObject("steps").put(STEPS[s], new JSONObject()
                    .put("state", "pending").put("done", 0).put("total", 0).put("stage", ""));
        // Without shader_cache, shaderCache() falls back to dir()/lib.
        data.remove("shader_cache");
        data.put("apk", apk());
        // A finished job becomes paused with reason "apk", and reasonText shows that the shaders
        // are translated again.
        if ("done".equals(state())) data.put("state", "paused").put("reason", "apk");
    }

    /** Writes through a temporary file, so a crash mid-write keeps the last stable state. */
    synchronized void save() throws IOException {
        // Stamps every save; updated() reads this value.
        try { data.put("updated", System.currentTimeMillis()); }
        catch (JSONException e) { throw new IOException(e); }
        File dir = file.getParentFile();
        // mkdirs can fail or race; the isDirectory check comes first, so a folder that already
        // exists is not an error.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot make " + dir);
        File tmp = new File(dir, file.getName() + ".tmp");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
            // toString(1) writes the JSON indented by one space per level.
            out.write(data.toString(1).getBytes(StandardCharsets.UTF_8));
            // The bytes are synced before the rename, so the rename can never expose a file that
            // is only partly written.
            out.getFD().sync();
        } catch (JSONException e) { throw new IOException(e); }
        // The rename replaces the old job.json in one step; if the file system cannot move
        // atomically, Files.move throws and the old file stays.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    }

    synchronized String json() { return data.toString(); }

    /**
     * The getters below read under the lock; a missing key gives an empty string or 0.
     */
    synchronized String state() { return data.optString("state"); }
    synchronized String reason() { return data.optString("reason"); }
    synchronized String error() { return data.optString("error"); }
    synchronized String name() { return data.optString("name"); }
    synchronized String titleId() { return data.optString("title_id"); }
    synchronized long version() { return data.optLong("version"); }
    synchronized long updated() { return data.optLong("updated"); }
    synchronized long created() { return data.optLong("created"); }
    synchronized java.io.File dump() { return new java.io.File(data.optString("dump")); }
    synchronized java.io.File work() { return new java.io.File(data.optString("work")); }
    synchronized java.io.File pack() { return new java.io.File(data.optString("pack")); }
    synchronized int program() { return data.optInt("program"); }

    /** the command's own arguments, with the pack's Program selector appended when there is one */
    String[] programArgs(String[] base) {
        // With base [a, b] and program 7 this returns [a, b, --program, 7]; with program 0 the
        // same array comes back.
        int p = program();
        if (p == 0) return base;
        String[] a = java.util.Arrays.copyOf(base, base.length + 2);
        a[base.length] = "--program";
        a[base.length + 1] = String.valueOf(p);
        return a;
    }

    void reuseShaders(File from) throws JSONException {
        // Makes shaderCache() read from the shaders folder of another pack.
        data.put("shader_cache", new File(from, "shaders").getPath());
    }

    /** The arguments that rewrite this job's dump into its pack in one pass. Mods arguments
     *  also bring the shader cache. */
    String[] rewriteArgs() {
        // Without mods the arguments are: dump, --version V, --out pack, --code-only, -j 1,
        // --in-process, then any program selector. With mods --optional-shaders replaces
        // --code-only, and --shader-cache and the mods arguments follow the program selector.
        String[] mods = modArgs();
        String[] base = programArgs(new String[]{dump().getPath(), "--version",
                String.valueOf(version()), "--out", pack().getPath(),
                mods.length == 0 ? "--code-only" : "--optional-shaders",
                "-j", "1", "--in-process"});
        if (mods.length == 0) return base;
        List<String> a = new ArrayList<>(java.util.Arrays.asList(base));
        a.add("--shader-cache");
        a.add(shaderCache().getPath());
        java.util.Collections.addAll(a, mods);
        return a.toArray(new String[0]);
    }

    synchronized boolean codeOnly() { return data.optBoolean("code_only"); }

    /** A new job rewrites the code; an adopted one only when it was asked to. */
    synchronized boolean redoesCode() {
        // When redo_code is absent, the answer is true for a new job and false for one with
        // "adopted"; adopt() always writes redo_code itself.
        return data.optBoolean("redo_code", !data.has("adopted"));
    }

    /** Sets the rewrite and pack steps back to pending, with the shaders also the split and
     *  shader steps. */
    synchronized void retryRewrite(boolean keptLibraryHandled) {
        // redo_code is set so redoesCode() is true even for an adopted job.
        try { data.put("redo_code", true); } catch (JSONException e) { throw new IllegalStateException(e); }
        stepState("rewrite", "pending");
        if (keptLibraryHandled) {
            stepState("split", "pending");
            stepState("shaders", "pending");
            data.remove("shader_cache");
        }
        // The pack goes back to pending through stepState, which also clears gpu_complete.
        stepState("pack", "pending");
    }

    /** @param on a code-only job skips the split and shader steps */
    synchronized void codeOnly(boolean on) {
        try {
            // Turning the flag off does not restore the split and shader steps to pending.
            data.put("code_only", on);
            if (on) for (String s : STEPS)
                if (s.equals("split") || s.equals("shaders")) stepState(s, "done");
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Where this build's shaders live. */
    synchronized File shaderCache() {
        String c = data.optString("shader_cache", "");
        // With no shader cache recorded, shaders live in dir()/lib.
        return c.isEmpty() ? new File(dir(), "lib") : new File(c);
    }

    /** Whether a folder is missing or empty, so that it belongs to this job from its first step on. */
    static boolean isNew(File scratch) {
        // list() returns null for a path that is not a directory, so an existing file counts as
        // not new; a missing path counts as new.
        String[] ls = scratch.list();
        return !scratch.exists() || (ls != null && ls.length == 0);
    }

    /** Only our own pass in an untouched folder may clear it. */
    synchronized boolean ownsPack() {
        // An adopted pack is never owned, even when own_pack was recorded as true.
        return data.optBoolean("own_pack", false) && adopted().isEmpty();
    }

    synchronized void pack(File at) {
        // Moving the pack decides ownership again for the new folder.
        try { data.put("own_pack", isNew(at)).put("pack", at.getPath()); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** The job's working directory. */
    File dir() {
        // The folder that holds job.json; logs, split output and the default lib live there.
        return file.getParentFile();
    }

    synchronized String adopted() {
        return data.optString("adopted", "");
    }

    /** pending | running | paused | failed | done */
    synchronized void state(String state, String reason, String error) {
        try {
            // A null reason or error is stored as an empty string, so readers never see a JSON
            // null.
            data.put("state", state).put("reason", reason == null ? "" : reason)
                    .put("error", error == null ? "" : error);
            // The details of the previous state do not carry over.
            data.remove("reason_detail");
            data.remove("go_on");
            data.remove("error_detail");
            data.remove("fix");
            data.remove("fail_apk");
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    synchronized void fail(PrepareText.Failure f) {
        // state() clears error_detail and fix, so they are written only after it.
        state("failed", null, f.text);
        try { data.put("error_detail", f.detail).put("fix", f.fix); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Records the install time of the app the job failed with. */
    synchronized void failApk(long installed) {
        try { data.put("fail_apk", installed); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    synchronized boolean brokenApk(long installed) {
        return "failed".equals(state()) && "update".equals(fix())
                && data.optLong("fail_apk", -1) == installed;
    }

    static long installed(android.content.Context c) {
        try {
            // lastUpdateTime in milliseconds; any failure gives -1.
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).lastUpdateTime;
        } catch (Exception e) { return -1; }
    }

    /**
     * Defaults to "retry" when no fix was recorded.
     */
    synchronized String fix() { return data.optString("fix", "retry"); }

    /** For a person who has to report one: everything behind the sentence, plus how to say what this was. */
    synchronized String errorDetail() {
        // The technical part appears only for a failed job; the game, paths and log folder are
        // always listed.
        String technical = "failed".equals(state())
                ? PrepareText.failedDetail(error(), data.optString("error_detail"), data.has("fix")) : "";
        return (technical.isEmpty() ? "" : technical + "\n\n")
                + "Game: " + name() + " (" + titleId() + "), " + Profile.versionName(version())
                + (tryAnyway() ? ", Try anyway" : "")
                + "\nDump: " + dump() + "\nPack: " + pack()
                + "\nWorking files: " + dir() + "\nLogs: " + new File(dir(), "logs");
    }

    /** Whether the job goes on with an untested dump. */
    synchronized boolean tryAnyway() { return data.optBoolean("try_anyway", false); }

    synchronized void tryAnyway(boolean on) {
        try { data.put("try_anyway", on); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    // [missing, total] shaders; zeros when none were recorded.
    synchronized long[] shadersMissing() {
        // Stored as a two-element array [missing, total].
        org.json.JSONArray a = data.optJSONArray("shaders_missing");
        return a == null ? new long[]{0, 0} : new long[]{a.optLong(0), a.optLong(1)};
    }

    synchronized void shadersMissing(long missing, long total) {
        try { data.put("shaders_missing", new org.json.JSONArray().put(missing).put(total)); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    synchronized void reasonDetail(String detail, boolean goOn) {
        try {
            // go_on is what canGoOn() checks while the job is paused.
            data.put("reason_detail", detail).put("go_on", goOn);
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    synchronized String reasonDetail() { return data.optString("reason_detail"); }

    /** Whether a paused job may go on. */
    synchronized boolean canGoOn() {
        // Needs both the paused state and go_on; state() removes go_on on every change of state.
        return "paused".equals(state()) && data.optBoolean("go_on", false);
    }

    private JSONObject step(String step) {
        // Read-only view: a missing step gives a detached empty object, so a write to it is lost;
        // step0 is used for writes.
        JSONObject s = data.optJSONObject("steps");
        JSONObject r = s == null ? null : s.optJSONObject(step);
        return r != null ? r : new JSONObject();
    }

    synchronized String stepState(String step) {
        // A step that was never recorded reads as pending.
        return step(step).optString("state", "pending");
    }

    synchronized void stepState(String step, String s) {
        try {
            // step0 creates the step entry when it is missing, so setting a state always works.
            JSONObject o = step0(step).put("state", s);
            // Any state of the pack step other than done clears gpu_complete.
            if ("pack".equals(step) && !"done".equals(s))
                data.remove("gpu_complete"); // a library change or redo must re-run GPU prepare
            if (s.equals("running")) {
                // "step" records the running step, and current() prefers it while it stays
                // running.
                data.put("step", step);
                // A new run starts without the note, progress and timing of an earlier one.
                o.remove("note");
                o.remove("note_at");
                o.put("seen", System.currentTimeMillis());
                o.remove("progress_at");
                o.remove("progress_detail");
                o.remove("rewrite_phase");
                // started uses the time since boot, which the detail line compares with the same
                // clock; identify begins with total 1, so it shows 0 of 1 at first.
                o.put("started", android.os.SystemClock.elapsedRealtime())
                        .put("stage", "").put("done", 0)
                        .put("total", step.equals("identify") ? 1 : 0)
                        .put("eta", -1);
                // A new rate, so the ETA is not drawn from an earlier run's speed.
                rate = new PrepareProgress.Rate();
            }
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Counts a start of the step and returns how many there were since it last ended. */
    synchronized int start(String step) {
        try {
            JSONObject o = step0(step);
            // Counts starts since the last ended(); a missing count starts at 0, so the first
            // start returns 1.
            int appearances = o.optInt("starts", 0) + 1;
            o.put("starts", appearances);
            return appearances;
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    synchronized void ended(String step) {
        // Puts the counter back to 0, so the next start() returns 1.
        try { step0(step).put("starts", 0); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Resets the start count of every step. */
    synchronized void endedAll() { for (String s : STEPS) ended(s); }

    /** Records the progress of a step. */
    synchronized void stepProgress(String step, long done, long total, String stage) {
        // A null stage is stored as an empty string.
        stepProgress(step, new PrepareProgress.Line(done, total, stage == null ? "" : stage, ""));
    }

    synchronized void stepProgress(String step, PrepareProgress.Line line) {
        try {
            long now = System.currentTimeMillis();
            String stage = line.kind;
            // note_current false makes note() hide the older note once fresh progress arrives.
            JSONObject o = step0(step).put("done", line.done).put("total", line.total)
                    .put("stage", stage)
                    .put("progress_detail", line.detail)
                    .put("note_current", false)
                    .put("seen", now);
            // Only these stages get an estimate of the time left.
            boolean timed = step.equals("split") || stage.equals("code")
                    || stage.equals("translate") || stage.equals("keep") || stage.equals("pack-mb");
            // Untimed stages get -1. A stage ending in % is passed to the rate as an empty stage.
            long eta = timed ? rate.update(android.os.SystemClock.elapsedRealtime(),
                    line.done, line.total, stage.endsWith("%") ? "" : stage) : -1;
            // moved comes from the rate and is read back by eta() through
            // PrepareProgress.freshEta.
            o.put("eta", eta).put("moved", rate.moved);
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Records the phase of the rewrite step. */
    synchronized void rewritePhase(String phase) {
        try { step0("rewrite").put("rewrite_phase", phase); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /**
     * A note also counts as a sign of life. On the pack step it may carry progress; without
     * that, the estimate is dropped.
     */
    synchronized void stepNote(String step, String text) {
        try {
            long now = System.currentTimeMillis();
            // seen is also updated, so quietText() counts the note as activity.
            JSONObject o = step0(step).put("note", text)
                    .put("note_current", true).put("seen", now);
            // A rewrite note replaces the rewrite phase shown in stepText().
            if (step.equals(STEPS[REWRITE])) o.remove("rewrite_phase");
            if (step.equals(STEPS[PACK])) {
                // When the pack note parses as progress, stepProgress records it and sets
                // note_current to false, so the note text itself is no longer current.
                PrepareProgress.Line line = PrepareProgress.pack(text);
                if (line != null) stepProgress(step, line); else o.put("eta", -1);
            }
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private String note(int step) {
        JSONObject o = step(STEPS[step]);
        String text = o.optString("note");
        // note_current decides when it is present; otherwise the note counts as current when
        // progress_at is not later than note_at. A current note returns its text, any other gives
        // an empty string.
        long fresh = o.optBoolean("note_current", o.optLong("progress_at")
                <= o.optLong("note_at")) ? Long.MAX_VALUE : 0;
        return fresh > 0 ? text : "";
    }

    /** How long the running step has been quiet, as text. */
    synchronized String quietText() {
        // Only a running job can be quiet; any other state gives an empty string.
        if (!"running".equals(state())) return "";
        long seen = step(STEPS[current()]).optLong("seen");
        // Seconds since the current step was last seen; no stamp gives an empty string.
        return seen <= 0 ? "" : PrepareText.quietText((System.currentTimeMillis() - seen) / 1000);
    }

    private JSONObject step0(String step) throws JSONException {
        // Creates the steps object and the step entry when missing, so writers never meet a null.
        JSONObject s = data.optJSONObject("steps");
        if (s == null) data.put("steps", s = new JSONObject());
        JSONObject o = s.optJSONObject(step);
        if (o == null) { o = new JSONObject().put("state", "pending").put("done", 0)
                .put("total", 0).put("stage", ""); s.put(step, o); }
        return o;
    }

    /** The code modules to snapshot; main when none were recorded. */
    synchronized java.util.List<String> codeModules() {
        // Empty entries are skipped.
        org.json.JSONArray a = data.optJSONArray("code_modules");
        java.util.List<String> out = new java.util.ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++)
            if (!a.optString(i).isEmpty()) out.add(a.optString(i));
        // With no recorded modules, or only empty ones, the list is ["main"].
        if (out.isEmpty()) out.add("main");
        return out;
    }

    synchronized void codeModules(java.util.List<String> modules) {
        try { data.put("code_modules", new org.json.JSONArray(modules)); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Sets steps whose kept results are gone back to pending and returns them. */
    synchronized java.util.List<String> dropMissing() {
        // Every step starts as kept; only the rewrite and shader outputs are checked on disk.
        // Outputs.redo receives the done flags, the kept flags and USES, which lists the pack step
        // as the user of the rewrite and shader outputs.
        int n = STEPS.length;
        boolean[] done = new boolean[n], kept = new boolean[n];
        for (int i = 0; i < n; i++) {
            done[i] = "done".equals(stepState(STEPS[i]));
            kept[i] = true;
        }
        kept[REWRITE] = Outputs.codeComplete(pack(), codeModules());
        // A code-only job keeps no shaders, so its shader output always counts as kept.
        kept[SHADERS] = codeOnly() || Outputs.libraryComplete(shaderCache(), "ffef6249a256");
        java.util.List<String> out = new java.util.ArrayList<>();
        boolean[] redo = Outputs.redo(done, kept, USES);
        for (int i = 0; i < n; i++)
            if (redo[i]) {
                try {
                    // The step is replaced directly, not through stepState, so gpu_complete is not
                    // cleared here.
                    data.getJSONObject("steps").put(STEPS[i],
                            new JSONObject().put("state", "pending").put("done", 0)
                                    .put("total", 0).put("stage", ""));
                } catch (JSONException e) { throw new IllegalStateException(e); }
                // A shader step that is redone also drops the reused shader cache.
                if (i == SHADERS) data.remove("shader_cache");
                out.add(STEPS[i]);
            }
        return out;
    }

    /** Whether a paused or failed job that is not code-only stands at the split or shader step. */
    synchronized boolean canSkipShaders() {
        // Only a paused or failed full job qualifies.
        if (codeOnly() || (!"paused".equals(state()) && !"failed".equals(state()))) return false;
        int next = next();
        return next >= 0 && (STEPS[next].equals("split") || STEPS[next].equals("shaders"));
    }

    /** The index of the first step not done, or -1 when all are. */
    synchronized int next() {
        // The first step not done in STEPS order; e.g. with identify and rewrite done and split
        // pending, this is 2.
        for (int i = 0; i < STEPS.length; i++)
            if (!"done".equals(stepState(STEPS[i]))) return i;
        return -1;
    }

    /** Code-only and validation engines never get a GPU pass on the device. */
    synchronized boolean preparesGpu() {
        return !codeOnly() && !"fake".equals("native");
    }

    /** Every step is done but the job is not, so the GPU pass is still to come. */
    synchronized boolean gpuPhase() {
        // True between the last step finishing and the job's state being set to done.
        return preparesGpu() && next() < 0 && !"done".equals(state());
    }

    /** Whether the published pack is the complete one this job expects. */
    boolean publishedPack() {
        // Any IOException while reading the pack gives false.
        try {
            Pack p = Pack.read(pack());
            if (!titleId().equals(p.titleId) || p.unfinishedModule() != null) return false;
            if (buildKey() != null && (p.simulated || !buildKey().equals(p.generatedKey()))) return false;
            // A code-only pack without a generated build needs no shader library check.
            if (buildKey() == null && codeOnly()) return true;
            return Pack.libraryProblem(pack(), titleId()) == null;
        } catch (java.io.IOException e) { return false; }
    }

    /** The note of the pack step, or the label of the GPU pass. */
    synchronized String gpuStepText() {
        // An empty note falls back to the GPU label.
        String n = note(PACK);
        return n.isEmpty() ? Tx.s(R.string.prepare_gpu) : n;
    }

    /** Whether a finished job with a current, published pack still needs its GPU pass. */
    boolean needsPublishedGpuPass(android.content.Context context) {
        // A pass is needed only for a finished job whose tools are unchanged and whose GPU work is
        // not yet complete.
        if (!preparesGpu() || next() >= 0 || apkChanged()) return false;
        if (gpuCompleteFor(context)) return false;
        return publishedPack();
    }

    /** Whether the GPU pass finished and its recorded progress for this build is complete. */
    boolean gpuCompleteFor(android.content.Context context) {
        if (!gpuComplete()) return false;
        // The flag alone is not enough; the recorded progress for this build must also show done
        // equal to total, and no progress gives false.
        ComputeProgress p = ComputeProgress.forBuild(context, titleId(), buildKey());
        return p != null && p.done == p.total;
    }

    synchronized boolean gpuComplete() { return data.optBoolean("gpu_complete"); }
    synchronized boolean gpuRecheck() { return data.optBoolean("gpu_recheck"); }

    /** A GPU pass that was running, or paused by the game, the battery or the heat. */
    synchronized boolean interruptedGpuPass() {
        // A user pause never counts as interrupted; gpu_user_pause outlives state changes until
        // resumeGpuByUser.
        return gpuPhase() && !gpuUserPaused() && ("running".equals(state())
                || "paused".equals(state()) && ("game".equals(reason())
                || "battery".equals(reason()) || "thermal".equals(reason())));
    }

    /** True only for a published-current pair that still needs one GPU pass or one recheck. */
    boolean homeGpuPass(android.content.Context context) {
        // A job paused by the user is never picked up here.
        if (gpuUserPaused()) return false;
        if (!"done".equals(state()) && !interruptedGpuPass()) return false;
        // An interrupted pass whose progress is already complete is taken up again only if the
        // pack is finished, current and published.
        if (interruptedGpuPass() && gpuCompleteFor(context)) return preparesGpu()
                && next() < 0 && !apkChanged() && publishedPack();
        return needsPublishedGpuPass(context);
    }

    /**
     * state() does not remove gpu_recheck, so the flag survives the switch to running.
     */
    synchronized void startGpuRecheck() {
        try { data.put("gpu_recheck", true); }
        catch (JSONException e) { throw new IllegalStateException(e); }
        state("running", null, null);
    }

    /** The game won ownership of the phone before this GPU pass produced its final answer. */
    synchronized void deferGpuForPlay() { state("paused", "game", null); }

    synchronized boolean gpuUserPaused() { return data.optBoolean("gpu_user_pause"); }

    /**
     * state() does not clear gpu_user_pause; only resumeGpuByUser() removes it.
     */
    synchronized void pauseGpuByUser() {
        try { data.put("gpu_user_pause", true); }
        catch (JSONException e) { throw new IllegalStateException(e); }
        state("paused", "user", null);
    }

    synchronized void resumeGpuByUser() { data.remove("gpu_user_pause"); }

    /**
     * Ends a recheck and marks the GPU work complete; a later non-done pack state clears the mark
     * again.
     */
    synchronized void finishGpu() {
        data.remove("gpu_recheck");
        try { data.put("gpu_complete", true); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** The current step while running, the last one otherwise */
    synchronized String currentStep() {
        // The raw saved step; current() is what the list uses.
        return data.optString("step");
    }

    /** The index of the step to show in the list. A finished pack still shows its last step. */
    synchronized int current() {
        // The saved step while it runs, else the first step not done.
        int cursor = Arrays.asList(STEPS).indexOf(data.optString("step"));
        // Example: with "shaders" saved and running, this is 3; if the saved step is no longer
        // running, it is the first step not done; with every step done, it is 4.
        int n = next();
        if (n < 0) return STEPS.length - 1;
        return cursor >= 0 && "running".equals(stepState(STEPS[cursor])) ? cursor : n;
    }

    /** The fraction of the whole Prepare that is done. */
    synchronized double overall() {
        // The weights add up to 100; a code-only job counts only identify, rewrite and pack, which
        // add up to 10.
        double sum = 0, total = 0;
        for (int i = 0; i < STEPS.length; i++) {
            // A code-only job has no split or shader work.
            if (codeOnly() && (i == SHADERS || STEPS[i].equals("split"))) continue;
            // Identify always counts, so total is at least 1 and the division below cannot be by
            // zero.
            total += WEIGHT[i];
            JSONObject o = step(STEPS[i]);
            if ("done".equals(o.optString("state"))) { sum += WEIGHT[i]; continue; }
            long t = o.optLong("total");
            // While shaders are still being kept, their counts do not show as progress.
            if (t > 0 && (i != SHADERS || !keeping())) {
                // Capped at 1, so done greater than total cannot push past the step's weight.
                double f = Math.min(1.0, o.optLong("done") / (double) t);
                // Archives take the first share of a step, the files inside them the rest.
                switch (o.optString("stage")) {
                    case "archives": f *= ARCHIVE_SHARE; break;
                    case "archive-files": f = ARCHIVE_SHARE + f * (1 - ARCHIVE_SHARE); break;
                    // pack-mb maps 0..1 onto 1/3..2/3; half the megabytes gives (0.5 + 1) / 3 =
                    // 0.5.
                    case "pack-mb": f = (f + 1) / 3; break;
                }
                sum += WEIGHT[i] * f;
            }
        }
        // E.g. a full job with identify done and rewrite at half gives (1 + 2.5) / 100 = 0.035.
        return sum / total;
    }

    synchronized long stepDone(int step) { return step(STEPS[step]).optLong("done"); }

    synchronized long stepTotal(int step) { return step(STEPS[step]).optLong("total"); }

    synchronized long shadersDone() {
        // A finished shader step reports its full total as done.
        return "done".equals(stepState(STEPS[SHADERS])) ? shadersTotal() : stepDone(SHADERS);
    }

    synchronized long shadersTotal() {
        // A total of 0 or 1 with no stage yet means the step has not reported; the profile's
        // shader count is used then, or 0 without a profile.
        long t = stepTotal(SHADERS);
        Profile p = profile();
        // Until the step reports a count, the profile's total stands in.
        if (t <= 1 && step(STEPS[SHADERS]).optString("stage").isEmpty())
            t = p != null ? p.shaderTotal : 0;
        return t;
    }

    /** Whether the shader step is still keeping earlier records. */
    synchronized boolean keeping() {
        // True only while the keep stage runs and the step is not done.
        return "keep".equals(step(STEPS[SHADERS]).optString("stage"))
                && !"done".equals(stepState(STEPS[SHADERS]));
    }

    /** Shaders still to translate. */
    synchronized long shadersLeft() {
        // Never negative, even if done overtakes the total.
        return Math.max(0, shadersTotal() - shadersDone());
    }

    /** How many shader records were kept instead of translated again. */
    synchronized long shadersKept() {
        // Example: profile total 10000 and step total 2500 give 7500 kept; before any stage is
        // reported, the result is 0.
        if (keeping()) return 0;
        Profile profile = profile();
        long total = stepTotal(SHADERS);
        return profile != null && !step(STEPS[SHADERS]).optString("stage").isEmpty()
                ? Math.max(0, profile.shaderTotal - total) : 0;
    }

    /** Seconds left on the shader step or -1. */
    synchronized long shadersEta() {
        return eta(SHADERS);
    }

    /** The ETA the engine computed, only while it is about this step. */
    private long eta(int step) {
        JSONObject o = step(STEPS[step]);
        // Only the running step shown in the list gets an ETA; any other case is -1.
        if (!"running".equals(state()) || current() != step) return -1;
        // A note on any step but the pack step stands for a phase without an estimate.
        if (step != PACK && !note(step).isEmpty()) return -1;
        // The engine's stored estimate goes through freshEta together with the moved value
        // recorded with it.
        return PrepareProgress.freshEta(android.os.SystemClock.elapsedRealtime(),
                o.optLong("moved"), o.optLong("eta", -1));
    }

    static String etaText(long s) {
        return PrepareProgress.etaText(s);
    }

    /** The line for the shader step: the count, plus the reused shaders when there are any. */
    synchronized String shadersStepText() {
        long done = shadersDone(), total = shadersTotal(),
                kept = shadersKept(), left = shadersLeft();
        // Nothing to translate and either some kept or the step done gives the up-to-date text.
        if (total == 0 && (kept > 0 || "done".equals(stepState(STEPS[SHADERS]))))
            return Tx.s(R.string.prepare_shaders_up_to_date_nothing_3);
        if (kept > 0) {
            // With reused shaders, the line states both counts, and the progress is added once
            // translation has begun.
            String s = String.format(Locale.getDefault(),
                    "Translating %,d new shaders (the other %,d are reused)", total, kept);
            if (done > 0)
                s += String.format(Locale.getDefault(), ": %,d of %,d · %,d left",
                        done, total, left);
            return s;
        }
        return stepText(SHADERS) + " · " + PrepareProgress.of(
                PrepareProgress.number(done), PrepareProgress.number(total));
    }

    /** The step line under the bar: number, percent, rate, elapsed time and ETA where known. */
    synchronized String detailText(boolean freshEta) {
        // The shader count is shown only for a started shader step that is not keeping and not
        // done.
        int step = current();
        boolean keep = keeping();
        boolean sh = step == SHADERS && !keep
                && !"done".equals(stepState(STEPS[SHADERS]))
                && !step(STEPS[SHADERS]).optString("stage").isEmpty();
        String s = PrepareText.progressLine(Math.round(overall() * 100), sh,
                keep ? 0 : shadersDone(), keep ? 0 : shadersTotal(), "", keep ? 0 : shadersKept());
        long started = step(STEPS[step]).optLong("started");
        long elapsed = android.os.SystemClock.elapsedRealtime();
        // A started stamp later than the current boot clock comes from before a reboot, so no
        // timing is added then.
        return !freshEta || !"running".equals(state()) || started <= 0 || elapsed < started
                ? s : s + " · " + PrepareProgress.timeText(
                (elapsed - started) / 1000, eta(step));
    }

    /** The current step as a sentence. */
    synchronized String stepText() {
        // On the shader step, a current note wins; library, check and done stages show it on its
        // own, other stages add it to the step text.
        int step = current();
        String n = note(step);
        if (step == SHADERS) {
            String stage = step(STEPS[step]).optString("stage");
            if (!n.isEmpty()) return stage.equals("library") || stage.equals("check")
                    || stage.equals("done") ? PrepareText.capital(n)
                    : PrepareText.withNote(stepText(step), n, "");
            if (stage.equals("library") || stage.equals("done")) return "Writing the shader library";
            if (stage.equals("check")) return "Checking the shader library";
            if (keeping()) return PrepareText.keepText(stepDone(step), stepTotal(step));
            return shadersStepText();
        }
        long done = stepDone(step), total = stepTotal(step);
        JSONObject o = step(STEPS[step]);
        String stage = o.optString("stage"), detail = o.optString("note");
        if (step == REWRITE) {
            String phase = PrepareProgress.rewriteText(o.optString("rewrite_phase"));
            String text = append(append(stepText(step), PrepareProgress.moduleText(detail)),
                    phase);
            // The percent is done * 100 / total in integer division, capped at 100; 37 of 200
            // gives 18.
            return stage.equals("code") && total > 0
                    ? append(text, Tx.s(R.string.prepare_progress_percent,
                    Math.min(100, done * 100 / total))) : text;
        }
        // The megabyte line is used only while no note is current.
        if (step == PACK && stage.equals("pack-mb") && n.isEmpty())
            return append(append(stepText(step), Tx.s(R.string.prepare_progress_copy_library)),
                    Tx.s(R.string.prepare_progress_mb,
                    PrepareProgress.number(done), PrepareProgress.number(total)));
        if (step == PACK && stage.equals("pack-tasks")) {
            String text = n.isEmpty() && o.optString("progress_detail").equals("copy")
                    ? append(stepText(step), Tx.s(R.string.prepare_progress_copy_library))
                    : PrepareText.withNote(stepText(step), detail, "");
            return append(text, Tx.s(R.string.prepare_progress_tasks,
                    PrepareProgress.number(done), PrepareProgress.number(total)));
        }
        // Identify shows a plain count once it has a total.
        if (step == 0 && total > 0)
            return append(stepText(step), PrepareProgress.of(
                    PrepareProgress.number(done), PrepareProgress.number(total)));
        if (!n.isEmpty()) return PrepareText.withNote(stepText(step), n, "");
        if (stage.equals("archives"))
            return append(append(stepText(step), PrepareProgress.archiveText(
                    o.optString("progress_detail"))), PrepareProgress.byteText(done, total));
        if (stage.equals("archive-files"))
            return append(stepText(step), Tx.s(R.string.prepare_progress_files,
                    PrepareProgress.number(done), PrepareProgress.number(total)));
        // Any other step uses its step text and count, with the step's note woven in when one is
        // stored.
        return o.optString("note").isEmpty()
                ? PrepareText.stepCountText(stepText(step), STEPS[step].equals("split"),
                done, total, stage)
                : PrepareText.withNote(stepText(step), o.optString("note"),
                        PrepareText.countText(STEPS[step].equals("split"), done, total, stage));
    }

    private static String append(String base, String extra) {
        // An empty extra adds nothing, so no bare separator appears.
        return extra.isEmpty() ? base : base + " · " + extra;
    }

    /** Monitor text: running shows the step, failed shows why, done points to play. */
    synchronized String statusText(boolean more) {
        String state = state();
        // The step number is 1-based: current() 3 shows as step 4 of 5.
        String step = Tx.s(R.string.prepare_progress_step, current() + 1, STEPS.length);
        return switch (state) {
            // With more, a running job shows step, number and quiet time; without it, the same
            // state reads as interrupted with a hint to resume.
            case "running" -> more ? stepText() + " (" + step + ")" + quietText() + "."
                    : "Interrupted at " + stepText() + Tx.s(R.string.prepare_tap_resume_to_go_on);
            case "failed" -> PrepareText.failedText(stepText(current()), error(), data.has("fix"));
            case "paused" -> "Paused: " + reasonText(reason()) + ". " + stepText() + "."
                    + (reasonDetail().isEmpty() ? "" : "\n" + capital(reasonDetail()) + ".")
                    + (canGoOn() && more ? Tx.s(R.string.prepare_nif_the_phone_is_not) : "");
            case "pending" -> "Not started yet.";
            case "done" -> codeOnly()
                    ? PrepareText.READY_CODE_ONLY()
                    : Tx.s(R.string.prepare_ready_to_play_2);
            default -> state;
        };
    }

    private static String capital(String s) {
        // Only the first character is uppercased, with the root locale.
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + s.substring(1);
    }

    static String reasonText(String reason) {
        // Unknown reasons are shown as they are; an empty reason reads "stopped".
        return switch (reason) {
            case "timeout" -> "Android's daily limit for background work: open the app and tap Resume";
            case "battery" -> "battery below 20 %: plug in the charger to go on";
            case "thermal" -> "the phone reports it is too hot: it goes on when it has cooled";
            case "refused" -> "Android did not let it start in the background: open the app and tap Resume";
            case "apk" -> "the app was updated with other shader tools: the shaders are translated again";
            case "user" -> "by you";
            case "play" -> Tx.s(R.string.prepare_wait_play);
            case "game" -> Tx.s(R.string.prepare_gpu_wait_game);
            default -> reason.isEmpty() ? "stopped" : reason;
        };
    }

    synchronized String buildKey() {
        // null when the job has no generated build.
        return data.has("generated_build") ? data.optString("generated_build") : null;
    }

    /** The title's profile, for the generated build when there is one. */
    Profile profile() {
        String gen = buildKey();
        String tid = titleId();
        // Known titles are looked up by title id; a generated build also needs its key.
        return gen == null ? Profile.of(tid) : Profile.forBuild(tid, gen);
    }

    /** Known titles use the title id; generated builds add the validated build key. */
    private String cacheKey() {
        String gen = buildKey();
        if (gen == null) return titleId();
        // A generated key without a games folder throws, so splitScan, results and deleteResults
        // fail with it instead of using an unchecked key.
        if (Profile.gamesDir(titleId(), gen) == null)
            throw new IllegalStateException("Invalid generated build in job");
        return titleId() + "-" + gen;
    }

    synchronized java.io.File splitScan(android.content.Context context) {
        // The scan lives in no-backup storage under the title id, or under title id plus build key
        // for a generated build.
        return new java.io.File(context.getNoBackupFilesDir(), "split.scan/" + cacheKey());
    }

    /** The Prepare's results, in the app's private storage. */
    synchronized java.io.File results(android.content.Context context) {
        return Outputs.results(dir(), context.getNoBackupFilesDir(), cacheKey());
    }

    /** Deletes the result folders of this job. */
    synchronized void deleteResults(android.content.Context context) {
        for (java.io.File result : Outputs.resultFolders(dir(), context.getNoBackupFilesDir(), cacheKey()))
            deleteTree(result);
    }

    static void deleteTree(java.io.File folder) {
        Outputs.deleteTree(folder);
    }

    static java.io.File remembered(android.content.Context context) {
        // null when no job path was stored.
        String path = Prefs.open(context, "ondevice").getString("job", null);
        return path == null ? null : new java.io.File(path);
    }

    /** Synchronous, so the path is written before this returns. */
    static void remember(android.content.Context context, java.io.File job) {
        // commit() writes before returning, unlike apply(); a null job removes the stored path.
        Prefs.open(context, "ondevice").edit()
                .putString("job", job == null ? null : job.getPath()).commit();
    }

    // Records of finished Prepares, one file per job.
    static java.io.File completedDir(android.content.Context context) {
        // One small record file per finished job is kept here.
        return new java.io.File(context.getFilesDir(), "prepare-completed");
    }
    static void rememberCompleted(android.content.Context context, Job job) {
        // Only a finished job, or one in its GPU phase, with unchanged tools and a published pack
        // is recorded.
        if (!("done".equals(job.state()) || job.gpuPhase())
                || job.apkChanged() || !job.publishedPack()) return;
        // The record is the creation time and the job path. The name is a name-based UUID of those
        // bytes, so saving the same job twice writes the same file.
        byte[] record = (job.created() + "\n" + job.file.getPath()).getBytes(StandardCharsets.UTF_8);
        AtomicFile atomic = new AtomicFile(new java.io.File(completedDir(context),
                UUID.nameUUIDFromBytes(record) + ".job"));
        java.io.FileOutputStream out = null;
        try {
            out = atomic.startWrite();
            out.write(record);
            atomic.finishWrite(out);
        } catch (IOException e) {
            atomic.failWrite(out);
            android.util.Log.e("nxpack", "Could not record finished Prepare", e);
        }
    }

    // The job a record names, if it is still the job that was created then.
    static Job readCompleted(java.io.File record) throws IOException {
        // Splitting at the first newline only keeps a path that holds newlines whole.
        String[] part = new String(Files.readAllBytes(record.toPath()),
                StandardCharsets.UTF_8).split("\n", 2);
        if (part.length != 2) return null;
        java.io.File file = new java.io.File(part[1]);
        if (!file.isFile()) return null;
        Job job = read(file);
        // A different creation time means a newer job now stands at that path, so the record no
        // longer names it.
        return String.valueOf(job.created()).equals(part[0]) ? job : null;
    }

    /**
     * Builds one saved Mods selection of a game as a foreground service. A selection that is
     * no longer the enabled one is refused instead of being built.
     */
    public static final class ModBuildService extends android.app.Service {
        /**
         * Notification channel for mod builds, created on every start.
         */
        private static final String CHANNEL = "mod-build";
        /**
         * Id of the foreground notification; the result goes out under 715, so it stays after the
         * foreground one is removed.
         */
        private static final int NOTE = 714;

        // Read from the main thread in onTimeout while the worker runs.
        private volatile boolean runningTool;
        /** Set when Android stops the service before the build has finished. */
        private volatile boolean timedOut;
        /**
         * Set and cleared only on the main thread, so onStartCommand can use it to refuse a second
         * build.
         */
        private Thread worker;

        private android.app.Notification note(String title, String text) {
            return new android.app.Notification.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new android.app.Notification.BigTextStyle().bigText(text)).build();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int id) {
            // A null intent carries no build to run.
            if (intent == null) { stopSelf(id); return START_NOT_STICKY; }
            // Only one build at a time; a second request shows a toast and does not stop the
            // running one.
            if (worker != null) {
                android.widget.Toast.makeText(this, Tx.s(R.string.mods_busy),
                        android.widget.Toast.LENGTH_LONG).show();
                return START_NOT_STICKY;
            }
            Game game = new Game(intent.getStringExtra("title"), intent.getStringExtra("name"),
                    intent.getStringExtra("dump"), intent.getStringExtra("normal"));
            android.app.NotificationManager manager =
                    getSystemService(android.app.NotificationManager.class);
            manager.createNotificationChannel(new android.app.NotificationChannel(CHANNEL,
                    Tx.s(R.string.mods_build), android.app.NotificationManager.IMPORTANCE_LOW));
            try {
                // startForeground can throw when Android refuses it; the failure is then shown as
                // a notification.
                startForeground(NOTE, note(Tx.s(R.string.mods_build), game.name));
            } catch (RuntimeException e) {
                // Android refused the foreground start: say so instead of building unseen.
                manager.notify(715, note(Tx.s(R.string.prepare_could_not_prepare_name,
                        game.name), e.toString()));
                stopSelf(id);
                return START_NOT_STICKY;
            }
            // Clears a timeout left from an earlier build of this service instance.
            timedOut = false;
            worker = new Thread(() -> {
                java.io.File log = log(this, game);
                String title, text;
                try {
                    java.nio.file.Files.createDirectories(log.getParentFile().toPath());
                    // Truncates the log, so it holds only this build.
                    java.nio.file.Files.write(log.toPath(), new byte[0]);
                    android.os.PowerManager.WakeLock hold = getSystemService(
                            android.os.PowerManager.class).newWakeLock(
                            android.os.PowerManager.PARTIAL_WAKE_LOCK, "daltavik:mods");
                    // The layer lock is taken before the inner try, so endLayer runs only when
                    // tryLayer succeeded.
                    if (Ondevice.gameRunning(this) || !PackLock.tryLayer())
                        throw new java.io.IOException(Tx.s(R.string.mods_busy));
                    try {
                        // The wake lock has no timeout; the finally below always releases it.
                        hold.acquire();
                        build(game, intent.getStringExtra("selection"), log);
                    }
                    finally {
                        if (hold.isHeld()) hold.release();
                        PackLock.endLayer();
                    }
                    title = Tx.s(R.string.prepare_name_is_ready_title, game.name);
                    text = Tx.s(R.string.mods_play);
                } catch (Exception | UnsatisfiedLinkError e) {
                    title = Tx.s(R.string.prepare_could_not_prepare_name, game.name);
                    // String.valueOf turns a null message into "null" instead of failing.
                    text = String.valueOf(e.getMessage());
                    try {
                        java.nio.file.Files.write(log.toPath(), ("\n" + title + "\n" + text + "\n")
                                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
                    } catch (java.io.IOException ignored) {}
                }
                android.app.Notification result = note(title, text);
                // worker is cleared on the main thread, the same thread that checks it in
                // onStartCommand.
                getMainExecutor().execute(() -> {
                    manager.notify(715, result);
                    worker = null;
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                });
            }, "mod-build");
            worker.start();
            return START_NOT_STICKY;
        }

        private void build(Game game, String selection, java.io.File log) throws Exception {
            // The dump and the current pack come from the paths in the intent.
            java.io.File dump = new java.io.File(game.gameDir);
            Pack pack = Pack.read(new java.io.File(game.packDir));
            if (!pack.titleId.equals(game.titleId) || pack.simulated || pack.program != 0
                    || "fake".equals("native"))
                throw new java.io.IOException(Tx.s(R.string.mods_need_pack));
            // A non-null answer is the reason the build cannot go on.
            String blocked = PackCheck.blocking(this, pack, dump);
            if (blocked != null) throw new java.io.IOException(blocked);
            ModsUi.ModVariant candidate = new ModsUi.ModVariant(this, game, pack,
                    ModsUi.ModVariant.enabled(this, game));
            // Only the selection that is enabled now may be built.
            if (!selection.equals(candidate.selection))
                throw new java.io.IOException(Tx.s(R.string.mods_build_first));

            // Build beside the current pack and swap it in only when the build is whole.
            java.io.File staged = new java.io.File(candidate.pack.getParentFile(), "building");
            // Clears leftovers of an earlier build before staging.
            Job.deleteTree(staged);
            try (android.os.ParcelFileDescriptor held =
                         Nup.picked(dump) ? PickedNup.descriptor(this, dump) : null) {
                DumpCheck.Result picked = new DumpCheck.Result();
                picked.dump = dump;
                picked.titleId = game.titleId;
                // The version comes from the pack; a value that is not a number throws, which the
                // worker catches as a failure.
                picked.version = Long.parseLong(pack.gameVersion(dump));
                picked.work = candidate.pack.getParentFile();
                // This job is never saved; it exists to form the rewrite arguments, code-only,
                // with the staging folder as its pack.
                Job job = Job.create(picked, staged, true);
                job.modArgs = candidate.args.toArray(new String[0]);
                job.reuseShaders(pack.dir);

                PackNative.context(this);
                java.io.File script = new java.io.File(PackNative.repo(), "scripts/pack_android.py");
                // DM_NUP_FD holds "fd:path" for a picked dump and stays empty otherwise.
                String[] env = java.util.Arrays.asList(
                        "DM_GAME=" + game.titleId, "DM_GAMES_DIR=", "DM_GAMES_FIRST=",
                        "DM_REWRITE_J=1",
                        "DM_PACKER_COMMIT=3fe9a61002d0",
                        "TMPDIR=" + getCacheDir(),
                        "DM_NUP_FD=" + (held == null ? "" : held.getFd() + ":"
                                + dump.getAbsolutePath()))
                        .toArray(new String[0]);
                // Do not start the tool once Android or the lock asked to stop.
                if (timedOut || PackLock.layerStopAsked()) throw new java.io.IOException(
                        Tx.s(R.string.mods_busy));
                // runningTool tells onTimeout whether the native tool must be interrupted.
                runningTool = true;
                int exit;
                try {
                    exit = PackNative.run0(script.getPath(), job.rewriteArgs(), env,
                            log.getPath());
                } finally { runningTool = false; }
                if (exit != 0) {
                    // Takes the last 4096 bytes of the log; the message is the text after the last
                    // "[RED] " marker, or the whole tail without one.
                    String note = ExitWatch.tail(log, 4096).trim();
                    int i = note.lastIndexOf("[RED] ");
                    throw new java.io.IOException(i >= 0 ? note.substring(i + 6) : note);
                }
                Pack built = Pack.read(staged);
                // The enabled selection is checked again after the build, so a build whose
                // selection changed meanwhile is discarded.
                if (!game.titleId.equals(built.titleId) || built.unfinishedModule() != null
                        || !BuildCheck.builds(built).equals(BuildCheck.builds(pack))
                        || !selection.equals(new ModsUi.ModVariant(this, game, pack,
                        ModsUi.ModVariant.enabled(this, game)).selection))
                    throw new java.io.IOException(Tx.s(R.string.mods_build_first));
                if (timedOut || Ondevice.gameRunning(this))
                    throw new java.io.IOException(Tx.s(R.string.mods_busy));
                // The selection is written into the staged pack before it replaces the current
                // one.
                java.nio.file.Files.write(new java.io.File(staged, "selection").toPath(),
                        selection.getBytes(StandardCharsets.US_ASCII));
                PackZip.swapIn(staged, candidate.pack);
            } finally {
                // Runs after success too, removing whatever is left of the staging folder.
                Job.deleteTree(staged);
            }
        }

        /** Android stops the service: interrupt a running tool and leave the foreground. */
        @Override
        public void onTimeout(int kind, int id) {
            // Set before the interrupt, so build() refuses to go on or to swap.
            timedOut = true;
            if (runningTool) PackNative.packInterrupt();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }

        @Override
        public IBinder onBind(Intent intent) { return null; }

        static Intent intent(android.content.Context context, Game game, ModsUi.ModVariant variant) {
            // The extra keys must match those onStartCommand reads.
            return new Intent(context, ModBuildService.class)
                    .putExtra("title", game.titleId).putExtra("name", game.name)
                    .putExtra("dump", game.gameDir).putExtra("normal", game.packDir)
                    .putExtra("selection", variant.selection);
        }

        static java.io.File log(android.content.Context context, Game game) {
            // The log sits beside the modded pack, as build.log.
            return new java.io.File(AppStorage.moddedPack(context, game).getParentFile(), "build.log");
        }
    }
}
