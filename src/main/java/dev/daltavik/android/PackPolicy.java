/*
 * Turns battery, thermal and play readings into a stop reason, a worker count and display text.
 */
package dev.daltavik.android;

import java.util.Locale;

/** Decides when the background shader work must stop, from battery and thermal readings. */
final class PackPolicy {
    /**
     * Thermal levels run from 0 to 6. THERMAL_NAMES is indexed by these values, so the two orders
     * must match.
     */
    static final int NONE = 0;
    static final int LIGHT = 1;
    static final int MODERATE = 2;
    static final int SEVERE = 3;
    static final int CRITICAL = 4;
    static final int EMERGENCY = 5;
    static final int SHUTDOWN = 6;

    /** Battery percent below which work stops while not charging. */
    static final int BATTERY_MIN = 20;

    private PackPolicy() {}

    /** Why the work must stop, or null when it may run. */
    static String reason(
            int battery, boolean charging, int thermal,
            String previous, boolean heatOverride, boolean playing) {
        // Battery is checked first: under 20 percent while not charging reports battery even
        // during play. Otherwise playing reports play, and a critical heat reports thermal until
        // the user goes on anyway.
        if (battery < BATTERY_MIN && !charging) return "battery";
        if (playing) return "play";
        if (thermal >= CRITICAL && !heatOverride) return "thermal";
        return null;
    }

    /** How many workers may run; never zero. */
    static int workers(int wanted, int thermal) {
        // At SEVERE or hotter only one worker runs; otherwise the wanted count is used, raised to
        // 1 when it is zero or negative.
        if (thermal >= SEVERE) return 1;
        return Math.max(1, wanted);
    }

    private static final String[] THERMAL_NAMES = {
            "none", "light", "moderate", "severe", "critical", "emergency", "shutdown"};

    /** Readable name of a thermal status. */
    static String thermalName(int status) {
        // Values outside 0 to 6 give unknown.
        return status >= 0 && status < THERMAL_NAMES.length
                ? THERMAL_NAMES[status] : "unknown";
    }

    /** The thermal and battery readings as one line for display. */
    static String readings(int battery, boolean charging, int status, float headroom) {
        // Example: battery 55, charging, status 2 and headroom 0.5 give "thermal status 2
        // (moderate), headroom 0.50, battery 55 %, charging". A NaN headroom prints "not known".
        return "thermal status " + status + " (" + thermalName(status) + ")"
                + ", headroom " + (Float.isNaN(headroom)
                        ? "not known" : String.format(Locale.ROOT, "%.2f", headroom))
                + ", battery " + battery + " %"
                + (charging ? ", charging" : "");
    }

    /** No stop reason can be overridden. */
    static boolean canOverride(String reason, int thermal) {
        return false;
    }

    /**
     * Whether a kill counts as an attempt: only when no game of this app runs.
     *
     * @param playing whether a game of this app runs
     */
    static boolean killCounts(boolean playing) {
        return !playing;
    }
}
