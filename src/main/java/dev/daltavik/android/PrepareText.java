/*
 * The texts of Prepare for people: why a job failed and what fixes it (Failure, with its fix
 * retry, anyway or update), the reason a tool gave when it stopped (the log's "[RED] " lines), and
 * the status, count and note lines of the Prepare page, plus the older-shaders texts of a game's
 * page. toolStopped sorts a tool's stop reason into the few causes a user can act on.
 */
package dev.daltavik.android;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PrepareText {
    // The marker a tool puts before the line that says why it stopped.
    private static final String RED = "[RED] ";
    private static final Pattern MISSING =
            Pattern.compile("^\\[RED\\] (\\d+) of (\\d+) shaders\\b");

    private PrepareText() {}

    /** A failure: the sentence shown, the technical detail, and the fix offered. */
    static final class Failure {
        final String text, detail, fix;

        Failure(String text, String detail, String fix) {
            this.text = text;
            this.detail = detail;
            this.fix = fix;
        }
    }

    /** Keeps the last line of a tool's log that says why it stopped. */
    static final class StopReason {
        String reason;

        /** True for a reason line, which is kept. */
        boolean line(String text) {
            if (!text.startsWith(RED))
                return false;
            reason = text;
            return true;
        }
    }

    /** {missing, total} from a line "[RED] 12 of 4500 shaders ...", else null. */
    static long[] missingShaders(String line) {
        Matcher m = MISSING.matcher(line);
        return m.find() ? new long[] {Long.parseLong(m.group(1)), Long.parseLong(m.group(2))}
                : null;
    }

    static String capital(String s) {
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }

    /** The game is not one this app prepares; a newer app may include it. */
    static Failure notIncluded(String problem) {
        return new Failure(problem, "", "update");
    }

    /** Android ended the step again and again, most likely for memory. */
    static Failure killed(String stepText, int endings, String gigabytes) {
        return new Failure(Tx.s(R.string.prepare_was_stopped_by_android, stepText, endings)
                + Tx.s(R.string.prepare_times_most_likely_for_lack, endings)
                + Tx.s(R.string.prepare_n_nneeds_about_1_5, gigabytes),
                stepText + ": ended by Android " + endings + " times before it finished", "retry");
    }

    /** The step stopped on an error of the app itself. */
    static Failure crashed(String stepText, String error) {
        return new Failure(Tx.s(R.string.prepare_stopped_because_of_an_error, stepText), error,
                "retry");
    }

    /** A tool ended with code rc; reason is its last "[RED] " line or null. */
    static Failure toolStopped(String stepText, int rc, String reason, String logPath) {
        String why = reason == null ? "" : reason.replaceFirst("^\\[RED\\] ", "");
        String detail = stepText + ": exit code " + rc + (why.isEmpty() ? "" : ": " + why)
                + "\nLog: " + logPath;
        String low = why.toLowerCase(Locale.ROOT);
        if (low.contains("memoryerror") || low.contains("out of memory")
                || low.contains("cannot allocate"))
            return new Failure(Tx.s(R.string.prepare_the_phone_ran_out_of), detail, "retry");
        if (low.contains("no space left") || low.contains("disk full")
                || low.contains("storage is full"))
            return new Failure(Tx.s(R.string.prepare_the_storage_is_full_free), detail, "retry");
        if (low.contains("damaged") || low.contains("corrupt") || low.contains("unreadable")
                || low.contains("hash mismatch"))
            return new Failure(Tx.s(R.string.prepare_your_game_file_is_damaged), detail, "anyway");
        if (low.contains("decoder") || low.contains("oodle"))
            return new Failure(Tx.s(R.string.prepare_the_game_s_decoder_stopped), detail, "retry");
        if (low.contains("translator") || low.contains("tool version"))
            return new Failure(Tx.s(R.string.prepare_translator_does_not_match_the) + " "
                    + Tx.s(R.string.prepare_this_app_build_s_shader_transl), detail, "update");
        return new Failure(capital(stepText) + " stopped" + (why.isEmpty() ? "" : ": " + why)
                + (why.endsWith(".") ? " " : ". ") + Tx.s(R.string.prepare_tap_retry_details_says_why),
                detail, "retry");
    }

    /** The dump's shaders are not the ones the app knows for this version. */
    static Failure shadersDiffer(String name, String versionName, String detail) {
        return new Failure(Tx.s(R.string.prepare_your_dump_s_shaders_are, name, versionName)
                + " " + Tx.s(R.string.prepare_your_dump_s_shaders_are_2), detail, "anyway");
    }

    /** The status line of a failed job: its sentence, or for a bare error the step and a hint. */
    static String failedText(String stepText, String error, boolean hasFix) {
        if (hasFix)
            return error;
        return capital(stepText) + " stopped: " + error + " "
                + Tx.s(R.string.prepare_tap_retry_details_says_why);
    }

    /** The technical block of a failed job's details. */
    static String failedDetail(String error, String errorDetail, boolean hasFix) {
        if (!hasFix || errorDetail.isEmpty())
            return error;
        return error + "\n\n" + errorDetail;
    }

    /** The status of a finished code-only job. */
    static String READY_CODE_ONLY() {
        return Tx.s(R.string.prepare_ready_to_play_it_builds);
    }

    /** " · no update for ..." once a running step has been quiet for a minute, else "". */
    static String quietText(long seconds) {
        return seconds < 60 ? ""
                : " · " + Tx.s(R.string.prepare_still_working_last_update,
                        PrepareProgress.duration(seconds));
    }

    /** The shader step while it keeps what earlier runs translated. */
    static String keepText(long done, long total) {
        return Tx.s(R.string.prepare_keeping_the_shaders_already_transl,
                PrepareProgress.number(done), PrepareProgress.number(total));
    }

    /** A step with its note, and a count when there is one. */
    static String withNote(String stepText, String note, String count) {
        return stepText + " · " + note + (count.isEmpty() ? "" : " · " + count);
    }

    /** A step with its count when there is one. */
    static String stepCountText(String stepText, boolean split, long done, long total,
            String stage) {
        String count = countText(split, done, total, stage);
        return count.isEmpty() ? stepText : stepText + " · " + count;
    }

    /** A step's count: files for the split, "done of total" otherwise; "" with no total. */
    static String countText(boolean split, long done, long total, String stage) {
        if (total <= 1)
            return "";
        String d = PrepareProgress.number(done), t = PrepareProgress.number(total);
        return split ? Tx.s(R.string.prepare_progress_files, d, t) : PrepareProgress.of(d, t);
    }

    /** The line under the bar: percent, shaders translated and reused, and any extra. */
    static String progressLine(long percent, boolean shaders, long done, long total, String extra,
            long kept) {
        String line = percent + " %";
        if (shaders)
            line += " · " + PrepareProgress.of(PrepareProgress.number(done),
                    PrepareProgress.number(total)) + " shaders";
        if (kept > 0)
            line += " · " + PrepareProgress.number(kept) + " reused";
        return extra.isEmpty() ? line : line + " · " + extra;
    }

    /** The title of the card of a game that plays on shaders built while playing. */
    static String OLDER_LAYER_TITLE() {
        return Tx.s(R.string.prepare_shaders_older_built_while_playing);
    }

    /** The card's text: optional says the update is not needed, update is the update card. */
    static String olderLayerText(boolean optional, boolean update) {
        if (!update)
            return Tx.s(R.string.prepare_the_game_plays_now_on);
        return Tx.s(optional ? R.string.prepare_the_game_plays_with_the_shader
                : R.string.prepare_it_plays_on_its_older_shaders);
    }

    /** The card's text when there is no dump to build shaders from. */
    static String OLDER_NO_DUMP() {
        return Tx.s(R.string.prepare_you_can_play_now_older);
    }

    /** "Build all shaders now", with the time it takes when known. */
    static String buildAllLabel(long minutes) {
        String label = Tx.s(R.string.prepare_build_all_shaders_now);
        return minutes <= 0 ? label
                : label + " (" + Tx.s(R.string.prepare_about_20_35_minutes, minutes,
                        minutes + (minutes + 1) / 2) + ")";
    }
}
