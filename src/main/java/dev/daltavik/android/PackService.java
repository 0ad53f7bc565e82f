/*
 * Runs game preparation jobs in a foreground service: a worker thread walks a Job through its
 * steps, runs each step's script on PackEngine with arguments and environment variables built per
 * step, and records progress, pauses and failures in the job's own files. onStartCommand turns
 * intents into queue changes, pauses or a new worker, and keeps the running path and the waiting
 * paths in shared preferences so finished() and startNext() can chain jobs. Battery broadcasts,
 * thermal callbacks and a five-second poll feed policy(), which sets autoReason; the worker blocks
 * on lock while it is set and wakes on notifyAll. While a tool runs, a Tail thread turns its log
 * into job progress, and save() writes the job and posts publish(), which sends the job's JSON to
 * registered Messengers and refreshes the notification on the main thread.
 */
package dev.daltavik.android;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;

public final class PackService extends Service {
    /**
     * Actions that onStartCommand dispatches on. Cancel, go-on and pause return early; every other
     * action, or none, goes through the general start path, where ACTION_START and
     * ACTION_RESUME_QUEUE decide which job file is read and whether the queue is consulted.
     */
    static final String ACTION_START = "dev.daltavik.android.pack.START";
    static final String ACTION_PAUSE = "dev.daltavik.android.pack.PAUSE";
    static final String ACTION_RESUME_QUEUE = "dev.daltavik.android.pack.RESUME_QUEUE";
    static final String ACTION_CANCEL_QUEUED = "dev.daltavik.android.pack.CANCEL_QUEUED";
    /**
     * Runs only the GPU recheck of a job; the receiver under EXTRA_RECHECK_REPLY gets code 0 once,
     * either right away when nothing is started or from finished() when the worker ends.
     */
    static final String ACTION_GPU_RECHECK = "dev.daltavik.android.pack.GPU_RECHECK";
    /**
     * Lifts a heat pause of the running worker; heatOverride makes it count once per worker, since
     * prepareWorker() clears it again.
     */
    static final String ACTION_GO_ON = "dev.daltavik.android.pack.GO_ON";

    /**
     * Absolute path of a job file; the same key carries the job's JSON in the MSG_STATE bundle.
     */
    static final String EXTRA_JOB = "job";
    static final String EXTRA_FROM = "from";
    /**
     * An ACTION_START with this set is not a manual start: it never joins the queue and does
     * nothing while other jobs wait.
     */
    static final String EXTRA_AUTOMATIC = "automatic";
    static final String EXTRA_RECHECK_REPLY = "recheck_reply";

    /**
     * Message codes on the bound Messenger. MSG_REGISTER adds replyTo as a client and sends it the
     * current job at once; MSG_STATE is what clients receive, with "job", "file" and "alive" in
     * its data.
     */
    static final int MSG_REGISTER = 1;
    static final int MSG_UNREGISTER = 2;
    static final int MSG_STATE = 3;

    private static final String CHANNEL = "pack";
    private static final String TAG = "nxpack";
    /**
     * Single notification id, shared by the foreground notification and the note left after the
     * service stops, so each replaces the last.
     */
    private static final int NOTE = 1;
    // Rewrite exit codes that get one more run.
    private static final int STALE_CODE = 3;
    /**
     * Either code gets one extra run per worker run: retriedRewrite is cleared in work() and set
     * on the first retry; only STALE_SURVEY passes true to retryRewrite.
     */
    private static final int STALE_SURVEY = 4;
    private static final int MAX_STARTS = 2; // a step that Android ended more often stops the job
    /**
     * Matched against trimmed log lines; the captured text becomes the step's note and, during
     * rewrite, names the module whose own log is read for its phase.
     */
    private static final Pattern STAGE = Pattern.compile("^stage: (.+)$");
    // How often the policy checks whether a game runs.
    private static final long PLAY_POLL_MS = 5000;

    // The running instance, null when there is none.
    private static volatile PackService live;
    // Descriptors of picked NUP dumps, by absolute path.
    private static final Map<String, ParcelFileDescriptor> nupFds = new HashMap<>();

    /**
     * CopyOnWriteArrayList iterates a snapshot, so publish() can remove a dead client while
     * looping over the list.
     */
    private final List<Messenger> clients = new CopyOnWriteArrayList<>();
    /**
     * Incoming messages are handled by handle() on the main looper, the same thread that runs
     * publish(), so registrations and state sends never overlap.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handle));
    /**
     * Posts publish(), finished(), the policy poll and the stop watchdog onto the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The worker waits on this in waitWhileAuto(); policy() and requestStop() call notifyAll so
     * the wait ends before its 30 s timeout.
     */
    private final Object lock = new Object();

    /**
     * Set by prepareWorker() before start and cleared only by finished(Thread) on the main thread,
     * so a non-null value can outlive the thread by a moment; checks that matter also test
     * isAlive().
     */
    private volatile Thread worker;
    /**
     * The job of the current or last worker; it stays set after the worker ends so the final
     * notification and publish() still have it.
     */
    private volatile Job job;
    /**
     * Answered and cleared in finished(); a non-null value there also makes the notification go
     * away instead of staying.
     */
    private ResultReceiver recheckReply;
    /**
     * True for a worker that only runs the GPU recheck: work() skips the steps, does not take the
     * CPU lease, and restartMode() asks for no sticky restart.
     */
    private boolean gpuRecheckOnly;
    private PackEngine engine;
    // Set by policy() while battery, heat or a game pause the job; null while it may run.
    private volatile String autoReason;
    /**
     * "user" or "timeout" once a stop is asked; cleared only when the next worker is prepared.
     * While set, every wait returns false and the step loop breaks.
     */
    private volatile String stopReason;
    /**
     * Passed to PackPolicy.reason() so a heat pause no longer applies; set by ACTION_GO_ON and
     * cleared for each new worker.
     */
    private volatile boolean heatOverride;
    private boolean retriedRewrite;
    // Steps that finished in this run.
    private final Set<String> ranNow = new HashSet<>();
    /**
     * The user-facing failure that step() or its helpers set; cleared before each step, and when
     * still null after an error work() builds a generic one from the error text.
     */
    private PrepareText.Failure failure;
    /**
     * Volatile because stopDecoder() reads it from the main thread while the worker's split opens
     * sessions through openOodle().
     */
    private volatile OodleService.Session decoder;
    /**
     * Set only while the split's tool runs; openOodle() reports the split as inactive when it is
     * null.
     */
    private Supplier<OodleService.Session> decoderSession;
    /**
     * True only around engine.run(), so pauses interrupt the engine only while a tool is in it.
     */
    private volatile boolean inTool;
    /**
     * Throttle clocks in elapsedRealtime: lastSave is guarded by synchronized(this) in save(), the
     * other two are only touched on the main thread.
     */
    private long lastSave;
    private long lastSend;
    private long lastNote;
    private NotificationManager nm;
    private PowerManager pm;
    private PowerManager.WakeLock wake;
    /**
     * Starts as full and charging so no battery pause applies before the first battery broadcast
     * is read in onCreate().
     */
    private int batteryPct = 100;
    private boolean charging = true;
    private int thermal;

    /**
     * True while the live instance has a worker thread that has not ended; false with no instance.
     */
    static boolean busy() {
        PackService service = live;
        return service != null && service.worker != null && service.worker.isAlive();
    }

    /**
     * Ends the previous decoder session before a new one is made; if that finish throws, its
     * message is returned and no new session starts. The new session is stored in decoder before
     * the checks below, so step()'s finally block finishes it even when the split is reported
     * inactive. Otherwise the result is whatever the new session's open() returns.
     */
    static String openOodle(String source, String output, int trace) {
        PackService service = live;
        if (service == null || service.decoderSession == null)
            return "split is no longer active";
        OodleService.Session previous = service.decoder;
        if (previous != null) {
            try {
                previous.finish();
            } catch (IOException e) {
                return e.getMessage();
            }
        }
        OodleService.Session next = service.decoderSession.get();
        service.decoder = next;
        // A pause or a newer instance may have come in meanwhile.
        if (service != live || service.autoReason != null || service.stopReason != null)
            return "split is no longer active";
        return next.open(source, output, trace);
    }

    /**
     * Stops the session of the running split, if any; the session itself stays in decoder for
     * step() to finish.
     */
    private void stopDecoder() {
        OodleService.Session session = decoder;
        if (session != null)
            session.stop("split interrupted");
    }

