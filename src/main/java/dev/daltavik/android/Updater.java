/*
 * Checks the release sources for a newer build, then downloads and verifies the chosen APK and
 * installs it through a package installer session. onStart and checkNow read every source in
 * parallel through releases(Context) and let UpdateCheck pick an update per channel. store records
 * the outcome in shared static fields (waiting, next, beyond, checked) and then runs the changed
 * listener on the main thread. Accepting a release page leads through download, fetch,
 * backupThenInstall, install and commit, and the installer's result comes back as a broadcast to a
 * receiver registered once per process. APKs held back by the install permission or the backup
 * question wait in pending or waitingAccess until resume picks them up.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * The side that talks to the network, the cache and the installer. The decisions are in
 * {@link UpdateCheck}; here only: ask the release sources, note what comes next, fetch one APK,
 * verify it, and hand it to the system installer.
 */
final class Updater {

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private Updater() {
    }

    private static final String TAG = "nxupdate";
    /**
     * The order is an index contract: next[i], channelItem(i), switchTo's i and the dialog rows
     * all refer to CHANNELS[i].
     */
    static final String[] CHANNELS = {"stable", "hotfix", "preview"};
    /**
     * Timeouts in milliseconds; the API pair is used for the small release-list requests, the
     * longer DL pair for the APK download in fetch.
     */
    private static final int API_CONNECT_MS = 6000;
    private static final int API_READ_MS = 8000;
    private static final int DL_CONNECT_MS = 15000;
    private static final int DL_READ_MS = 30000;
    /** Size limit for a release list answer. */
    private static final int MAX_LIST = 4 * 1024 * 1024;
    /** Suffix of the broadcast action the install session reports its status to. */
    private static final String ACTION = ".UPDATE_INSTALL_STATUS";
    /** The update on the selected channel, if any. */
    static volatile UpdateCheck.Update waiting;
    /** Whether a check has finished at all (the difference between "no update" and "not checked"). */
    static volatile boolean checked;
    /** Which build would follow for which channel - the channel selection shows it before it is chosen. */
    static volatile UpdateCheck.Update[] next = new UpdateCheck.Update[CHANNELS.length];
    /** An update that exists only on a channel other than the selected one. */
    static volatile UpdateCheck.Update beyond;
    /** Called on the UI thread after the update state has changed. */
    static Runnable changed;
    /**
     * Every view change and every run of the changed listener goes through this handler, because
     * the checks and downloads run on their own threads.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /** A verified APK waiting until the app is allowed to request installs. */
    private static File pending;
    /** A verified APK waiting until the backup question before installation is answered. */
    private static File waitingAccess;
    /** The activity in front, for the installer's status callbacks. */
    private static WeakReference<Activity> front = new WeakReference<>(null);
    /**
     * Set by onStart and never reset, so the automatic check runs at most once per process.
     */
    private static boolean checkedThisStart;
    /**
     * Read and written only inside the synchronized receiver method, which keeps the installer
     * receiver to a single registration.
     */
    private static boolean receiverOn;
    /**
     * A 1 GiB cap, checked against the size the release declares and again against the running
     * byte count while downloading.
     */
    private static final long MAX_APK = 1024 * 1024 * 1024L;

    /** Remembers what each channel would offer next and tells the listener. */
    private static void store(List<List<UpdateCheck.Release>> sources, int[] version, boolean auto, String ch,
                              UpdateCheck.Update notify) {
        // waiting is published first, and checked only after next is filled, so a reader that sees
        // checked true also finds the new next array.
        waiting = notify;
        // A fresh array is filled and then assigned in one step, so readers of the volatile next
        // never see a half-filled one.
        UpdateCheck.Update[] n = new UpdateCheck.Update[CHANNELS.length];
        for (int i = 0; i < n.length; i++) {
            n[i] = UpdateCheck.pickAll(sources, version, auto, CHANNELS[i]);
        }
        next = n;
        checked = true;
        // beyond depends on the selected channel and its own pick, so it is recomputed on every
        // store; switchTo clears it when the channel changes.
        beyond = UpdateCheck.elsewhere(sources, version, auto, ch, notify);
        // The listener is read inside the posted runnable, so whichever one is set when the main
        // thread runs it is used; with none set the post does nothing.
        UI.post(() -> {
            Runnable listener = changed;
            if (listener != null) {
                listener.run();
            }
        });
    }

    /**
     * Built from the app name and version(c); the extra text is added only when no release source
     * exists.
     */
    static String versionText(Context c) {
        String v = c.getString(R.string.app_name) + " " + version(c)
                + (available(c) ? "" : Tx.s(R.string.home_release_app_only));
        // With an update waiting, a second line names its label and, if UpdateCheck.kind reports
        // "critical", adds a dot separator and the important marker.
        UpdateCheck.Update w = waiting;
        return w == null ? v : v + "\n" + Tx.s(R.string.settings_update_ready, w.label())
                + ("critical".equals(UpdateCheck.kind(w.release)) ? " \u00b7 " + Tx.s(R.string.settings_update_important) : "");
    }

    static boolean dot(Context c) {
        // The decision belongs to UpdateCheck.dot, which gets the waiting update and the value
        // that seen stored earlier.
        return UpdateCheck.dot(waiting, Prefs.updateSeen(c));
    }

