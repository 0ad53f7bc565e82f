/*
 * Runs GPU work in a separate bound service process. The caller's static run binds, sends one
 * request Bundle, and waits either for a single reply carrying result and outcome strings or for
 * the service binder to die. The service accepts only the first request and works on a worker
 * thread. It either configures native code and runs compute preparation under a per-build cache
 * lock, or starts a native capture host that writes compiler outputs into a folder. Every run ends
 * with STOP and an unbind followed by a wait for the process to exit, and in capture mode the
 * process may be killed by pid; readOutput and CaptureWatch judge the captured files.
 */
package dev.daltavik.android;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/// Out-of-process GPU import preparation and shader capture. A Vulkan/driver
/// fault kills this service process alone.
public final class GpuPrepareService extends Service {
    /**
     * Message code that ends the service process; every other code from a client with replyTo is
     * taken as the job request, and both run and the service reply use code 1.
     */
    static final int STOP = 2;
    /**
     * Length of each watchdog wait in awaitExit; a stalled capture can get two such windows, one
     * before and one after the kill.
     */
    private static final int STOP_GRACE_MS = 1_000;
    /**
     * Read and written only on the main looper, so one process serves exactly one job; later
     * requests get no reply at all.
     */
    private boolean started;
    /**
     * Compiler lock for this build's cache; a null from tryCompiler means another holder has it
     * and the job reports busy.
     */
    private SaveStore.Lock cacheLock;
    /**
     * Client binder in capture mode, linked to death so this process kills itself when the client
     * process dies.
     */
    private IBinder captureOwner;

