/*
 * Keeps each game's upscaling choices in shared preferences and builds the settings rows that edit
 * them. The Vulkan mode and sharpness each have a global default that per-game overrides, keyed
 * through Prefs.gameKey, replace. A title flagged by Prefs.dlssGame gets separate DLSS controls,
 * and its environment lines come from DlssTune rather than the NDSR table here. Every per-game
 * setter commits synchronously and then calls push, which rebuilds the game's full set of lines
 * from the preferences and appends them to ctl.txt for a running game. Each radio group maps a
 * button back to its array index through a fixed id base.
 */
package dev.daltavik.android;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The upscaler settings shown inside a game's settings screen.
 */
final class GameUpscaler {
    /**
     * These are indexes into MODES, not DM_VK_NDSR values: 4 is the SGSR entry and 2 is the FSR
     * entry.
     */
    static final int MODE_DEFAULT = 4;
    static final int MODE_FSR = 2;

    // The upscaler choices, in the order Recommend.UPSCALERS is indexed by.
    static final String[] MODES = {
            "Nearest neighbor (fastest, blocky)",
            "Bilinear (fastest, softest)",
            "FSR 1 (sharp, fast; too bright on Qualcomm's driver in some games)",
            "Native (sharpest, slowest)",
            "SGSR 1 (sharp, fast, one pass)",
    };
    // The DM_VK_NDSR value for each entry of MODES.
    static final int[] NDSR = {3, 1, 2, 0, 4};

    // Sharpness is stored as the value the layer reads and the game is told.
    static final float[] SHARPS = {-1.0f, 1.0f, 0.5f, 0.25f, 0.0f};

    // Names for SHARPS, index for index: a new level has to be added to both.
    static final String[] SHARP_NAMES = {"Off", "Softer", "Soft", "Default", "Max"};

    /**
     * Static helpers only; never instantiated.
     */
    private GameUpscaler() {
    }

    // -- upscaler mode -----------------------------------------------------------

    /** Which of MODES is the default. */
    static int mode(Context context) {
        int mode = Prefs.of(context).getInt("ndsr_choice2", MODE_DEFAULT);
        // A stored value outside 0..4, for example 7, falls back to MODE_DEFAULT rather than
        // indexing past MODES and NDSR.
        if (mode < 0 || mode >= MODES.length) {
            mode = MODE_DEFAULT;
        }
        return mode;
    }

    static void modeDefault(Context context, int mode) {
        // commit writes synchronously, so a read right after sees the new default; unlike the
        // per-game setters this calls no push, so a running game gets nothing from it.
        Prefs.of(context).edit().putInt("ndsr_choice2", mode).commit();
    }

    /** Whether this game has its own mode. */
    static boolean ownMode(Context context, String title) {
        // Tells an explicit override apart from a value that only comes from the recommendation or
        // the default, since mode(context, title) returns a number either way.
        return Prefs.of(context).contains(Prefs.gameKey("ndsr_choice2", title));
    }

    /** This game's mode. Absent means the recommendation, or else the default. */
    static int mode(Context context, String title) {
        // A DLSS title takes no upscaler recommendation here.
        int rec = Prefs.dlssGame(title) ? -1
                : Recommend.index(Recommend.UPSCALERS, Prefs.rec(context, title, "upscaler"));
        // The precedence is stored override, then recommendation, then global default. For
        // example, with no override and a recommendation at index 1, the result is 1 even when the
        // global default is 4.
        int fallback = rec >= 0 ? rec : mode(context);
        int mode = Prefs.of(context).getInt(Prefs.gameKey("ndsr_choice2", title), fallback);
        // An out-of-range stored index falls back through the recommendation and default chain,
        // not straight to MODE_DEFAULT.
        if (mode < 0 || mode >= MODES.length) {
            mode = fallback;
        }
        return mode;
    }

