/*
 * Decides whether commands sent over ADB may drive the app: the build must allow it and the user's
 * switch in the tester settings must be on.
 */
package dev.daltavik.android;

/** Whether ADB control is allowed. */
final class AdbControl {

    private AdbControl() {
    }

    /** True only when the build allows ADB control and the switch is on. */
    static boolean allowed(boolean buildAllows, boolean switchOn) {
        return buildAllows && switchOn;
    }
}