    /**
     * Handling on the main looper keeps the started check and set free of races with other
     * incoming messages.
     */
    private final Messenger endpoint = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == STOP) { exit(); return true; }
        // A request without replyTo is dropped, because its result could never be delivered.
        if (started || msg.replyTo == null) return true;
        started = true;
        Bundle data = msg.getData();
        Messenger client = msg.replyTo;
        // Capture mode is chosen by the mere presence of the capture key, whatever its value.
        boolean capture = data.getString("capture") != null;
        if (capture) {
            captureOwner = client.getBinder();
            // A failed link means the client is already gone, so the process exits at once.
            try { captureOwner.linkToDeath(GpuPrepareService::exit, 0); }
            catch (RemoteException e) { exit(); return true; }
        }
        // Native work runs off the main thread, so the looper can still handle STOP while
        // preparation or capture is running.
        new Thread(() -> {
            String result;
            // Stays failed unless changed to busy or complete below.
            String outcome = "failed";
            try {
                String title = data.getString("title");
                if (capture) {
                    startCapture(data, title);
                    // A started capture returns without a reply; the caller tracks it by polling
                    // the output folder and by binder death, while a thrown error still reaches
                    // the reply below.
                    return;
                }
                Pack pack = Pack.read(new File(data.getString("pack")));
                // A null title throws here and, like every other exception, becomes a failed
                // reply.
                if (!title.equals(pack.titleId)) {
                    throw new IOException("the pack title differs from the import job");
                }
                Native.load(title);
                String build = Native.configure(pack);
                // The cache folder is keyed by the title and by the build string that configure
                // returns, so configure must run first.
                File cache = GpuCacheLease.cacheDirectory(getExternalFilesDir(null), title, build);
                if (!cache.isDirectory() && !cache.mkdirs()) {
                    throw new IOException("cannot create GPU cache folder");
                }
                // The lock scope sits under the no-backup folder, apart from the external cache
                // folder it guards.
                cacheLock = GpuCacheLease.tryCompiler(GpuCacheLease.scope(
                        getNoBackupFilesDir(), title, build));
                if (cacheLock == null) {
                    outcome = "busy";
                    throw new IOException("this build's GPU cache is in use");
                }
                String vkChain = "ffef6249a256";
                String runtime = "4e5aa1485a71";
                String abis = "30a7ebc749cc 4fbeb79f5ab7 228b73bd10f6"
                        + " 674db0a4ff79";
                // A null result means no shader library passed validation for this pack.
                File translator = ShaderLibs.hostLibrary(
                        pack.dir, title, vkChain, runtime, abis);
                if (translator == null) {
                    throw new IOException("no validated shader library");
                }
                File log = new File(data.getString("log"));
                // Any non-zero return counts as failure.
                if (Native.openLog(log.getPath()) != 0) {
                    throw new IOException("cannot open GPU preparation log");
                }
                List<String> env = new ArrayList<>();
                // The driver is ensured before its environment entries are added.
                ThorProfile.ensureDriver(GpuPrepareService.this, title);
                GpuDriver.env(GpuPrepareService.this, title, env);
                // Entries are KEY=VALUE strings handed to selftestEnv, which must run before
                // prepareCompute reads them.
                env.add("DM_TEMP=" + cache);
                env.add("DM_VK_IMPORT_PROGRESS="
                        + ComputeProgress.file(GpuPrepareService.this, cache, title));
                env.add("DM_VK_SHLIB=" + translator);
                env.add("DM_VK_PREWARM=0");
                env.add("DM_VK_PSO_ASYNC=0");
                env.add("DM_VK_CS_ASYNC=0");
                env.add("DM_VK_LAYER=0");
                // The fp16 preference adds the same flag for two driver debug variables.
                if (Prefs.fp16(GpuPrepareService.this, title)) {
                    env.add("TU_DEBUG=fp16");
                    env.add("FD_MESA_DEBUG=fp16");
                }
                Native.selftestEnv(env.toArray(new String[0]));
                // A zero code marks the job complete; any other code still sends a reply, with
                // outcome failed and the code in the message.
                int rc = Native.prepareCompute();
                if (rc == 0) {
                    outcome = "complete";
                }
                result = "GPU import preparation returned " + rc
                        + "; graphics pipelines require recorded draw state;"
                        + " log: " + log;
            } catch (Exception | LinkageError e) {
                // LinkageError is caught too, so a native library that fails to load still yields
                // a reply instead of a dead worker.
                result = (capture
                        ? "Shader capture unavailable: "
                        : "GPU import preparation unavailable: ") + e.getMessage();
            }
            try {
                // The reply uses code 1, and the caller's listener ignores the code anyway.
                Message msg2 = Message.obtain(null, 1);
                Bundle reply = new Bundle();
                reply.putString("result", result);
                reply.putString("outcome", outcome);
                msg2.setData(reply);
                // A send failure means the client is gone and is ignored; the caller then falls
                // back to its default disconnected result.
                client.send(msg2);
            } catch (RemoteException ignored) {}
        }, "nx-gpu-import").start();
        return true;
    }));

    /**
     * Killing its own pid ends the worker thread and native code together; STOP, unbind and client
     * death all end here.
     */
    private static void exit() {
        Process.killProcess(Process.myPid());
    }

    /**
     * Arguments start with nxhost and the pack path, and the modules string reaches native code
     * either through configureGeneric or as extra arguments.
     */
    private void startCapture(Bundle data, String title) throws IOException {
        Native.load(title);
        List<String> args = new ArrayList<>(List.of("nxhost", data.getString("pack")));
        String modules = data.getString("modules");
        boolean generic = "generic".equals(Native.host());
        if (generic) {
            String error = Native.configureGeneric(
                    data.getString("profile"), title, modules, data.getString("build"));
            // A non-null string from configureGeneric is an error message and aborts the capture.
            if (error != null) throw new IOException(error);
        } else {
            // Splits on single spaces, so "a b" adds a and b; a null modules value throws and
            // becomes a failed reply.
            args.addAll(List.of(modules.split(" ")));
        }
        String romfs = data.getString("romfs");
        Nup.Ref nup = Nup.parse(romfs);
        // Only a ref that PickedNup recognises is rewritten into a host path backed by a detached
        // descriptor.
        if (nup != null && PickedNup.is(this, nup.path)) {
            File source = new File(nup.path);
            romfs = PickedPath.forHost(
                    romfs, source, PickedNup.detachedFd(this, source));
        }
        File scratch = new File(data.getString("scratch"));
        File directory = new File(data.getString("capture"));
        // Interrupted temporaries are cleared first, then scratch is deleted and recreated,
        // because createDirectory fails if scratch still exists.
        reapCaptureTemps(directory);
        Job.deleteTree(scratch);
        Files.createDirectory(scratch.toPath());
        // save and temp are created inside the new scratch, and the paths returned by
        // createDirectory go straight into the environment.
        List<String> env = new ArrayList<>(List.of(
                "DM_ROMFS=" + romfs,
                "DM_ROOT=" + scratch,
                "HOME=" + scratch,
                "DM_SAVE=" + Files.createDirectory(new File(scratch, "save").toPath()),
                "DM_TEMP=" + Files.createDirectory(new File(scratch, "temp").toPath()),
                "TMPDIR=" + scratch,
                "DM_GLSLC_CAPTURE=" + data.getString("capture"),
                "DM_AUDIO=0", "DM_VK_LAYER=0", "DM_VK_PREWARM=0"));
        GpuDriver.env(this, title, env);
        int result = Native.start(args.toArray(new String[0]), env.toArray(new String[0]),
                data.getString("log"), scratch.getPath());
        // A non-zero start code becomes an IOException and so a failed reply.
        if (result != 0) {
            throw new IOException("the capture host did not start (" + result + ")");
        }
    }

    /**
     * Any IOException, such as a read failure or a sink error, counts as invalid.
     */
    static boolean validOutput(File file, String expected) {
        try { return readOutput(file, expected, null); }
        catch (IOException e) { return false; }
    }

    /// Validates a captured compiler output and, when a sink is supplied, copies
    /// the read bytes to it. A truncated file or a name that differs from the
    /// FNV-1a 64-bit digest of the contents is rejected.
    static boolean readOutput(
            File file, String expected, OutputStream sink) throws IOException {
        // Length is checked before opening: at least the 72-byte header and at most 64L << 20,
        // that is 67,108,864 bytes; a missing file has length 0 and is rejected here.
        long remaining = file.length();
        if (remaining < 72 || remaining > 64L << 20 || !file.isFile()) {
            return false;
        }
        long hash = 0xCBF29CE484222325L;
        byte[] buffer = new byte[8192];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The header is hashed and copied like the rest of the data, not skipped.
            int block = 72;
            in.readFully(buffer, 0, block);
            ByteBuffer header = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
            // The magic int sits at offset 0, and the int at offset 68 must equal the file length;
            // lengths up to 64 MiB fit in an int, so the comparison is exact.
            if (header.getInt(0) != 0x1986_6891
                    || header.getInt(68) != remaining) return false;
            for (;;) {
                for (int i = 0; i < block; i++) {
                    // Each unsigned byte is XORed in and then multiplied by the FNV prime, with
                    // 64-bit wraparound.
                    hash = (hash ^ (buffer[i] & 0xFF)) * 0x100000001B3L;
                }
                if (sink != null) sink.write(buffer, 0, block);
                remaining -= block;
                if (remaining == 0) break;
                // Later blocks hold up to 8192 bytes, so a 20,000-byte file reads as 72, 8192,
                // 8192 and 3544.
                block = (int) Math.min(buffer.length, remaining);
                in.readFully(buffer, 0, block);
            }
            // Bytes beyond the recorded length, for example from a file still growing, cause
            // rejection.
            if (in.read() != -1) return false;
        } catch (EOFException | FileNotFoundException e) {
            return false;
        }
        // %016x pads with zeros to 16 lowercase hex digits; the sink may already hold bytes when
        // the result is false.
        return expected.equals(String.format(Locale.ROOT, "%016x.glslc", hash));
    }

    /// Deletes only interrupted temporary captures of the exact form
    /// `<16 hex digits>.glslc.<six alphanumeric characters>`.
    /// Completed outputs and foreign files are left untouched.
    static void reapCaptureTemps(File directory) throws IOException {
        // The glob ? matches any character, so the regex is what enforces the exact form; a
        // missing directory throws.
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(
                directory.toPath(), "*.glslc.??????")) {
            for (Path path : paths) {
                if (path.getFileName().toString().matches("[0-9a-f]{16}\\.glslc\\.[A-Za-z0-9]{6}")
                        && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    Files.deleteIfExists(path);
                }
            }
        }
    }

    @Override public IBinder onBind(Intent intent) { return endpoint.getBinder(); }
    /**
     * Any unbind kills the process, so the false return value never matters.
     */
    @Override public boolean onUnbind(Intent intent) { exit(); return false; }

    /**
     * Returns the pid of this app's process named with the :gpu_prepare suffix and the same uid,
     * or 0 when none is listed.
     */
    private static int compilerPid(Context context) {
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> processes =
                manager.getRunningAppProcesses();
        String expected = context.getPackageName() + ":gpu_prepare";
        if (processes != null) for (ActivityManager.RunningAppProcessInfo process
                : processes) {
            if (process.uid == Process.myUid() && expected.equals(process.processName)) {
                return process.pid;
            }
        }
        return 0;
    }

    /**
     * With watchdog the wait ends STOP_GRACE_MS after the call; without it, it waits for exit with
     * no limit. Interrupts never cut the wait short and are restored on return.
     */
    private static boolean awaitExit(CountDownLatch exited, boolean watchdog) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(STOP_GRACE_MS);
        boolean interrupted = false;
        try {
            for (;;) {
                try {
                    if (watchdog) {
                        return exited.await(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
                    }
                    exited.await();
                    return true;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /// Runs the GPU import preparation for a job in the service process.
    static Result run(
            Context context, Job job, BooleanSupplier cancelled)
            throws InterruptedException {
        // No capture key is set, so the service takes the import path.
        Bundle request = new Bundle();
        request.putString("title", job.titleId());
        request.putString("pack", job.pack().getPath());
        request.putString("log", new File(new File(job.dir(), "logs"), "gpu.log").getPath());
        // A null nextProgress selects import mode: the reply is awaited and exit is awaited with
        // no limit.
        return run(context, request, cancelled, null);
    }

    /// Runs either the import preparation (no progress poll) or a shader
    /// capture (polled by nextProgress) in the service process, then stops the
    /// service and waits for it to exit.
    static Result run(Context context, Bundle request, BooleanSupplier cancelled,
            Supplier<Result> nextProgress) throws InterruptedException {
        if (cancelled.getAsBoolean()) {
            return new Result("GPU preparation cancelled", "cancelled");
        }
        // settled opens on a reply, failure or disconnect, and exited on binder death or when no
        // binder exists at cleanup.
        AtomicBoolean stopping = new AtomicBoolean();
        CountDownLatch settled = new CountDownLatch(1);
        CountDownLatch exited = new CountDownLatch(1);
        AtomicReference<IBinder> boundService = new AtomicReference<>();
        AtomicInteger capturePid = new AtomicInteger();
        // Default reported when settled opens with no reply; writes on the main thread are seen by
        // the caller through the latch.
        Result[] holder = {new Result("GPU preparation service disconnected", "failed")};
        Messenger listener = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            Bundle reply = message.getData();
            holder[0] = new Result(reply.getString("result"), reply.getString("outcome"));
            settled.countDown();
            return true;
        }));
        ServiceConnection connection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                // Late or repeated connections are ignored: after stopping, after settling, or
                // once a binder is already recorded.
                if (stopping.get() || settled.getCount() == 0
                        || !boundService.compareAndSet(null, binder)) return;
                try {
                    // Death of the service process opens both latches.
                    binder.linkToDeath(() -> { exited.countDown(); settled.countDown(); }, 0);
                } catch (RemoteException e) {
                    exited.countDown();
                    settled.countDown();
                    return;
                }
                if (nextProgress != null) {
                    // The pid is taken before the request is sent, so a later kill targets this
                    // service; a pid of 0 aborts without sending.
                    capturePid.set(compilerPid(context));
                    boolean cancel = cancelled.getAsBoolean();
                    if (stopping.get() || cancel
                            || capturePid.get() <= 0) {
                        if (cancel) {
                            holder[0] = new Result("Shader capture cancelled", "cancelled");
                        }
                        settled.countDown();
                        return;
                    }
                }
                Message message = Message.obtain(null, 1);
                message.replyTo = listener;
                message.setData(request);
                try {
                    new Messenger(binder).send(message);
                } catch (RemoteException e) {
                    holder[0] = new Result("GPU preparation service: " + e, "failed");
                    settled.countDown();
                }
            }
            // These callbacks settle without touching holder, so the default disconnected result
            // applies.
            @Override public void onServiceDisconnected(ComponentName name) {
                settled.countDown();
            }
            @Override public void onBindingDied(ComponentName name) {
                settled.countDown();
            }
            @Override public void onNullBinding(ComponentName name) {
                settled.countDown();
            }
        };
        // Connection callbacks arrive on the main thread.
        boolean bound = context.bindService(
                new Intent(context, GpuPrepareService.class), connection, BIND_AUTO_CREATE);
        Result result;
        try {
            // Returning here still runs the finally block, which is why unbind tolerates
            // IllegalArgumentException when not bound.
            if (!bound) {
                return new Result("GPU preparation service could not bind", "failed");
            }
            for (;;) {
                // Polls in 100 ms ticks; import mode stops as soon as it settles, while capture
                // mode gets one last nextProgress check after settling.
                boolean done = settled.await(100, TimeUnit.MILLISECONDS);
                if (done && nextProgress == null) {
                    result = holder[0];
                    break;
                }
                if (cancelled.getAsBoolean()) {
                    result = new Result("GPU preparation cancelled", "cancelled");
                    break;
                }
                result = nextProgress == null ? null : nextProgress.get();
                if (result != null) break;
                if (done) {
                    result = holder[0];
                    break;
                }
            }
        } finally {
            // Keeps a late onServiceConnected from sending the request after cleanup begins.
            stopping.set(true);
            // STOP and unbind run on the main thread, the same thread that sets boundService, so
            // the read is ordered with onServiceConnected.
            new Handler(Looper.getMainLooper()).post(() -> {
                IBinder binder = boundService.get();
                if (binder != null) {
                    try { new Messenger(binder).send(Message.obtain(null, STOP)); }
                    catch (RemoteException ignored) {}
                }
                try {
                    context.unbindService(connection);
                } catch (IllegalArgumentException e) {
                    if (bound) throw e;
                } finally {
                    // With no binder there is nothing to die, so exited is opened here to keep
                    // awaitExit from blocking.
                    if (binder == null) exited.countDown();
                }
            });
            boolean exitedInTime = awaitExit(exited, nextProgress != null);
            if (!exitedInTime) {
                /* The service did not exit in time: kill the capture process it
                 * was bound to, if that process is still the live service. */
                int pid = capturePid.get();
                IBinder binder = boundService.get();
                // The kill needs the pid to still match the named process and the binder to still
                // be alive, which guards against a reused pid.
                if (pid > 0 && pid == compilerPid(context)
                        && binder != null && binder.isBinderAlive()) {
                    Process.killProcess(pid);
                }
                // A second grace window follows the kill; if exit still isn't seen, the run is
                // reported as disconnected.
                exitedInTime = awaitExit(exited, true);
                if (!exitedInTime) {
                    result = new Result("GPU preparation service disconnected", "failed");
                }
            }
            // Cleanup runs only in capture mode and only after exit, so the native host no longer
            // writes into scratch.
            if (exitedInTime && capturePid.get() > 0) {
                Job.deleteTree(new File(request.getString("scratch")));
                try {
                    reapCaptureTemps(new File(request.getString("capture")));
                } catch (IOException e) {
                    // A reap failure replaces whatever result was found.
                    result = new Result(
                            "Shader capture unavailable: " + e.getMessage(), "failed");
                }
            }
        }
        return result;
    }

    /**
     * busy counts as cancelled, only complete sets complete, and a null outcome leaves both false.
     */
    static final class Result {
        final String message;
        final boolean cancelled;
        final boolean complete;

        Result(String message, String outcome) {
            this.message = message;
            cancelled = "cancelled".equals(outcome) || "busy".equals(outcome);
            complete = "complete".equals(outcome);
        }
    }

    /// Stops the capture after all expected compiler outputs, after a period
    /// without new output, or at an overall time limit.
    static final class CaptureWatch {
        static final long IDLE_MS = 45_000L;
        static final long MAX_MS = 120_000L;

        final File directory;
        final Set<String> expected;
        final Set<String> seen = new HashSet<>();
        final long start;
        long lastOutput;

        /**
         * Unexpected outputs already present are marked seen so they never reset the idle timer;
         * expected ones already present are validated on the first poll.
         */
        CaptureWatch(File directory, Set<String> expected, long now) {
            this.directory = directory;
            this.expected = expected;
            start = now;
            lastOutput = now;
            String[] existing = outputs();
            if (existing != null) for (String name : existing) {
                if (!expected.contains(name)) seen.add(name);
            }
        }

        /**
         * Returns null when the folder can't be listed.
         */
        private String[] outputs() {
            return directory.list((dir, name) ->
                    name.endsWith(".glslc") && new File(dir, name).isFile());
        }

        Result poll(long now) {
            String[] current = outputs();
            if (current == null) {
                return new Result("Cannot read shader capture folder", "failed");
            }
            for (String name : current) {
                // Only new names are validated; a file that fails, perhaps still being written, is
                // tried again on the next poll.
                if (!seen.contains(name)
                        && validOutput(new File(directory, name), name)) {
                    seen.add(name);
                    lastOutput = now;
                }
            }
            // An empty expected set reports complete on the first readable poll.
            if (seen.containsAll(expected)) {
                return new Result(
                        "Captured all " + expected.size() + " compiler outputs", "complete");
            }
            long elapsed = now - start;
            String reason;
            // The time limit is checked first: with start 0 and last output at 70,000, a poll at
            // 115,000 stops for idleness, while one at 120,000 gives time limit.
            if (elapsed >= MAX_MS) {
                reason = "time limit";
            } else if (now - lastOutput >= IDLE_MS) {
                reason = "no new compiler output";
            } else {
                return null;
            }
            // Unexpected outputs are seen but not counted among the found ones.
            long found = expected.stream().filter(seen::contains).count();
            return new Result("Shader capture stopped (" + reason + "), found "
                    + found + " of " + expected.size() + " required outputs", "failed");
        }
    }
}
