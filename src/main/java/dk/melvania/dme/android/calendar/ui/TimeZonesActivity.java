package dk.melvania.dme.android.calendar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dmemail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Lists the time zones, by offset, with a filter field. The picked zone's id (a java TimeZone id)
 * is returned under TIMEZONE.
 */
public class TimeZonesActivity extends DmeActivity
{
    public static final String TIMEZONE = "TIMEZONE";

    private final List<TimeZoneItem> allZones = new ArrayList<TimeZoneItem>();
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

        String[] ids = TimeZone.getAvailableIDs();
        Arrays.sort(ids);
        for (String id : ids) {
            allZones.add(new TimeZoneItem(TimeZone.getTimeZone(id)));
        }
        Collections.sort(allZones, new Comparator<TimeZoneItem>()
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

        adapter = new ArrayAdapter<TimeZoneItem>(this, android.R.layout.simple_list_item_1, new ArrayList<TimeZoneItem>(allZones));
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

        EditText filter = (EditText) findViewById(R.id.txtSearchTimeZone);
        filter.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                applyFilter(s.toString());
            }
        });
    }

    /**
     * Keeps the rows whose label contains the text, ignoring case.
     */
    private void applyFilter(String text)
    {
        String needle = text.trim().toLowerCase(Locale.ROOT);
        adapter.setNotifyOnChange(false);
        adapter.clear();
        for (TimeZoneItem item : allZones) {
            if (needle.length() == 0 || item.label.toLowerCase(Locale.ROOT).contains(needle)) {
                adapter.add(item);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
