/*
 * Helpers for the in-game panel that a controller opens: open keeps a stored "open the panel with"
 * choice inside the choices arr_pad_open offers, and tab moves a tab position by a pad step
 * without wrapping past either end.
 */
package dev.daltavik.android;

/** The controller-opened in-game panel's choice and tab stepping. */
final class PadPanel {

    private PadPanel() {
    }

    /** A stored panel_pad choice, or 0 when it is not one of arr_pad_open's entries. */
    static int open(int value) {
        return value >= 0 && value < Tx.arr(R.array.arr_pad_open).length ? value : 0;
    }

    /** The tab a step leads to, held at the first and the last tab. */
    static int tab(int at, int step, int count) {
        return Math.max(0, Math.min(count - 1, at + step));
    }
}
