package com.renvaren.tgv.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Surface view for OpenGL ES rendering by the native library. It asks for an RGB 565 surface
 * with a 16 bit depth buffer, the configuration TGVBase checks the GPU with.
 */
public class TGVGLSurfaceView extends GLSurfaceView {

    public TGVGLSurfaceView(Context context) {
        super(context);
        setEGLConfigChooser(5, 6, 5, 0, 16, 0);
    }
}
