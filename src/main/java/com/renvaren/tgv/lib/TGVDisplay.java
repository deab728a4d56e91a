package com.renvaren.tgv.lib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import com.renvaren.tgv.lib.screen.TGVScreen;

/**
 * Software rendered display. The native library draws into the pixel buffer from
 * screenGetBuffer() and calls screenUpdate() for the changed area, which is then shown.
 */
public class TGVDisplay extends View implements TGVDisplayInterface {

    private final Activity activity;
    private final TGVDisplayListener displayListener;
    private final TGVScreen tgvScreen;

    private int tgvXPixelPerInch, tgvYPixelPerInch, tgvWidth, tgvHeight;
    private boolean screenInitialised;
    public boolean dialogVisible;

    /** ARGB pixels of the rendered area, tgvWidth per row. */
    private int[] screenBuffer;
    private Bitmap screenBitmap;

    public TGVDisplay(Activity activity, TGVDisplayListener displayListener) {
        super(activity);

        this.activity = activity;
        this.displayListener = displayListener;

        initDisplay();

        tgvScreen = TGVScreen.getInstance();

        setFocusable(true);
    }

    public void requestRedraw() {
        tgvScreen.redraw();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Resize first, so the listener already sees the new size.
        resizeScreenBuffer(w, h);

        if (!screenInitialised) {
            screenInitialised = true;
            displayListener.onViewReady();
        }

        requestRedraw();
    }

    private void resizeScreenBuffer(int viewWidth, int viewHeight) {
        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        tgvXPixelPerInch = (int) metrics.xdpi;
        tgvYPixelPerInch = (int) metrics.ydpi;

        synchronized (this) {
            tgvWidth = Math.max(viewWidth - getPaddingLeft() - getPaddingRight(), 0);
            tgvHeight = Math.max(viewHeight - getPaddingTop() - getPaddingBottom(), 0);

            screenBuffer = new int[tgvWidth * tgvHeight];
            screenBitmap = (tgvWidth > 0 && tgvHeight > 0)
                    ? Bitmap.createBitmap(tgvWidth, tgvHeight, Bitmap.Config.ARGB_8888) : null;
        }

        tgvScreen.resize(tgvWidth, tgvHeight, 0, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (screenBitmap != null) {
            canvas.drawBitmap(screenBitmap, getPaddingLeft(), getPaddingTop(), null);
        }
    }

    @Override
    public int screenGetXdpi() {
        return tgvXPixelPerInch;
    }

    @Override
    public int screenGetYdpi() {
        return tgvYPixelPerInch;
    }

    @Override
    public int screenGetWidth() {
        return tgvWidth;
    }

    @Override
    public int screenGetHeight() {
        return tgvHeight;
    }

    public int screenGetPhysicalWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int screenGetPhysicalHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * @return The pixel buffer the library draws into, or null before the display is sized.
     */
    public int[] screenGetBuffer() {
        return screenBuffer;
    }

    /**
     * Shows the given area of the pixel buffer. May be called from any thread.
     */
    public void screenUpdate(int cropx, int cropy, int cropwidth, int cropheight) {
        final Bitmap bitmap;
        final int[] buffer;
        final int width, height;
        synchronized (this) {
            bitmap = screenBitmap;
            buffer = screenBuffer;
            width = tgvWidth;
            height = tgvHeight;
        }
        if (bitmap == null) {
            return;
        }
        // Keep the area inside the buffer
        int left = Math.max(cropx, 0);
        int top = Math.max(cropy, 0);
        int right = Math.min(cropx + cropwidth, width);
        int bottom = Math.min(cropy + cropheight, height);
        if (right <= left || bottom <= top) {
            return;
        }
        bitmap.setPixels(buffer, top * width + left, width, left, top, right - left, bottom - top);
        postInvalidate(left + getPaddingLeft(), top + getPaddingTop(),
                right + getPaddingLeft(), bottom + getPaddingTop());
    }

    public boolean isScreenInitialised() {
        return screenInitialised;
    }

    @Override
    public void screenSetActiveRectangle(int width, int height, int x, int y) {
        tgvScreen.setActiveRectangle(width, height, x, y);
    }

    @Override
    public void notifyDialogVisible(boolean visible) {
        dialogVisible = visible;
    }

    private native void initDisplay();
}