    /** {@code null} removes the override, so the game falls back to the default. */
    static void mode(Context context, String title, Integer mode) {
        (mode == null
                ? Prefs.of(context).edit().remove(Prefs.gameKey("ndsr_choice2", title))
                : Prefs.of(context).edit().putInt(Prefs.gameKey("ndsr_choice2", title), mode))
                .commit();
        // Pushed after the commit because push reads the value back through mode(context, title)
        // to build the lines.
        push(context, title);
    }

    // -- sharpness ---------------------------------------------------------------

    /** The default sharpness. */
    static float sharp(Context context) {
        // 0.25f is SHARPS[3], the level SHARP_NAMES calls Default.
        return Prefs.of(context).getFloat("ndsr_sharp", 0.25f);
    }

    static void sharpDefault(Context context, float sharp) {
        // Like modeDefault, this is not pushed to a running game.
        Prefs.of(context).edit().putFloat("ndsr_sharp", sharp).commit();
    }

    static boolean ownSharp(Context context, String title) {
        return Prefs.of(context).contains(Prefs.gameKey("ndsr_sharp", title));
    }

    static float sharp(Context context, String title) {
        // With no per-game value, the current global default is read each time, so changing the
        // default moves every game that has no sharpness of its own.
        return Prefs.of(context).getFloat(Prefs.gameKey("ndsr_sharp", title), sharp(context));
    }

    static void sharp(Context context, String title, Float sharp) {
        (sharp == null
                ? Prefs.of(context).edit().remove(Prefs.gameKey("ndsr_sharp", title))
                : Prefs.of(context).edit().putFloat(Prefs.gameKey("ndsr_sharp", title), sharp))
                .commit();
        // As with the mode, the commit comes first so push sees the new sharpness.
        push(context, title);
    }

    static String sharpName(float sharp) {
        // Matches by exact float equality, so only a value taken from SHARPS finds its name: 0.5f
        // matches index 2, while 0.3f matches nothing.
        for (int i = 0; i < SHARPS.length; i++) {
            if (SHARPS[i] == sharp) {
                return Tx.arr(R.array.arr_fsr_sharp)[i];
            }
        }
        // Any value not in SHARPS is shown with the name at index 0.
        return Tx.arr(R.array.arr_fsr_sharp)[0];
    }

    static String sharpName(Context context, String title) {
        return sharpName(sharp(context, title));
    }

    /**
     * The same lookup as sharpName, but it returns the position; an unknown value maps to 0.
     */
    static int sharpIndex(float sharp) {
        for (int i = 0; i < SHARPS.length; i++) {
            if (SHARPS[i] == sharp) return i;
        }
        return 0;
    }

    // -- motion clarity ----------------------------------------------------------

    /** Whether this game has its own motion clarity. It has no global default row. */
    static boolean ownClarity(Context context, String title) {
        return Prefs.of(context).contains(Prefs.gameKey("gsr2_clarity", title));
    }

    /** Lower steps favour a steady image, higher ones a clear one; 2 by default. */
    static int clarity(Context context, String title) {
        // Reads the override with 2 when it is absent, then passes it to DlssTune.clamp along with
        // the number of clarity names and 2 as the fallback.
        return DlssTune.clamp(Prefs.of(context).getInt(Prefs.gameKey("gsr2_clarity", title), DlssTune.CLARITY_DEFAULT),
                DlssTune.CLARITY_NAMES.length, DlssTune.CLARITY_DEFAULT);
    }

    /** {@code null} removes the override, returning the game to the default. */
    static void clarity(Context context, String title, Integer clarity) {
        (clarity == null
                ? Prefs.of(context).edit().remove(Prefs.gameKey("gsr2_clarity", title))
                : Prefs.of(context).edit().putInt(Prefs.gameKey("gsr2_clarity", title), clarity))
                .commit();
        push(context, title);
    }

    // -- DLSS sharpness ----------------------------------------------------------