    /** Marks the waiting update as seen. */
    static void seen(Context c) {
        // The volatile field is read once into a local, so a store on another thread cannot swap
        // it between the null check and the tag.
        UpdateCheck.Update w = waiting;
        if (w != null) {
            Prefs.updateSeen(c, w.tag());
        }
    }

    /** The downloaded APK that is waiting to be installed, if any. */
    static File pending() {
        // The APK held back for the install permission takes precedence over the one held back by
        // the backup question.
        return pending != null ? pending : waitingAccess;
    }

    private static Map<String, String> override(Context c) {
        // Returns a fresh empty map on every call, so each lookup through it falls back to its
        // default.
        return new HashMap<>();
    }

    /** Whether the app can update itself at all, i.e. has a release source. */
    static boolean available(Context c) {
        // True exactly when sources(c) is non-empty; the context is passed through but does not
        // change the answer.
        return !sources(c).isEmpty();
    }

    static List<UpdateCheck.Source> sources(Context c) {
        return UpdateCheck.SOURCES;
    }

    static String version(Context c) {
        // The key is looked up in override, which is empty, so the built-in default string is what
        // every caller gets.
        return override(c).getOrDefault("version", "1.0.13");
    }

    /** An open HTTPS connection that answered 200, or a {@link Failure} with a readable reason. */
    private static HttpsURLConnection open(String url, String accept, String source,
                                           int connect, int read, boolean fresh) throws IOException {
        URL u = new URL(url);
        // The scheme is checked before any connection is opened, so a link that is not https never
        // reaches the network.
        if (!"https".equals(u.getProtocol())) {
            throw new Failure("not an https link: " + url);
        }
        HttpsURLConnection con = (HttpsURLConnection) u.openConnection();
        con.setRequestProperty("User-Agent", "Asterwake-updater");
        con.setRequestProperty("Accept", accept);
        // Only the release-list requests ask for fresh answers; fetch passes false for the APK
        // download.
        if (fresh) {
            con.setRequestProperty("Cache-Control", "no-cache");
            con.setRequestProperty("Pragma", "no-cache");
            con.setUseCaches(false);
        }
        con.setConnectTimeout(connect);
        con.setReadTimeout(read);
        con.setInstanceFollowRedirects(true);
        // getResponseCode sends the request and waits for the status; 403 and 429 give the
        // rate-limit text, every other non-200 gives the numeric code.
        int code = con.getResponseCode();
        if (code == 403 || code == 429) {
            // The connection is closed before throwing, because the caller never receives it on
            // these paths.
            con.disconnect();
            throw new Failure(source + Tx.s(R.string.settings_rate_limit_try_again_later));
        }
        if (code != 200) {
            con.disconnect();
            throw new Failure(source + " answered HTTP " + code);
        }
        return con;
    }

    /** A message for the user from an arbitrary exception. */
    private static String why(Throwable t, String what) {
        // Network failures are checked first so they get the no-network wording; Failure comes
        // before the generic cases because its message is already written for the user.
        if (t instanceof UnknownHostException || t instanceof ConnectException) {
            return Tx.s(R.string.settings_no_network_cannot_reach) + what + ")";
        }
        if (t instanceof SocketTimeoutException) {
            // Example: a timeout while reading source "A" yields "No network (A" followed by the
            // did-not-answer text.
            return "No network (" + what + Tx.s(R.string.settings_did_not_answer_in_time);
        }
        if (t instanceof Failure) {
            return t.getMessage();
        }
        if (t instanceof IllegalArgumentException) {
            return what + Tx.s(R.string.settings_s_answer_could_not_be) + t.getMessage();
        }
        // The last resort is the exception's simple class name, used when there is no message.
        if (t.getMessage() != null) {
            return t.getMessage();
        }
        return t.getClass().getSimpleName();
    }

    private static List<UpdateCheck.Release> releases(UpdateCheck.Source s) throws IOException {
        // The current time in milliseconds goes to UpdateCheck.busted together with the API link;
        // with fresh true the request also asks caches not to answer.
        HttpsURLConnection con = open(UpdateCheck.busted(s.api, Long.toString(System.currentTimeMillis())),
                s.accept, s.name, API_CONNECT_MS, API_READ_MS, true);
        String body;
        try (InputStream in = con.getInputStream()) {
            // one byte too much, so that an overlong answer is noticed instead of being silently cut off
            byte[] b = Streams.readUpTo(in, MAX_LIST + 1);
            // MAX_LIST is 4,194,304 bytes: a body of exactly that size passes, while a 4,194,305th
            // byte makes the answer fail instead of being parsed truncated.
            if (b.length > MAX_LIST) {
                throw new Failure(s.name + Tx.s(R.string.settings_s_answer_is_too_large));
            }
            // The body is decoded as UTF-8 only after the size check, and the connection is closed
            // in finally before parsing starts.
            body = new String(b, StandardCharsets.UTF_8);
        } finally {
            con.disconnect();
        }
        return UpdateCheck.parse(body, s);
    }

