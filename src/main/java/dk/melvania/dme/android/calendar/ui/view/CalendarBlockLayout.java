package dk.melvania.dme.android.calendar.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import dk.melvania.dmemail.R;

/**
 * Lays out CalendarEventView blocks in day columns (one in the day view, seven in the week view).
 * Within its column, a block takes its share of the width among the overlapping events it was
 * grouped with. With calendarShowHours the layout is a 24-hour grid, as tall as the SideTimeView
 * beside it, and a timed block spans its start to its end. Otherwise (the all-day strip) every
 * block is one line high.
 */
public class CalendarBlockLayout extends ViewGroup
{
    private final int dayColumns;
    private final boolean showHours;
    private final int hourHeight;
    private final Paint linePaint = new Paint();

    public CalendarBlockLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CalendarBlockLayout);
        try {
            dayColumns = Math.max(1, a.getInt(R.styleable.CalendarBlockLayout_calendarDayColumns, 1));
            showHours = a.getBoolean(R.styleable.CalendarBlockLayout_calendarShowHours, false);
        }
        finally {
            a.recycle();
        }
        hourHeight = SideTimeView.getHourHeightPx(context);
        linePaint.setColor(context.getResources().getColor(R.color.calendar_hour_line));
        // The grid lines are drawn by this layout itself.
        setWillNotDraw(!showHours && dayColumns == 1);
    }

    public void addBlock(CalendarEventView block)
    {
        addView(block);
    }

    public void removeAllBlocks()
    {
        removeAllViews();
    }

    /**
     * Height of the strip: the tallest line of the blocks, or 0 without blocks.
     */
    private int getStripHeight()
    {
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof CalendarEventView) {
                height = Math.max(height, ((CalendarEventView) child).getLineHeight());
            }
        }
        return height;
    }

    /**
     * Works out the block's position in this layout of the given width. Fills left, top, right
     * and bottom of bounds.
     */
    private void computeBounds(CalendarEventView block, int width, int stripHeight, int[] bounds)
    {
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        float columnWidth = innerWidth / (float) dayColumns;
        float subWidth = columnWidth / block.getNoOfSubColumns();
        int column = Math.min(Math.max(block.getDayColumn(), 0), dayColumns - 1);
        int subColumn = Math.min(Math.max(block.getSubColumn(), 0), block.getNoOfSubColumns() - 1);

        bounds[0] = getPaddingLeft() + Math.round(column * columnWidth + subColumn * subWidth);
        bounds[2] = getPaddingLeft() + Math.round(column * columnWidth + (subColumn + 1) * subWidth);

        if (showHours && !block.isAllDayBlock()) {
            int top = Math.round(block.getStartMinute() * hourHeight / 60f);
            int bottom = Math.round(block.getEndMinute() * hourHeight / 60f);
            // A short event stays tall enough to show a line of text and to be tapped.
            bottom = Math.max(bottom, top + block.getLineHeight());
            bounds[1] = getPaddingTop() + top;
            bounds[3] = getPaddingTop() + bottom;
        }
        else {
            bounds[1] = getPaddingTop();
            bounds[3] = getPaddingTop() + stripHeight;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int stripHeight = getStripHeight();
        int contentHeight = showHours ? 24 * hourHeight : stripHeight;
        int height = resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);

        int[] bounds = new int[4];
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof CalendarEventView) {
                computeBounds((CalendarEventView) child, width, stripHeight, bounds);
                child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, bounds[2] - bounds[0]), MeasureSpec.EXACTLY),
                              MeasureSpec.makeMeasureSpec(Math.max(0, bounds[3] - bounds[1]), MeasureSpec.EXACTLY));
            }
            else {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int width = r - l;
        int stripHeight = getStripHeight();
        int[] bounds = new int[4];
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof CalendarEventView) {
                computeBounds((CalendarEventView) child, width, stripHeight, bounds);
                child.layout(bounds[0], bounds[1], bounds[2], bounds[3]);
            }
            else {
                child.layout(getPaddingLeft(), getPaddingTop(),
                             getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (showHours) {
            for (int hour = 0; hour <= 24; hour++) {
                int y = getPaddingTop() + hour * hourHeight;
                canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, linePaint);
            }
        }
        float columnWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) dayColumns;
        for (int column = 1; column < dayColumns; column++) {
            float x = getPaddingLeft() + column * columnWidth;
            canvas.drawLine(x, 0, x, getHeight(), linePaint);
        }
    }
}