    /** Whether this game has its own DLSS sharpness. */
    static boolean ownDlssSharp(Context context, String title) {
        return Prefs.of(context).contains(Prefs.gameKey("dlss_sharp", title));
    }

    /** This game's DLSS sharpness step; 3 by default. */
    static int dlssSharp(Context context, String title) {
        // The same pattern as clarity, with 3 as the default and DlssTune.SHARPS giving the count.
        return DlssTune.clamp(Prefs.of(context).getInt(Prefs.gameKey("dlss_sharp", title), DlssTune.SHARP_DEFAULT),
                DlssTune.SHARPS.length, DlssTune.SHARP_DEFAULT);
    }

    /** {@code null} removes the override, returning the game to the default. */
    static void dlssSharp(Context context, String title, Integer sharp) {
        (sharp == null
                ? Prefs.of(context).edit().remove(Prefs.gameKey("dlss_sharp", title))
                : Prefs.of(context).edit().putInt(Prefs.gameKey("dlss_sharp", title), sharp))
                .commit();
        push(context, title);
    }

    // -- DLSS mode ---------------------------------------------------------------

    /** Whether this game has its own DLSS mode. */
    static boolean ownDlssMode(Context context, String title) {
        return Prefs.of(context).contains(Prefs.gameKey("dlss_mode", title));
    }

    static int dlssMode(Context context, String title) {
        // The recommendation, or else the first mode.
        int rec = Recommend.index(Recommend.DLSS_MODES, Prefs.rec(context, title, "upscaler"));
        int fallback = rec >= 0 ? rec : 0;
        // Clamped to the listed modes, so a stale override falls back.
        return DlssTune.clamp(Prefs.of(context).getInt(Prefs.gameKey("dlss_mode", title), fallback),
                Tx.arr(R.array.arr_dlss_modes).length, fallback);
    }

    /** {@code null} removes the override, returning the game to the recommendation. */
    static void dlssMode(Context context, String title, Integer mode) {
        (mode == null
                ? Prefs.of(context).edit().remove(Prefs.gameKey("dlss_mode", title))
                : Prefs.of(context).edit().putInt(Prefs.gameKey("dlss_mode", title), mode))
                .commit();
        push(context, title);
    }

    // -- final Vulkan screen presentation ----------------------------------------

    /** Whether this game has its own screen presentation setting. */
    static boolean ownScreen(Context context, String title) {
        return Prefs.of(context).contains(Prefs.gameKey("screen_scale", title));
    }

    /** Null when the game has no screen setting of its own. */
    static Integer storedScreen(Context context, String title) {
        // Checks contains first so that an absent key yields null, rather than the -1 default
        // given to getInt.
        return ownScreen(context, title)
                ? Prefs.of(context).getInt(Prefs.gameKey("screen_scale", title), -1) : null;
    }

    /** The row's effective selection, including games that follow their mode. */
    static int screen(Context context, String title) {
        // Passes the override, possibly null, together with the Vulkan mode to DlssTune.screen, so
        // a game without its own setting follows what its mode implies.
        return DlssTune.screen(storedScreen(context, title), mode(context, title));
    }

    /** The screen setting that goes with the game's mode. */
    static int screenDefault(Context context, String title) {
        // Uses the Vulkan mode from mode(context, title) even on a DLSS title.
        return DlssTune.screenOf(mode(context, title));
    }

    static void screen(Context context, String title, Integer scale) {
        (scale == null
                ? Prefs.of(context).edit().remove(Prefs.gameKey("screen_scale", title))
                : Prefs.of(context).edit().putInt(Prefs.gameKey("screen_scale", title), scale))
                .commit();
        push(context, title);
    }

    // -- the layer ---------------------------------------------------------------

