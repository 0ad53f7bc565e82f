/*
 * Maps the volume slider between steps, percents, gain, labels and an env line; every entry point
 * clamps first, so out-of-range stored values never escape.
 */
package dev.daltavik.android;

/**
 * The volume slider's state: an integer percent (0..100), its readout label, its stream gain,
 * and the env line an emulated run gets for it.
 */
final class AppVolume {
    /** Percent between slider positions. */
    static final int STEP = 5;
    /**
     * 100 / 5 gives 20 steps, so the slider has 21 positions, 0 through 20.
     */
    static final int STEPS = 100 / STEP;
    /** The slider's range in percent. */
    static final int MIN = 0;
    static final int MAX = 100;
    /** Full volume by default. */
    static final int DEFAULT = 100;

    private AppVolume() {}

    /** Clamps any stored value to the slider range. */
    static int clamp(int pct) {
        return Math.max(MIN, Math.min(MAX, pct));
    }

    /** The nearest slider step for a percent. */
    static int stepOf(int pct) {
        // Rounds to the nearest step: 73 gives 73 / 5 = 14.6, which rounds to step 15, that is 75
        // %.
        return Math.round(clamp(pct) / (float) STEP);
    }

    /** The percent a slider step stands for; out-of-range steps clamp rather than wrap. */
    static int pctOfStep(int step) {
        // Step 25 is held to 20 and gives 100; step -3 gives 0.
        return clamp(Math.max(0, Math.min(STEPS, step)) * STEP);
    }

    /** A percent as the stream gain it sets. */
    static float gain(int pct) {
        return clamp(pct) / 100f;
    }

    /** The readout label: "75 %", or the localized "Muted" at zero. */
    static String label(int pct) {
        pct = clamp(pct);
        return pct == 0 ? Words.s("common_muted", "Muted") : pct + " %";
    }

    /** Every label the slider can show, indexed by step. */
    static String[] names() {
        String[] names = new String[STEPS + 1];
        // Index 0 is the muted label and index 20 is "100 %".
        for (int i = 0; i <= STEPS; i++) names[i] = label(pctOfStep(i));
        return names;
    }

    /** The env line an emulated run gets for the slider position; null at full volume. */
    static String envLine(int pct) {
        pct = clamp(pct);
        // Full volume adds no env line, so only a reduced volume reaches the emulated run.
        return pct >= 100 ? null : "DM_AUDIO_VOLUME=" + pct;
    }
}
