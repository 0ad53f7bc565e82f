/*
 * Stand-in for the native game host (libnxhost_<id>.so / libnxlaunch_<id>.so), the game engine
 * that cannot be had. It is NOT a game host: it exports the JNI functions of Native and Companion
 * that the app calls, so that the app's own code runs through Native.load and its calls, and answers each with a plain
 * value. It draws no frame, reports no fps, readiness or progress (-1), starts nothing (start and
 * prepareCompute return 0 at once; prepareCompute records a finished pass of no pipelines in the
 * checkpoint file the environment names, DM_VK_IMPORT_PROGRESS), takes every touch-control layout, consumes no input, has no
 * decoder, sensors or rumble, and refuses every companion; its self-test draws nothing, passing (0)
 * for a valid surface and a positive sample count and failing (1) otherwise. The only real work is the
 * log: openLog opens a file in append mode, note appends a line to it, start writes its arguments
 * and environment there with each entry of the add-on folder DM_AOC_DIR names and what it links
 * to ("start: aoc 1 -> /dump/dlc/1"), and each setting pushed to a running game writes one line with its
 * name and values ("fpsCapSet 30"), so a run can be read back. Its one upcall into Java is the
 * self-test's Surface.isValid.
 * stubs/build.sh compiles it once and copies it under every name Native.load asks for.
 */
#include <dirent.h>
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_dev_daltavik_android_Native_##name
#define CO(ret, name) JNIEXPORT ret JNICALL Java_dev_daltavik_android_Companion_##name

static FILE *logf;
/* The checkpoint file named by the last selftestEnv, "" when none. */
static char progress[4096];

/* Appends one line to the open log, if any. */
static void line(JNIEnv *env, const char *prefix, jstring text) {
    if (!logf || !text) return;
    const char *s = (*env)->GetStringUTFChars(env, text, NULL);
    if (!s) return;
    fprintf(logf, "%s%s\n", prefix, s);
    fflush(logf);
    (*env)->ReleaseStringUTFChars(env, text, s);
}

/* Appends one formatted line to the open log, if any. */
static void said(const char *format, ...) {
    if (!logf) return;
    va_list a;
    va_start(a, format);
    vfprintf(logf, format, a);
    va_end(a);
    fputc('\n', logf);
    fflush(logf);
}

/* Appends each string of an array to the log, one line each. */
static void lines(JNIEnv *env, const char *prefix, jobjectArray array) {
    if (!array) return;
    jsize n = (*env)->GetArrayLength(env, array);
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, array, i);
        line(env, prefix, s);
        (*env)->DeleteLocalRef(env, s);
    }
}

FN(jint, openLog)(JNIEnv *env, jclass c, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = p ? fopen(p, "a") : NULL;
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return -1;
    if (logf) fclose(logf);
    logf = f;
    return 0;
}
FN(void, note)(JNIEnv *env, jclass c, jstring message) { line(env, "", message); }
/* Logs each entry of the add-on folder and the path it links to. */
static void addons(const char *dir) {
    DIR *d = opendir(dir);
    if (!d) {
        said("start: aoc %s cannot be read", dir);
        return;
    }
    struct dirent *e;
    while ((e = readdir(d))) {
        if (e->d_name[0] == '.') continue;
        char path[4096], to[4096];
        snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
        ssize_t n = readlink(path, to, sizeof to - 1);
        to[n < 0 ? 0 : n] = 0;
        said("start: aoc %s -> %s", e->d_name, n < 0 ? "(not a link)" : to);
    }
    closedir(d);
}

