package com.renvaren.tgv.lib;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Video layer under the display. The native library plays video into its surface, sized like
 * the display.
 */
public class TGVVideo extends SurfaceView implements SurfaceHolder.Callback {

    private final TGVDisplayInterface display;

    /**
     * @return True if the native library plays video, so a video layer is needed.
     */
    public static boolean isVideoEnabled() {
        return nativeIsVideoEnabled();
    }

    public TGVVideo(Activity activity, TGVDisplayInterface display) {
        super(activity);
        this.display = display;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        nativeSurfaceCreated(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        nativeSurfaceChanged(display.screenGetWidth(), display.screenGetHeight());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        nativeSurfaceDestroyed();
    }

    private static native boolean nativeIsVideoEnabled();

    private native void nativeSurfaceCreated(Object surface);

    private native void nativeSurfaceChanged(int width, int height);

    private native void nativeSurfaceDestroyed();
}
