/*
 * Keeps the in-game panel's size and text size choices inside the entries arr_panel_look offers;
 * anything else reads as 1, the middle choice the panel starts with.
 */
package dev.daltavik.android;

/** The in-game panel's size and text size choice. */
final class PanelLook {

    private PanelLook() {
    }

    /** The choice when arr_panel_look has it, else 1. */
    static int of(int value) {
        return value >= 0 && value < Tx.arr(R.array.arr_panel_look).length ? value : 1;
    }
}