    /**
     * Sets live first so static calls reach this instance. The wake lock is not reference counted,
     * so the many acquire() calls of work() and waitWhileAuto() need a single release.
     * registerReceiver returns the sticky battery intent, which gives current readings at once,
     * and playPoll.run() starts the five-second policy chain that lasts until onDestroy().
     */
    @Override public void onCreate() {
        super.onCreate();
        live = this;
        nm = getSystemService(NotificationManager.class);
        pm = getSystemService(PowerManager.class);
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                Tx.s(R.string.prepare_notification_channel), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(Tx.s(R.string.prepare_notification_channel_description));
        nm.createNotificationChannel(channel);
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "daltavik:pack");
        wake.setReferenceCounted(false);
        engine = PackEngine.create(this);
        battery(registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                Context.RECEIVER_NOT_EXPORTED));
        thermal = pm.getCurrentThermalStatus();
        pm.addThermalStatusListener(getMainExecutor(), thermalListener);
        playPoll.run();
    }

    /**
     * live is cleared only if it still points here, so a newer instance that already replaced it
     * keeps its place.
     */
    @Override public void onDestroy() {
        if (live == this)
            live = null;
        stopDecoder();
        main.removeCallbacks(playPoll);
        unregisterReceiver(batteryReceiver);
        pm.removeThermalStatusListener(thermalListener);
        if (wake.isHeld())
            wake.release();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Each branch either returns a restart mode or stops the service for this startId. Queue and
     * active path live in preferences, so a start after a process death still sees them. Paths:
     * cancel or pause or go-on act on the running worker; a start while a worker runs only queues;
     * otherwise the job is read, checked, and either run or skipped in favor of the queue.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        String requested = intent == null ? null : intent.getStringExtra(EXTRA_JOB);
        boolean recheck = ACTION_GPU_RECHECK.equals(action);
        // Removes the path from the waiting list and stores it with the active path unchanged; a
        // duplicate entry loses only its first copy.
        if (ACTION_CANCEL_QUEUED.equals(action)) {
            List<String> queued = queued(this);
            if (queued.remove(requested))
                storeQueue(queued, active(this));
            if (worker == null) stopSelf(startId);
            return worker == null ? START_NOT_STICKY : restartWithQueue();
        }
        if (ACTION_GO_ON.equals(action)) {
            String from = intent.getStringExtra(EXTRA_FROM);
            // Only the first go-on of a worker logs and re-runs policy(); later ones and those
            // with nothing running change nothing.
            if (worker != null && worker.isAlive() && !heatOverride) {
                heatOverride = true;
                stepLog(job, "going on anyway: the heat pause is lifted (from " + (from != null ? from : "an intent without \"from\"")
                        + "; " + readings() + ")");
                policy();
            } else if (worker == null) {
                stopSelf(startId);
            }
            return restartWithQueue();
        }
        if (ACTION_PAUSE.equals(action)) {
            String from = intent.getStringExtra(EXTRA_FROM);
            boolean asked = worker != null && worker.isAlive();
            logPause(job, (from != null ? from : "an intent without \"from\"") + (asked ? "" : ", nothing running"));
            // A pause naming no job stops whatever runs; one naming another job's path leaves the
            // worker going. A GPU phase is marked user-paused so recoverable() will not restart it
            // on its own.
            if (asked && (requested == null || job.file.getPath().equals(requested))) {
                requestStop("user");
                if (job != null && job.gpuPhase()) {
                    job.pauseGpuByUser();
                    save(job, true);
                }
            } else if (worker == null) {
                File remembered = Job.remembered(this);
                if (remembered != null && remembered.getPath().equals(intent.getStringExtra(EXTRA_JOB))) try {
                    Job saved = Job.read(remembered);
                    if (saved.interruptedGpuPass()) {
                        saved.pauseGpuByUser();
                        save(saved, true);
                    }
                } catch (IOException e) {
                    Log.w(TAG, "pause: " + e.getMessage());
                }
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            return restartWithQueue();
        }
        // A start is manual only when it is ACTION_START without EXTRA_AUTOMATIC set to true;
        // automatic starts below never join the queue.
        boolean manualStart = ACTION_START.equals(action)
                && !intent.getBooleanExtra(EXTRA_AUTOMATIC, false);
        String active = active(this);
        List<String> queued = queued(this);
        // A manual start while a job runs, or while others wait, joins the queue.
        if (manualStart && requested != null && (worker != null || (!queued.isEmpty() && !requested.equals(active)))) {
            // The running job and paths already waiting are not added again, and an unreadable job
            // file is not queued. The toast appears only when a worker runs, since otherwise the
            // queue starts right away.
            if ((worker == null || !job.file.getPath().equals(requested)) && !queued.contains(requested)) {
                Job queuedJob = readJob(requested);
                if (queuedJob != null) {
                    queued.add(requested);
                    if (storeQueue(queued, active(this)) && worker != null) Toast.makeText(this,
                            Tx.s(R.string.prepare_name_queued, queuedJob.name()), Toast.LENGTH_SHORT).show();
                }
            }
            // With no worker, clearing requested turns this into a queue start: launcher is false,
            // so no source is chosen, work is false, and startNext() runs the queue's head while
            // the new path waits at its tail.
            requested = null;
        }
        if (worker != null) {
            // A recheck that arrives while a worker runs is answered at once and does nothing
            // else.
            if (recheck) {
                ResultReceiver reply = recheckReply(intent);
                if (reply != null)
                    reply.send(0, null);
            }
            startForeground(job);
            return restartWithQueue();
        }
        boolean queueIntent = ACTION_RESUME_QUEUE.equals(action);
        // A sticky restart comes without an intent.
        boolean launcher = intent == null || queueIntent;
        boolean queueStart = queueIntent || (manualStart && requested == null);
        File requestedFile = requested == null ? null : new File(requested);
        File source;
        // Source order: an explicit path, then the stored active path for a launcher, then the
        // remembered job for a sticky restart. An intent that fits none leaves source null, so no
        // job is read.
        if (requestedFile != null) source = requestedFile;
        else if (launcher && active != null) source = new File(active);
        else if (intent == null) source = Job.remembered(this);
        else source = null;
        Job pending = source == null ? null : readJob(source.getPath());
        // The job's last update time, taken before settleKept() saves, is the bound
        // reportPackExit() uses for the exit it looks for.
        long observed = pending == null ? 0L : pending.updated();
        if (pending != null) settleKept(pending);
        ResultReceiver reply = recheck ? recheckReply(intent) : null;
        boolean work;
        // A recheck runs only when acceptGpuRecheck() agrees and nothing waits. A launcher resumes
        // only a recoverable job; an explicit start runs any job not done, or a done one whose app
        // changed or that still needs a GPU pass.
        if (recheck) {
            work = acceptGpuRecheck(pending) && queued.isEmpty();
        } else work = pending != null && (launcher
                ? recoverable(pending, active != null)
                : (!"done".equals(pending.state()) || pending.apkChanged()
                        || pending.needsPublishedGpuPass(this)));
        // An automatic start yields to any waiting job.
        if (ACTION_START.equals(action) && !manualStart && !queued.isEmpty())
            work = false;
        if (reply != null && !work)
            reply.send(0, null);
        // A job still recorded as running means the process ended in the middle of it; the exit
        // record explains how.
        if (work && "running".equals(pending.state()))
            reportPackExit(pending, observed);
        // After a sticky restart the GPU pass does not start over a running game.
        if (work && intent == null && pending.gpuPhase() && !pending.apkChanged()
                && Ondevice.gameRunning(this)) {
            pending.deferGpuForPlay();
            save(pending, true);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Android restarted the service after ending its process. When PackPolicy.killCounts()
        // says a running game makes this end not count, endedAll() clears the end counts, so
        // MAX_STARTS is not reached because of the game.
        if (work && intent == null) {
            boolean playing = Ondevice.gameRunning(this);
            stepLog(pending, "going on after Android ended the job's process (a sticky restart; "
                    + readings() + ")");
            if (!PackPolicy.killCounts(playing)) {
                stepLog(pending, "a game runs: this end does not count toward the step's failure, "
                        + "and the job waits for the game");
                pending.endedAll();
            }
        }
        if (!work) {
            // On a queue start, or a sticky restart with jobs waiting, the current job is
            // remembered as completed and the queue's head is started.
            if (queueStart || (intent == null && !queued.isEmpty())) {
                if (pending != null)
                    Job.rememberCompleted(this, pending);
                if (startNext())
                    return restartWithQueue();
            }
            // Entering the foreground before stopping honors a foreground-service start; the
            // notification is removed right away.
            if (intent != null)
                startForeground(recheck ? null : pending);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // A refused foreground start pauses the job through startForeground(Job), so no worker
        // starts without a notification.
        if (!startForeground(recheck ? null : pending)) {
            if (reply != null)
                reply.send(0, null);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The queue is stored unchanged with this job as active; rechecks leave the active path
        // alone.
        if (!recheck)
            storeQueue(queued, pending.file.getPath());
        // userStart is true for any start with an intent except a recheck, and clears the job's
        // user GPU pause and end counts.
        prepareWorker(pending, intent != null && !recheck, recheck, reply);
        worker.start();
        return restartWithQueue();
    }

    /**
     * Typed extra lookup; a missing extra gives null, which every caller checks.
     */
    private ResultReceiver recheckReply(Intent intent) {
        return intent.getParcelableExtra(EXTRA_RECHECK_REPLY, ResultReceiver.class);
    }

    /**
     * A job the user paused in its GPU pass never recovers on its own. Otherwise: "running"
     * always, "pending" only when an active path was stored, and "paused" only for the "play"
     * reason. Example: paused for "battery" returns false, so the launcher leaves it.
     */
    private static boolean recoverable(Job job, boolean explicit) {
        return !job.gpuUserPaused() && ("running".equals(job.state())
                || (explicit && "pending".equals(job.state()))
                || ("paused".equals(job.state()) && "play".equals(job.reason())));
    }

    /**
     * Resets per-worker state and creates the thread without starting it; callers start it after
     * their own bookkeeping. The job is only recheck-only when asked, or when it flags a recheck,
     * its app is unchanged and it has no step left.
     */
    private void prepareWorker(Job value, boolean userStart, boolean recheck,
                               ResultReceiver reply) {
        job = value;
        stopReason = null;
        heatOverride = false;
        if (userStart) {
            value.resumeGpuByUser();
            value.endedAll();
        }
        Job.remember(this, job.file);
        recheckReply = reply;
        gpuRecheckOnly = recheck || (job.gpuRecheck()
                && !job.apkChanged() && job.next() < 0);
        worker = new Thread(this::work, "nxpack-job");
    }

    private static SharedPreferences queuePrefs(Context context) {
        return Prefs.open(context, "prepare_queue");
    }

    // "active" is the path of the running job, "waiting" a JSON array of the queued paths.
    static String active(Context context) {
        return queuePrefs(context).getString("active", null);
    }

    /**
     * Malformed stored JSON is logged and gives the paths read before the error, which is none
     * when the array itself does not parse.
     */
    static List<String> queued(Context context) {
        List<String> paths = new ArrayList<>();
        try {
            JSONArray waiting = new JSONArray(queuePrefs(context).getString("waiting", "[]"));
            for (int i = 0; i < waiting.length(); i++)
                paths.add(waiting.getString(i));
            return paths;
        } catch (JSONException error) {
            Log.e(TAG, "Could not read Prepare queue", error);
            return paths;
        }
    }

    /**
     * commit() writes synchronously and returns whether it worked; callers use that to decide on
     * the toast and whether startNext() goes on.
     */
    private boolean storeQueue(List<String> paths, String active) {
        boolean stored = queuePrefs(this).edit()
                .putString("waiting", new JSONArray(paths).toString())
                .putString("active", active)
                .commit();
        if (!stored)
            Log.e(TAG, "Could not save Prepare queue");
        return stored;
    }

    /**
     * Unreadable job files give null; callers skip them.
     */
    private static Job readJob(String path) {
        try {
            return Job.read(new File(path));
        } catch (IOException error) {
            Log.w(TAG, "job: " + error.getMessage());
            return null;
        }
    }

    /**
     * Takes paths from the head until one still has work: unreadable jobs and done jobs with
     * nothing left are dropped. Before the thread starts, the job is saved as running and the
     * shortened queue is stored with it as active; policy() then runs so autoReason is current
     * when the worker checks it. A refused foreground or a failed save returns before the queue is
     * stored, so the stored queue still lists that job and those skipped before it.
     */
    private boolean startNext() {
        List<String> queued = queued(this);
        while (!queued.isEmpty()) {
            Job next = readJob(queued.remove(0));
            if (next == null) continue;
            settleKept(next);
            if ("done".equals(next.state()) && !next.apkChanged()
                    && !next.needsPublishedGpuPass(this))
                continue;
            if (!startForeground(next)) return false;
            next.resumeGpuByUser();
            next.endedAll();
            next.state("running", null, null);
            try {
                next.save();
            } catch (IOException error) {
                Log.e(TAG, "Could not start queued Prepare", error);
                return false;
            }
            if (!storeQueue(queued, next.file.getPath())) return false;
            prepareWorker(next, false, false, null);
            policy();
            worker.start();
            publish(next, true);
            return true;
        }
        // The queue ran out: both lists are cleared.
        storeQueue(queued, null);
        return false;
    }

    /**
     * A non-sticky mode becomes sticky while jobs wait, so Android restarts the service for them.
     * Example: a GPU-only job gives START_NOT_STICKY, which stays unless the queue has entries.
     */
    private int restartWithQueue() {
        int result = restartMode();
        return result == START_NOT_STICKY && !queued(this).isEmpty() ? START_STICKY : result;
    }

    /**
     * A recheck, or a GPU job with no step left and an unchanged app, is not restarted by Android;
     * everything else is.
     */
    private int restartMode() {
        if (gpuRecheckOnly || (job != null && job.preparesGpu() && job.next() < 0
                && !job.apkChanged()))
            return START_NOT_STICKY;
        return START_STICKY;
    }

    /**
     * The paused state is saved before requestStop(), so the worker's own save can only repeat it.
     * "timeout" keeps finished() from starting the queue, and detaching leaves the paused note
     * visible after the service stops.
     */
    @Override public void onTimeout(int startId, int timeoutType) {
        Job current = job;
        stepLog(current, "pausing: timeout: Android's daily limit for background work"
                + " (6 h of dataSync) is reached; " + readings());
        if (current != null) {
            current.state("paused", "timeout", null);
            save(current, true);
        }
        requestStop("timeout");
        stopForeground(STOP_FOREGROUND_DETACH);
        if (current != null)
            nm.notify(NOTE, note(current));
        stopSelf();
    }

    // Android may refuse the foreground start; the job is then paused instead.
    private boolean startForeground(Job current) {
        try {
            startForeground(NOTE, note(current), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            return true;
        } catch (RuntimeException error) {
            Log.w(TAG, "startForeground refused: " + error);
            if (current != null && !"done".equals(current.state())) {
                stepLog(current, "pausing: refused: Android did not let the job start in the"
                        + " background (" + error.getClass().getSimpleName() + ")");
                current.state("paused", "refused", null);
                save(current, true);
            }
            return false;
        }
    }

    private void logPause(Job job, String caller) {
        stepLog(job, "pause asked (from " + caller + ")");
    }

    /**
     * The record lives in the job's folder as "pack-process", written through AtomicFile.
     */
    private static AtomicFile packProcessFile(Job job) {
        return new AtomicFile(new File(job.dir(), "pack-process"));
    }

    // Records the start time and pid of the process that runs the job.
    private void recordPackProcess(Job job) {
        AtomicFile file = packProcessFile(job);
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            stream.write((System.currentTimeMillis() + " " + android.os.Process.myPid())
                    .getBytes(StandardCharsets.US_ASCII));
            file.finishWrite(stream);
        } catch (IOException error) {
            file.failWrite(stream);
            Log.w(TAG, "record pack process", error);
        }
    }

    // Logs why Android ended the process that ran the job before, if it knows.
    private void reportPackExit(Job job, long updated) {
        AtomicFile file = packProcessFile(job);
        if (!file.getBaseFile().isFile())
            return;
        try {
            String[] part = new String(file.readFully(), StandardCharsets.US_ASCII)
                    .split(" ", 2);
            if (part.length != 2)
                return;
            long started = Long.parseLong(part[0]);
            int stalePid = Integer.parseInt(part[1]);
            if (started <= 0 || started < job.created() || started > updated
                    || stalePid <= 0)
                return;
            ActivityManager manager = getSystemService(ActivityManager.class);
            if (manager == null)
                return;
            String process = Application.getProcessName();
            // The earliest matching exit at or after the job's last update.
            ApplicationExitInfo exit = null;
            for (ApplicationExitInfo info : manager.getHistoricalProcessExitReasons(
                    getPackageName(), stalePid, 0)) {
                if (info.getPid() != stalePid || !process.equals(info.getProcessName())
                        || info.getTimestamp() < updated)
                    continue;
                if (exit == null || info.getTimestamp() < exit.getTimestamp())
                    exit = info;
            }
            if (exit == null) {
                stepLog(job, "the build was interrupted; Android has no matching exit record"
                        + " for pack process " + stalePid);
                return;
            }
            String reason;
            // Three common reasons get words; any other is logged by its number.
            switch (exit.getReason()) {
                case ApplicationExitInfo.REASON_LOW_MEMORY:
                    reason = "low memory";
                    break;
                case ApplicationExitInfo.REASON_CRASH:
                    reason = "Java crash";
                    break;
                case ApplicationExitInfo.REASON_CRASH_NATIVE:
                    reason = "native crash";
                    break;
                default:
                    reason = "reason " + exit.getReason();
                    break;
            }
            String description = exit.getDescription();
            stepLog(job, "pack process " + stalePid + " ended (" + reason
                    + ", status " + exit.getStatus()
                    + (description == null || description.isEmpty() ? "" : ", " + description)
                    + ")");
        } catch (IOException | RuntimeException error) {
            Log.w(TAG, "read pack process exit", error);
        }
    }

    // Logs to logcat and appends to the current step's log.
    private void stepLog(Job job, String entry) {
        String line = "[pack] " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                .format(new Date()) + " " + entry;
        Log.i(TAG, line);
        int current = job == null ? -1 : job.current();
        if (current < 0) return;
        File logs = new File(job.dir(), "logs");
        try {
            logs.mkdirs();
            Files.write(new File(logs, Job.STEPS[current] + ".log").toPath(),
                    (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException error) {
            Log.w(TAG, "step log: " + error);
        }
    }

    /**
     * The reason is set first so any wait woken here sees it. The decoder and engine are stopped,
     * the waiter is woken, and a watchdog is posted for the current worker.
     */
    private void requestStop(String reason) {
        stopReason = reason;
        stopDecoder();
        if (inTool)
            engine.interrupt();
        synchronized (lock) {
            lock.notifyAll();
        }
        // A tool that does not stop within 20 s ends the whole process.
        Thread waiting = worker;
        // The process is killed only if the same worker is still alive after 20 s. The job is
        // saved as paused and the notification detached first, so the paused state and note
        // outlive the process.
        main.postDelayed(() -> {
            if (waiting != null && waiting.isAlive() && worker == waiting) {
                Job current = job;
                stepLog(current, "the tool did not stop within 20 s of the " + reason
                        + " pause: ending the process (the step runs again on Resume)");
                if (current != null) {
                    current.state("paused", reason, null);
                    save(current, true);
                    stopForeground(STOP_FOREGROUND_DETACH);
                    nm.notify(NOTE, note(current));
                }
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 20_000);
    }

    /**
     * Runs on the main executor, like every other policy() caller.
     */
    private final PowerManager.OnThermalStatusChangedListener thermalListener = status -> {
        thermal = status;
        policy();
    };
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            battery(intent);
            policy();
        }
    };
    /**
     * Reposts itself every PLAY_POLL_MS until onDestroy() removes it, so a game that starts or
     * ends is noticed without any broadcast.
     */
    private final Runnable playPoll = new Runnable() {
        @Override public void run() {
            policy();
            main.postDelayed(this, PLAY_POLL_MS);
        }
    };

    /**
     * Integer percent of level over scale; example: level 45 of scale 200 gives 22. A missing
     * level keeps the last value; any plug type counts as charging.
     */
    private void battery(Intent intent) {
        if (intent == null) return;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        if (level >= 0 && scale > 0)
            batteryPct = level * 100 / scale;
        charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /**
     * Forecast of zero seconds, the current headroom; NaN when the platform call throws.
     */
    private float headroom() {
        try {
            return pm.getThermalHeadroom(0);
        } catch (RuntimeException error) {
            return Float.NaN;
        }
    }

    private String readings() {
        return PackPolicy.readings(batteryPct, charging, thermal, headroom());
    }

    // Decides whether battery, heat or a running game pause the job, and wakes it when none does.
    private void policy() {
        Job current = job;
        boolean playing = !gpuRecheckOnly && (current == null || !current.gpuPhase())
                && Ondevice.gameRunning(this);
        String reason = PackPolicy.reason(batteryPct, charging, thermal, autoReason, heatOverride, playing);
        String previous = autoReason;
        autoReason = reason;
        boolean running = worker != null && worker.isAlive();
        if (reason != null && !reason.equals(previous)) {
            String cause = reason.equals("battery")
                    ? "battery below 20 % and not charging"
                    : reason.equals("play")
                    ? "a game of this app runs, so it has the memory; the job goes on when it ends"
                    : "thermal status " + PackPolicy.thermalName(thermal);
            if (running)
                stepLog(current, "pausing: " + reason + ": " + cause + "; " + readings());
            else
                Log.i(TAG, "pausing: " + reason + " (no job running): " + readings());
            stopDecoder();
            if (inTool)
                engine.interrupt();
        }
        if (reason == null && previous != null) {
            if (running)
                stepLog(current, "going on after the " + previous + " pause: " + readings());
            else
                Log.i(TAG, "going on: " + readings());
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    // Only the kept split results of this job's game stay.
    private void dropOtherSplitScans(Job job) {
        // An empty name means there is no kept scan to protect, so nothing is deleted.
        String keep = job.splitScan(this).getName();
        if (keep.isEmpty()) return;
        File[] scans = job.splitScan(this).getParentFile().listFiles();
        if (scans == null) return;
        for (File scan : scans)
            if (!scan.getName().equals(keep)) {
                Log.i(TAG, "deleting the kept split results of another game: " + scan);
                Job.deleteTree(scan);
            }
    }

    /**
     * Saves directly, without publishing, when settleKeptChain() reports a foreign chain; null
     * means nothing changed.
     */
    private void settleKept(Job job) {
        String foreign = job.settleKeptChain();
        if (foreign == null)
            return;
        stepLog(job, "the job's shaders are from the Vulkan chain " + foreign
                + ", but the pack's library of ffef6249a256"
                + " was kept for this one (known transition or sampled keep): not"
                + " translating them again");
        try {
            job.save();
        } catch (IOException error) {
            Log.e(TAG, "job.json: " + error);
        }
    }

    /**
     * Refuses when the job needs no home GPU pass or a game runs. It accepts when no other job is
     * remembered, the remembered one is this job or is gone; an unrelated remembered job must be
     * done, and an unreadable one blocks the recheck.
     */
    private boolean acceptGpuRecheck(Job job) {
        if (job == null || !job.homeGpuPass(this) || Ondevice.gameRunning(this))
            return false;
        File previous = Job.remembered(this);
        if (previous == null || previous.equals(job.file) || !previous.isFile())
            return true;
        try {
            return "done".equals(Job.read(previous).state());
        } catch (IOException ignored) {
            return false;
        }
    }

    private void work() {
        Thread self = Thread.currentThread();
        Job job = this.job;
        // 25,200,000 ms is 7 h.
        wake.acquire(25_200_000L); // released at the end; the timeout is only a failsafe
        // Recheck-only runs take no CPU lease; the finally block ends a lease only while this flag
        // is still true, so paths that end it early clear it.
        boolean cpuLease = !gpuRecheckOnly;
        if (cpuLease) PackLock.beginJob();
        try {
            // Recorded first, so an end of the process at any later point can be matched by
            // reportPackExit().
            recordPackProcess(job);
            String problem = Profile.missing(job.titleId(), job.name());
            if (gpuRecheckOnly) {
                if (problem == null)
                    runGpuRecheck(job);
                return;
            }
            if (problem != null) {
                stepLog(job, "not started: " + problem);
                job.fail(PrepareText.notIncluded(problem));
                save(job, true);
                return;
            }
            // An imported game's dump must still match the profile it was prepared with.
            String buildKey = job.buildKey();
            // A mismatch of build key or title fails the job with the dump finder's error, or a
            // generic changed-import text when it has none.
            if (buildKey != null) {
                DumpLayout.Found found = DumpLayout.find(job.dump(), false, job.program());
                if (found.error != null || found.profile == null
                        || !job.buildKey().equals(found.profile.buildKey)
                        || !job.titleId().equals(found.titleId)) {
                    String message = found.error == null
                            ? Tx.s(R.string.prepare_imported_changed) : found.error;
                    job.fail(new PrepareText.Failure(message, "", "retry"));
                    save(job, true);
                    return;
                }
            }
            buildKey = job.buildKey();
            // For imported profiles: a missing game.tsv reruns rewrite, a finished job without a
            // published pack reruns pack, and a profile without shader inputs reruns split,
            // shaders and pack.
            if (buildKey != null) {
                Profile profile = job.profile();
                if (profile != null && !new File(new File(profile.gamesDir, job.titleId()),
                        "game.tsv").isFile())
                    job.stepState("rewrite", "pending");
                if (job.next() < 0 && !job.publishedPack())
                    job.stepState("pack", "pending");
                if (profile == null || profile.shaderInputs.isEmpty()) {
                    job.stepState("split", "pending");
                    job.stepState("shaders", "pending");
                    job.stepState("pack", "pending");
                }
            }
            // Only the GPU pass remains; it runs without the CPU lease and the job is done only
            // when finishGpu() completes.
            if (job.needsPublishedGpuPass(this)) {
                PackLock.endJob();
                cpuLease = false;
                job.state("running", null, null);
                save(job, true);
                if (finishGpu(job))
                    job.state("done", null, null);
                save(job, true);
                return;
            }
            dropOtherSplitScans(job);
            // Results from another app version are thrown away and the chain steps reset, so every
            // translation runs again.
            if (job.apkChanged()) {
                stepLog(job, "the job's shaders are from another app version: translating them"
                        + " again");
                job.resetChainSteps();
                job.deleteResults(this);
                Job.deleteTree(new File(job.dir(), "lib"));
            }
            // A complete pack whose library was kept ends the remaining steps as done without
            // running them.
            if (job.keptLibraryEndsReset()) {
                stepLog(job, "the pack is complete and its library of ffef6249a256"
                        + " was kept for this chain: the job's remaining steps ("
                        + Job.STEPS[job.next()] + " on) are recorded done from the pack, nothing"
                        + " is translated");
                job.endWithKeptLibrary();
            }
            // Per-run state: steps finished in this run feed the pack step's missing-output check,
            // and the rewrite retry is allowed once again.
            ranNow.clear();
            retriedRewrite = false;
            dropMissing(job, "before it goes on");
            job.state("running", null, null);
            save(job, true);
            // job.next() is read again each round, so a step that resets an earlier one to pending
            // sends the loop back to it.
            for (int i = job.next(); i >= 0; i = job.next()) {
                if (!waitWhileAuto(job) || !waitForLayer(job, Job.STEPS[i])) break;
                String step = Job.STEPS[i];
                job.stepState(step, "running");
                // Counts the starts of the step that Android ended before it finished.
                int endings = job.start(step);
                save(job, true);
                // The count includes this start, so the third start trips the check and the
                // message reports the earlier ends: job.start returning 3 logs "2 times".
                if (endings > MAX_STARTS) {
                    endings -= 1;
                    stepLog(job, "stopping: the step was ended by Android " + endings
                            + " times before it finished (most likely for memory); "
                            + readings());
                    job.ended(step);
                    job.stepState(step, "pending");
                    job.fail(PrepareText.killed(Job.stepText(i), endings,
                            step.equals("rewrite") ? "2.7" : "1.5"));
                    save(job, true);
                    break;
                }
                failure = null;
                String error = step(job, i);
                job.ended(step);
                // A finished pack step of a job with a GPU pass counts even if a pause came in.
                boolean committedPack = job.preparesGpu() && step.equals("pack")
                        && error == null;
                // A stopped step goes back to pending and runs again on resume; only a finished
                // pack of a GPU job is kept.
                if (stopReason != null && !committedPack) {
                    job.stepState(step, "pending"); // runs again on Resume
                    break;
                }
                // An error during an auto pause, or "interrupted", is not a failure: the step goes
                // back to pending and the next round waits in waitWhileAuto() or runs whichever
                // step is now first.
                if (error != null && (autoReason != null || error.equals("interrupted"))) {
                    job.stepState(step, "pending");
                    continue;
                }
                if (error == null) {
                    job.stepState(step, "done");
                    ranNow.add(step);
                    if (step.equals("rewrite"))
                        job.codeModules(Outputs.codeModules(job.pack()));
                    save(job, true);
                    // The split's resume scan is no longer needed once the split finished.
                    if (step.equals("split"))
                        Job.deleteTree(job.splitScan(this));
                } else {
                    job.stepState(step, "pending");
                    stepLog(job, "failed: " + error);
                    // Errors without a prepared failure get a capitalized generic one with a retry
                    // fix; a job whose fix is "update" also records the installed app for the
                    // failure.
                    PrepareText.Failure reported = failure != null
                            ? failure
                            : new PrepareText.Failure(PrepareText.capital(error)
                                    + (error.endsWith(".") ? "" : "."), "", "retry");
                    job.fail(reported);
                    if ("update".equals(job.fix()))
                        job.failApk(Job.installed(this));
                    save(job, true);
                    break;
                }
            }
            // Steps remain: a stop records the paused state with its reason; an error has already
            // failed the job.
            if (job.next() >= 0) {
                if (stopReason != null) {
                    job.state("paused", stopReason, null);
                    stepLog(job, "paused: " + stopReason + " (" + Job.reasonText(stopReason) + ")");
                }
            } else {
                // A failed or stopped GPU pass saves and returns before the done state and
                // cleanup.
                if (job.preparesGpu() && !job.gpuCompleteFor(this)) {
                    // The GPU pass does not hold the CPU lock.
                    PackLock.endJob();
                    cpuLease = false;
                    if (!finishGpu(job)) {
                        save(job, true);
                        return;
                    }
                }
                // Temporary outputs are deleted only once the job is done.
                job.state("done", null, null);
                try {
                    Outputs.delete(new File(job.dir(), "split"));
                } catch (IOException error) {
                    Log.w(TAG, "split: " + error.getMessage());
                }
                Job.deleteTree(job.splitScan(this));
                job.deleteResults(this);
                Job.deleteTree(new File(job.dir(), "lib"));
            }
            save(job, true);
        } catch (Exception error) {
            Log.e(TAG, "job", error);
            job.fail(PrepareText.crashed(Job.stepText(job.current()), String.valueOf(error)));
            save(job, true);
        } finally {
            if (cpuLease) PackLock.endJob();
            if (wake.isHeld()) wake.release();
            main.post(() -> finished(self));
        }
    }

    /**
     * Checks the imported dump still matches. A job needing a published GPU pass runs it; one with
     * an interrupted pass that is already complete for this app only finishes it. Every other case
     * returns and leaves the job as it was.
     */
    private void runGpuRecheck(Job job) throws InterruptedException {
        String buildKey = job.buildKey();
        if (buildKey != null) {
            DumpLayout.Found found = DumpLayout.find(job.dump(), false, job.program());
            if (found.error != null || found.profile == null
                    || !job.buildKey().equals(found.profile.buildKey)
                    || !job.titleId().equals(found.titleId))
                return;
        }
        if (!job.publishedPack())
            return;
        if (job.needsPublishedGpuPass(this)) {
            job.startGpuRecheck();
            save(job, true);
            if (!finishGpu(job)) {
                save(job, true);
                return;
            }
        } else if (!job.interruptedGpuPass()
                || !job.gpuCompleteFor(this)) {
            return;
        } else job.finishGpu();
        job.state("done", null, null);
        save(job, true);
    }

    /**
     * Loops while no auto pause blocks it: a running or requested game defers the pass and returns
     * false; a complete run finishes the GPU state; a run that ends without completing or being
     * cancelled fails the job. A cancelled run loops back to wait; a stop breaks out and records
     * the pause.
     */
    private boolean finishGpu(Job job) throws InterruptedException {
        File cacheLease = GpuCacheLease.scope(getNoBackupFilesDir(), job.titleId(), job.buildKey());
        while (waitWhileAuto(job)) {
            // The GPU pass waits while a game runs or is asked to start.
            if (gameNeedsGpu(job, cacheLease)) {
                // Saving is left to the caller, which saves after every false return.
                job.stepNote("pack", getString(R.string.prepare_gpu_wait_game));
                job.deferGpuForPlay();
                if (stopReason != null)
                    job.state("paused", stopReason, null);
                return false;
            }
            // waitWhileAuto() releases the wake lock while paused, so it is taken again before the
            // GPU run.
            if (!wake.isHeld()) wake.acquire(25_200_000L);
            job.stepNote("pack", getString(R.string.prepare_gpu));
            save(job, true);
            GpuPrepareService.Result result = GpuPrepareService.run(this, job,
                    () -> stopReason != null || autoReason != null
                            || gameNeedsGpu(job, cacheLease));
            stepLog(job, result.message);
            if (stopReason != null)
                break;
            if (result.complete) {
                job.finishGpu();
                return true;
            }
            if (!result.cancelled) {
                job.fail(new PrepareText.Failure(getString(R.string.prepare_gpu_failed),
                        result.message, "retry"));
                return false;
            }
        }
        job.state("paused", stopReason, null);
        return false;
    }

    /**
     * True when the game's cache lease asks for play or a game of this app runs.
     */
    private boolean gameNeedsGpu(Job job, File cacheLease) {
        return GpuCacheLease.playRequested(cacheLease) || Ondevice.gameRunning(this);
    }

    // Returns false when the wait was interrupted by a pause.
    private boolean waitForLayer(Job job, String step) throws InterruptedException {
        if (!PackLock.layerRunning())
            return stopReason == null;
        stepLog(job, "a shader build of a game being played runs in this process: it is asked"
                + " to stop after the shader in hand, and the job waits for it");
        job.stepNote(step, "Waiting for the shader build to end");
        save(job, true);
        while (stopReason == null) {
            engine.interrupt();
            if (!PackLock.awaitLayerEnd(2000))
                continue;
            stepLog(job, "the shader build ended: the job goes on");
            break;
        }
        return stopReason == null;
    }

    /**
     * An older worker's late callback is ignored so it cannot clear a newer worker.
     */
    private void finished(Thread self) {
        if (worker != self)
            return; // another worker started meanwhile
        worker = null;
        finished();
    }

    /**
     * Publishes the final state, then starts the next queued job unless the stop was a timeout.
     * When nothing starts, the active path is cleared; a pending recheck reply removes the
     * notification instead of leaving the job's note, and is answered once.
     */
    private void finished() {
        Job current = job;
        publish(current, true);
        // After a timeout the queue waits; otherwise the next queued job starts.
        if (!"timeout".equals(stopReason) && !queued(this).isEmpty()) {
            if (current != null)
                Job.rememberCompleted(this, current);
            if (recheckReply != null) {
                recheckReply.send(0, null);
                recheckReply = null;
            }
            if (startNext()) return;
        }
        storeQueue(queued(this), null);
        stopForeground(recheckReply == null ? STOP_FOREGROUND_DETACH : STOP_FOREGROUND_REMOVE);
        if (current != null && recheckReply == null)
            nm.notify(NOTE, note(current));
        if (recheckReply != null) {
            recheckReply.send(0, null);
            recheckReply = null;
        }
        stopSelf();
    }

    // Returns false when the wait was interrupted by a stop.
    private boolean waitWhileAuto(Job job) throws InterruptedException {
        if (autoReason == null)
            return stopReason == null;
        if (wake.isHeld()) wake.release(); // do not hold the phone awake while paused
        // While a game runs the job gives up its lock to it.
        boolean cpuLease = "play".equals(autoReason);
        if (cpuLease) PackLock.yieldJob();
        try {
        synchronized (lock) {
            String written = null;
            while (true) {
                String reason = autoReason;
                if (reason == null || stopReason != null)
                    break;
                if (!reason.equals(written)) {
                    job.state("paused", reason, null);
                    job.reasonDetail(readings(), PackPolicy.canOverride(reason, thermal));
                    save(job, true);
                    written = reason;
                }
                lock.wait(30_000);
            }
        }
        } finally {
            if (cpuLease) PackLock.reclaimJob();
        }
        if (stopReason != null)
            return false;
        wake.acquire(25_200_000L);
        job.state("running", null, null);
        save(job, true);
        return true;
    }

    // Opens a picked dump once and keeps its descriptor for later steps.
    private int nupFd(File source) throws IOException {
        synchronized (nupFds) {
            ParcelFileDescriptor fd = nupFds.get(source.getAbsolutePath());
            if (fd == null) {
                fd = PickedNup.descriptor(this, source);
                nupFds.put(source.getAbsolutePath(), fd);
            }
            return fd.getFd();
        }
    }

    /**
     * Returns null on success, "interrupted" when the step must run again or an earlier step was
     * reset, or an error text, with failure set for user-facing cases. Steps share the
     * process-wide environment, so each variable is set on every run, to "" or "0" when unused,
     * and none leaks from an earlier step.
     */
    private String step(Job job, int index) throws IOException {
        String step = Job.STEPS[index];
        if (step.equals("identify")) {
            DumpCheck.Result check = DumpCheck.check(job.dump(), false, job.tryAnyway(),
                    job.program());
            if (!check.ok()) {
                failure = new PrepareText.Failure(check.error, check.detail, check.otherBuild ? "anyway" : "retry");
                return check.error;
            }
            // A dump whose title or version no longer match the job fails with the new values in
            // the message.
            if (!check.titleId.equals(job.titleId()) || check.version != job.version())
                return "the dump changed: it is now " + check.titleId + " " + check.version;
            job.stepProgress(step, 1, 1, "identify");
            return null;
        }
        File dir = job.dir();
        File dump = job.dump();
        File pack = job.pack();
        Profile profile = job.profile();
        // Every step after identify needs a profile; imported ones also need the full pack and a
        // games folder.
        if (profile == null)
            return Tx.s(R.string.prepare_imported_profile_missing);
        boolean imported = profile.generated;
        if (imported && (job.codeOnly() || profile.gamesDir == null))
            return Tx.s(R.string.prepare_imported_full_required);
        File importedGame = imported ? new File(profile.gamesDir, job.titleId()) : null;
        String version = String.valueOf(job.version());
        String romfs = DumpCheck.versionPath(dump, job.version(), "romfs");
        String exefs = DumpCheck.versionPath(dump, job.version(), "exefs/main");
        // A selected program takes its code from its own folder and romfs from the newest version.
        if (job.program() > 0) {
            File program = DumpLayout.programDir(dump, job.program());
            // The selected program's folder is gone: identify goes back to pending so the loop
            // reruns it.
            if (program == null) {
                job.stepState("identify", "pending");
                return "interrupted";
            }
            romfs = DumpCheck.versionPath(dump, DumpLayout.newest(dump), "romfs");
            exefs = new File(program, "exefs/main").getPath();
        }
        File splitRoot = new File(dir, "split");
        File tmp = new File(dir, "split.tmp");
        File scan = job.splitScan(this);
        File results = job.results(this);
        File gameLibs = new File(dir, "lib");
        String script;
        String[] extra;
        List<String> shards = null;
        String trimmed = "shader_seen.tsv";
        String shardNote = null;
        switch (step) {
            case "split":
                // The split starts from empty outputs and no leftover temporary folder.
                Outputs.begin(splitRoot);
                Job.deleteTree(tmp);
                script = imported ? "scripts/split_android.py" : "dm/gfx/tools/shader_split.py";
                extra = new String[] {romfs, exefs, new File(splitRoot, "pkg").getPath(),
                        new File(splitRoot, "shader_map.tsv").getPath(),
                        new File(splitRoot, "shader_facts.tsv").getPath(),
                        new File(splitRoot, "shader_pairs.tsv").getPath(),
                        new File(splitRoot, "pso_pairs.tsv").getPath()};
                break;
            case "shaders": {
                // An incomplete split, or an imported profile without shader inputs, sends the
                // loop back to the split.
                if (!Outputs.complete(splitRoot) || (imported && profile.shaderInputs.isEmpty())) {
                    job.stepState("split", "pending");
                    return "interrupted";
                }
                String identifyError = job.tryAnyway() ? null : splitMatchesProfile(job, splitRoot);
                if (identifyError != null)
                    return identifyError;
                extra = new String[] {"--target", "vulkan", new File(splitRoot, "pkg").getPath(),
                        gameLibs.getPath()};
                shards = selection(job);
                List<String> excluded = imported || job.tryAnyway() || engine.simulated()
                    ? null : ShaderLibs.absentOptional(new File(PackNative.repo(),
                            "dm/games/" + job.titleId()),
                            new File(splitRoot, "shader_map.tsv"), job.version());
                // Shaders that this dump lacks and the game lists as optional are left out.
                if (excluded != null) {
                    // Without a selection, the base list is every key of the game's map in sorted
                    // order, minus the excluded ones.
                    if (shards == null)
                        shards = new ArrayList<>(new TreeSet<>(ShaderLibs.mapKeys(
                                new File(PackNative.repo(), "dm/games/"
                                        + job.titleId() + "/shader_map.tsv"))));
                    shards.removeAll(excluded);
                    trimmed = "shader_map.tsv without " + excluded.size() + " of shader_optional.tsv";
                    File mapDir = new File(PackNative.repo(), "dm/games/" + job.titleId());
                    // Excluded keys that other versions of the game hold change the log note to
                    // name those versions.
                    Set<String> scattered = ShaderLibs.otherVersionKeys(mapDir, job.version());
                    scattered.retainAll(excluded);
                    if (!scattered.isEmpty()) {
                        shardNote = ShaderLibs.otherVersionsLine(scattered.size(),
                                ShaderLibs.mapKeys(new File(mapDir, "shader_map.tsv")).size(),
                                ShaderLibs.otherVersions(mapDir, job.version()), job.version());
                        Log.i(TAG, "shaders: " + shardNote);
                        trimmed = "shader_map.tsv without " + excluded.size()
                                + " shaders of other versions of the game";
                    }
                }
                if (shards != null && shards.isEmpty())
                    return "the profile's shader_seen.tsv names none of the shaders of its shader_map.tsv";
                // A split that holds a different selection is deleted and redone.
                if (!splitHolds(splitRoot, shards)) {
                    Outputs.delete(splitRoot);
                    job.stepState("split", "pending");
                    return "interrupted";
                }
                script = "dm/gfx/tools/vk_android_build.py";
                if (shards != null) {
                    // The four fixed arguments stay first; example: three keys give an array of
                    // seven.
                    extra = Arrays.copyOf(extra, 4 + shards.size());
                    for (int i = 0; i < shards.size(); i++)
                        extra[4 + i] = shards.get(i);
                }
                break;
            }
            case "pack":
                // Outputs of steps recorded done that are gone reset those steps. If one of them
                // finished in this very run, the job fails instead of looping.
                List<String> lost = dropMissing(job, "before the pack step");
                if (!lost.isEmpty()) {
                    for (String name : lost)
                        if (ranNow.contains(name)) {
                            String lostInput = "the " + name
                                    + " step's outputs are gone right after it finished (pack folder " + pack + ")";
                            failure = new PrepareText.Failure("The app's files for " + job.name()
                                    + " went missing while it prepared the game. Tap Retry.", lostInput, "retry");
                            return lostInput;
                        }
                    return "interrupted";
                }
                script = "scripts/pack_android.py";
                extra = job.programArgs(new String[] {dump.getPath(), "--version", version,
                        "--out", pack.getPath(),
                        "--shader-cache", job.shaderCache().getPath(),
                        "--shader-pkg", new File(splitRoot, "pkg").getPath(), "--keep-code", "-j", "1", "--in-process",
                        "--made-by", "app 1.0.13"});
                // Code-only jobs also pass --optional-shaders at the end.
                if (job.codeOnly()) {
                    extra = Arrays.copyOf(extra, extra.length + 1);
                    extra[extra.length - 1] = "--optional-shaders";
                }
                break;
            case "rewrite":
                script = "scripts/pack_android.py";
                extra = job.rewriteArgs();
                break;
            default:
                return "unknown step " + step;
        }
        File logsDir = new File(dir, "logs");
        logsDir.mkdirs();
        File log = new File(logsDir, step + ".log");
        // The header records the command line; for shaders the key list is summarized by its count
        // and source instead of listed.
        String tag = "== " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                .format(new Date()) + " " + Prefs.buildTag(this) + ", engine native: " + script + " "
                + (shards == null ? String.join(" ", extra)
                        : String.join(" ", Arrays.copyOf(extra, extra.length - shards.size())) + " <"
                                + shards.size() + " keys of " + trimmed + ">")
                + "\n";
        Files.write(log.toPath(), tag.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
        if (shardNote != null)
            Files.write(log.toPath(), ("shaders: " + shardNote + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.APPEND);
        if (step.equals("shaders")) {
            // Shaders that failed before are translated again.
            List<ShaderResults.Failed> failed = ShaderResults.dropFailed(results);
            StringBuilder retry = new StringBuilder();
            for (ShaderResults.Failed removed : failed)
                retry.append("[retry] translating again, it failed before: ").append(removed).append('\n');
            if (retry.length() > 0)
                Files.write(log.toPath(), retry.toString().getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.APPEND);
        }
        int cores = Runtime.getRuntime().availableProcessors();
        // Worker counts go through PackPolicy with the thermal status; the base leaves two cores
        // free.
        int processes = PackPolicy.workers(cores - 2, thermal);
        PackEngine.setenv("DM_GAME", job.titleId());
        PackEngine.setenv("DM_REWRITE_J",
                String.valueOf(PackPolicy.workers(Math.min(4, cores), thermal)));
        PackEngine.setenv("NX_PACK_JOBS", String.valueOf(processes));
        PackEngine.setenv("J", step.equals("split") ? "1" : String.valueOf(processes));
        PackEngine.setenv("DM_SPLIT_RESUME", scan.getPath());
        PackEngine.setenv("DM_SPLIT_DUMP", step.equals("split") ? dump.getPath() : "");
        PackEngine.setenv("DM_SPLIT_SELECTED", step.equals("split") && selection(job) != null ? "1" : "0");
        PackEngine.setenv("DM_SPLIT_INCOMPLETE", step.equals("split") && job.tryAnyway() ? "1" : "0");
        PackEngine.setenv("DM_SPLIT_TARGETED", "1");
        PackEngine.setenv("DM_OODLE_OOZ_LIB", "libunoodle.so");
        PackEngine.setenv("DM_OODLE_STATS", "");
        PackEngine.setenv("DM_PACKER_COMMIT", "3fe9a61002d0");
        PackEngine.setenv("NX_PACK_WORK", dir.getPath());
        PackEngine.setenv("NX_PACK_VERSION", version);
        PackEngine.setenv("TMPDIR", getCacheDir().getPath());
        // A picked dump reaches the tools as "fd:path".
        if (Nup.picked(dump)) {
            try {
                PackEngine.setenv("DM_NUP_FD",
                        nupFd(dump) + ":" + dump.getAbsolutePath());
            } catch (IOException error) {
                failure = new PrepareText.Failure(error.getMessage(), "", "retry");
                return error.getMessage();
            }
        } else
            PackEngine.setenv("DM_NUP_FD", "");
        PackEngine.setenv("DMSH_VK_RESULTS", results.getPath());
        PackEngine.setenv("DMSH_VK_DELTA_FROM", new File(pack, "shaders").getPath() + File.pathSeparator
                + new File(pack, "shaders/layer/lib").getPath());
        PackEngine.setenv("XLATE", "libdmsh_xlate.so");
        PackEngine.setenv("SPIRV_VAL", "libSPIRV-Tools-shared.so");
        PackEngine.setenv("DMSH_VK_REQUIRE_ALL", job.tryAnyway() ? "0" : "1");
        int procs = PackPolicy.workers(Prefs.shaderWorkers(this), thermal);
        PackEngine.setenv("DMSH_VK_PROCS", String.valueOf(procs));
        // Half the processes rounded up: 5 gives 3, 1 gives 1.
        PackEngine.setenv("DMSH_VK_XLATE_J", String.valueOf((procs + 1) / 2));
        // env.txt in the job folder sets further variables; a few of its keys are read here instead.
        File envFile = new File(dir, "env.txt");
        String reuse = "1";
        String glslcCapture = null;
        int splitWorkers = 4;
        // Lines without '=' at position one or later, and lines starting with '#', are skipped.
        // DM_GLSLC_CAPTURE, DM_SPLIT_WORKERS and DM_PREPARE_REUSE are kept here; every other key
        // is exported. Each accepted line is logged, and a non-numeric DM_SPLIT_WORKERS throws out
        // of step().
        if (envFile.isFile()) {
            for (String line : Files.readAllLines(envFile.toPath(), StandardCharsets.UTF_8)) {
                int equals = line.indexOf('=');
                if (equals <= 0 || line.startsWith("#"))
                    continue;
                String key = line.substring(0, equals).trim();
                String value = line.substring(equals + 1).trim();
                if (key.equals("DM_GLSLC_CAPTURE"))
                    glslcCapture = value;
                else if (key.equals("DM_SPLIT_WORKERS"))
                    splitWorkers = Integer.parseInt(value);
                else if (key.equals("DM_PREPARE_REUSE"))
                    reuse = value;
                else
                    PackEngine.setenv(key, value);
                Files.write(log.toPath(), ("[env.txt] " + line.trim() + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.APPEND);
            }
        }
        // Capture outputs go after an empty argument that separates them from the split's own;
        // InterruptedException maps to "interrupted" so a pause never fails the job.
        if (step.equals("split") && glslcCapture == null && !engine.simulated()) {
            try {
                List<String> captured = prepareGlslc(job, romfs);
                if (captured != null) {
                    List<String> args = new ArrayList<>(Arrays.asList(extra));
                    args.add("");
                    args.addAll(captured);
                    extra = args.toArray(new String[0]);
                }
            } catch (InterruptedException error) {
                return "interrupted";
            } catch (IOException error) {
                return error.getMessage();
            }
        }
        PackEngine.setenv("DM_GAMES_DIR", imported ? profile.gamesDir.getPath() : "");
        PackEngine.setenv("DM_GAMES_FIRST", imported ? "1" : "");
        // Imported games override the targeted, selected, require-all and delta settings set
        // above.
        if (imported) {
            PackEngine.setenv("DM_GAME", job.titleId());
            PackEngine.setenv("DM_SPLIT_TARGETED", "0");
            PackEngine.setenv("DM_SPLIT_SELECTED", "0");
            PackEngine.setenv("DMSH_VK_REQUIRE_ALL", "1");
            PackEngine.setenv("DMSH_VK_DELTA_FROM", "");
        }
        if (!job.codeOnly() && !engine.simulated()) {
            // Reuse seeds come from a cache folder named like this job's split scan; a seeding
            // failure is only logged.
            File store = new File(new File(getCacheDir(), "prepare"), scan.getName());
            if (reuse.equals("1") && (step.equals("split") || step.equals("shaders"))) {
                try {
                    String note = ShaderResults.seed(store, job.titleId(), step);
                    if (note != null)
                        Log.i(TAG, "prepare: " + note);
                } catch (IOException error) {
                    Log.w(TAG, "prepare: the " + step + " cache does not start from another"
                            + " build's: " + error);
                }
            }
            if (step.equals("split")) {
                // More split workers only while the phone has memory to spare.
                int workers = 1;
                if (splitWorkers > 1) {
                    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
                    getSystemService(ActivityManager.class).getMemoryInfo(memory);
                    // Memory above the low threshold minus 2 GiB. Example: 6 GiB free, 0.5 GiB
                    // threshold gives 3.5 GiB, so 3.5 / 0.5 + 1 = 8, capped by processes, 4 and
                    // DM_SPLIT_WORKERS.
                    long available = memory.availMem - memory.threshold - 2L * 1024 * 1024 * 1024;
                    if (!memory.lowMemory && available > 0) {
                        workers = Math.min(Math.min(processes, Math.min(4, splitWorkers)),
                                (int) (available / (512L * 1024 * 1024)) + 1);
                    }
                }
                // With more workers or reuse, a wrapper script runs instead, taking the worker
                // count, store and original script name ahead of its arguments.
                if (workers > 1 || reuse.equals("1")) {
                    extra = prepend(extra, String.valueOf(workers),
                            reuse.equals("1") ? new File(store, "split").getPath() : "",
                            new File(script).getName());
                    script = "dm/gfx/tools/prepare_split.py";
                }
            } else if (step.equals("shaders")) {
                extra = prepend(extra, reuse.equals("1") ? new File(store, "shaders").getPath() : "",
                        getApplicationInfo().sourceDir);
                script = "dm/gfx/tools/prepare_shaders.py";
            } else if (step.equals("rewrite")) {
                extra = prepend(extra, "--prepare-reuse", reuse);
            }
        }
        if (step.equals("shaders")) {
            job.shadersMissing(0, 0);
        }
        // Tail starts at the log's current length, after the header and env lines, so it reads
        // only this run's tool output.
        Tail reader = new Tail(job, step, log);
        reader.start();
        inTool = true;
        int rc;
        try {
            // A fresh socket name per split; the session is built only when openOodle() asks, and
            // the split runs single-threaded.
            if (step.equals("split") && !engine.simulated()) {
                // The split decodes Oodle data through a session that openOodle() opens on request.
                String oodle = "nxoodle." + UUID.randomUUID();
                File packCopy = pack;
                File gameCopy = importedGame;
                decoderSession = () -> new OodleService.Session(this, job.titleId(), packCopy,
                        gameCopy, oodle);
                PackEngine.setenv("J", "1");
                PackEngine.setenv("DM_OODLE_SOCKET", oodle);
            }
            // A pause that came while the step prepared ends it before the tool starts; the
            // finally block still cleans up.
            if (autoReason != null || stopReason != null)
                return "interrupted";
            if (step.equals("split"))
                PackEngine.setenv("DM_GLSLC_CAPTURE", glslcCapture == null ? "" : glslcCapture);
            rc = engine.run(script, extra, log.getPath());
        } finally {
            OodleService.Session oodleSession = decoder;
            decoderSession = null;
            decoder = null;
            inTool = false;
            try {
                if (step.equals("split")) {
                    PackEngine.setenv("DM_GLSLC_CAPTURE", "");
                    PackEngine.setenv("DM_OODLE_SOCKET", "");
                }
            } finally {
                try {
                    if (oodleSession != null)
                        oodleSession.finish();
                } finally {
                    reader.finish();
                }
            }
        }
        Log.i(TAG, step + ": exit " + rc);
        // Exit 130 counts as interrupted.
        if (rc == 130)
            return "interrupted";
        if (index == Job.PACK && (rc == STALE_CODE || rc == STALE_SURVEY) && !retriedRewrite) {
            retriedRewrite = true;
            job.retryRewrite(rc == STALE_SURVEY);
            save(job, true);
            return "interrupted";
        }
        if (rc != 0) {
            String tool = reader.reason();
            failure = PrepareText.toolStopped(Job.stepText(index), rc, tool, log.getPath());
            // An imported split that skipped files loses its scan unless the fix offered is
            // "anyway", so a retry scans again.
            if (imported && step.equals("split") && !splitSkipped(log).isEmpty()
                    && !"anyway".equals(failure.fix))
                Job.deleteTree(scan);
            return step + " stopped with code " + rc
                    + (tool != null ? ": " + tool.replaceFirst("^\\[RED\\] ", "") : "")
                    + " (log: " + log + ")";
        }
        if (imported && step.equals("rewrite") && !new File(importedGame, "game.tsv").isFile())
            return Tx.s(R.string.prepare_imported_rewrite_profile_missing);
        // Marks the split complete, which the shaders step checks before it runs.
        if (step.equals("split")) {
            if (imported && job.profile().shaderInputs.isEmpty())
                return Tx.s(R.string.prepare_imported_incomplete_shader_scan);
            Outputs.finish(splitRoot);
        }
        if (imported && step.equals("pack")) {
            String missing = Pack.libraryProblem(pack, job.titleId());
            if (missing != null)
                return missing;
        }
        // The step shows as full; with no known total, 1 of 1.
        long total = job.stepTotal(index);
        job.stepProgress(step, total > 0 ? total : 1, total > 0 ? total : 1, "");
        return null;
    }

    /**
     * Example: args {"a","b"} with head "x" gives {"x","a","b"}.
     */
    private static String[] prepend(String[] args, String... head) {
        String[] all = Arrays.copyOf(head, head.length + args.length);
        System.arraycopy(args, 0, all, head.length, args.length);
        return all;
    }

    // Returns the captured glslc outputs the split needs, capturing them by a boot of the game if they are missing.
    private List<String> prepareGlslc(Job job, String romfs)
            throws IOException, InterruptedException {
        // Returns null when the game's map names no capture, the dump differs from the job, or
        // nothing is wanted. A complete cache under this build's key is used first, then a
        // complete set next to the dump, then valid files copied from there; only what is still
        // missing is captured by booting.
        File groundTruth = job.buildKey() == null
            ? new File(PackNative.repo(), "dm/games") : job.profile().gamesDir;
        File gameDir = new File(groundTruth, job.titleId());
        File table = new File(gameDir, "shader_map.tsv");
        if (!table.isFile())
            return null;
        try (Stream<String> stream = Files.lines(table.toPath(), StandardCharsets.UTF_8)) {
            if (stream.noneMatch(line -> line.contains("/glslc_capture/")))
                return null;
        }
        DumpLayout.Found found = DumpLayout.find(job.dump());
        if (found.error != null || !job.titleId().equals(found.titleId)
                || job.version() != found.version)
            return null;
        String key = Profile.buildKey(found.version, found.buildIds);
        if (key == null || (job.buildKey() != null && !key.equals(job.buildKey())))
            return null;
        Set<String> wanted = glslcFiles(table, found.build);
        if (wanted.isEmpty())
            return null;
        File cacheDir = new File(new File(getNoBackupFilesDir(), "glslc"), job.titleId());
        File capture = new File(new File(cacheDir, key), "glslc_capture");
        Set<String> missing = new HashSet<>(wanted);
        missing.removeIf(name -> GpuPrepareService.validOutput(new File(capture, name), name));
        if (missing.isEmpty()) return capturePaths(capture, wanted);
        File sharing = new File(DumpLayout.dir(job.dump(), found.version),
                "glslc_capture");
        // The folder next to the dump is used as it is only when the cache has none of the wanted
        // files and the folder has them all.
        if (missing.size() == wanted.size() && missing.stream().allMatch(
                name -> GpuPrepareService.validOutput(new File(sharing, name), name)))
            return capturePaths(sharing, wanted);
        // Valid outputs next to the dump are copied into this build's capture folder.
        if (sharing.isDirectory()) {
            Files.createDirectories(capture.toPath());
            // Each file is written to a temporary name and moved atomically, so a partial copy
            // never sits under a wanted name.
            File temporary = new File(capture, ".import");
            try {
                Iterator<String> names = missing.iterator();
                while (names.hasNext()) {
                    String name = names.next();
                    File source = new File(sharing, name);
                    if (!source.isFile()) continue;
                    try (FileOutputStream output = new FileOutputStream(temporary)) {
                        if (!GpuPrepareService.readOutput(source, name, output))
                            continue;
                    }
                    Files.move(temporary.toPath(), new File(capture, name).toPath(),
                            StandardCopyOption.ATOMIC_MOVE);
                    names.remove();
                }
            } finally {
                Files.deleteIfExists(temporary.toPath());
            }
            if (missing.isEmpty()) return capturePaths(capture, wanted);
        }
        // A pack with no module importing the compiler cannot boot for capture, so the split goes
        // on without it.
        if (!importsGlslc(job.pack()))
            return null;
        List<String> boot = new ArrayList<>();
        List<String> builds = new ArrayList<>();
        File gameTsv = new File(gameDir, "game.tsv");
        // Reads the first "modules" line; its first 8 characters are the label and tab.
        for (String line : Files.readAllLines(gameTsv.toPath(), StandardCharsets.UTF_8))
            if (line.startsWith("modules\t")) {
                for (String module : line.substring(8).trim().split("\\s+")) {
                    String buildId = found.buildIds.get(module);
                    if (buildId == null) continue;
                    String short32 = buildId.substring(0, 32);
                    // The rewritten module must come from this very dump.
                    if (!Files.readAllLines(new File(job.pack(), module + ".fixups.tsv").toPath(),
                            StandardCharsets.UTF_8).contains("# BUILD_ID\t" + short32))
                        throw new IOException("Rewritten " + module
                                + " differs from the dump selected for shader capture");
                    boot.add(module);
                    builds.add(module + "=" + short32);
                }
                break;
            }
        // A boot needs the main module among those matched.
        if (!boot.contains("main"))
            throw new IOException("No main module for shader capture");

        Bundle request = new Bundle();
        File bootLog = new File(new File(job.dir(), "logs"), "glslc.log");
        request.putString("log", bootLog.getPath());
        request.putString("title", job.titleId());
        request.putString("pack", job.pack().getPath());
        request.putString("profile", gameTsv.getPath());
        request.putString("modules", String.join(" ", boot));
        request.putString("build", "v" + found.version + "\t" + String.join("\t", builds));
        request.putString("romfs", romfs);
        request.putString("capture", capture.getPath());
        request.putString("scratch", new File(getCacheDir(), "glslc-boot").getPath());
        File cacheLease = GpuCacheLease.scope(getNoBackupFilesDir(),
                job.titleId(), job.buildKey());
        // The boot is not started, or is cancelled, on a stop, an auto pause or a game; policy()
        // is posted so the pause state is set right.
        BooleanSupplier stop = () -> stopReason != null || autoReason != null
                || gameNeedsGpu(job, cacheLease);
        if (stop.getAsBoolean()) {
            main.post(this::policy);
            throw new InterruptedException();
        }
        Files.createDirectories(capture.toPath());
        stepLog(job, "Booting to capture run-time shaders; log: " + bootLog);
        // Watches the capture folder for the missing files from now on; its poll is passed to the
        // run.
        GpuPrepareService.CaptureWatch watch = new GpuPrepareService.CaptureWatch(
                capture, missing, SystemClock.elapsedRealtime());
        GpuPrepareService.Result result = GpuPrepareService.run(this, request, stop,
                () -> watch.poll(SystemClock.elapsedRealtime()));
        stepLog(job, result.message);
        if (result.cancelled) {
            main.post(this::policy);
            throw new InterruptedException();
        }
        if (result.complete)
            return capturePaths(capture, wanted);
        // With try-anyway set, a failed capture leaves the split without it instead of failing the
        // step.
        if (job.tryAnyway())
            return null;
        throw new IOException(result.message + " (capture log: " + bootLog + ")");
    }

    /**
     * Sorted, so the argument order is the same on each run.
     */
    private static List<String> capturePaths(File capture, Set<String> wanted) {
        List<String> paths = new ArrayList<>();
        for (String name : new TreeSet<>(wanted)) paths.add(new File(capture, name).getPath());
        return paths;
    }

    // Whether the rewritten main module or any NRO imports glslcCompile.
    private static boolean importsGlslc(File pack) throws IOException {
        if (importsCompiler(new File(pack, "main.patched.bin")))
            return true;
        File table = new File(pack, "nro.tsv");
        if (!table.isFile())
            return false;
        for (String line : Files.readAllLines(table.toPath(), StandardCharsets.UTF_8)) {
            // Only names made of "nro" and digits are checked.
            String name = line.split("\t", 2)[0];
            if (name.matches("nro[0-9]+")
                    && importsCompiler(new File(pack, name + ".patched.bin")))
                return true;
        }
        return false;
    }

    // Finds an undefined dynamic symbol named glslcCompile, through the module's MOD0 header
    // and its dynamic section.
    private static boolean importsCompiler(File module) throws IOException {
        byte[] needle = "glslcCompile\0".getBytes(StandardCharsets.US_ASCII);
        try (FileChannel channel = FileChannel.open(module.toPath())) {
            ByteBuffer file = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size())
                    .order(ByteOrder.LITTLE_ENDIAN);
            // The 32-bit value at offset 4 is where the MOD0 header lies.
            int mod0 = file.getInt(4);
            if (file.getInt(mod0) != 0x30444F4D) // "MOD0"
                return false;
            // addExact makes an overflowing offset throw, which is reported as invalid tables.
            int dynamic = Math.addExact(mod0, file.getInt(mod0 + 4));
            int symbols = 0, strings = 0, hash = 0;
            // Dynamic entries are 16 bytes of tag and value, up to a zero tag; tags 4, 5 and 6
            // give the hash, string and symbol table offsets.
            while (file.getLong(dynamic) != 0) {
                long tag = file.getLong(dynamic);
                if (tag == 4) hash = Math.toIntExact(file.getLong(dynamic + 8));
                if (tag == 5) strings = Math.toIntExact(file.getLong(dynamic + 8));
                if (tag == 6) symbols = Math.toIntExact(file.getLong(dynamic + 8));
                dynamic = Math.addExact(dynamic, 16);
            }
            if (symbols <= 0 || strings <= 0 || strings > file.limit())
                return false;
            int count;
            if (hash == 0) {
                // Without DT_HASH the symbol table is taken to end where the string table begins.
                count = (strings - symbols) / 24;
            } else count = file.getInt(hash + 4);
            if (count < 0 || count > (file.limit() - symbols) / 24)
                throw new IOException("Invalid symbol count in " + module);
            // Symbol entries are 24 bytes; entry 0 is skipped.
            for (int item = 1; item < count; ++item) {
                int entry = symbols + item * 24;
                // Only undefined symbols (section index 0) are imports.
                if (file.getShort(entry + 6) != 0
                        || file.getInt(entry) < 0
                        || file.getInt(entry) > file.limit() - strings - needle.length)
                    continue;
                // The needle includes its NUL, so longer names that start the same do not match.
                int start = file.getInt(entry) + strings, match = 0;
                while (match < needle.length
                        && file.get(start + match) == needle[match])
                    ++match;
                if (match == needle.length)
                    return true;
            }
            return false;
        } catch (ArithmeticException | IndexOutOfBoundsException error) {
            throw new IOException("Invalid dynamic tables in " + module, error);
        }
    }

    // The glslc capture files that a shader_map.tsv names for this build.
    static Set<String> glslcFiles(File groundTruth, long version) throws IOException {
        Set<String> found = new HashSet<>();
        java.util.regex.Pattern shard = java.util.regex.Pattern.compile(
                "(?:/v" + version + ")?/glslc_capture/([0-9a-f]{16}\\.glslc)#.*");
        try (BufferedReader reader = Files.newBufferedReader(groundTruth.toPath(),
                StandardCharsets.UTF_8)) {
            for (String line; (line = reader.readLine()) != null;) {
                if (!line.contains("/glslc_capture/"))
                    continue;
                String[] field = line.split("\\t", 6);
                if (field.length < 5 || !field[0].endsWith(".bin"))
                    continue;
                java.util.regex.Matcher match = shard.matcher(field[4]);
                if (match.matches())
                    found.add(match.group(1));
            }
        }
        return found;
    }

    // Steps recorded done whose outputs are gone go back to pending.
    private List<String> dropMissing(Job job, String moment) {
        File shaderCache = job.shaderCache();
        List<String> missing = job.dropMissing();
        if (!missing.isEmpty()) {
            stepLog(job, "outputs missing " + moment + ": " + String.join(", ", missing)
                    + " recorded done, but "
                    + (missing.contains("rewrite")
                            ? "the pack folder " + job.pack() + " has no complete "
                                    + String.join(", ", job.codeModules()) + " (patched.bin and its key)"
                            : "")
                    + (missing.contains("rewrite") && missing.contains("shaders") ? " and " : "")
                    + (missing.contains("shaders")
                            ? "no shader library v-ffef6249a256 in " + shaderCache
                            : "")
                    + ": running " + (missing.size() == 1 ? "it" : "them")
                    + " again (finished shader results are kept)");
            save(job, true);
        }
        return missing;
    }

    /**
     * Null means every shader: the simulated engine and imported profiles take no selection.
     */
    private List<String> selection(Job job) throws IOException {
        if (engine.simulated() || job.buildKey() != null)
            return null;
        return ShaderLibs.selection(new File(PackNative.repo(), "dm/games/" + job.titleId()));
    }

    // Null when the split's shader map matches the app's list; else a reason, with failure set.
    private String splitMatchesProfile(Job job, File splitRoot) {
        if (engine.simulated())
            return null;
        File mapFile = new File(splitRoot, "shader_map.tsv");
        List<String> absent;
        try {
            File groundTruth = job.buildKey() == null
                ? new File(PackNative.repo(), "dm/games/" + job.titleId() + "/shader_map.tsv")
                : new File(new File(job.profile().gamesDir, job.titleId()), "shader_map.tsv");
            if (ShaderLibs.sameMap(groundTruth, mapFile))
                return null;
            absent = ShaderLibs.absentOptional(groundTruth.getParentFile(), mapFile,
                    job.version());
        } catch (IOException | RuntimeException | UnsatisfiedLinkError error) {
            String problem = "cannot compare the dump's shaders with the app's list: "
                    + error.getMessage();
            failure = new PrepareText.Failure("The app could not compare your dump's shaders with its list for "
                    + job.name() + ". Tap Retry. If it stops again, Details has the error.", problem, "retry");
            return problem;
        }
        if (absent != null)
            return null;
        // The split does not match: its results go and it runs again.
        try {
            Outputs.delete(splitRoot);
        } catch (IOException error) {
            Log.w(TAG, "split: " + error.getMessage());
        }
        Job.deleteTree(job.splitScan(this));
        job.stepState("split", "pending");
        List<String> skipped = splitSkipped(new File(new File(job.dir(), "logs"), "split.log"));
        String memory = null;
        // The first skipped entry that mentions MemoryError makes the failure a memory one.
        for (String file : skipped)
            if (file.contains("MemoryError")) { memory = file; break; }
        String stopped =
                "Log: " + new File(new File(job.dir(), "logs"), "split.log");
        if (memory != null) {
            failure = new PrepareText.Failure(
                    "The phone ran out of memory while finding the shaders. Close other apps, then tap Retry.",
                    "Left out: " + memory + "\n" + stopped, "retry");
            return "the phone ran out of memory while finding the shaders in "
                    + memory.replaceFirst(":.*", "") + " (its shaders were left out). Close"
                    + " other apps, then Retry";
        }
        if (!skipped.isEmpty()) {
            failure = new PrepareText.Failure("The app could not read " + skipped.size()
                    + (skipped.size() == 1 ? " file" : " files")
                    + " of your dump. The file may be damaged: copy or dump the game again and tap Retry,"
                    + " or Try anyway to prepare without them.",
                    "Not read: " + String.join("\n", skipped) + "\n" + stopped, "anyway");
            return "the split could not read " + skipped.size() + (skipped.size() != 1 ? " files" : " file")
                    + " of the dump (" + skipped.get(0)
                    + "), so its shaders are not the ones this app knows for " + job.name()
                    + ". The file may be damaged: dump the game again, then Retry";
        }
        failure = PrepareText.shadersDiffer(job.name(),
                Profile.versionName(job.version()),
                "The split's " + mapFile.getName() + " differs from the app's dm/games/"
                        + job.titleId() + "/shader_map.tsv.\n" + stopped);
        return "the dump's shaders are not the ones this app knows for " + job.name()
                + " (" + Profile.versionName(job.version()) + ", " + mapFile.getName()
                + " differs). The dump may be incomplete or modified: dump the game again, then Retry";
    }

    // The files that the last run logged in a split log could not read.
    static List<String> splitSkipped(File log) {
        List<String> skipped = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("== ")) {
                    skipped.clear();
                } else if (line.startsWith("unreadable: ")) {
                    skipped.add(line.substring("unreadable: ".length()).trim());
                }
            }
        } catch (IOException | RuntimeException error) {
            Log.w(TAG, "split log: " + error);
        }
        return skipped;
    }

    // A split without pkg/selected.txt holds every shader; one with it must hold the selection.
    static boolean splitHolds(File splitRoot, List<String> shards) {
        File selected = new File(new File(splitRoot, "pkg"), "selected.txt");
        if (!selected.isFile())
            return true;
        try {
            return shards != null
                    && new HashSet<>(Files.readAllLines(selected.toPath(),
                    StandardCharsets.UTF_8)).containsAll(shards);
        } catch (IOException error) {
            return false;
        }
    }

    // Writes the job at most every 2 s unless forced, and tells the clients.
    private void save(Job job, boolean force) {
        long now = SystemClock.elapsedRealtime();
        synchronized (this) {
            if (force || now - lastSave >= 2000) {
                lastSave = now;
                try {
                    job.save();
                } catch (IOException error) {
                    Log.e(TAG, "job.json: " + error);
                }
            }
        }
        main.post(() -> publish(job, force));
    }

    /**
     * While a worker runs, a stale job object is ignored. Clients get at most one message per 250
     * ms and the notification one per second unless forced; the notification is only refreshed
     * while a worker exists.
     */
    private void publish(Job job, boolean force) {
        if (job == null)
            return;
        if (worker != null && job != this.job)
            return;
        long now = SystemClock.elapsedRealtime();
        if (force || now - lastSend >= 250) {
            lastSend = now;
            Message message = Message.obtain(null, MSG_STATE);
            Bundle state = new Bundle();
            state.putString(EXTRA_JOB, job.json());
            state.putString("file", job.file.getPath());
            state.putBoolean("alive", worker != null);
            message.setData(state);
            for (Messenger client : clients) {
                try {
                    client.send(Message.obtain(message));
                } catch (RemoteException dead) {
                    clients.remove(client);
                }
            }
        }
        if (worker != null && (force || now - lastNote >= 1000)) {
            lastNote = now;
            nm.notify(NOTE, note(job));
        }
    }

    /**
     * Unknown codes return false, so the Handler passes them on.
     */
    private boolean handle(Message message) {
        switch (message.what) {
            case MSG_REGISTER:
                if (message.replyTo != null) {
                    clients.add(message.replyTo);
                    if (job != null)
                        publish(job, true);
                }
                return true;
            case MSG_UNREGISTER:
                clients.remove(message.replyTo);
                return true;
            default:
                return false;
        }
    }

    /**
     * Request codes 1, 2 and 3 keep the pause, start and go-on PendingIntents apart, so one does
     * not replace another.
     */
    private Notification note(Job job) {
        Intent view = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_banana_mono)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                .setContentIntent(PendingIntent.getActivity(this, 0, view,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        String name = job == null ? Tx.s(R.string.prepare_a_game) : job.name();
        String labeled = engine.simulated() ? Tx.s(R.string.prepare_simulated) : "";
        if (job == null)
            return builder.setContentTitle(Tx.s(R.string.prepare_preparing_name, name) + labeled)
                    .setContentText(Tx.s(R.string.prepare_starting)).build();
        String state = job.state();
        int percent = (int) Math.round(job.overall() * 100);
        int step = job.current();
        if (state.equals("done"))
            return builder.setContentTitle(Tx.s(R.string.prepare_name_is_ready_title, name) + labeled)
                    .setContentText(Tx.s(R.string.prepare_open_and_tap_play)).setAutoCancel(true)
                    .build();
        // A running job shows progress and Pause; a waiting one shows its reason and maybe Go on;
        // anything else shows Resume or Retry.
        boolean running = state.equals("running") && worker != null;
        boolean waiting = state.equals("paused") && worker != null;
        builder.setContentTitle(Tx.s(running ? R.string.prepare_preparing_name
                : waiting ? R.string.prepare_waiting_name
                : state.equals("failed") ? R.string.prepare_could_not_prepare_name
                : R.string.prepare_paused_name, name) + labeled);
        Intent pause = new Intent(this, PackService.class)
                .setAction(ACTION_PAUSE)
                .putExtra(EXTRA_FROM, "notification")
                .putExtra(EXTRA_JOB, job.file.getPath());
        Notification.Action pauseAction = new Notification.Action.Builder(null, Tx.s(R.string.prepare_pause),
                PendingIntent.getService(this, 1, pause,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build();
        if (waiting) {
            String detail = Job.reasonText(job.reason())
                    + (job.reasonDetail().isEmpty() ? "" : "\n" + job.reasonDetail());
            builder.setContentText(Job.reasonText(job.reason()))
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(job.stepText() + " · " + percent + " %\n" + detail))
                    .setSubText(Tx.s(R.string.prepare_step_n_of_m_pct, step + 1, Job.STEPS.length,
                            percent))
                    .setOngoing(true).addAction(pauseAction);
            if (job.canGoOn()) {
                Intent go = new Intent(this, PackService.class)
                        .setAction(ACTION_GO_ON).putExtra(EXTRA_FROM, "notification");
                builder.addAction(new Notification.Action.Builder(null, Tx.s(R.string.prepare_go_on_anyway),
                        PendingIntent.getService(this, 3, go,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
            }
            return builder.build();
        }
        if (running) {
            long done = job.stepDone(step);
            long all = job.stepTotal(step);
            // Totals beyond int range are scaled to 1000; totals of 0 or 1 show the overall
            // percent. Example: done 3 of 4 shows 3 of 4.
            if (all > Integer.MAX_VALUE) {
                builder.setProgress(1000, (int) Math.round(Math.min(done, all) * 1000.0 / all), false);
            } else if (all > 1) {
                builder.setProgress((int) all, (int) Math.min(done, all), false);
            } else {
                builder.setProgress(100, percent, false);
            }
            String left = Job.etaText(job.shadersEta());
            builder.setContentText(job.stepText() + (left.isEmpty() ? "" : " · " + left)
                            + job.quietText())
                    .setSubText(Tx.s(R.string.prepare_step_n_of_m_pct, step + 1, Job.STEPS.length, percent))
                    .setOngoing(true).addAction(pauseAction);
        } else {
            String line = state.equals("failed") ? job.error() : Job.reasonText(job.reason());
            builder.setContentText(job.stepText() + " · " + percent + " %")
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(job.stepText() + " · " + percent + " %\n" + line))
                    .setOngoing(false);
            Intent start = new Intent(this, PackService.class)
                    .setAction(ACTION_START).putExtra(EXTRA_JOB, job.file.getPath());
            builder.addAction(new Notification.Action.Builder(null,
                    Tx.s(state.equals("failed") ? R.string.prepare_retry : R.string.prepare_resume),
                    PendingIntent.getForegroundService(this, 2, start,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
        }
        return builder.build();
    }

    // Follows a step's log and turns its progress and "stage:" lines into the job's progress.
    private final class Tail extends Thread {
        private final Job job;
        private final String step;
        private final File log;
        private long pos;
        private String rewriteModule;
        private final StringBuilder partial = new StringBuilder();
        private final PrepareText.StopReason stop = new PrepareText.StopReason();
        private volatile boolean done;

        Tail(Job job, String step, File log) {
            super("nxpack-tail");
            this.job = job;
            this.step = step;
            this.log = log;
            // Starts at the log's current end, so older runs are never parsed.
            pos = log.length();
        }

        /**
         * Polls every 300 ms while the tool runs, then drains what is left after finish().
         */
        @Override public void run() {
            while (!done) {
                if (!read())
                    SystemClock.sleep(300);
            }
            while (read()) {
                // the last lines the tool wrote
            }
        }

        /**
         * Waits for the drain to end even if interrupted.
         */
        void finish() {
            done = true;
            boolean interrupted = false;
            while (isAlive()) {
                try {
                    join();
                } catch (InterruptedException racing) {
                    interrupted = true;
                }
            }
            // Restore the interrupt for the caller.
            if (interrupted)
                Thread.currentThread().interrupt();
        }

        // Reads up to 1 MiB of new log; true when more is left.
        private boolean read() {
            try (RandomAccessFile file = new RandomAccessFile(log, "r")) {
                long length = file.length();
                if (length <= pos)
                    return false;
                file.seek(pos);
                // Reads at most 1 MiB per call; example: 3 MiB new gives three calls, the first
                // two returning true.
                int count = (int) Math.min(length - pos, 1 << 20);
                byte[] bytes = new byte[count];
                file.readFully(bytes);
                pos += count;
                // A chunk may end inside a line; its rest waits in partial.
                partial.append(new String(bytes, StandardCharsets.UTF_8));
                // The job is saved once per read, not once per line.
                boolean changed = false;
                boolean rewrittenProgress = false;
                int cursor = 0;
                int newline;
                while ((newline = partial.indexOf("\n", cursor)) >= 0) {
                    String text = partial.substring(cursor, newline).trim();
                    cursor = newline + 1;
                    PrepareProgress.Line progress = PrepareProgress.parse(text);
                    Matcher stage = STAGE.matcher(text);
                    if (progress != null) {
                        job.stepProgress(step, progress);
                        // Marks code progress for the current rewrite module so its phase is read
                        // once after the chunk.
                        rewrittenProgress |= rewriteModule != null
                                && progress.kind.equals("code");
                        changed = true;
                    } else if (stage.find()) {
                        String note = stage.group(1).trim();
                        if (step.equals("rewrite")) {
                            rewriteModule = PrepareProgress.module(note);
                            rewrittenProgress = false;
                        }
                        job.stepNote(step, note);
                        changed = true;
                    } else if (stop.line(text)) {
                        long[] missing = PrepareText.missingShaders(text);
                        if (missing != null) {
                            job.shadersMissing(missing[0], missing[1]);
                            changed = true;
                        }
                    }
                }
                // Consumed lines are removed; an unfinished last line stays.
                partial.delete(0, cursor);
                if (rewrittenProgress)
                    readRewritePhase();
                if (changed)
                    save(job, false);
                return pos < length;
            } catch (IOException error) {
                return false;
            }
        }

        // Reads the phase of the module being rewritten from the end of its own log.
        private void readRewritePhase() {
            // Reads at most the last 16 KiB of the module's own log; a missing log is ignored.
            File rewriteLog = new File(job.pack(), "rewrite_" + rewriteModule + ".log");
            try (RandomAccessFile file = new RandomAccessFile(rewriteLog, "r")) {
                long length = file.length();
                byte[] tail = new byte[(int) Math.min(length, 16384)];
                file.seek(length - tail.length);
                file.readFully(tail);
                String phase = PrepareProgress.rewritePhase(new String(tail, StandardCharsets.UTF_8));
                if (!phase.isEmpty())
                    job.rewritePhase(phase);
            } catch (IOException ignored) {
            }
        }

        String reason() {
            return stop.reason;
        }
    }
}
