/*
 * Presents a GL surface view as the display that native code queries, caching a padded content
 * size and per-axis dpi and resizing the TGVScreen singleton to match. Size and dpi are recomputed
 * on every surface change, and on padding changes once the first surface exists; the first surface
 * change also fires onViewReady once. The screenGet methods return these cached values, so they
 * only hold real data after a surface change.
 */
package com.renvaren.tgv.lib;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.renvaren.tgv.lib.screen.TGVScreen;

public class TGVGlDisplay extends TGVGLSurfaceView implements TGVDisplayInterface {
    private static final int ALLOWED_DENSITY_DIFF = 20;
    private static final int STANDARD_DENSITY = 160;

    TGVScreen tgvScreen;
    
    private int tgvXPixelPerInch,tgvYPixelPerInch,tgvWidth,tgvHeight;
    
    private TGVDisplayListener displayListener;
    private boolean screenInitialised;
    private Context context;
    public boolean dialogVisible;

	public TGVGlDisplay(Context context, TGVDisplayListener displayListener) {
		super(context);

		this.displayListener = displayListener;
		this.context = context;

		initDisplay();
		
        tgvScreen = TGVScreen.getInstance();

		setFocusable(true);
	}
	
	public void requestRedraw() {
		tgvScreen.redraw();
	}

    @Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	    // Resizing before onViewReady means the listener already sees valid width, height and dpi
	    // when it runs.
	    resizeScreenBuffer(width, height);
		
	    // The flag makes onViewReady fire only on the first surface change, and it also allows
	    // setPadding to resize.
	    if (!screenInitialised) {
			screenInitialised = true;
			displayListener.onViewReady();
		}
		super.surfaceChanged(holder, format, width, height);

		requestRedraw();
	}
    
    // Uses the reported dpi unless it differs too much from the density-based value
    private final int closestToTrueDensity(DisplayMetrics metrics, int d) {
        // Example: density 2.0 gives 320; a reported 300 differs by 20*100/300 = 6 percent and is
        // kept, while a reported 200 differs by 60 percent, so 320 is used.
        final float f = STANDARD_DENSITY * metrics.density;
        final int i = (int) f;
        // A non-positive dpi falls back to the density value, which also keeps the division below
        // from dividing by zero.
        if(d <= 0) {
            return i;
        }
        if(Math.abs(i - d) * 100 / d > ALLOWED_DENSITY_DIFF) {
            return i;
        } else {
            return d;
        }
    }
    
	private final void resizeScreenBuffer(int surfaceWidth, int surfaceHeight) {
        // The context must be an Activity here, otherwise the cast throws ClassCastException.
        final DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        tgvXPixelPerInch = closestToTrueDensity(metrics, (int) metrics.xdpi);
        tgvYPixelPerInch = closestToTrueDensity(metrics, (int) metrics.ydpi);
        
        // The content size excludes padding, so the screen buffer covers only the inner area.
        tgvWidth  =  surfaceWidth  - getPaddingLeft() - getPaddingRight();
        tgvHeight =  surfaceHeight - getPaddingTop() - getPaddingBottom();
        
        tgvScreen.resize(tgvWidth, tgvHeight, 0, 0);
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
	    super.setPadding(left, top, right, bottom);
	    // Before the first surface change the view has no size yet, and surfaceChanged will resize
	    // anyway.
	    if (screenInitialised) {
            resizeScreenBuffer(getWidth(), getHeight());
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

    /**
     * Full display width in pixels from the resources, not the padded surface size returned by
     * screenGetWidth.
     */
    public int screenGetPhysicalWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int screenGetPhysicalHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

	public void screenSetStereo(int stereo_mode) {
	}

	public void screenUpdate(int cropx, int cropy, int cropwidth,
			int cropheight) {
	}

	public int[] screenGetBuffer() {
		return null;
	}

	public boolean isScreenInitialised() {
		return screenInitialised;
	}

	@Override
    public void screenSetActiveRectangle(int width, int height, int x, int y)
    {
        tgvScreen.setActiveRectangle(width, height, x, y);
    }

	@Override
	public void notifyDialogVisible(boolean visible) {
		dialogVisible = visible;
	}

	private native void initDisplay();
}
