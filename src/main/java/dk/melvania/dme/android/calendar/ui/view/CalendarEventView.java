package dk.melvania.dme.android.calendar.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import dk.melvania.dme.calendar.CalendarEvent;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import org.joda.time.DateTime;

/**
 * One event block in the day and week views. CalendarBlockLayout places it by its day column, its
 * sub column among overlapping events and its time span. In a plain LinearLayout (the all-day row
 * of the day view) it is one line of text high.
 */
public class CalendarEventView extends View
{
    /**
     * Text size in sp. The week view sets a smaller one for its narrow columns.
     */
    public float textSize = 12;

    private final CalendarEvent calendarEvent;
    private final int dayColumn;
    private final int subColumn;
    private int noOfSubColumns = 1;
    /**
     * 0 means the event is not clipped; otherwise the bound of the day it is drawn in.
     */
    private final long clipStart;
    private final long clipEnd;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public CalendarEventView(Context context, CalendarEvent calendarEvent)
    {
        this(context, calendarEvent, 0, 0, 0L, 0L);
    }

    public CalendarEventView(Context context, CalendarEvent calendarEvent, int dayColumn, int subColumn, long clipStart, long clipEnd)
    {
        super(context);
        this.calendarEvent = calendarEvent;
        this.dayColumn = dayColumn;
        this.subColumn = subColumn;
        this.clipStart = clipStart;
        this.clipEnd = clipEnd;

        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(getEventColor(context, calendarEvent));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        borderPaint.setColor(context.getResources().getColor(R.color.calendar_event_border));
        textPaint.setColor(context.getResources().getColor(R.color.calendar_event_text));

        setClickable(true);
        setFocusable(true);
        setContentDescription(calendarEvent.subject);
    }

    /**
     * Device calendar events bring their own colour; the app's events are coloured by busy type.
     */
    private static int getEventColor(Context context, CalendarEvent event)
    {
        if (!StringUtil.isNullOrEmpty(event.displaycolor)) {
            try {
                return Color.parseColor(event.displaycolor);
            }
            catch (IllegalArgumentException e) {
                // Falls back to the busy type colour below.
            }
        }
        int colorId;
        if (event.busyType.isTentative()) {
            colorId = R.color.calendar_event_tentative;
        }
        else if (event.busyType.isFree()) {
            colorId = R.color.calendar_event_free;
        }
        else if (event.busyType.isOff()) {
            colorId = R.color.calendar_event_oof;
        }
        else {
            colorId = R.color.calendar_event_busy;
        }
        return context.getResources().getColor(colorId);
    }

    public CalendarEvent getCalendarEvent()
    {
        return calendarEvent;
    }

    public void setNoOfSubColumns(int noOfSubColumns)
    {
        this.noOfSubColumns = Math.max(1, noOfSubColumns);
    }

    public int getNoOfSubColumns()
    {
        return noOfSubColumns;
    }

    public int getDayColumn()
    {
        return dayColumn;
    }

    public int getSubColumn()
    {
        return subColumn;
    }

    /**
     * All-day events and anniversaries have no place on the hour grid.
     */
    public boolean isAllDayBlock()
    {
        return calendarEvent.type.isAllDay() || calendarEvent.type.isAnniverary();
    }

    /**
     * @return the start in the drawn day, as minutes after that day's midnight
     */
    public float getStartMinute()
    {
        long start = clipStart != 0L ? clipStart : calendarEvent.startDateTime;
        return minutesOfDay(start);
    }

    /**
     * @return the end in the drawn day, as minutes after that day's midnight; an event ending at
     *         or after the next midnight ends at 24:00
     */
    public float getEndMinute()
    {
        long start = clipStart != 0L ? clipStart : calendarEvent.startDateTime;
        long end = clipEnd != 0L ? clipEnd : calendarEvent.endDateTime;
        long dayStart = new DateTime(start).withTimeAtStartOfDay().getMillis();
        long nextDayStart = new DateTime(start).plusDays(1).withTimeAtStartOfDay().getMillis();
        float minutes = end >= nextDayStart ? 24 * 60 : end < dayStart ? (end - dayStart) / 60000f : minutesOfDay(end);
        return Math.max(getStartMinute(), Math.min(24 * 60, minutes));
    }

    private static float minutesOfDay(long time)
    {
        DateTime dateTime = new DateTime(time);
        return dateTime.getMillisOfDay() / 60000f;
    }

    /**
     * @return the height of one line of text in pixels
     */
    public int getLineHeight()
    {
        applyTextSize();
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Never less than the text size, also where the font reports no metrics.
        float textHeight = Math.max(metrics.descent - metrics.ascent, textPaint.getTextSize());
        return (int) Math.ceil(textHeight + 2 * getPadding());
    }

    private float getPadding()
    {
        return 2 * getResources().getDisplayMetrics().density;
    }

    private void applyTextSize()
    {
        textPaint.setTextSize(textSize * getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            applyTextSize();
            width = (int) Math.ceil(textPaint.measureText(getLabel()) + 2 * getPadding());
        }
        setMeasuredDimension(width, resolveSize(getLineHeight(), heightMeasureSpec));
    }

    private String getLabel()
    {
        String subject = calendarEvent.subject == null ? "" : calendarEvent.subject;
        if (isAllDayBlock()) {
            return subject;
        }
        return DateTimeUtil.getFriendlyTime(getContext(), calendarEvent.startDateTime) + " " + subject;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        applyTextSize();
        float inset = borderPaint.getStrokeWidth() / 2;
        rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        float radius = getPadding();
        canvas.drawRoundRect(rect, radius, radius, backgroundPaint);
        canvas.drawRoundRect(rect, radius, radius, borderPaint);

        // Subject, then location, one line each, as far as the block is tall and wide.
        float padding = getPadding();
        float available = getWidth() - 2 * padding;
        if (available <= 0) {
            return;
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        float y = padding - metrics.ascent;
        String[] lines = { getLabel(), calendarEvent.location };
        for (String line : lines) {
            if (StringUtil.isNullOrEmpty(line) || y + metrics.descent > getHeight()) {
                break;
            }
            CharSequence fitted = TextUtils.ellipsize(line, textPaint, available, TextUtils.TruncateAt.END);
            canvas.drawText(fitted, 0, fitted.length(), padding, y, textPaint);
            y += lineHeight;
        }
    }
}
