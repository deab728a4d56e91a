package dk.melvania.dme.android.calendar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dmemail.R;

/**
 * Lets the user pick when a meeting reminder goes off. The choice is returned under "AlARM_VALUE"
 * as 0 (no reminder), 1 (on the day of the event) or the time before the start in milliseconds;
 * these are the codes the meeting composer and the request editor turn into an alarm time.
 */
public class MeetingAlarmsActivity extends DmeActivity
{
    public static final String ALARM_VALUE = "AlARM_VALUE";

    private static final long MINUTES = 1000 * 60;
    private static final long HOURS = MINUTES * 60;
    private static final long DAYS = HOURS * 24;

    /**
     * In the order of the list rows.
     */
    private static final long[] VALUES = {
            0, 1, 5 * MINUTES, 15 * MINUTES, 30 * MINUTES, HOURS, 2 * HOURS, DAYS, 2 * DAYS };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.meeting_alarms);
        setTitle(R.string.qtn_alarm);

        String before = getString(R.string.Before);
        String minutes = getString(R.string.Minutes);
        String[] labels = {
                getString(R.string.qtn_none),
                getString(R.string.OnDateOfEvent),
                "5 " + minutes + " " + before,
                "15 " + minutes + " " + before,
                "30 " + minutes + " " + before,
                "1 " + getString(R.string.Hour) + " " + before,
                "2 " + getString(R.string.Hours) + " " + before,
                "1 " + getString(R.string.Day) + " " + before,
                "2 " + getString(R.string.Days) + " " + before };

        ListView list = (ListView) findViewById(R.id.alarm_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent result = new Intent();
                result.putExtra(ALARM_VALUE, VALUES[position]);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
