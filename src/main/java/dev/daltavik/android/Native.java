/*
 * Loads one pair of host libraries per process and declares their JNI entry points. load picks the
 * libraries from the title's Profile, the generic pair for generated profiles and otherwise a pair
 * named after the title ID, and records the title. configure then gives a generic host the pack's
 * build identity after checking the pack against that title, and stopping notifies native code at
 * shutdown. Each native method works only after load has succeeded, because its code comes from
 * those libraries.
 */
package dev.daltavik.android;

import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Bridge to the native host libraries. */
final class Native {
    /**
     * Set from the profile in load before the libraries load; host() and configure read it.
     */
    private static String host;       // "generic" oder eine Titel-ID
    /**
     * Set only after both libraries loaded, so a failed load leaves it null.
     */
    private static String loaded;     // Titel, zu dem der Prozess gehört

    private Native() {
    }

    /** Loads the host of the opened title. A profile is required so that the libraries and the selected
     * real title ID refer to one explicit source; a second title in the same process is rejected. */
    static synchronized void load(String titleId) {
        // A repeated load of the same title returns at once; a different title is refused once one
        // is loaded.
        if (titleId.equals(loaded)) return;
        if (loaded != null) throw new IllegalStateException(
                "this process runs the host of " + loaded + ", not " + titleId);
        Profile profile = Profile.of(titleId);
        if (profile == null) throw new IllegalStateException(Profile.missing(titleId, null));
        // Generated profiles give nxhost_generic and nxlaunch_generic; other titles get libraries
        // named after their ID.
        host = profile.generated ? "generic" : titleId;
        try {
            // nxhost is loaded before nxlaunch; a link failure becomes an IllegalStateException
            // carrying the loader's message.
            System.loadLibrary("nxhost_" + host);
            System.loadLibrary("nxlaunch_" + host);
        } catch (UnsatisfiedLinkError e) {
            host = null;
            throw new IllegalStateException(
                    "The host of " + titleId + " cannot be loaded: " + e.getMessage());
        }
        loaded = titleId;
    }

    /** Host currently loaded in this process or {@code null}. */
    static String host() {
        return host;
    }

    /** Applies the per-source imported-build configuration. Returns the selected build key for storage,
     * or {@code null} for a non-generic host. A native error message is thrown as an IOException. */
    static String configure(Pack pack) throws IOException {
        // Non-generic hosts need no configuration and store no build key.
        if (!"generic".equals(host)) return null;
        if (!loaded.equals(pack.titleId))
            throw new IOException("the pack title differs from the selected game");
        // Checked only when either field is set, then everything must hold: 01 or 04, the loaded
        // title's twelve characters from position 2, then 00, and a nonzero program equal to
        // Profile.program of the loaded title.
        if (!pack.application.isEmpty() || pack.program != 0) {
            String application = pack.application;
            if (!application.matches("(01|04)[0-9A-F]{12}00")
                    || !application.regionMatches(2, loaded, 2, 12) || pack.program == 0
                    || pack.program != Profile.program(loaded))
                throw new IOException("the pack names an unrelated save application");
        }
        // Without a known build key the pack is refused before any native call.
        Profile profile = Profile.forBuild(loaded, pack.generatedKey());
        if (profile == null || profile.buildKey == null) throw new IOException(
                "the pack does not match an imported build");
        // Modules are space-joined; identity is "v", the version and the builds, tab-separated:
        // version 3 with builds a and b gives "v3\ta\tb".
        String error = configureGeneric(new File(pack.dir, "game.tsv").getPath(), loaded,
                String.join(" ", pack.modules),
                "v" + pack.version + "\t" + String.join("\t", pack.builds));
        // configureGeneric returns null on success and an error text otherwise.
        if (error != null) throw new IOException(error);
        return profile.buildKey;
    }

    /** Tells the native side that the process is stopping, if a host is loaded. */
    static synchronized void stopping() {
        // Skipped when no host is loaded, since a native method cannot run before its library is
        // loaded.
        if (loaded == null) return;
        lifecycle(6);
    }

    /** Passes four graphics state values to the native side. */
    static boolean graphicsSet(int[] values) {
        // Needs at least four values, in graphicsStateSet order: mode, dimension, vertical, fps.
        return graphicsStateSet(values[0], values[1], values[2], values[3]);
    }

    /**
     * Implemented by the host libraries; calling any before load succeeds throws
     * UnsatisfiedLinkError.
     */
    static native void audioInterrupt(boolean active);
    static native void audioRouteChanged();
    static native void audioVolume(float volume);
    static native boolean axes(int androidSource, int[] playerDevices, float[] values);
    static native int cheatSet(String code, boolean enabled);
    static native long[] computeCacheReport();
    static native String configureGeneric(String gameTsv, String titleId, String modules, String identity);
    static native void ctrlButton(int mask);
    static native byte[] ctrlState();
    static native void decoupleSet(boolean enabled);
    static native int deviceAdded(int deviceId, String name, boolean xinput);
    static native int deviceFirst(int deviceId, String name);
    static native int devicePlayer(int deviceId);
    static native void deviceRemoved(int deviceId);
    static native void drsSet(int mask, int states);
    static native boolean fps(float[] values);
    static native void fpsCapSet(int fps);
    static native String fpsCapStatus();
    static native void fpsLimitSet(int fps);
    static native void frameGenQuality(boolean enabled);
    static native void frameGenSet(boolean enabled, int slots, int vram, int sync);
    static native String frameGenStatus();
    static native long gamePresent();
    static native boolean graphicsModeSet(int mode, int dimension);
    static native boolean graphicsStateSet(int mode, int dimension, int vertical, int fps);
    static native boolean hasInput();
    static native boolean hasSelftest();
    static native void hold60Set(boolean enabled);
    static native boolean key(int keyCode, int meta, boolean pressed);
    static native void lifecycle(int state);
    static native void motionRotation(int surfaceRotation);
    static native void motionSens(float value);
    static native boolean motionStart();
    static native void motionStop();
    static native int ndsrStatus();
    static native void note(String message);
    static native int openLog(String path);
    static native boolean overlaySet(int corner, ByteBuffer data, int stride, int width, int height);
    static native int overlayState();
    static native boolean padMotion(int pad, float ax, float ay, float az, float gx, float gy, float gz);
    static native int paused();
    static native void picturePlace(float x, float y);
    static native int pinThreads();
    static native int prepareCompute();
    static native int prepareProgress();
    static native void prepareSkip();
    static native String prepareStatus();
    static native int psoLibsProgress();
    static native String readiness(String[] outPaths);
    static native boolean renderSet(int resolution, int width, int height);
    static native void rumbleRoute(int slot, boolean enabled);
    static native int selftest(Surface surface, int sampleCount);
    static native void selftestEnv(String[] launchEnvironment);
    static native boolean setRumbleListener(Object listener);
    static native void setSurface(Surface surface);
    static native String skipStatus();
    static native int sourceProgress();
    static native int start(String[] argv, String[] launchEnvironment, String nativeDir, String filesDir);
    static native int startDecoder(String[] arguments);
    static native void touch(int pointerId, int phase, float x, float y);
    static native void touchControlsEnable(boolean enabled);
    static native int touchControlsSet(float[] values);
    static native void touchControlsState(long[] output, float[] axes);
    static native void touchLayout(float alpha, float centerX, float centerY,
                                   float rotation, float stickSize, float touchSize);
}