    /** The DM_VK_* settings this produces, as environment lines. */
    static List<String> lines(Context context, String title) {
        // Both values are read before the DLSS branch because DlssTune.lines takes them alongside
        // the DLSS settings.
        int mode = mode(context, title);
        float sharp = sharp(context, title);
        if (Prefs.dlssGame(title))
            return DlssTune.lines(dlssMode(context, title), clarity(context, title),
                    dlssSharp(context, title), mode, sharp, storedScreen(context, title));

        // Translates the MODES index to the layer value. Mode 0 (nearest neighbor) gives
        // DM_VK_NDSR=3 and DM_VK_PRESENT_NEAREST=1. Mode 2 (FSR 1) gives DM_VK_NDSR=2 and
        // DM_VK_FSR=1, and every other mode writes DM_VK_FSR=0. The same sharpness goes into both
        // sharp lines.
        int ndsr = NDSR[mode];
        return Arrays.asList(
                "DM_VK_NDSR=" + ndsr,
                "DM_VK_NDSR_SHARP=" + sharp,
                "DM_VK_FSR=" + (mode == MODE_FSR ? 1 : 0),
                "DM_VK_FSR_SHARP=" + sharp,
                "DM_VK_PRESENT_NEAREST=" + (ndsr == 3 ? 1 : 0),
                DlssTune.presentScaleLine(mode));
    }

    /** Adds the lines to a game's environment. */
    static void env(Context context, String title, List<String> env) {
        // Appends to env and leaves its existing entries in place.
        env.addAll(lines(context, title));
    }

