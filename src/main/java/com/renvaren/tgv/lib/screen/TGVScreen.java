package com.renvaren.tgv.lib.screen;

import com.renvaren.tgv.lib.TGVCommandResult;
import com.renvaren.tgv.lib.TGVInstanceManager;
import com.renvaren.tgv.lib.TGVRuntimeException;

/**
 * The screen the native library renders to: its size, the area not covered by other windows, and
 * redraw requests.
 */
public final class TGVScreen {

    private static TGVInstanceManager<TGVScreen> instanceManager = new TGVInstanceManager<TGVScreen>();

    private TGVScreen() {
        initScreen();
    }

    /**
     * @return The shared screen instance, created on first use.
     */
    public static synchronized TGVScreen getInstance() throws TGVRuntimeException {
        TGVScreen screen = instanceManager.getInstance();
        if (screen == null) {
            screen = new TGVScreen();
            instanceManager.putInstance(screen);
        }
        return screen;
    }

    /**
     * Asks the library to draw the screen again.
     */
    public TGVCommandResult redraw() {
        return nativeRedraw() == 1 ? TGVCommandResult.COMMAND_QUEUED
                : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Tells the library the size of the display and its position.
     */
    public TGVCommandResult resize(int width, int height, int x, int y) {
        return nativeResize(width, height, x, y) == 1 ? TGVCommandResult.COMMAND_QUEUED
                : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Tells the library which part of the display is visible, as size and position.
     */
    public TGVCommandResult setActiveRectangle(int width, int height, int x, int y) {
        return nativeSetActiveRectangle(width, height, x, y) == 1 ? TGVCommandResult.COMMAND_QUEUED
                : TGVCommandResult.COMMAND_FAILED;
    }

    private native void initScreen();

    private native int nativeRedraw();

    private native int nativeResize(int width, int height, int x, int y);

    private native int nativeSetActiveRectangle(int width, int height, int x, int y);
}
