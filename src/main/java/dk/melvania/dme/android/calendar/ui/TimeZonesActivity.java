package dk.melvania.dme.android.calendar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dmemail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * Lists the time zones, by offset. The picked zone's id (a java TimeZone id) is returned under
 * TIMEZONE.
 */
public class TimeZonesActivity extends DmeActivity
{
    public static final String TIMEZONE = "TIMEZONE";

    private ArrayAdapter<TimeZoneItem> adapter;

    /**
     * One row: the zone's GMT offset and id.
     */
    private static class TimeZoneItem
    {
        final String id;
        final int rawOffset;
        final String label;

        TimeZoneItem(TimeZone timeZone)
        {
            id = timeZone.getID();
            rawOffset = timeZone.getRawOffset();
            label = DateTimeUtil.getGmtByRawOffset(rawOffset, true) + " " + id;
        }

        @Override
        public String toString()
        {
            return label;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.time_zones);
        setTitle(R.string.qtn_time_zone);

        List<TimeZoneItem> zones = new ArrayList<TimeZoneItem>();
        String[] ids = TimeZone.getAvailableIDs();
        Arrays.sort(ids);
        for (String id : ids) {
            zones.add(new TimeZoneItem(TimeZone.getTimeZone(id)));
        }
        Collections.sort(zones, new Comparator<TimeZoneItem>()
        {
            @Override
            public int compare(TimeZoneItem left, TimeZoneItem right)
            {
                if (left.rawOffset != right.rawOffset) {
                    return left.rawOffset < right.rawOffset ? -1 : 1;
                }
                return left.id.compareTo(right.id);
            }
        });

        adapter = new ArrayAdapter<TimeZoneItem>(this, android.R.layout.simple_list_item_1, zones);
        ListView list = (ListView) findViewById(R.id.timezone_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent result = new Intent();
                result.putExtra(TIMEZONE, adapter.getItem(position).id);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
