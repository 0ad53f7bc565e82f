/*
 * Holds one gamepad-to-Switch mapping as two arrays indexed by source: target is the Switch button
 * each pad button presses (NONE for nothing), and set marks which sources are written to the spec.
 * defaults builds a label layout's base mapping, and parse lays comma-separated SOURCE=SWITCH
 * entries over it. spec writes back only the set entries, so an unset source follows the defaults
 * of whatever layout is used when the spec is read. assign is the editor's move, which swaps or
 * frees the other source on a conflict, and summary compares a parsed spec with the defaults to
 * make status text.
 */
package dev.daltavik.android;

/**
 * The rules of the gamepad mapping: which pad button presses which Switch button, the stored
 * spec string, and the editor's conflict move.
 */
final class PadMap {
    /** First the 16 standard pad buttons, then 2 extra ones. */
    static final String[] SOURCES = {
        "BUTTON_A", "BUTTON_B", "BUTTON_X", "BUTTON_Y",
        "BUTTON_L1", "BUTTON_R1", "BUTTON_L2", "BUTTON_R2",
        "BUTTON_THUMBL", "BUTTON_THUMBR",
        "BUTTON_START", "BUTTON_SELECT",
        "DPAD_UP", "DPAD_DOWN", "DPAD_LEFT", "DPAD_RIGHT",
        "BUTTON_C", "BUTTON_Z"
    };
    /**
     * Sources below this index are the standard ones: assign gives them the displaced button and
     * always marks them set, while sources at or above it are freed to NONE instead.
     */
    static final int STANDARD = 16;

    /** Switch button index meaning "no button". */
    static final int NONE = -1;

    /** The Android key codes of the sources, in SOURCES order. */
    static final int[] KEYCODES = {
        android.view.KeyEvent.KEYCODE_BUTTON_A, android.view.KeyEvent.KEYCODE_BUTTON_B,
        android.view.KeyEvent.KEYCODE_BUTTON_X, android.view.KeyEvent.KEYCODE_BUTTON_Y,
        android.view.KeyEvent.KEYCODE_BUTTON_L1, android.view.KeyEvent.KEYCODE_BUTTON_R1,
        android.view.KeyEvent.KEYCODE_BUTTON_L2, android.view.KeyEvent.KEYCODE_BUTTON_R2,
        android.view.KeyEvent.KEYCODE_BUTTON_THUMBL, android.view.KeyEvent.KEYCODE_BUTTON_THUMBR,
        android.view.KeyEvent.KEYCODE_BUTTON_START, android.view.KeyEvent.KEYCODE_BUTTON_SELECT,
        android.view.KeyEvent.KEYCODE_DPAD_UP, android.view.KeyEvent.KEYCODE_DPAD_DOWN,
        android.view.KeyEvent.KEYCODE_DPAD_LEFT, android.view.KeyEvent.KEYCODE_DPAD_RIGHT,
        android.view.KeyEvent.KEYCODE_BUTTON_C, android.view.KeyEvent.KEYCODE_BUTTON_Z
    };

    /**
     * A linear search over KEYCODES, so the index found is also an index into SOURCES, target and
     * set; -1 means the key is not a mapped pad button.
     */
    static int sourceOfKey(int keyCode) {
        for (int i = 0; i < KEYCODES.length; i++) if (KEYCODES[i] == keyCode) return i;
        return -1;
    }

    /** Switch button names as stored in a spec. */
    static final String[] SWITCH = {
        "A", "B", "X", "Y", "LS", "RS", "L", "R", "ZL", "ZR",
        "PLUS", "MINUS", "LEFT", "UP", "RIGHT", "DOWN"
    };

    /** The order in which the editor lists the Switch buttons. */
    static final int[] EDIT_ORDER = {0, 1, 2, 3, 6, 7, 8, 9, 4, 5, 10, 11, 13, 15, 12, 14};

    /**
     * Display names for the editor, indexed like SWITCH, so SWITCH_NAMES[bit] and SWITCH[bit] name
     * the same button.
     */
    static final String[] SWITCH_NAMES = {
        "A", "B", "X", "Y", "L stick click", "R stick click", "L", "R", "ZL", "ZR",
        "+", "\u2212", "D-pad left", "D-pad up", "D-pad right", "D-pad down"
    };

    /**
     * Default Switch button per source, in SOURCES order. For example BUTTON_A (index 0) gets 1,
     * which is B in SWITCH, BUTTON_B gets 0 (A), BUTTON_L2 (6) gets 8 (ZL) and DPAD_UP (12) gets
     * 13 (UP); the two extra sources get NONE.
     */
    private static final int[] BY_POSITION = {1, 0, 3, 2, 6, 7, 8, 9, 4, 5, 10, 11, 13, 15, 12, 14, NONE, NONE};

    /** The default mapping for the given button label layout. */
    static PadMap defaults(int deckLayout) {
        // A fresh map has every set flag false, so the defaults written here never appear in spec
        // output.
        PadMap map = new PadMap();
        for (int i = 0; i < SOURCES.length; i++) map.target[i] = BY_POSITION[i];
        // Layouts 1 and 2 undo the A/B swap of BY_POSITION, and only layout 1 also undoes the X/Y
        // swap. So layout 0 swaps both pairs, layout 2 swaps only X and Y, and layout 1 swaps
        // neither.
        if (deckLayout == 1 || deckLayout == 2) {  // A and B keep their labels
            map.target[0] = 0;
            map.target[1] = 1;
        }
        if (deckLayout == 1) {  // X and Y keep their labels too
            map.target[2] = 2;
            map.target[3] = 3;
        }
        return map;
    }

