/*
 * Names this phone's GPU as OpenGL ES reports it. The first call makes a small off-screen EGL
 * context, reads GL_RENDERER and tears the context down again; the answer, or the lack of one, is
 * kept for the rest of the process, because the game page asks on every rebuild. The same query
 * stores the system driver's facts (Prefs.rememberGlFacts) that recommendations read.
 */
package dev.daltavik.android;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

/** The GL renderer name of this phone's GPU. */
final class GpuGl {

    private GpuGl() {
    }

    private static boolean asked;
    private static String name;

    /** The GL renderer string, or null when it cannot be read. */
    static synchronized String name() {
        if (!asked) {
            asked = true;
            try {
                name = query();
            } catch (RuntimeException | LinkageError e) {
                name = null;
            }
        }
        return name;
    }

    private static String query() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == null || display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, null, 0, null, 0)) {
            return null;
        }
        EGLContext context = EGL14.EGL_NO_CONTEXT;
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        try {
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            int[] attributes = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
                return null;
            }
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            if (context == null || context == EGL14.EGL_NO_CONTEXT || surface == null
                    || surface == EGL14.EGL_NO_SURFACE
                    || !EGL14.eglMakeCurrent(display, surface, surface, context)) {
                return null;
            }
            String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
            if (renderer == null || renderer.trim().isEmpty()) return null;
            // The system driver's facts for the recommendations, kept the first time: the GPU,
            // the vendor and the driver build that GL_VERSION names after "V@" (or the whole).
            String version = String.valueOf(GLES20.glGetString(GLES20.GL_VERSION));
            int at = version.indexOf("V@");
            if (NxApp.app != null) {
                Prefs.rememberGlFacts(NxApp.app, "gpu=" + renderer.trim()
                        + "\ndriver=" + GLES20.glGetString(GLES20.GL_VENDOR)
                        + "\ndriver_version=" + (at >= 0 ? version.substring(at + 2).split(" ")[0] : version));
            }
            return renderer.trim();
        } finally {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (surface != null && surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface);
            if (context != null && context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
        }
    }
}
