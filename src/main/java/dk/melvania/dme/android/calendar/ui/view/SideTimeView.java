package dk.melvania.dme.android.calendar.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import dk.melvania.dmemail.R;

/**
 * The hour column beside the day and week grids: one label per hour, 00:00 to 23:00, each at the
 * top of its hour. It is as tall as the CalendarBlockLayout next to it, because both take the
 * hour height from here.
 */
public class SideTimeView extends View
{
    /**
     * Height of one hour at medium density (in dp). Views scale it by the screen density.
     */
    static final int HOUR_HEIGHT = 60;

    private static final float TEXT_SIZE_SP = 12f;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final float density;

    public SideTimeView(Context context)
    {
        this(context, null);
    }

    public SideTimeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        textPaint.setColor(context.getResources().getColor(R.color.calendar_time_text));
        textPaint.setTextSize(TEXT_SIZE_SP * context.getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        linePaint.setColor(context.getResources().getColor(R.color.calendar_hour_line));
    }

    /**
     * @return the height of one hour at medium density; callers scale it to the screen density
     */
    public int getHourHeight()
    {
        return HOUR_HEIGHT;
    }

    /**
     * @return the height of one hour in pixels on this screen
     */
    static int getHourHeightPx(Context context)
    {
        return Math.round(HOUR_HEIGHT * context.getResources().getDisplayMetrics().density);
    }

    private static String label(int hour)
    {
        return (hour < 10 ? "0" : "") + hour + ":00";
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int padding = Math.round(4 * density);
        int width = Math.round(textPaint.measureText(label(23))) + 2 * padding;
        int height = 24 * getHourHeightPx(getContext());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int hourHeight = getHourHeightPx(getContext());
        float x = getWidth() - 4 * density;
        float ascent = -textPaint.ascent();
        for (int hour = 0; hour < 24; hour++) {
            int top = hour * hourHeight;
            canvas.drawLine(0, top, getWidth(), top, linePaint);
            canvas.drawText(label(hour), x, top + ascent + 2 * density, textPaint);
        }
    }
}
