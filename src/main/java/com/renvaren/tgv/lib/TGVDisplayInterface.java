package com.renvaren.tgv.lib;

/**
 * A view the native library renders into: the software {@link TGVDisplay} or the OpenGL
 * {@link TGVGlDisplay}.
 */
public interface TGVDisplayInterface {
    /** @return Horizontal resolution in pixels per inch. */
    int screenGetXdpi();

    /** @return Vertical resolution in pixels per inch. */
    int screenGetYdpi();

    /** @return Width of the rendered area in pixels. */
    int screenGetWidth();

    /** @return Height of the rendered area in pixels. */
    int screenGetHeight();

    /**
     * Sets the part of the display that is not covered, for example by the soft keyboard: its
     * size and its position, in the order TGVScreen.resize takes them.
     */
    void screenSetActiveRectangle(int width, int height, int x, int y);

    /**
     * Tells the display whether a dialog is shown over it.
     */
    void notifyDialogVisible(boolean visible);
}
