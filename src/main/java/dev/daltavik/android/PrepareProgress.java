/*
 * Reads the progress that Prepare's tools print and turns it into texts. A tool reports with
 * lines "progress: <kind> <done>/<total>[ <detail>]" (kinds: code, archives, archive-files,
 * translate, keep, library, check, done, pack-mb, pack-tasks), notes with "stage: <note>", and
 * the rewrite writes "phase: <name>" lines into its per-module log. Rate keeps the speed of the
 * running stage for an estimate of the time left; the static text helpers format counts, sizes
 * and durations for the Prepare page and the notification.
 */
package dev.daltavik.android;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PrepareProgress {
    private static final Pattern LINE =
            Pattern.compile("^progress: (\\S+) (\\d+)/(\\d+)(?: (.*))?$");
    private static final Pattern PACK =
            Pattern.compile("(\\d[\\d,]*) ?/ ?(\\d[\\d,]*) (MB|tasks)\\b");
    private static final Pattern MODULE =
            Pattern.compile("\\b(rtld|main|sdk|subsdk[0-9])\\b");
    private static final Pattern PHASE = Pattern.compile("(?m)^phase: (\\S+)");
    // An estimate that has not moved for this long is no longer shown.
    private static final long STALE_MS = 10 * 60_000L;

    private PrepareProgress() {}

    /** One progress report of a tool. */
    static final class Line {
        final long done, total;
        final String kind, detail;

        Line(long done, long total, String kind, String detail) {
            this.done = done;
            this.total = total;
            this.kind = kind;
            this.detail = detail;
        }
    }

    /** The speed of the running stage, from its first report to its last change. */
    static final class Rate {
        /** elapsedRealtime of the last change of done. */
        long moved;
        private String stage;
        private long startAt, startDone, lastDone = -1;

        /**
         * Takes one report and returns the seconds left, or -1 while unknown. A new stage, or done
         * going back, starts the measure again.
         */
        long update(long nowElapsed, long done, long total, String stage) {
            if (!stage.equals(this.stage) || done < lastDone) {
                this.stage = stage;
                startAt = nowElapsed;
                startDone = done;
                moved = nowElapsed;
                lastDone = done;
                return -1;
            }
            if (done != lastDone) {
                moved = nowElapsed;
                lastDone = done;
            }
            long took = moved - startAt;
            long made = done - startDone;
            if (made <= 0 || took < 3000 || total <= done)
                return total > 0 && done >= total ? 0 : -1;
            return (long) ((total - done) * (took / 1000.0) / made);
        }
    }

    /** A tool's progress line, or null for any other line. */
    static Line parse(String trimmedLine) {
        Matcher m = LINE.matcher(trimmedLine);
        if (!m.matches())
            return null;
        try {
            return new Line(Long.parseLong(m.group(2)), Long.parseLong(m.group(3)), m.group(1),
                    m.group(4) == null ? "" : m.group(4).trim());
        } catch (NumberFormatException tooLong) {
            return null;
        }
    }

    /**
     * A pack-step note that carries a count: "... 120/340 MB" or "... 3/9 tasks" (a note starting
     * "copy" marks the tasks as the library copy). Null for any other note.
     */
    static Line pack(String note) {
        Matcher m = PACK.matcher(note);
        if (!m.find())
            return null;
        long done = Long.parseLong(m.group(1).replace(",", ""));
        long total = Long.parseLong(m.group(2).replace(",", ""));
        return m.group(3).equals("MB") ? new Line(done, total, "pack-mb", "")
                : new Line(done, total, "pack-tasks",
                        note.toLowerCase(Locale.ROOT).startsWith("copy") ? "copy" : "");
    }

    /** The code module a rewrite note names, or null. */
    static String module(String note) {
        Matcher m = MODULE.matcher(note);
        return m.find() ? m.group(1) : null;
    }

    /** The last phase in the tail of a module's rewrite log, "" when none. */
    static String rewritePhase(String logTail) {
        Matcher m = PHASE.matcher(logTail);
        String phase = "";
        while (m.find())
            phase = m.group(1);
        return phase;
    }

    /** The rewrite phase for people, "" for none or an unknown one. */
    static String rewriteText(String phase) {
        switch (phase) {
            case "load": return Tx.s(R.string.prepare_rewrite_load);
            case "scan": return Tx.s(R.string.prepare_rewrite_scan);
            case "functions": return Tx.s(R.string.prepare_rewrite_functions);
            case "sites": return Tx.s(R.string.prepare_rewrite_sites);
            case "registers": return Tx.s(R.string.prepare_rewrite_registers);
            case "spin": return Tx.s(R.string.prepare_rewrite_spin);
            case "write": return Tx.s(R.string.prepare_rewrite_write);
            default: return "";
        }
    }

    /** The module a rewrite note is about, or the note itself when it names none. */
    static String moduleText(String note) {
        String module = module(note);
        return module != null ? module : note;
    }

    /** The archive being read, "" for none. */
    static String archiveText(String detail) {
        return detail.isEmpty() ? "" : Tx.s(R.string.prepare_progress_archive, detail);
    }

    /** Bytes read of all, in gigabytes. */
    static String byteText(long done, long total) {
        return Tx.s(R.string.prepare_progress_gb, gigabytes(done), gigabytes(total));
    }

    private static String gigabytes(long bytes) {
        return String.format(Locale.getDefault(), "%.1f", bytes / (double) (1L << 30));
    }

    /** A count with grouping: 12,345. */
    static String number(long n) {
        return String.format(Locale.getDefault(), "%,d", n);
    }

    /** "done of total". */
    static String of(String done, String total) {
        return done + " of " + total;
    }

    /** The time left, "" when unknown. */
    static String etaText(long seconds) {
        if (seconds < 0)
            return "";
        if (seconds < 60)
            return Tx.s(R.string.prepare_under_a_minute_left);
        return Tx.s(R.string.prepare_progress_time_left, duration(seconds));
    }

    /** The time the step has run, with the time left when known. */
    static String timeText(long elapsedSeconds, long eta) {
        String left = etaText(eta);
        return duration(elapsedSeconds) + (left.isEmpty() ? "" : " · " + left);
    }

    /** A duration: seconds, minutes, or hours with one decimal. */
    static String duration(long seconds) {
        if (seconds < 60)
            return Tx.s(R.string.prepare_progress_seconds, seconds);
        if (seconds < 3600)
            return Tx.s(R.string.prepare_progress_minutes, seconds / 60);
        return Tx.s(R.string.prepare_progress_hours,
                String.format(Locale.getDefault(), "%.1f", seconds / 3600.0));
    }

    /**
     * The stored estimate less the time since it was made; -1 when unknown or when the tool has
     * not moved for ten minutes.
     */
    static long freshEta(long nowElapsed, long moved, long eta) {
        if (eta < 0 || nowElapsed - moved > STALE_MS)
            return -1;
        return Math.max(0, eta - (nowElapsed - moved) / 1000);
    }
}
