/*
 * Tracks whether audio focus must be requested again and decides from each focus change whether
 * playback must pause. The focus and mode constants mirror the values of Android's AudioManager,
 * so platform codes can be passed straight in; askAgain is the only state and is set by changed
 * and requested.
 */
package dev.daltavik.android;

/**
 * State machine for Android audio focus changes and the call modes that interrupt playback.
 */
final class AudioFocus {
    static final int GAIN = 1;
    static final int LOSS = -1;
    static final int LOSS_TRANSIENT = -2;
    static final int LOSS_TRANSIENT_CAN_DUCK = -3;

    static final int MODE_NORMAL = 0;
    static final int MODE_RINGTONE = 1;
    static final int MODE_IN_CALL = 2;
    static final int MODE_IN_COMMUNICATION = 3;
    static final int MODE_CALL_SCREENING = 4;
    static final int MODE_CALL_REDIRECT = 5;
    static final int MODE_COMMUNICATION_REDIRECT = 6;

    /**
     * Starts false; a refused request or a permanent loss sets it, and a gain or a granted request
     * clears it.
     */
    private boolean askAgain;

    /**
     * Applies one focus change and returns whether the host must pause now. A gain clears the
     * need to ask for focus again; a permanent loss sets it and pauses unless {@code huntCall}
     * is set; a transient loss pauses.
     */
    boolean changed(int change, boolean huntCall) {
        if (change == GAIN) {
            askAgain = false;
            return false;
        }
        if (change == LOSS) {
            askAgain = true;
            // With huntCall set, a permanent loss still marks focus for re-request but does not
            // pause.
            return !huntCall;
        }
        // Any other code, such as a transient gain, does not pause and leaves askAgain unchanged.
        return change == LOSS_TRANSIENT || change == LOSS_TRANSIENT_CAN_DUCK;
    }

    boolean changed(int change) {
        return changed(change, false);
    }

    /** Records the result of a focus request. */
    void requested(boolean granted) {
        askAgain = !granted;
    }

    boolean askAgain() {
        return askAgain;
    }

    /** Android audio modes that mean a call is ringing or in progress. */
    static boolean interrupts(int mode) {
        // The communication modes, including MODE_IN_COMMUNICATION and
        // MODE_COMMUNICATION_REDIRECT, do not count as interruptions.
        return mode == MODE_RINGTONE || mode == MODE_IN_CALL
                || mode == MODE_CALL_SCREENING || mode == MODE_CALL_REDIRECT;
    }
}
