/*
 * The frame generation rates a display panel can show. maxHz takes the panel's highest mode rate,
 * held down by the live peak refresh rate setting; multipliers and targets keep the choices that
 * do not pass that rate (every choice when it is unknown), and clamp moves a stored value onto the
 * nearest allowed one below it.
 */
package dev.daltavik.android;

import java.util.ArrayList;
import java.util.List;

/** Frame generation multipliers and target rates allowed by the panel. */
final class PanelRates {

    private PanelRates() {
    }

    /** Every multiplier frame generation offers. */
    static final int[] MULTS = {2, 3, 4};
    /** Every fixed target rate frame generation offers. */
    static final int[] TARGETS = {60, 90, 120, 144};

    /** The panel's highest rate, held to the peak setting when that is above 0; 0 when unknown. */
    static int maxHz(float[] modes, float peakHz) {
        float max = 0;
        if (modes != null) {
            for (float hz : modes) max = Math.max(max, hz);
        }
        if (peakHz > 0 && (max <= 0 || peakHz < max)) max = peakHz;
        return Math.round(max);
    }

    /** The multipliers whose output rate, from a 30 fps game, the panel can show; the smallest
     *  always stays, and all of them when the rate is unknown. */
    static int[] multipliers(int maxHz) {
        List<Integer> out = new ArrayList<>();
        for (int m : MULTS) {
            if (maxHz <= 0 || m * 30 <= maxHz || m == MULTS[0]) out.add(m);
        }
        return ints(out);
    }

    /** 0 (a fixed multiplier) and the target rates the panel can show, all when the rate is
     *  unknown. The modes are not consulted: frame generation paces any target up to the rate. */
    static int[] targets(int maxHz, float[] modes) {
        List<Integer> out = new ArrayList<>();
        out.add(0);
        for (int t : TARGETS) {
            if (maxHz <= 0 || t <= maxHz) out.add(t);
        }
        return ints(out);
    }

    /** The value when allowed, else the largest allowed value below it, else the first. */
    static int clamp(int value, int[] allowed) {
        int best = Integer.MIN_VALUE;
        for (int a : allowed) {
            if (a == value) return value;
            if (a < value && a > best) best = a;
        }
        return best != Integer.MIN_VALUE ? best : allowed[0];
    }

    private static int[] ints(List<Integer> list) {
        int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i);
        return out;
    }
}