    /**
     * Appends this game's scaling to ctl.txt as env lines, so a running game can
     * pick up the change before the next launch.
     */
    private static void push(Context context, String title) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir can return null when external storage is unavailable; the push is
        // then skipped, and the saved preference still applies at the next start.
        if (dir == null) return;
        // If the file cannot be written, the setting is still saved and applies
        // at the next start, so the failure is only noted.
        try (FileWriter out = new FileWriter(new File(dir, "ctl.txt"), true)) {
            // The file is opened in append mode (the second FileWriter argument is true), so
            // earlier blocks stay. Each call adds the game's whole current set, not only the
            // setting that changed. DLSS titles use DlssTune.ctlLines instead of lines.
            List<String> lines = Prefs.dlssGame(title)
                    ? DlssTune.ctlLines(dlssMode(context, title), clarity(context, title),
                            dlssSharp(context, title), mode(context, title),
                            sharp(context, title), storedScreen(context, title))
                    : lines(context, title);
            StringBuilder block = new StringBuilder();
            // Each setting becomes its own line of the form "env NAME=value", e.g. "env
            // DM_VK_NDSR=2".
            for (String line : lines) block.append("env ").append(line).append('\n');
            out.write(block.toString());
        } catch (IOException e) {
            Native.note("[RED] game upscaler: the setting could not be sent to the game ("
                    + e.getMessage() + "); it applies at the next start");
        }
    }

    // -- the section -------------------------------------------------------------

    /**
     * @return whether the upscaler rows are to be shown for this game.
     */
    static boolean shown(Context context, String title) {
        // A positive status records a per-game seen flag, and any nonzero status shows the rows
        // now. A later status of 0 still shows them once the flag has been set.
        int status = Native.ndsrStatus();
        String key = Prefs.gameKey("ndsr_seen", title);
        if (status > 0 && !Prefs.of(context).getBoolean(key, false))
            // Once the layer has reported for this game, remember it.
            Prefs.of(context).edit().putBoolean(key, true).apply();
        return status != 0 || Prefs.of(context).getBoolean(key, false);
    }

    /** Populates {@code layout} with the game's upscaler rows. */
    static void rows(Context context, String title, LinearLayout layout) {
        // DLSS titles get only the DLSS rows; the Vulkan rows below are never built for them.
        if (Prefs.dlssGame(title)) {
            dlssRows(context, title, layout);
            return;
        }

        TextView modeLabel = new TextView(context);
        modeLabel.setText(Tx.s(R.string.common_upscaler));
        modeLabel.setPadding(0, 24, 0, 0);
        layout.addView(modeLabel);

        RadioGroup modes = new RadioGroup(context);
        for (int i = 0; i < MODES.length; i++) {
            RadioButton button = new RadioButton(context);
            button.setText(MODES[i]);
            // The 3100 base lets the listener recover the index as id - 3100. The bases 3100,
            // 3200, 3300, 3400 and 3500 keep each group's ids apart.
            button.setId(3100 + i);
            modes.addView(button);
            // Buttons are checked before any listener is attached, so building the group neither
            // saves nor pushes anything.
            if (i == mode(context, title))
                button.setChecked(true);
        }
        layout.addView(modes);

        TextView sharpLabel = new TextView(context);
        sharpLabel.setText(Tx.s(R.string.common_fsr_sharpness));
        layout.addView(sharpLabel);

        RadioGroup sharps = new RadioGroup(context);
        sharps.setOrientation(RadioGroup.HORIZONTAL);
        for (int i = 0; i < SHARPS.length; i++) {
            RadioButton button = new RadioButton(context);
            button.setText(Tx.arr(R.array.arr_fsr_sharp)[i]);
            button.setId(3200 + i);
            sharps.addView(button);
            // Uses exact equality against SHARPS, so a stored sharpness that is not in the table
            // leaves no button checked.
            if (SHARPS[i] == sharp(context, title))
                button.setChecked(true);
        }
        // Saved as it is chosen, like the mode above.
        sharps.setOnCheckedChangeListener((group, id) ->
                sharp(context, title, SHARPS[id - 3200]));
        layout.addView(sharps);

        // The sharpness rows are shown only with FSR.
        Runnable followMode = () -> {
            int vis = mode(context, title) == MODE_FSR ? View.VISIBLE : View.GONE;
            sharpLabel.setVisibility(vis);
            sharps.setVisibility(vis);
        };
        // Run once so the initial visibility matches the stored mode before the user changes
        // anything.
        followMode.run();

        modes.setOnCheckedChangeListener((group, id) -> {
            // The save must come first: followMode reads the mode back from preferences, so this
            // order keeps visibility in step with the choice.
            mode(context, title, id - 3100);
            followMode.run();
        });
    }

    /** Populates the Android frontend's final presentation row group. */
    static void screenRows(Context context, String title, LinearLayout layout) {
        TextView screenLabel = new TextView(context);
        screenLabel.setText(Tx.s(R.string.common_screen_scaling));
        screenLabel.setPadding(0, 24, 0, 0);
        layout.addView(screenLabel);

        RadioGroup screens = new RadioGroup(context);
        // The button count comes from DlssTune.SCREEN_NAMES while the text comes from
        // arr_screen_scale, so the resource array needs at least as many entries.
        for (int i = 0; i < DlssTune.SCREEN_NAMES.length; i++) {
            RadioButton button = new RadioButton(context);
            button.setText(Tx.arr(R.array.arr_screen_scale)[i]);
            button.setId(3400 + i);
            screens.addView(button);
            // Checks the effective selection, so a game without its own setting shows the one its
            // mode implies.
            if (i == screen(context, title)) button.setChecked(true);
        }
        layout.addView(screens);

        TextView sharpLabel = new TextView(context);
        sharpLabel.setText(Tx.s(R.string.common_screen_sharpness));
        layout.addView(sharpLabel);

        RadioGroup sharps = new RadioGroup(context);
        sharps.setOrientation(RadioGroup.HORIZONTAL);
        for (int i = 0; i < SHARPS.length; i++) {
            RadioButton button = new RadioButton(context);
            button.setText(Tx.arr(R.array.arr_fsr_sharp)[i]);
            button.setId(3500 + i);
            sharps.addView(button);
            if (SHARPS[i] == sharp(context, title)) button.setChecked(true);
        }
        // Writes the same per-game "ndsr_sharp" value as the sharpness group in rows, so both
        // groups edit one setting.
        sharps.setOnCheckedChangeListener((group, id) ->
                sharp(context, title, SHARPS[id - 3500]));
        layout.addView(sharps);

        Runnable followScreen = () -> {
            // Visibility depends on the effective screen, which is re-read after the write below.
            int vis = DlssTune.showsScreenSharp(screen(context, title))
                    ? View.VISIBLE : View.GONE;
            sharpLabel.setVisibility(vis);
            sharps.setVisibility(vis);
        };
        followScreen.run();
        screens.setOnCheckedChangeListener((group, id) -> {
            // Saved before followScreen runs, for the same reason as in rows.
            screen(context, title, id - 3400);
            followScreen.run();
        });
    }

    /**
     * The DLSS controls, shown instead of the Vulkan ones on a DLSS title.
     */
    private static void dlssRows(Context context, String title, LinearLayout layout) {
        TextView modeLabel = new TextView(context);
        modeLabel.setText(Tx.s(R.string.common_game_upscaler));
        modeLabel.setPadding(0, 24, 0, 0);
        layout.addView(modeLabel);

        RadioGroup modes = new RadioGroup(context);
        // The count and the text both come from arr_dlss_modes, the array that dlssMode clamps
        // against.
        for (int i = 0; i < Tx.arr(R.array.arr_dlss_modes).length; i++) {
            RadioButton button = new RadioButton(context);
            button.setText(Tx.arr(R.array.arr_dlss_modes)[i]);
            // The 3300 base is undone by id - 3300 in the listener below.
            button.setId(3300 + i);
            modes.addView(button);
            if (i == dlssMode(context, title)) button.setChecked(true);
        }
        layout.addView(modes);

        TextView clarityLabel = new TextView(context);
        layout.addView(clarityLabel);
        // The slider reports its label text through clarityLabel::setText, and each chosen step
        // through the clarity setter, which commits and pushes.
        final View clarity = StepSlider.view(context, Tx.s(R.string.game_motion_clarity),
                DlssTune.clarityNames(), clarity(context, title), "Steady", "Clear",
                clarityLabel::setText,
                step -> clarity(context, title, step));
        layout.addView(clarity);

        // The sharpness row's title depends on the mode above.
        TextView dlssSharpLabel = new TextView(context);
        layout.addView(dlssSharpLabel);
        // The title is taken from the mode at build time; the label callback and followMode both
        // re-read dlssMode, so the label follows later mode changes.
        final View dlssSharp = StepSlider.view(context,
                DlssTune.sharpTitle(dlssMode(context, title)), DlssTune.sharpNames(),
                dlssSharp(context, title), Tx.s(R.string.game_softer),
                Tx.s(R.string.game_sharper),
                // Keeps the mode's title and replaces only the part from the colon on.
                text -> dlssSharpLabel.setText(DlssTune.sharpTitle(dlssMode(context, title))
                        + text.substring(text.indexOf(':'))),
                level -> dlssSharp(context, title, level));
        layout.addView(dlssSharp);

        Runnable followMode = () -> {
            int mode = dlssMode(context, title);
            int show = DlssTune.showsClarity(mode) ? View.VISIBLE : View.GONE;
            int vis = DlssTune.showsSharp(mode) ? View.VISIBLE : View.GONE;
            clarityLabel.setVisibility(show);
            clarity.setVisibility(show);
            dlssSharpLabel.setVisibility(vis);
            dlssSharp.setVisibility(vis);
            // Rebuilt here because the title depends on the mode, while the slider's own callback
            // runs only when the level changes.
            dlssSharpLabel.setText(StepSlider.title(DlssTune.sharpTitle(mode), DlssTune.sharpNames(),
                    dlssSharp(context, title)));
        };
        followMode.run();
        modes.setOnCheckedChangeListener((group, id) -> {
            // Saved first so that followMode reads the new mode.
            dlssMode(context, title, id - 3300);
            followMode.run();
        });
    }
}