    /**
     * All sources in parallel. The result comes in the order of the sources; a source that failed
     * gives {@code null}.
     *
     * @throws IOException only if not a single source could be read
     */
    static List<List<UpdateCheck.Release>> releases(Context c) throws IOException {
        // One worker thread per source; worker i writes only slot i of result and why, both under
        // the lock on result.
        List<UpdateCheck.Source> src = sources(c);
        int n = src.size();
        List<List<UpdateCheck.Release>> result = new ArrayList<>();
        String[] why = new String[n];
        Thread[] workers = new Thread[n];
        for (int i = 0; i < n; i++) {
            // The slot exists before its worker starts, so result.set(slot) never points past the
            // end of the list.
            result.add(null);
            final int slot = i;
            final UpdateCheck.Source s = src.get(i);
            workers[i] = new Thread(() -> {
                List<UpdateCheck.Release> got = null;
                String reason = null;
                try {
                    // Any Throwable is turned into a reason string so a failing source leaves its
                    // slot null and explains why instead of ending the thread silently.
                    got = releases(s);
                } catch (Throwable t) {
                    reason = why(t, s.name);
                }
                synchronized (result) {
                    result.set(slot, got);
                    why[slot] = reason;
                }
            }, "nx-update-" + i);
            workers[i].start();
        }
        // a common deadline, so that a stalling source does not hold up the whole check
        long deadline = System.currentTimeMillis() + 16000L;
        for (Thread t : workers) {
            try {
                // Each join waits only for what is left of the shared 16 s; Math.max keeps it at
                // least 1 ms because join(0) would wait forever. If the first source takes 10 s,
                // the second gets at most 6 s.
                t.join(Math.max(1, deadline - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                // The interrupt flag is restored and waiting stops; slots still empty then count
                // as sources that did not answer in time.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // A snapshot: a worker that is still running may set its slot later, which is then ignored.
        List<List<UpdateCheck.Release>> snapshot = new ArrayList<>();
        StringBuilder reasons = new StringBuilder();
        synchronized (result) {
            for (int i = 0; i < n; i++) {
                List<UpdateCheck.Release> got = result.get(i);
                if (got == null) {
                    // no reason means the worker did not finish in time
                    String reason = why[i] != null ? why[i]
                            : "No network (" + src.get(i).name
                            + Tx.s(R.string.settings_did_not_answer_in_time);
                    Log.w(TAG, "release source " + src.get(i).name + " failed: " + reason);
                    // Reasons of several failed sources are joined with "; " for a single message.
                    reasons.append(reasons.length() > 0 ? "; " : "").append(reason);
                }
                // Failed slots stay null in the snapshot, so the caller sees the sources in their
                // original order.
                snapshot.add(got);
            }
        }
        boolean anyAnswered = false;
        // Only null marks a failure, so a source whose list parsed to nothing still counts as
        // answered.
        for (List<UpdateCheck.Release> g : snapshot) {
            anyAnswered |= g != null;
        }
        if (!anyAnswered) {
            // With no sources at all the no-source text is thrown; otherwise the joined reasons of
            // every failed source.
            throw new Failure(n == 0 ? Tx.s(R.string.settings_no_release_source) : reasons.toString());
        }
        return snapshot;
    }

    // ── the check ───────────────────────────────────────────────────────────────

    private static boolean gone(Activity a) {
        // Checked before any posted callback touches an activity, since the background work may
        // outlive it.
        return a.isFinishing() || a.isDestroyed();
    }

    /**
     * Checks at the start whether an update is ready on the selected channel. Once per process.
     *
     * <p>Failures are only logged: no network is no reason to bother the user.</p>
     */
    static void onStart(Activity a) {
        if (checkedThisStart) {
            return;
        }
        // Set on the calling thread before the worker starts, so a second call while the first
        // check runs returns at once.
        checkedThisStart = true;
        // The worker uses only the application context; the activity is touched again only in the
        // post, after the gone check.
        Context c = a.getApplicationContext();
        new Thread(() -> {
            // Old downloads are cleared before the check, keeping the APKs in pending and
            // waitingAccess.
            cleanup(c);
            if (!available(c)) {
                return;
            }
            int[] now = UpdateCheck.appVersion(version(c));
            // A version that UpdateCheck.appVersion cannot read, per the log text one not of the
            // form X.Y.Z, skips the check.
            if (now == null) {
                Logs.i(TAG, "check skipped: version " + version(c) + " is not X.Y.Z");
                return;
            }
            UpdateCheck.Update best;
            try {
                List<List<UpdateCheck.Release>> sources = releases(c);
                boolean auto = UpdateCheck.previewApp(version(c));
                String ch = Prefs.updateChannel(c);
                // best is the pick for the selected channel; store works out the other channels'
                // next builds from the same sources.
                best = UpdateCheck.pickAll(sources, now, auto, ch);
                store(sources, now, auto, ch, best);
            } catch (Throwable t) {
                Log.w(TAG, "update check failed: " + why(t, "the release sources"));
                return;
            }
            if (best == null) {
                Logs.i(TAG, "up to date (" + version(c) + ")");
                return;
            }
            Logs.i(TAG, best.tag() + " is newer than " + version(c) + ": " + best.apk.name);
            UI.post(() -> {
                // The release page opens only if the activity still exists when the main thread
                // runs the post.
                if (!gone(a)) {
                    popup(a, best);
                }
            });
        }, "nx-update-check").start();
    }

    /** The "check for updates" button in the settings. Always answers. */
    static void checkNow(Activity a) {
        // The two precondition failures answer at once with a dialog, so the button always gives a
        // reply.
        if (!available(a)) {
            msg(a, "Updates", Tx.s(R.string.settings_only_the_release_app_dev));
            return;
        }
        int[] now = UpdateCheck.appVersion(version(a));
        if (now == null) {
            msg(a, "Updates", Tx.s(R.string.settings_this_build_s_version) + version(a) + Tx.s(R.string.settings_is_not_a_release_version));
            return;
        }
        // The progress dialog cannot be cancelled; it is dismissed only in the posted result.
        AlertDialog working = new PadFocus.Builder(a).setMessage(Tx.s(R.string.settings_checking_for_updates)).setCancelable(false).create();
        working.show();
        Context c = a.getApplicationContext();
        // Channel and auto are read on the calling thread before the worker starts, so the answer
        // matches the channel selected when the button was pressed.
        String ch = Prefs.updateChannel(a);
        boolean auto = UpdateCheck.previewApp(version(a));
        new Thread(() -> {
            UpdateCheck.Update best;
            UpdateCheck.Update hotfix;
            String failed = null;
            try {
                List<List<UpdateCheck.Release>> sources = releases(c);
                best = UpdateCheck.pickAll(sources, now, auto, ch);
                // Only on stable is the hotfix channel picked separately; on other channels hotfix
                // equals best, so the hotfix-only message can appear only on stable.
                hotfix = "stable".equals(ch) ? UpdateCheck.pickAll(sources, now, auto, "hotfix") : best;
                store(sources, now, auto, ch, best);
            } catch (Throwable t) {
                best = null;
                hotfix = null;
                failed = why(t, Tx.s(R.string.settings_the_release_sources));
                Log.w(TAG, "update check failed: " + failed);
            }
            final String error = failed;
            final UpdateCheck.Update b = best;
            final UpdateCheck.Update onHotfix = hotfix;
            UI.post(() -> {
                if (!a.isDestroyed() && working.isShowing()) {
                    working.dismiss();
                }
                if (gone(a)) {
                    return;
                }
                if (error != null) {
                    Toast.makeText(a, Tx.s(R.string.settings_update_check_failed, error), Toast.LENGTH_LONG).show();
                    return;
                }
                // up to date on stable, but a hotfix exists
                if (b == null && onHotfix != null) {
                    // Example: on stable with no stable update but a hotfix labelled H, the toast
                    // names the running version and H instead of opening a page.
                    Toast.makeText(a, Tx.s(R.string.settings_up_to_date_on_stable, UpdateCheck.text(now), onHotfix.label()), Toast.LENGTH_LONG).show();
                } else if (b == null) {
                    Toast.makeText(a, Tx.s(R.string.settings_up_to_date, UpdateCheck.text(now)), Toast.LENGTH_LONG).show();
                } else {
                    popup(a, b);
                }
            });
        }, "nx-update-check").start();
    }

    /** Value of the update-channel row, with a note if an update exists only on another channel. */
    static String channelValue(String selected) {
        // The note is added only when beyond is set and the selected channel is not preview; it
        // names preview if the update's channel is preview and hotfix otherwise.
        String v = channelText(selected);
        UpdateCheck.Update out = beyond;
        if (out != null && !"preview".equals(selected)) {
            String from = "preview".equals(UpdateCheck.channelFor(out.release))
                    ? Tx.s(R.string.settings_channel_preview)
                    : Tx.s(R.string.settings_channel_hotfix);
            v += "\n" + Tx.s(R.string.settings_update_elsewhere, out.label(), from);
        }
        return v;
    }

    /** The row text without the note about other channels. */
    private static String channelText(String selected) {
        // Preview is matched by name; any other channel that UpdateCheck.skipsHotfix rejects is
        // described as hotfix.
        if ("preview".equals(selected)) {
            return Tx.s(R.string.settings_channel_preview) + " \u00b7 "
                    + Tx.s(R.string.settings_channel_preview_help);
        }
        if (UpdateCheck.skipsHotfix(selected)) {
            return Tx.s(R.string.settings_channel_stable) + " \u00b7 "
                    + Tx.s(R.string.settings_channel_stable_help);
        }
        return Tx.s(R.string.settings_channel_hotfix) + " \u00b7 "
                + Tx.s(R.string.settings_channel_hotfix_help);
    }

    /** A line in the channel selection - name, explanation and, after a check, what comes next. */
    private static CharSequence channelItem(int i) {
        String c = CHANNELS[i];
        String title = Tx.s("preview".equals(c) ? R.string.settings_channel_preview
                : "hotfix".equals(c) ? R.string.settings_channel_hotfix : R.string.settings_channel_stable);
        String help = Tx.s("preview".equals(c) ? R.string.settings_channel_preview_help
                : "hotfix".equals(c) ? R.string.settings_channel_hotfix_help : R.string.settings_channel_stable_help);
        // Before any check has finished the line shows nothing extra; afterwards it shows either
        // the none text or the label of next[i].
        UpdateCheck.Update n = next[i];
        String upcoming = !checked ? ""
                : "\n" + (n == null ? Tx.s(R.string.settings_channel_none)
                        : Tx.s(R.string.settings_channel_next, n.label()));
        SpannableStringBuilder sb = new SpannableStringBuilder(title);
        // Only the title is bold; the help text and the upcoming line stay in the normal style.
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);
        sb.append("\n").append(help).append(upcoming);
        return sb;
    }

    private static void switchTo(Activity a, Ui.Setting s, int i) {
        // The choice is saved first, so channelValue and later checks already read the new
        // channel.
        Prefs.updateChannel(a, CHANNELS[i]);
        // beyond was computed for the previous channel, so it is dropped and the row shows no note
        // until the next check.
        beyond = null;
        s.value(channelValue(CHANNELS[i]));
        UpdateCheck.Update update = next[i];
        // waiting is taken from the stored next[i] without a new request, so it is only as fresh
        // as the last check.
        waiting = update;
        Runnable listener = changed;
        if (listener != null) {
            // Run directly because the dialog callback is already on the main thread.
            listener.run();
        }
        if (update != null) {
            popup(a, update);
        }
    }

    /** A description of the running build for preview and hotfix builds; empty otherwise. */
    static String runningBuild(String ch) {
        // A preview build gets a description, plus a second line naming stable or hotfix when
        // another channel is selected; a hotfix build gets one line; any other build gets an empty
        // string.
        String k = Prefs.buildKind();
        String pos = BuildKind.base("1.0.13");
        if ("preview".equals(k)) {
            String w = Tx.s(R.string.settings_build_preview, "1.0.13", pos);
            return "preview".equals(ch) ? w : w + "\n" + Tx.s(R.string.settings_build_preview_channel,
                    "stable".equals(ch) ? Tx.s(R.string.settings_channel_stable)
                            : Tx.s(R.string.settings_channel_hotfix), pos);
        }
        if (BuildKind.isHotfix(k)) {
            return Tx.s(R.string.settings_build_hotfix, "1.0.13");
        }
        return "";
    }

    /** The settings row for choosing the update channel; the preview channel asks for confirmation. */
    static Ui.Setting channelSetting(Activity a) {
        Ui.Setting s = new Ui.Setting(a, "\uD83E\uDE79", Tx.s(R.string.settings_update_channel), null).chevron(a);
        // Allocated once and refilled on every click, so each opening shows the latest next and
        // checked values.
        CharSequence[] items = new CharSequence[CHANNELS.length];
        s.view.setOnClickListener(v -> {
            for (int i = 0; i < items.length; i++) {
                items[i] = channelItem(i);
            }
            // indexOf gives -1 if the stored channel is not in CHANNELS, so no row starts
            // selected.
            int selected = java.util.Arrays.asList(CHANNELS).indexOf(Prefs.updateChannel(a));
            new PadFocus.Builder(a).setTitle(Tx.s(R.string.settings_update_channel)).setSingleChoiceItems(items, selected, (d, i) -> {
                d.dismiss();
                // Choosing the current channel only closes the dialog; nothing is saved and no
                // listener runs.
                if (i == selected) {
                    return;
                }
                // Switching to preview needs a second confirmation; switchTo runs only from its
                // positive button.
                if ("preview".equals(CHANNELS[i])) {
                    new PadFocus.Builder(a)
                            .setTitle(Tx.s(R.string.settings_channel_preview))
                            .setMessage(Tx.s(R.string.settings_channel_preview_confirm))
                            .setPositiveButton(Tx.s(R.string.settings_channel_preview_switch), (ok, id) -> switchTo(a, s, i))
                            .setNegativeButton(Tx.s(R.string.common_cancel), null)
                            .show();
                    return;
                }
                switchTo(a, s, i);
            }).setNegativeButton(Tx.s(R.string.common_cancel), null).show();
        });
        // The initial row text, including any note about an update on another channel.
        s.value(channelValue(Prefs.updateChannel(a)));
        return s;
    }

    private static void msg(Activity a, String title, String text) {
        new PadFocus.Builder(a).setTitle(title).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
    }

    /** Shows the release page of the update; its install action starts the download. */
    static void popup(Activity a, UpdateCheck.Update best) {
        // The download starts only through the release page's install action, never from this
        // call.
        ReleasePage.show(a, best, version(a), () -> download(a, best));
    }

    /**
     * Styles the parsed release-note blocks with spans. Images are left out.
     */
    static CharSequence styled(Context c, List<ReleaseNotes.Block> blocks) {
        // Spans are gathered in ops and applied only after trailing newlines are trimmed, so every
        // span end can be clamped to the final length.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        List<Object[]> ops = new ArrayList<>();
        // step is the indent per nesting level, gap the space after a bullet or number, and radius
        // the bullet size, all turned into pixels through Ui.dp.
        int step = Ui.dp(c, 18), gap = Ui.dp(c, 8), radius = Ui.dp(c, 3);
        int muted = Ui.col(c, R.color.bn_text_2), chip = Ui.col(c, R.color.bn_card_stroke);
        ReleaseNotes.Kind prev = null;
        for (ReleaseNotes.Block b : blocks) {
            if (b.kind == ReleaseNotes.Kind.IMAGE) {
                // prev is not updated for an image, so two list items separated only by an image
                // still stay together.
                continue;
            }
            boolean tight = b.kind == ReleaseNotes.Kind.BULLET || b.kind == ReleaseNotes.Kind.NUMBER;
            boolean samePile = prev == ReleaseNotes.Kind.BULLET || prev == ReleaseNotes.Kind.NUMBER;
            // consecutive list items stay together; everything else gets an empty line before it
            if (sb.length() > 0 && !(tight && samePile)) {
                sb.append("\n");
            }
            int start = sb.length();
            // Only numbered items get their label and a space in front; span offsets are shifted
            // by that marker's length.
            String marker = b.kind == ReleaseNotes.Kind.NUMBER ? b.label + " " : "";
            sb.append(marker).append(b.text);
            int text = start + marker.length(), end = sb.length();
            sb.append("\n");
            for (ReleaseNotes.Span s : b.spans) {
                // Span offsets are relative to the block text; empty or inverted ranges are
                // skipped.
                int a = text + s.start, e = text + s.end;
                if (e <= a) {
                    continue;
                }
                switch (s.style) {
                    case BOLD:
                        ops.add(new Object[]{new StyleSpan(Typeface.BOLD), a, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE});
                        break;
                    case ITALIC:
                        ops.add(new Object[]{new StyleSpan(Typeface.ITALIC), a, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE});
                        break;
                    case CODE:
                        ops.add(new Object[]{new TypefaceSpan("monospace"), a, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE});
                        ops.add(new Object[]{new BackgroundColorSpan(chip), a, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE});
                        break;
                    case LINK:
                        // Only https links become clickable; any other link keeps its text without
                        // a URLSpan.
                        if (s.url != null && s.url.startsWith("https://")) {
                            ops.add(new Object[]{new URLSpan(s.url), a, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE});
                        }
                        break;
                }
            }
            // An empty block still updates prev so list grouping continues, but gets no paragraph
            // spans.
            if (end == start) { // empty block: no paragraph spans
                prev = b.kind;
                continue;
            }
            if (b.kind == ReleaseNotes.Kind.HEADING) {
                ops.add(new Object[]{new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE});
                // Level 1 or lower scales by 1.3, level 2 by 1.2, deeper headings by 1.1.
                float scale = b.level <= 1 ? 1.3f : b.level == 2 ? 1.2f : 1.1f;
                ops.add(new Object[]{new RelativeSizeSpan(scale), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE});
            } else if (b.kind == ReleaseNotes.Kind.BULLET) {
                if (b.level > 0) { // nested items are indented
                    // Paragraph spans run to end + 1 to include the block's trailing newline,
                    // since such spans have to end on a paragraph boundary. Example: level 2 gives
                    // a 36 dp margin.
                    ops.add(new Object[]{new LeadingMarginSpan.Standard(b.level * step), start, end + 1, Spanned.SPAN_PARAGRAPH});
                }
                ops.add(new Object[]{new BulletSpan(gap, muted, radius), start, end + 1, Spanned.SPAN_PARAGRAPH});
            } else if (b.kind == ReleaseNotes.Kind.NUMBER) {
                // hanging indent: wrapped lines start after the number
                int indent = b.level * step;
                // The first line starts at indent, later lines at indent + step + gap; at level 0
                // that is 0 dp and 26 dp.
                ops.add(new Object[]{new LeadingMarginSpan.Standard(indent, indent + step + gap), start, end + 1, Spanned.SPAN_PARAGRAPH});
            }
            prev = b.kind;
        }
        int end = sb.length();
        // Strips the trailing newlines; Math.min below pulls the end + 1 of the last block's spans
        // back inside the shortened text.
        while (end > 0 && sb.charAt(end - 1) == '\n') {
            end--;
        }
        sb.delete(end, sb.length());
        for (Object[] op : ops) {
            sb.setSpan(op[0], (Integer) op[1], Math.min(end, (Integer) op[2]), (Integer) op[3]);
        }
        return sb;
    }

    // ── download, verify, install ───────────────────────────────────────────────────

    /** Downloads go into the app's own cache directory. */
    private static File dir(Context c) {
        // Both cleanup and fetch use this folder, so anything left in it is subject to cleanup.
        return new File(c.getCacheDir(), "updates");
    }

    /** Deletes leftovers of earlier downloads, except the APKs still waiting to be installed. */
    static void cleanup(Context c) {
        // listFiles returns null when the folder does not exist yet, which is simply skipped.
        File[] old = dir(c).listFiles();
        if (old != null) {
            for (File f : old) {
                // File.equals compares paths, so the APKs recorded in pending and waitingAccess
                // survive.
                if (!f.equals(pending) && !f.equals(waitingAccess) && !f.delete()) {
                    Log.w(TAG, "could not delete " + f);
                }
            }
        }
    }

    /** Downloads the update with a progress sheet, then goes on to the backup question and the install. */
    private static void download(Activity a, UpdateCheck.Update best) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView stage = Ui.body(a, Tx.s(R.string.settings_starting));
        box.addView(stage);
        ProgressBar bar = Ui.progress(a);
        // A maximum of 1000 lets the bar show tenths of a percent.
        bar.setMax(1000);
        Ui.add(box, bar, 12);
        // A one-element array so the cancel button on the main thread and the worker share one
        // flag; fetch looks at it once per chunk.
        boolean[] cancelled = {false};
        AlertDialog dialog = Ui.sheet(a, Tx.s(R.string.settings_downloading_tag, best.tag()), box)
                .setCancelable(false)
                .setNegativeButton(Tx.s(R.string.common_cancel), (d, id) -> cancelled[0] = true)
                .show();
        Context c = a.getApplicationContext();
        new Thread(() -> {
            File apk;
            String failure = null;
            try {
                apk = fetch(c, best, cancelled, (got, total) -> UI.post(() -> {
                    // Example: 5 MB of 20 MB gives 1000 * 5 / 20 = 250; an unknown total of 0
                    // keeps the bar at 0. got is a long, so the product does not overflow.
                    bar.setProgress(total > 0 ? (int) (1000 * got / total) : 0);
                    stage.setText(Tx.s(R.string.settings_mb_of_mb, UpdateCheck.mb(got), UpdateCheck.mb(total)));
                }));
            } catch (Throwable t) {
                apk = null;
                failure = why(t, best.release.source.name);
                Log.w(TAG, "download of " + best.apk.url + " failed: " + failure);
            }
            final String error = failure;
            final File result = apk;
            UI.post(() -> {
                if (!a.isDestroyed() && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // After a cancel or a closed activity nothing is shown; a file that finished
                // anyway stays in the folder until the next cleanup.
                if (cancelled[0] || gone(a)) {
                    return;
                }
                if (error != null) {
                    msg(a, Tx.s(R.string.settings_update_not_installed), error);
                    return;
                }
                // Only a complete, renamed .apk gets here, because fetch throws on every other
                // outcome.
                backupThenInstall(a, result);
            });
        }, "nx-update-download").start();
    }

    /**
     * Called on the download thread with the bytes so far and the declared size, which is not
     * positive when unknown.
     */
    interface Progress {

        void at(long got, long total);
    }

    /**
     * Loads the APK into the cache directory and checks its size and, if the release gives one, its
     * SHA-256.
     *
     * @throws IOException with a readable message
     */
    static File fetch(Context c, UpdateCheck.Update best, boolean[] cancelled,
                      Progress progress) throws IOException {
        long size = best.apk.size;
        // A declared size over the cap fails before any file is created or connection opened.
        if (size > MAX_APK) {
            throw new Failure(Tx.s(R.string.settings_the_apk_is_larger_than));
        }
        File room = dir(c);
        if (!room.isDirectory() && !room.mkdirs()) {
            throw new Failure("cannot make " + room);
        }
        // Every character other than letters, digits, dot, underscore and dash becomes "_", so a
        // tag like "v1.2/3 beta" gives "v1.2_3_beta".
        String name = "banana-native-" + best.tag().replaceAll("[^A-Za-z0-9._-]", "_");
        // Only the checked copy is called .apk.
        File part = new File(room, name + ".part");
        File apk = new File(room, name + ".apk");
        // Stale files with the same name are removed first, so no earlier download can be taken
        // for this one.
        part.delete();
        apk.delete();
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new Failure("no SHA-256");
        }

        // the download link must be one the release's source allows
        if (!UpdateCheck.allowedAsset(best.apk.url, best.release.source)) {
            throw new Failure(Tx.s(R.string.settings_the_download_link_is_not)
                    + best.release.source.name + ": " + best.apk.url);
        }
        HttpsURLConnection con = open(best.apk.url, "application/octet-stream",
                best.release.source.name, DL_CONNECT_MS, DL_READ_MS, false);
        try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buf = new byte[64 * 1024];
            long got = 0;
            long reported = 0;
            // read returns -1 at the end of the stream; a cancel is noticed before the next chunk
            // is counted.
            for (int n; (n = in.read(buf)) > 0; ) {
                if (cancelled[0]) {
                    throw new Failure("cancelled");
                }
                got += n;
                // The limit is checked before writing, so bytes past the cap or the declared size
                // never land in the file.
                if (got > MAX_APK || (size > 0 && got > size)) {
                    throw new Failure(Tx.s(R.string.settings_the_download_is_larger_than));
                }
                out.write(buf, 0, n);
                digest.update(buf, 0, n);
                // report progress at most every 256 KiB
                if (got - reported >= 256 * 1024) {
                    // 256 KiB is 262,144 bytes, so with full 64 KiB reads a report goes out every
                    // fourth chunk.
                    reported = got;
                    progress.at(got, size);
                }
            }
            // A final report always follows, so the bar reaches the end even for small files.
            progress.at(got, size);
            // Only a declared size is compared; with no size given, any length up to the cap is
            // accepted.
            if (size > 0 && got != size) {
                part.delete();
                throw new Failure(Tx.s(R.string.settings_the_download_is_incomplete)
                        + got + " of " + size + " bytes)");
            }
            if (best.sha256 != null) {
                StringBuilder hex = new StringBuilder();
                for (byte b : digest.digest()) {
                    // Lowercase hex compared with String.equals, so the release value must be in
                    // the same lowercase form to match.
                    hex.append(String.format(Locale.ROOT, "%02x", b));
                }
                if (!hex.toString().equals(best.sha256)) {
                    part.delete();
                    throw new Failure("the download's SHA-256 does not match the release ("
                            + hex + ")");
                }
                Logs.i(TAG, best.apk.name + ": " + got + " bytes, SHA-256 matches");
            } else {
                Logs.i(TAG, best.apk.name + ": " + got + " bytes (the release gives no SHA-256)");
            }
        } catch (IOException e) {
            // Any IOException, including every Failure thrown above, leaves no .part file behind.
            part.delete();
            throw e;
        } finally {
            con.disconnect();
        }
        // The rename happens only after every check has passed, which is why only verified copies
        // carry the .apk name.
        if (!part.renameTo(apk)) {
            part.delete();
            throw new Failure(Tx.s(R.string.settings_cannot_rename_the_download));
        }
        return apk;
    }

    /**
     * Asks the backup question before installing; the APK is installed, kept for later, or deleted
     * depending on the answer.
     */
    private static void backupThenInstall(Activity a, File apk) {
        // Three outcomes: install now, keep the file in waitingAccess for resume, or delete it.
        UpdateBackupUi.beforeInstall(
                a,
                () -> install(a, apk),
                () -> waitingAccess = apk,
                () -> {
                    if (!apk.delete()) {
                        Log.w(TAG, "could not delete " + apk);
                    }
                }
        );
    }

    private static void install(Activity a, File apk) {
        // Without permission the file waits in pending and the user is sent to the system setting;
        // resume continues the install on return.
        if (!a.getPackageManager().canRequestPackageInstalls()) {
            pending = apk;
            new PadFocus.Builder(a).setTitle(Tx.s(R.string.settings_allow_installs))
                    .setMessage(Tx.s(R.string.settings_to_install_the_update_allow))
                    .setPositiveButton(Tx.s(R.string.common_open_settings), (d, id) -> a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + a.getPackageName()))))
                    .setNegativeButton(Tx.s(R.string.common_cancel), (d, id) -> {
                        // Cancelling drops the file as well as the reference, so nothing waits any
                        // more.
                        pending = null;
                        apk.delete();
                    })
                    .setCancelable(false)
                    .show();
            return;
        }
        // pending is cleared before committing, so a failed commit does not retry on the next
        // resume.
        pending = null;
        try {
            commit(a, apk);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "install failed: " + e);
            msg(a, "Update not installed", why(e, "the installer"));
        }
    }

    /** Continues a waiting install when the app comes back to the front. */
    static void resume(Activity a) {
        // front is updated on every resume, so installer callbacks reach the activity currently in
        // front.
        front = new WeakReference<>(a);
        if (waitingAccess != null) {
            File apk = waitingAccess;
            // Cleared before asking again; choosing "later" once more puts it back through the
            // callback in backupThenInstall.
            waitingAccess = null;
            if (apk.isFile()) {
                backupThenInstall(a, apk);
            }
            return;
        }
        File apk = pending;
        if (apk == null) {
            return;
        }
        // A file that vanished, for example through cleanup, only drops the reference.
        if (!apk.isFile()) {
            pending = null;
            return;
        }
        if (a.getPackageManager().canRequestPackageInstalls()) {
            install(a, apk);
        } else {
            // Still no permission after returning: the update is dropped and deleted, and a toast
            // explains why.
            pending = null;
            apk.delete();
            Toast.makeText(a, Tx.s(R.string.settings_installs_from_this_app_are), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the APK into a package installer session and commits it; the result arrives at
     * {@link #receiver}.
     */
    private static void commit(Activity a, File apk) throws IOException {
        // The receiver is registered before the session is committed, so the status broadcast
        // always has a listener.
        Context c = a.getApplicationContext();
        receiver(c);
        PackageInstaller installer = c.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        p.setAppPackageName(c.getPackageName());
        p.setSize(apk.length());
        // The session id also serves as the PendingIntent request code, giving each session its
        // own intent.
        int id = installer.createSession(p);
        try (PackageInstaller.Session s = installer.openSession(id)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = s.openWrite("base.apk", 0, apk.length())) {
                byte[] b = new byte[64 * 1024];
                for (int n; (n = in.read(b)) > 0; ) {
                    out.write(b, 0, n);
                }
                // fsync makes sure the written bytes are stored before the session is committed.
                s.fsync(out);
            }
            // The intent is mutable because the installer fills in the status extras that the
            // receiver reads; setPackage keeps it within this app.
            PendingIntent result = PendingIntent.getBroadcast(c, id,
                    new Intent(c.getPackageName() + ACTION).setPackage(c.getPackageName()),
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            s.commit(result.getIntentSender());
        } catch (IOException | RuntimeException e) {
            // A failed write or commit abandons the session so it is not left open, and the error
            // goes on to install.
            installer.abandonSession(id);
            throw e;
        }
        // the session holds the data now
        apk.delete();
        Logs.i(TAG, "install session " + id + " committed");
    }

    private static synchronized void receiver(Context c) {
        if (receiverOn) {
            return;
        }
        receiverOn = true;
        // Registered on the application context and never unregistered, so it serves every later
        // session of this process.
        c.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent i) {
                // A missing status counts as STATUS_FAILURE.
                int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                String message = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                Activity a = front.get();
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    // The user has to confirm; start the confirmation from the front activity,
                    // otherwise as a new task.
                    Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                    if (confirm != null) {
                        if (a != null && !gone(a)) {
                            a.startActivity(confirm);
                        } else {
                            ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    }
                } else if (status == PackageInstaller.STATUS_SUCCESS) {
                    Logs.i(TAG, "update installed");
                } else {
                    Log.w(TAG, "install failed: status " + status
                            + (message != null ? ": " + message : ""));
                    // STATUS_FAILURE_ABORTED shows no dialog; other failures show one only when a
                    // live activity is in front.
                    if (status != PackageInstaller.STATUS_FAILURE_ABORTED && a != null && !gone(a)) {
                        msg(a, Tx.s(R.string.settings_update_not_installed),
                                message != null ? message
                                        : Tx.s(R.string.settings_the_installer_answered_status) + status + ".");
                    }
                }
            }
        }, new IntentFilter(c.getPackageName() + ACTION), Context.RECEIVER_NOT_EXPORTED);
    }

    /** A failure whose message is meant for the user. */
    private static final class Failure extends IOException {
        /**
         * Extends IOException so it passes through the methods' throws clauses; why returns its
         * message unchanged.
         */
        Failure(String what) {
            super(what);
        }
    }

}