    /** Reads a spec of "SOURCE=SWITCH" entries over the layout's defaults; bad entries are skipped. */
    static PadMap parse(String spec, int deckLayout) {
        // Starting from the defaults means a null, empty or partial spec still yields a full
        // mapping; "BUTTON_C=ZL" on layout 0 leaves every standard source at its default and makes
        // BUTTON_C press 8.
        PadMap map = defaults(deckLayout);
        if (spec != null)
            for (String part : spec.split(",")) {
                int eq = part.indexOf('=');
                // An entry without '=' is skipped, not treated as an error for the whole spec.
                if (eq < 0) continue;
                int source = source(part.substring(0, eq).trim());
                int target = switchButton(part.substring(eq + 1).trim());
                // source() returns -1 and switchButton() returns -2 for unknown names, so this
                // test keeps an explicit NONE (-1) and drops unknown names; a later entry for the
                // same source overwrites an earlier one.
                if (source >= 0 && target >= NONE) {
                    map.target[source] = target;
                    map.set[source] = true;
                }
            }
        return map;
    }

    /** Whether any source has an explicit entry. */
    boolean edited() {
        for (boolean s : set) if (s) return true;
        return false;
    }

    /**
     * One slot per entry of SOURCES in both arrays; target holds a SWITCH index or NONE, and only
     * sources whose set flag is true are written by spec().
     */
    final int[] target;
    final boolean[] set;

    PadMap() {
        target = new int[SOURCES.length];
        set = new boolean[SOURCES.length];
    }

    /** True for an "AYN Thor" model whose pad reports these vendor and product ids. */
    static boolean thorByLabel(String model, int vendor, int product) {
        return "AYN Thor".equals(model) && vendor == 0x2020 && product == 0x0111;
    }

    static int source(String name) {
        for (int i = 0; i < SOURCES.length; i++)
            if (SOURCES[i].equals(name)) return i;
        return -1;
    }

    /** Spec value to Switch button index; -1 for NONE, -2 if unknown. */
    static int switchButton(String name) {
        // Matching is exact and case-sensitive; parse trims the spaces around each name before
        // calling.
        if (name.equals("NONE")) return NONE;
        for (int i = 0; i < SWITCH.length; i++)
            if (SWITCH[i].equals(name)) return i;
        return -2;
    }

    /**
     * Writes the set sources in SOURCES order, joined by commas, with NONE for a negative target;
     * a map with nothing set gives the empty string.
     */
    String spec() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < SOURCES.length; i++) {
            if (!set[i]) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(SOURCES[i]).append('=')
              .append(target[i] < 0 ? "NONE" : SWITCH[target[i]]);
        }
        return sb.toString();
    }

    /**
     * Makes <source> press <button>. A standard source that pressed that button before takes
     * over the source's old button; an extra source is freed instead. All standard sources are
     * then marked as set.
     */
    void assign(int source, int button) {
        // Example on layout 0: BUTTON_A presses B (1) and BUTTON_B presses A (0). assign(0, 0)
        // finds BUTTON_B on A and gives it BUTTON_A's old B, then BUTTON_A takes A, so the two
        // swap. Had BUTTON_C held A instead, it would drop to NONE.
        int old = target[source];
        for (int i = 0; i < SOURCES.length; i++) {
            if (i == source || target[i] != button) continue;
            // A standard source receives the old button, so it keeps pressing something, while an
            // extra source becomes NONE.
            target[i] = i >= STANDARD ? NONE : old;
            // An extra source freed to NONE loses its entry, which matches its NONE default.
            set[i] = i < STANDARD || target[i] != NONE;
        }
        target[source] = button;
        set[source] = source < STANDARD || button != NONE;
        // Marking every standard source writes the whole edited mapping into the spec, so it no
        // longer depends on which layout's defaults are used when it is read back.
        for (int i = 0; i < STANDARD; i++) set[i] = true;
    }

    /** The sources pressing <button>, in SOURCES order: "A + ZL", "L2", or "nothing". */
    String pressedBy(int button) {
        // Walks every source, so several sources on one button are all listed, joined with " + ";
        // a button that no source maps to yields "nothing".
        StringBuilder by = new StringBuilder();
        for (int i = 0; i < SOURCES.length; i++) {
            if (target[i] != button) continue;
            if (by.length() > 0) by.append(" + ");
            by.append(label(i));
        }
        return by.length() > 0 ? by.toString() : "nothing";
    }

    static String label(int source) {
        String s = SOURCES[source];
        // Drops the 7-character "BUTTON_" prefix, so BUTTON_L2 shows as L2 while DPAD_UP keeps its
        // full name.
        return s.startsWith("BUTTON_") ? s.substring(7) : s;
    }

    /** The per-game row text: the game's own mapping, or the global one it falls back to. */
    static String gameLabel(boolean owns, String ownSpec, int deckLayout) {
        // The game's spec is summarised either way; when the game falls back, a "Default" summary
        // is reworded and any other summary follows the prefix.
        String own = summary(ownSpec, deckLayout);
        if (owns) return own;
        return "As in Settings: " + (own.equals("Default") ? "no buttons moved" : own);
    }

    /** The short status line: Default, or how many sources differ from the layout's defaults. */
    static String summary(String spec, int deckLayout) {
        // A null or empty spec returns before any parsing.
        if (spec == null || spec.isEmpty()) return "Default";
        PadMap a = parse(spec, deckLayout), d = defaults(deckLayout);
        int moved = 0;
        // Compares targets, not set flags, so a spec that only restates the defaults counts 0
        // moved; swapping A and B on layout 0 counts 2.
        for (int i = 0; i < SOURCES.length; i++) if (a.target[i] != d.target[i]) moved++;
        return moved == 0 ? "Custom (as the default)"
                          : "Custom (" + moved + " button" + (moved == 1 ? "" : "s") + " moved)";
    }
}