FN(jint, start)(JNIEnv *env, jclass c, jobjectArray argv, jobjectArray environment,
                jstring nativeDir, jstring filesDir) {
    lines(env, "start: arg ", argv);
    lines(env, "start: env ", environment);
    jsize n = environment ? (*env)->GetArrayLength(env, environment) : 0;
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, environment, i);
        const char *v = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
        if (v && !strncmp(v, "DM_AOC_DIR=", 11)) addons(v + 11);
        if (v) (*env)->ReleaseStringUTFChars(env, s, v);
        (*env)->DeleteLocalRef(env, s);
    }
    return 0;
}
FN(void, selftestEnv)(JNIEnv *env, jclass c, jobjectArray e) {
    lines(env, "selftest: env ", e);
    progress[0] = 0;
    jsize n = e ? (*env)->GetArrayLength(env, e) : 0;
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, e, i);
        const char *v = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
        if (v && !strncmp(v, "DM_VK_IMPORT_PROGRESS=", 22)) snprintf(progress, sizeof progress, "%s", v + 22);
        if (v) (*env)->ReleaseStringUTFChars(env, s, v);
        (*env)->DeleteLocalRef(env, s);
    }
}
FN(jstring, configureGeneric)(JNIEnv *env, jclass c, jstring tsv, jstring id, jstring modules,
                              jstring identity) { return NULL; }
FN(jint, prepareCompute)(JNIEnv *env, jclass c) {
    FILE *f = progress[0] ? fopen(progress, "w") : NULL;
    if (f) {
        fputs("1 0000000000000000 0 0 0\n", f);
        fclose(f);
    }
    return 0;
}
FN(jint, startDecoder)(JNIEnv *env, jclass c, jobjectArray a) { return -1; }
FN(jboolean, hasInput)(JNIEnv *env, jclass c) { return JNI_TRUE; }
FN(jboolean, hasSelftest)(JNIEnv *env, jclass c) { return JNI_TRUE; }
/* The self-test: 0 for a valid surface and a positive sample count, else 1; logged either way. */
FN(jint, selftest)(JNIEnv *env, jclass c, jobject surface, jint n) {
    jmethodID valid = surface
            ? (*env)->GetMethodID(env, (*env)->GetObjectClass(env, surface), "isValid", "()Z") : NULL;
    int pass = valid && (*env)->CallBooleanMethod(env, surface, valid) && n > 0;
    said("selftest %d samples: %s", n, pass ? "pass" : "fail");
    return pass ? 0 : 1;
}
FN(void, setSurface)(JNIEnv *env, jclass c, jobject surface) {}
FN(void, lifecycle)(JNIEnv *env, jclass c, jint state) {}

/* Touch controls: every layout is taken, nothing is pressed. */
FN(jint, touchControlsSet)(JNIEnv *env, jclass c, jfloatArray v) {
    return v ? (*env)->GetArrayLength(env, v) / 6 : 0;
}
FN(void, touchControlsEnable)(JNIEnv *env, jclass c, jboolean on) {}
FN(void, touchControlsState)(JNIEnv *env, jclass c, jlongArray out, jfloatArray axes) {}
FN(void, touch)(JNIEnv *env, jclass c, jint id, jint phase, jfloat x, jfloat y) {}
FN(void, picturePlace)(JNIEnv *env, jclass c, jfloat x, jfloat y) {}
FN(void, touchLayout)(JNIEnv *env, jclass c, jfloat a, jfloat x, jfloat y, jfloat r, jfloat s,
                      jfloat t) {}

/* Overlay and progress: ready for an overlay, no frames, nothing being prepared. */
FN(jboolean, fps)(JNIEnv *env, jclass c, jfloatArray v) { return JNI_FALSE; }
FN(jint, overlayState)(JNIEnv *env, jclass c) { return 1; }
FN(jboolean, overlaySet)(JNIEnv *env, jclass c, jint corner, jobject data, jint stride, jint w,
                         jint h) { return JNI_TRUE; }
FN(jint, prepareProgress)(JNIEnv *env, jclass c) { return -1; }
FN(jint, sourceProgress)(JNIEnv *env, jclass c) { return -1; }
FN(jint, psoLibsProgress)(JNIEnv *env, jclass c) { return -1; }
FN(jint, ndsrStatus)(JNIEnv *env, jclass c) { return 0; }
FN(jstring, readiness)(JNIEnv *env, jclass c, jobjectArray paths) { return NULL; }
FN(jstring, frameGenStatus)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, ""); }
FN(jstring, fpsCapStatus)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, ""); }
FN(jlong, gamePresent)(JNIEnv *env, jclass c) { return 0; }

