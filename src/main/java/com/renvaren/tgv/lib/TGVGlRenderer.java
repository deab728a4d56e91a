package com.renvaren.tgv.lib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of a {@link TGVGlDisplay}: the native library draws each frame on the GL thread.
 */
public class TGVGlRenderer implements GLSurfaceView.Renderer {

    private final TGVGlDisplay display;

    public TGVGlRenderer(TGVGlDisplay display) {
        this.display = display;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        nativeSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The library renders the area without the display's padding
        nativeSurfaceChanged(display.screenGetWidth(), display.screenGetHeight());
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        nativeDrawFrame();
    }

    private native void nativeSurfaceCreated();

    private native void nativeSurfaceChanged(int width, int height);

    private native void nativeDrawFrame();
}
