/*
 * Maps the UI's index choices for upscaling mode, clarity, sharpness and screen scaling to display
 * labels and to lists of DM_VK_* key=value lines. Incoming indices pass through clamp(), so
 * out-of-range values fall back to defaults instead of throwing; clarityName and sharpName are the
 * exception and index their arrays directly. The lines() overloads build on each other: the
 * two-argument form emits the clarity and sharpness keys, and the five-argument form adds mode and
 * presentation keys. The six-argument form also adds a screen-scale key when a valid stored screen
 * exists or the upscaler maps to SCREEN_SGSR1.
 */
package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class DlssTune {
    static final int MODE_GSR2 = 0;
    static final int MODE_FSR1 = 1;
    static final int MODE_FSR3 = 3;
    /**
     * MODE_DEFAULT equals MODE_GSR2; index 2 of MODE_NAMES has no named constant.
     */
    static final int MODE_DEFAULT = 0;

    static final String[] CLARITY_NAMES = {"Steadiest", "Steady", "Balanced", "Clear", "Clearest"};
    /**
     * Parallels CLARITY_NAMES, and only the last entry carries a note.
     */
    static final String[] CLARITY_NOTES = {"", "", "", "", " (may flicker in combat)"};
    static final int CLARITY_DEFAULT = 2;

    static final int[] SHARPS = {0, 5, 10, 15, 20, 25, 30};
    static final int SHARP_DEFAULT = 3;

    static final String[] MODE_NAMES = {
            "GSR 2 (smooth images)", "FSR 1 (sharp, fast)",
            "Bilinear (fastest, softest)", "FSR 3.1 (sharp, steady)",
    };
    /**
     * Parallels MODE_NAMES: the mode index picks the DM_VK_DLSS value, so MODE_FSR3 (3) emits 4.
     */
    static final int[] MODE_DLSS = {3, 2, 1, 4};

    static final int PRESENT_FSR = 0;
    static final int PRESENT_BILINEAR = 1;
    static final int PRESENT_NEAREST = 2;
    /**
     * Upscaler indices run from 0 to UPSCALER_COUNT-1; presentOf and screenOf translate them into
     * PRESENT_* and SCREEN_* values, which are separate index spaces.
     */
    static final int UPSCALER_DEFAULT = 4;
    static final int UPSCALER_COUNT = 5;

    static final int SCREEN_NEAREST = 0;
    static final int SCREEN_BILINEAR = 1;
    static final int SCREEN_BICUBIC = 2;
    static final int SCREEN_FSR1 = 3;
    static final int SCREEN_SGSR1 = 4;
    static final int SCREEN_DEVICE = 5;

    static final String[] SCREEN_NAMES = {
            "Nearest neighbor", "Bilinear", "Bicubic",
            "FSR 1", "SGSR 1", "Device (power saving)",
    };

    /**
     * Parallels SCREEN_NAMES and the SCREEN_* constants; the key text is written as the value of
     * DM_VK_PRESENT_SCALE.
     */
    static final String[] SCREEN_KEYS = {
            "nearest", "bilinear", "bicubic", "fsr1", "sgsr1", "device",
    };

    private DlssTune() {
    }

    /**
     * The index is not clamped, so a value outside 0..4 throws ArrayIndexOutOfBoundsException.
     * Labels come from Words with English fallbacks, and index 4 also gets the flicker note.
     */
    static String clarityName(int i) {
        String base = new String[]{
                Words.s("game_clarity_steadiest", "Steadiest"),
                Words.s("game_clarity_steady", "Steady"),
                Words.s("game_clarity_balanced", "Balanced"),
                Words.s("game_clarity_clear", "Clear"),
                Words.s("game_clarity_clearest", "Clearest"),
        }[i];
        return base + (i == 4 ? Words.s("game_clarity_may_flicker", " (may flicker in combat)") : "");
    }

    static String[] clarityNames() {
        String[] out = new String[CLARITY_NAMES.length];
        for (int i = 0; i < out.length; i++) out[i] = clarityName(i);
        return out;
    }

    /**
     * The index is not clamped; a SHARPS value of 0 is shown as the localized "Off".
     */
    static String sharpName(int i) {
        int v = SHARPS[i];
        return v == 0 ? Words.s("game_off", "Off") : String.valueOf(v);
    }

    static String[] sharpNames() {
        String[] out = new String[SHARPS.length];
        for (int i = 0; i < out.length; i++) out[i] = sharpName(i);
        return out;
    }

    static boolean showsClarity(int mode) {
        return clamp(mode, MODE_NAMES.length, MODE_DEFAULT) == MODE_GSR2;
    }

    static boolean showsSharp(int mode) {
        int m = clamp(mode, MODE_NAMES.length, MODE_DEFAULT);
        return m == MODE_GSR2 || m == MODE_FSR1 || m == MODE_FSR3;
    }

    /**
     * Modes other than FSR1 and FSR3, including the default, get the temporal wording.
     */
    static String sharpTitle(int mode) {
        int m = clamp(mode, MODE_NAMES.length, MODE_DEFAULT);
        return m == MODE_FSR1 ? Words.s("common_fsr_sharpness", "FSR sharpness")
                : m == MODE_FSR3 ? Words.s("game_sharpness", "Sharpness")
                : Words.s("game_temporal_sharpness", "Temporal sharpness");
    }

    static boolean showsScreenSharp(int screen) {
        return screen == SCREEN_FSR1;
    }

    /**
     * Upscaler 0 maps to nearest, 1 and 3 to bilinear, and 2 and 4 to FSR; an out-of-range value
     * becomes 4 through the clamp and so also maps to FSR.
     */
    static int presentOf(int upscaler) {
        switch (clamp(upscaler, UPSCALER_COUNT, UPSCALER_DEFAULT)) {
            case 0:
                return PRESENT_NEAREST;
            case 1:
            case 3:
                return PRESENT_BILINEAR;
            default:
                return PRESENT_FSR;
        }
    }

    static boolean screenValid(Integer screen) {
        return screen != null && screen >= 0 && screen < SCREEN_NAMES.length;
    }

    /**
     * Uses the same clamping as presentOf: 2 maps to SCREEN_FSR1, while 4 and out-of-range values
     * map to SCREEN_SGSR1.
     */
    static int screenOf(int upscaler) {
        switch (clamp(upscaler, UPSCALER_COUNT, UPSCALER_DEFAULT)) {
            case 0:
                return SCREEN_NEAREST;
            case 1:
            case 3:
                return SCREEN_BILINEAR;
            case 2:
                return SCREEN_FSR1;
            default:
                return SCREEN_SGSR1;
        }
    }

    static String presentScaleLine(int upscaler) {
        return "DM_VK_PRESENT_SCALE=" + SCREEN_KEYS[screenOf(upscaler)];
    }

    /**
     * A valid stored screen wins; otherwise the screen comes from the upscaler, so a null stored
     * value with upscaler 0 gives SCREEN_NEAREST.
     */
    static int screen(Integer stored, int upscaler) {
        return screenValid(stored) ? stored : screenOf(upscaler);
    }

    static List<String> lines(int mode, int clarity, int sharp, int present, float sharpness,
                              Integer screen) {
        // Without a valid stored screen, only upscalers that map to SGSR1 need a scale line. All
        // others fall back to the five-argument form, which omits DM_VK_PRESENT_SCALE.
        if (!screenValid(screen) && screenOf(present) != SCREEN_SGSR1) {
            return lines(mode, clarity, sharp, present, sharpness);
        }
        int m = clamp(mode, MODE_NAMES.length, MODE_DEFAULT);
        int s = screen(screen, present);
        List<String> out = new ArrayList<>();
        out.add("DM_VK_DLSS=" + MODE_DLSS[m]);
        out.addAll(lines(clarity, sharp));
        // The FSR and nearest flags come from the resolved screen s rather than from presentOf, so
        // a stored screen overrides the presentation the upscaler implies.
        out.add("DM_VK_FSR=" + (s == SCREEN_FSR1 ? 1 : 0));
        out.add("DM_VK_FSR_SHARP=" + sharpness);
        out.add("DM_VK_PRESENT_NEAREST=" + (s == SCREEN_NEAREST ? 1 : 0));
        out.add("DM_VK_PRESENT_SCALE=" + SCREEN_KEYS[s]);
        return out;
    }

    static List<String> ctlLines(int mode, int clarity, int sharp, int present, float sharpness,
                                 Integer screen) {
        List<String> out = new ArrayList<>(lines(mode, clarity, sharp, present, sharpness,
                screen));
        boolean hasScale = false;
        // If lines() omitted DM_VK_PRESENT_SCALE, an empty-valued entry is appended, so the result
        // always names that key.
        for (String s : out) if (s.startsWith("DM_VK_PRESENT_SCALE=")) hasScale = true;
        if (!hasScale) out.add("DM_VK_PRESENT_SCALE=");
        return out;
    }

    static List<String> lines(int mode, int clarity, int sharp, int present, float sharpness) {
        int m = clamp(mode, MODE_NAMES.length, MODE_DEFAULT);
        int p = presentOf(present);
        List<String> out = new ArrayList<>();
        out.add("DM_VK_DLSS=" + MODE_DLSS[m]);
        out.addAll(lines(clarity, sharp));
        out.add("DM_VK_FSR=" + (p == PRESENT_FSR ? 1 : 0));
        out.add("DM_VK_FSR_SHARP=" + sharpness);
        out.add("DM_VK_PRESENT_NEAREST=" + (p == PRESENT_NEAREST ? 1 : 0));
        return out;
    }

    static List<String> lines(int clarity, int sharp) {
        // sharp is an index into SHARPS, not a strength; out-of-range indices use index 3 (value
        // 15).
        int s = SHARPS[clamp(sharp, SHARPS.length, SHARP_DEFAULT)];
        return Arrays.asList(
                "DM_VK_GSR2_CLARITY=" + clamp(clarity, CLARITY_NAMES.length, CLARITY_DEFAULT),
                "DM_VK_DLSS_SHARP=" + s,
                "DM_VK_FSR3_SHARP=" + String.format(Locale.ROOT, "%.2f", s / 30f));
    }

    /**
     * Any value outside [0, limit) gets the fallback, not the nearest bound.
     */
    static int clamp(int value, int limit, int fallback) {
        return value < 0 || value >= limit ? fallback : value;
    }
}
