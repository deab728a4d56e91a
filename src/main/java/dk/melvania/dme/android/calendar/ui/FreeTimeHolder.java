package dk.melvania.dme.android.calendar.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import dk.melvania.dme.calendar.TimeSlot;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dmemail.R;

/**
 * Views of one R.layout.timeslot row. The holder stores itself as the row's tag, because
 * FreeTimeAdapter takes it back from the tag when the row is recycled.
 */
public class FreeTimeHolder
{
    private final Context context;
    private final TextView txtDate;
    private final TextView txtPeriod;

    public FreeTimeHolder(Context context, View view)
    {
        this.context = context;
        txtDate = (TextView) view.findViewById(R.id.txtTimeSlotDate);
        txtPeriod = (TextView) view.findViewById(R.id.txtTimeSlotPeriod);
        view.setTag(this);
    }

    public void bindData(TimeSlot slot)
    {
        txtDate.setText(DateUtils.formatDateTime(context, slot.start,
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
        txtPeriod.setText(DateTimeUtil.getFriendlyTime(context, slot.start) + " - "
                + DateTimeUtil.getFriendlyTime(context, slot.end));
    }
}
