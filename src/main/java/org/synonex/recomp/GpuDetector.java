/*
 * Starts EGL on the default display, picks a GLES 2 config that supports pbuffers, makes a 1x1
 * pbuffer surface and a context current, and reads GL_RENDERER. renderer() keeps the answer in a
 * static field behind the class lock, so later calls reuse the first result. Every exit after
 * eglInitialize passes through the finally blocks, which unbind, destroy the surface and context,
 * and then terminate the display.
 */
package org.synonex.recomp;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

/** Reads the GPU's GL_RENDERER string once through an offscreen GLES context. */
final class GpuDetector {
    private static String renderer;

    private GpuDetector() {}

    /** "" where no GLES context can be made. */
    static synchronized String renderer() {
        // An empty result is cached too, because only null triggers a query, so a failed probe is
        // not retried.
        if (renderer == null) renderer = query();
        return renderer;
    }

    private static String query() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == null || display == EGL14.EGL_NO_DISPLAY
                || !EGL14.eglInitialize(display, new int[1], 0, new int[1], 0)) return "";
        try {
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            int[] attributes = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0)
                return "";
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            // A 1x1 pbuffer gives the context something to be current on without any window.
            EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            try {
                if (context == null || surface == null
                        || !EGL14.eglMakeCurrent(display, surface, surface, context)) return "";
                String name = GLES20.glGetString(GLES20.GL_RENDERER);
                return name == null ? "" : name;
            } finally {
                // Unbinding first lets the surface and context be destroyed at once, since EGL
                // defers deleting objects that are still current.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (surface != null) EGL14.eglDestroySurface(display, surface);
                if (context != null) EGL14.eglDestroyContext(display, context);
            }
        } finally {
            EGL14.eglTerminate(display);
        }
    }
}
