/*
 * A GLSurfaceView that the engine draws into. The constructor sets the GL ES client version and
 * the ConfigChooser before calling setRenderer, because GLSurfaceView only accepts those settings
 * before a renderer is set. The anonymous renderer passes each callback on the GL thread to a
 * static native method. showKeyboard and hideKeyboard drive the soft keyboard through the
 * activity's input method service, and the view is made focusable in touch mode so it can take
 * focus for typing.
 */
package com.talnelix;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;
import android.view.inputmethod.InputMethodManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's GL surface. Its renderer hands surface creation (with the camera preview, null
 * when Camera2 is used), size changes and frames to the engine.
 */
public class MySurface extends GLSurfaceView {
    private final Activity mActivity;

    public MySurface(Activity activity, final SurfaceView cameraPreview, int glVersion) {
        super(activity);
        mActivity = activity;
        setEGLContextClientVersion(glVersion);
        setEGLConfigChooser(new ConfigChooser());
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                // This runs on the GL thread once a context exists, and again whenever the context
                // is recreated, such as after the surface was lost.
                nativeSurfaceCreated(cameraPreview);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                nativeSurfaceChanged(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                nativeDrawFrame();
            }
        });
        setFocusableInTouchMode(true);
    }

    public void showKeyboard() {
        // showSoftInput only acts on the view that has focus, so focus is requested first.
        requestFocus();
        getInputMethodManager().showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard() {
        getInputMethodManager().hideSoftInputFromWindow(getWindowToken(), 0);
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private static native void nativeSurfaceCreated(SurfaceView cameraPreview);
    private static native void nativeSurfaceChanged(int width, int height);
    private static native void nativeDrawFrame();
}
