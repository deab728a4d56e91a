package dk.melvania.dme.android.calendar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.calendar.TimeSlot;
import dk.melvania.dmemail.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the free time slots a free-time search returned ("slots", an ArrayList of TimeSlot) for
 * the requested meeting time ("start" and "end", millis). Picking a slot returns RESULT_OK with the
 * new "start" and "end": the meeting keeps its length and moves to the start of the slot.
 */
public class FreeTimeCalendarActivity extends DmeActivity
{
    private long requestedStart;
    private long requestedEnd;
    private FreeTimeAdapter adapter;

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.free_time_calendar);
        setTitle(R.string.qtn_txt_check_availability);

        Intent intent = getIntent();
        requestedStart = intent.getLongExtra("start", 0L);
        requestedEnd = intent.getLongExtra("end", 0L);
        List<TimeSlot> slots = (List<TimeSlot>) intent.getSerializableExtra("slots");
        if (slots == null) {
            slots = new ArrayList<TimeSlot>();
        }

        adapter = new FreeTimeAdapter(this, slots);
        ListView list = (ListView) findViewById(R.id.freetime_list);
        list.setEmptyView(findViewById(R.id.txtNoTimeSlots));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                onSlotPicked(adapter.getItem(position));
            }
        });
    }

    private void onSlotPicked(TimeSlot slot)
    {
        long duration = requestedEnd - requestedStart;
        long start = slot.start;
        // A slot shorter than the meeting, or a request without a length, gives the slot itself.
        long end = (duration > 0 && start + duration <= slot.end) ? start + duration : slot.end;

        Intent result = new Intent();
        result.putExtra("start", start);
        result.putExtra("end", end);
        setResult(RESULT_OK, result);
        finish();
    }
}
