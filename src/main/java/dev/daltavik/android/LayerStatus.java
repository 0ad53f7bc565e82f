/*
 * Builds the panel and Game page texts for the shader builder from counts and pause state, and
 * keeps the retry counters and wait times. It also stores and reads the remaining verify count in
 * verify-left.json, writing through a temporary file. Another small file supplies the checked
 * total. buildDue decides whether the next build run may start. Every method is static, and only
 * those files carry state between calls.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LayerStatus {
    private LayerStatus() {
    }

    static final String VERIFY_LEFT = "verify-left.json";

    /** Panel count modes of {@link #shown}: off, the bare number, the full wording. */
    static final int LABEL_OFF = 0;

    static final int LABEL_NUMBER = 1;

    static final int LABEL_FULL = 2;

    static final long KILLED_MAX_MS = 60_000; // the longest retry wait

    /** The pause reason of a full storage. */
    static final String STORAGE = "storage";

    /** The panel text of the waiting builds, or null when nothing waits. */
    static String label(int pending, String pause, boolean started, boolean building, int nextInS,
            String note) {
        if (pending <= 0) return null; // nothing waits, nothing to show
        if (pause != null) return LayerGuard.pausedText(pause) + " · " + pending + " waiting";
        String tail = note == null ? "" : " · " + note;
        // On this branch, nextInS itself is printed as the seconds until the next try.
        if (!building && nextInS > 0) {
            return Words.s("game_shader_build_waiting", "Shader build waiting (") + pending + Words.s("game_u00b7_next_try_in", ") · next try in ") + nextInS + " s" + tail;
        }
        // A non-null note is appended after either form as " · note".
        return (started
                ? LayerPending.text(pending) : Words.s("game_starting_shader_build", "Starting shader build (") + pending + ")") + tail;
    }

    /**
     * The panel text for a count mode: full gives the whole label, number the bare waiting
     * count, off nothing. A pause always shows its label.
     */
    static String shown(int mode, int pending, String pause, boolean started, boolean building,
            int nextInS, String note) {
        String l = label(pending, pause, started, building, nextInS, note);
        // A null label or a pause label is returned as is, whatever the mode.
        if (l == null || pause != null) return l;
        switch (mode) {
            case LABEL_FULL:
                return l;
            case LABEL_NUMBER:
                return Integer.toString(pending);
            default:
                return null;
        }
    }

    /**
     * The run counters after a run: reset before the first run or when more have settled since
     * the last one, else the second one grows after a killed run and the first one otherwise.
     */
    static int[] runCounts(int emptyRuns, int killedRuns, boolean firstRun, boolean killed,
            int settled, int lastSettled) {
        // Example: emptyRuns 2 and killedRuns 1 become {2, 2} after a killed run, {3, 0} after any
        // other run, and {0, 0} when reset.
        if (firstRun || settled > lastSettled) return new int[]{0, 0};
        if (killed) return new int[]{emptyRuns, killedRuns + 1};
        return new int[]{emptyRuns + 1, 0};
    }

    /**
     * The next retry wait: the slow interval after empty runs, otherwise the base wait doubled
     * per killed run, up to a minute.
     */
    static long retryWait(int emptyRuns, int killedRuns, long baseMs, long slowMs) {
        // After empty runs the interval is the slow one. Otherwise, with a 2000 ms base, 3 killed
        // runs give 16000 ms. The shift stops at 4, and a 5000 ms base would give 80000 ms, which is
        // cut to 60000.
        if (emptyRuns > 0) return slowMs;
        if (killedRuns <= 0) return baseMs;
        return Math.min(KILLED_MAX_MS, baseMs << Math.min(killedRuns, 4));
    }

    /** The panel text for callers that carry no run state. */
    static String label(int pending, String pause, boolean started) {
        // nextInS 0 means the retry branch of label is never taken here.
        return label(pending, pause, started, started, 0, null);
    }

    /** The Game page shader line. */
    static String panelLine(boolean showCode, boolean compat, int built, int waiting, String pause,
            boolean killed) {
        if (!showCode) {
            return compat
                    ? Words.s("game_shaders_from_the_prepared_library", "Shaders: from the prepared library only (building while playing is off)")
                    : Words.s("game_shaders_not_built_while_playing", "Shaders: not built while playing (off for this run)");
        }
        // In compat mode with nothing waiting, the built count is not shown.
        if (waiting <= 0) {
            return compat ? Words.s("game_all_shaders_ready", "All shaders ready")
                    : String.format(Locale.US, "Shaders: built while playing · %,d built · none waiting", built);
        }
        StringBuilder sb = new StringBuilder(Words.s("game_shaders_built_while_playing", "Shaders: built while playing"));
        // In compat mode with nothing built, the count is left out.
        if (!compat || built > 0) sb.append(String.format(Locale.US, " · %,d built", built));
        sb.append(String.format(Locale.US, " · %,d waiting", waiting));
        // killed takes precedence over any pause. A storage pause gets its own wording, and any
        // other reason is shown in brackets.
        if (killed) sb.append(Words.s("game_stopped_the_shader_builder_could", " · stopped (the shader builder could not run)"));
        else if (STORAGE.equals(pause))
            sb.append(" · paused (storage: free space on the phone, or Import a library on the game's page)");
        else if (pause != null) sb.append(" · paused (").append(pause).append(")");
        return sb.toString();
    }

    /** The pause text of the full-storage pause: what stood down, what the game uses meanwhile, what frees it. */
    static String storageText(long spent, long fits, boolean prepared, boolean dump) {
        StringBuilder sb = new StringBuilder()
                .append(String.format(Locale.US,
                        "Shader build paused: the phone is low on storage. The shaders built while "
                                + "playing take %,d MB, and %,d MB is all the phone can spare now. ",
                        spent >> 20, fits >> 20));
        sb.append(prepared
                ? Words.s("game_the_game_plays_with_its", "The game plays with its shader library meanwhile. ")
                : Words.s("game_until_there_is_room_what",
                        "Until there is room, what the game asks for next is not built and may not show. "));
        sb.append(Words.s("game_free_space_on_the_phone", "Free space on the phone, or add the whole set with Import a library (one built on a computer)"))
                .append(dump ? Words.s("game_or_build_all", " or Build all") : "")
                .append(Words.s("game_storage_u203a_shader_cache_built", ". Storage › Shader cache built while playing frees this cache; it is then built again as you play."));
        return sb.toString();
    }

    static String verifyText(boolean due, int left, int verified, int missing) {
        if (due) {
            // With nothing counted left, the plain title is shown without a number.
            if (left <= 0) return Words.s("game_check_title", "Checking shaders");
            return Words.s("game_checking_shaders_in_the_background", "Checking shaders in the background: %1$s left",
                    String.format(Locale.US, "%,d", left));
        }
        if (missing == 0 && verified > 0) return Words.s("game_shaders_checked", "Shaders checked");
        return null;
    }

    /** Writes the remaining verify count to verify-left.json, through a temporary file. */
    static void writeVerifyLeft(File layerDir, int left) {
        File out = new File(layerDir, VERIFY_LEFT);
        File tmp = new File(layerDir, VERIFY_LEFT + ".tmp");
        // If the directory is missing and cannot be created, nothing is written.
        if (!layerDir.isDirectory() && !layerDir.mkdirs()) return;
        try {
            Files.write(tmp.toPath(), ("{\"left\": " + left + "}\n").getBytes(StandardCharsets.US_ASCII));
            // The target is replaced only after the temporary file is fully written; on failure
            // the temporary file is removed.
            Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            tmp.delete();
        }
    }

    /** The remaining count, or -1 without a readable file. */
    static int verifyLeft(File f) {
        // Files over 256 bytes are refused. A match of at most 9 digits always fits in an int.
        if (f == null || !f.isFile() || f.length() > 256) return -1;
        try {
            Matcher m = Pattern.compile("\"left\"\\s*:\\s*(\\d{1,9})")
                    .matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            return m.find() ? Integer.parseInt(m.group(1)) : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Sum of the {@code "verified"} and {@code "mismatched"} counts in a file of at most 4 KiB,
     * capped to an int; 0 without a readable file.
     */
    static int verifyChecked(File file) {
        // Each value has at most 9 digits and is summed in a long. The cap then keeps a large sum
        // from wrapping into a negative int.
        if (file == null || !file.isFile() || file.length() > 4096) return 0;
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            long sum = 0;
            Matcher m = Pattern.compile("\"(?:verified|mismatched)\"\\s*:\\s*(\\d{1,9})").matcher(text);
            while (m.find()) sum += Long.parseLong(m.group(1));
            return (int) Math.min(sum, Integer.MAX_VALUE);
        } catch (IOException e) {
            return 0;
        }
    }

    /** The note shown for a switch that takes effect at the next start. */
    static String SWITCH_NOTE() {
        return Words.s("game_applies_at_the_next_start_3", "Applies at the next start.");
    }

    /** True when a build run may start: work pending, nothing blocking, and the gap since the last run passed. */
    static boolean buildDue(int pending, boolean gaveUp, boolean atCap, String pause,
            boolean building, long now, long lastRun, long retryMs) {
        // With lastRun 0 and a current clock value for now, the gap has already passed, so the
        // first run is due as soon as nothing blocks it.
        return pending > 0 && !gaveUp && !atCap
                && pause == null && !building && now - lastRun >= retryMs;
    }

}
