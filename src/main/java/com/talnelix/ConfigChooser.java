package com.talnelix;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * MySurface's config chooser: an RGB888, 16-bit depth ES 2 config. Choosing also records the
 * display's EGL extension list.
 */
public class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private static String[] mExtensions = new String[0];

    /**
     * The list recorded by the last choice; empty before any.
     */
    public static String[] getExtensions() {
        return mExtensions;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        mExtensions = egl.eglQueryString(display, EGL10.EGL_EXTENSIONS).trim().split(" +");

        int[] attributes = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        egl.eglChooseConfig(display, attributes, configs, 1, count);
        return configs[0];
    }
}