/* Audio events and settings pushed to a running game: accepted, each setting written to the log. */
FN(void, audioInterrupt)(JNIEnv *env, jclass c, jboolean on) {}
FN(void, audioRouteChanged)(JNIEnv *env, jclass c) {}
FN(void, audioVolume)(JNIEnv *env, jclass c, jfloat v) { said("audioVolume %.2f", v); }
FN(void, frameGenQuality)(JNIEnv *env, jclass c, jboolean on) { said("frameGenQuality %d", on); }
FN(void, frameGenSet)(JNIEnv *env, jclass c, jboolean on, jint slots, jint vram, jint sync) {
    said("frameGenSet %d %d %d %d", on, slots, vram, sync);
}
FN(void, decoupleSet)(JNIEnv *env, jclass c, jboolean on) { said("decoupleSet %d", on); }
FN(void, hold60Set)(JNIEnv *env, jclass c, jboolean on) { said("hold60Set %d", on); }
FN(void, drsSet)(JNIEnv *env, jclass c, jint mask, jint states) { said("drsSet %d %d", mask, states); }
FN(void, fpsCapSet)(JNIEnv *env, jclass c, jint fps) { said("fpsCapSet %d", fps); }
FN(void, fpsLimitSet)(JNIEnv *env, jclass c, jint fps) { said("fpsLimitSet %d", fps); }
FN(jboolean, renderSet)(JNIEnv *env, jclass c, jint r, jint w, jint h) {
    said("renderSet %d %d %d", r, w, h);
    return JNI_TRUE;
}
FN(jint, cheatSet)(JNIEnv *env, jclass c, jstring code, jboolean on) {
    line(env, on ? "cheatSet 1 " : "cheatSet 0 ", code);
    return 0;
}
FN(jint, pinThreads)(JNIEnv *env, jclass c) { return 0; }

/* Input: nothing is consumed, no player slot is given, no sensors or rumble. */
FN(jboolean, key)(JNIEnv *env, jclass c, jint code, jint meta, jboolean down) { return JNI_FALSE; }
FN(jboolean, axes)(JNIEnv *env, jclass c, jint src, jintArray devices, jfloatArray values) {
    return JNI_FALSE;
}
FN(void, ctrlButton)(JNIEnv *env, jclass c, jint mask) {}
FN(jint, deviceAdded)(JNIEnv *env, jclass c, jint id, jstring name, jboolean xinput) { return -1; }
FN(jint, deviceFirst)(JNIEnv *env, jclass c, jint id, jstring name) { return -1; }
FN(jint, devicePlayer)(JNIEnv *env, jclass c, jint id) { return -1; }
FN(void, deviceRemoved)(JNIEnv *env, jclass c, jint id) {}
FN(jboolean, motionStart)(JNIEnv *env, jclass c) { return JNI_FALSE; }
FN(void, motionStop)(JNIEnv *env, jclass c) {}
FN(void, motionRotation)(JNIEnv *env, jclass c, jint r) {}
FN(void, motionSens)(JNIEnv *env, jclass c, jfloat v) { said("motionSens %.2f", v); }
FN(void, rumbleRoute)(JNIEnv *env, jclass c, jint slot, jboolean on) {}

/* Companion: every companion is refused, so no frame, haptic or size is ever given. */
CO(jint, open)(JNIEnv *env, jclass c, jstring exefs, jstring data, jlong title, jstring build,
               jint w, jint h) { return -1; }
CO(void, panel)(JNIEnv *env, jclass c, jint w, jint h) {}
CO(void, present)(JNIEnv *env, jclass c, jboolean on) {}
CO(void, arm)(JNIEnv *env, jclass c) {}
CO(void, touch)(JNIEnv *env, jclass c, jint x, jint y, jint id, jboolean down) {}
CO(void, battery)(JNIEnv *env, jclass c, jint level, jboolean charging) {}
CO(void, close)(JNIEnv *env, jclass c) {}
CO(void, tick)(JNIEnv *env, jclass c) {}
CO(jboolean, frame)(JNIEnv *env, jclass c, jobject out, jint w, jint h, jboolean swizzled) {
    return JNI_FALSE;
}
CO(jint, haptic)(JNIEnv *env, jclass c) { return 0; }
CO(jlong, size)(JNIEnv *env, jclass c) { return 0; }
