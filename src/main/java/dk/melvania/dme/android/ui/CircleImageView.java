/*
 * An image view that clips its drawing to a fixed-radius circle centred in the view, rebuilding
 * the clip path whenever the view's size changes.
 */
package dk.melvania.dme.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleImageView extends ImageView
{
    private Path pathCircle = new Path();

    public CircleImageView(Context context)
    {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        pathCircle.reset();
        // The centre uses integer halves and the radius is always 70 pixels; e.g. a 200 by 150
        // view gets a circle centred at (100, 75), spanning 30 to 170 across and 5 to 145 down.
        pathCircle.addCircle(w/2, h/2, 70, Path.Direction.CW);
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        // The clip is set before the superclass draws, so no part of the image outside the circle
        // is drawn.
        canvas.clipPath(pathCircle);
        super.onDraw(canvas);
    }

}
