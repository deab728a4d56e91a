/*
 * Draws a horizontal progress bar: a stroked frame around the whole view plus a filled rectangle
 * whose width is the given percentage of the view width. setBlueStyle creates the paints and
 * rectangles that onDraw uses, so it has to run before the view is first drawn. setProgress stores
 * the value and requests a redraw.
 */
package dk.melvania.webbrowser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * View that paints a progress bar inside a frame.
 */
public class DmeWebProgressView extends View
{
	/**
	 * Colors are ARGB, and the blue one is partly transparent.
	 */
	private static final int BLUE_PROGRESS_COLOR = 0xAA3387C4;
	private static final int WHITE_PROGRESS_COLOR = 0xFFfcfcfc;
	
	//
	// -- Members
	//
	
	private int progressValue;
	private int progressColor = WHITE_PROGRESS_COLOR;
	
	private Paint paintProgress;
	private Paint paintFrame;

	private RectF rcFrame;
	private RectF rcProgress;
	
	//
	// -- Constructors
	//
	
	public DmeWebProgressView(Context context)
	{
		super(context);
	}

	public DmeWebProgressView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DmeWebProgressView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);		
	}

	public void setBlueStyle(boolean isBlueStyle)
	{
		// Set fields
		this.progressColor = isBlueStyle ? BLUE_PROGRESS_COLOR : WHITE_PROGRESS_COLOR; 

		// Initialize paints
		this.paintProgress = new Paint();
		this.paintProgress.setAntiAlias(true);
		this.paintProgress.setDither(true);
		this.paintProgress.setStyle(Paint.Style.FILL);
		this.paintProgress.setColor(this.progressColor);

		//----------
		
		this.paintFrame = new Paint();
		this.paintFrame.setAntiAlias(true);
		// The frame is a 3-pixel stroke in the same color as the fill.
		this.paintFrame.setStrokeWidth(3);
		this.paintFrame.setStyle(Paint.Style.STROKE);
		this.paintFrame.setColor(this.progressColor);

		// Initialize rects
		this.rcFrame = new RectF(0,0,this.getWidth(),this.getHeight());
		// Before layout the width and height may still be 0, which is harmless because onDraw
		// resets both rectangles to the current size.
		this.rcProgress = new RectF(0,0,this.getWidth(),this.getHeight());
	}
	
	//
	// -- Action methods
	//

	public void setProgress(int progress)
	{
		this.progressValue = progress;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		rcFrame.set(0, 0, this.getWidth(), this.getHeight());
		canvas.drawRect(rcFrame, paintFrame);
		
		// Multiplying before dividing keeps integer precision. For example, a width of 300 and
		// progress 45 gives 13500 / 100 = 135 pixels filled.
		rcProgress.set(0, 0, (this.getWidth() * progressValue)/100, this.getHeight());
		canvas.drawRect(rcProgress,paintProgress);
	}
}
