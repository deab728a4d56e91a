/*
 * Builds a day-grouped list of calendar events for an expandable list. updateCalendarEventsList
 * loads every stored event and adds device calendar events when that setting is on. It then sorts
 * them and files each under a group per calendar day, repeating a multi-day event under every day
 * it reaches. Groups are matched by their midnight date through ExpandListGroup.equals, so addItem
 * merges children into an existing group for the same day. getGroupView and getChildView render
 * headers and events, and getPositionFromDate maps a date to a group index.
 */
package dk.melvania.dme.android.calendar.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.melvania.dme.G;
import dk.melvania.dme.android.calendar.CalendarLocalEvent;
import dk.melvania.dme.calendar.CalendarEvent;
import dk.melvania.dme.calendar.CalendarSearchData;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dmemail.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class CalendarExpandableListAdapter extends BaseExpandableListAdapter
{
	/**
	 * Day groups in the order they are first met while building; each one holds the events shown
	 * under that day.
	 */
	private ArrayList<ExpandListGroup> groups;
	private Context context;

	public CalendarExpandableListAdapter(Context context)
	{
		super();
		this.context = context;
		groups = new ArrayList<ExpandListGroup>();
	}

	public void updateCalendarEventsList()
	{
		// The whole structure is rebuilt from scratch on each call.
		groups.clear();
		
		CalendarSearchData request = new CalendarSearchData();
		// Asks for the full range of long values so that no event is excluded by time.
		request.startTime = Long.MIN_VALUE;
		request.endTime = Long.MAX_VALUE;
		List<CalendarEvent> events = G.instance.getCalendarProvider().load(request);
		
		if(G.instance.getSettings().getCalendar().getLocalCalendarReadEnabled().getValue())
		{
			List<CalendarEvent> localEvents=CalendarLocalEvent.getComGoogleCalendar(context);
			// null when the device calendar may not be read
			if(localEvents != null)
				for(CalendarEvent event:localEvents)
					events.add(event);
		}
		
		// Sorted by CalendarEvent's natural ordering; the grouping below compares each event only
		// with the last group used.
		Collections.sort(events);
		
		// Its description is null, so the first event always opens a new group.
		ExpandListGroup group =new ExpandListGroup();
		for(CalendarEvent ce : events)
		{
			String date = DateUtils.formatDateTime(context, ce.startDateTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
			
			// A new group object is made whenever the formatted date changes. If a group for that
			// day is already in the list, addItem adds to that one instead.
			if(!date.equals(group .description))
			{
				String name = DateUtils.formatDateTime(context, ce.startDateTime, DateUtils.FORMAT_SHOW_WEEKDAY);
				// For today, the weekday name is replaced by the localized today string, and the
				// header gets the today background.
				boolean isToday = DateTimeUtil.sameDay(ce.startDateTime, System.currentTimeMillis());
				
				if(isToday){
					name = context.getString(R.string.qtn_calendar_today);
				}
				
				group = new ExpandListGroup(name , date);
				group.setDate(ce.startDateTime);
				
				group.isToday = isToday;
			}
			
			ExpandListChild child = new ExpandListChild(ce.subject);
			child.set(ce);
			
			addItem(child, group);
			long startTime = ce.startDateTime;
			long endTime = ce.endDateTime;
			
			// Multi-day events are repeated under every following day, up to and including the
			// end's day. For example, an event from 22:00 on the 1st to 00:00 on the 2nd is listed
			// under both the 1st and the 2nd.
			if(endTime>startTime)
			{
				while(!DateTimeUtil.sameDay(startTime, endTime))
				{
					// One calendar day, so days of 23 or 25 hours keep the same local time.
					Calendar next = Calendar.getInstance();
					next.setTimeInMillis(startTime);
					// Steps by one calendar day rather than a fixed number of milliseconds, so
					// days of 23 or 25 hours keep the same local time.
					next.add(Calendar.DAY_OF_MONTH, 1);
					startTime = next.getTimeInMillis();	// Continue with next day
					date = DateUtils.formatDateTime(context, startTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
					if(!date.equals(group .description))
					{
						String name = DateUtils.formatDateTime(context, startTime, DateUtils.FORMAT_SHOW_WEEKDAY);
						boolean isToday = DateTimeUtil.sameDay(startTime, System.currentTimeMillis());
						
						if(isToday){
							name = context.getString(R.string.qtn_calendar_today);
						}
						group = new ExpandListGroup(name , date);
						group.setDate(startTime);
						group.isToday = isToday;
					}
					ExpandListChild childnew = new ExpandListChild(ce.subject);
					childnew.set(ce);
					addItem(childnew, group );
				}
			}
		}
		// Redraws the list once, after all groups are built.
		notifyDataSetChanged();
	}
	
	public void addItem(ExpandListChild item, ExpandListGroup loc) 
	{
		// contains and indexOf use ExpandListGroup.equals, which compares only the midnight date.
		// Two group objects for the same day therefore share one list entry, and the one already
		// in the list keeps the children.
		if (!groups.contains(loc)) 
		{
			groups.add(loc);
		}
		int index = groups.indexOf( loc );
		ArrayList<ExpandListChild> ch = groups.get(index).getItems();
		ch.add(item);
		groups.get(index).setItems(ch);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return groups.get(groupPosition).getItems().get(childPosition);
	}

	@Override
	public long getChildId( int groupPosition, int childPosition )
	{
		return childPosition;
	}
	
	/**
	 * Rebound on every getChildView call, so they always hold the views of the row drawn last.
	 */
	private TextView txtEvent;
	private TextView txtLocation;
	private ImageView alarm;
	private ImageView participants;
	TextView txtPeriod;
	
	

	@Override
	public View getChildView( int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent )
	{
        View v = convertView;
        DateFormat.is24HourFormat(context);
        if(v == null) 
        {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.calendar_month_list_view, parent, false);
        }

        {
        	txtEvent = (TextView) v.findViewById(R.id.txtEvent);
			txtLocation = (TextView) v.findViewById(R.id.txtLocation);
			alarm = (ImageView) v.findViewById(R.id.alarm);
			participants = (ImageView) v.findViewById(R.id.participants);
			txtPeriod = (TextView) v.findViewById(R.id.txtPeriod);

			// The tag lets code that holds the row view get its CalendarEvent.
			CalendarEvent event = (CalendarEvent) groups.get(groupPosition).getItems().get(childPosition).get();
			v.setTag(event);

			// All-day events and anniversaries show the AllDay label instead of a time range.
			if(event.type.isAllDay() || event.type.isAnniverary() )
			{
				Calendar cal=Calendar.getInstance();
				cal.setTimeInMillis(event.startDateTime);
				
				
				int day1=cal.get(Calendar.DAY_OF_MONTH);
				String period=""+day1;

				if(! event.isOneDayDuration())
				{
					cal.setTimeInMillis(event.endDateTime);
					int day2=cal.get(Calendar.DAY_OF_MONTH);
					
					period+="-"+day2;
				}
				txtPeriod.setText(R.string.AllDay);
			}
			else 
			{
				// Timed events show their start and end as labels from CalendarEvent.getTimeLabel.
				String period=(CalendarEvent.getTimeLabel(event.startDateTime) +" - "+ CalendarEvent.getTimeLabel(event.endDateTime));
				txtPeriod.setText(period);
			}
			txtEvent.setText(event.subject);
			txtLocation.setText(event.location);
			// An alarm time of 0 means no alarm, and GONE removes the icon from the layout.
			alarm.setVisibility(event.alarmDateTime!=0 ? View.VISIBLE : View.GONE);
			participants.setVisibility(event.hasParticipants() ? View.VISIBLE : View.GONE);
		}
        return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) 
	{
		return groups.get(groupPosition).getItems().size();
	}

	@Override
	public Object getGroup(int groupPosition) 
	{
		return groups.get(groupPosition);
	}
	@Override
	public int getGroupCount() 
	{
		return groups.size();
	}
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
	{
		View v = convertView;
        ExpandListGroup group =  groups.get(groupPosition);
        if(v == null) 
        {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.calendar_list_group, parent, false);
        }
        TextView txtName = (TextView)v.findViewById(R.id.txtDay);
        // name is the weekday or the today string, and description is the formatted date.
        txtName.setText("" + group.name);
        TextView txtCount = (TextView)v.findViewById(R.id.txtDate);
        txtCount.setText("" + group.description);
        
        v.setBackgroundResource(group.isToday ?
        		R.drawable.top_bar_background : R.drawable.calendar_group_background);
        
        return v;
	}

	@Override
	public boolean hasStableIds() 
	{
		// Ids are positions, which change whenever the groups are rebuilt.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) 
	{
		return true;
	}
	
	public int getPositionFromDate(DateTime date) 
	{
		// Only groups less than Integer.MAX_VALUE ms (about 24.8 days) before the date can be
		// chosen. If none qualify, the result stays 0, or -1 when there are no groups.
		long diff = Integer.MAX_VALUE;
		DateTime dateGroup;
		int pos;
		
		if (getGroupCount() > 0) 
		{
			pos = 0;
		}
		else 
		{
			pos = -1;
		}
				
		for (int index = 0; index < getGroupCount(); index++) 
		{
			ExpandListGroup group = (ExpandListGroup) getGroup(index);
			long dateTime = group.getDate();
			dateGroup = new DateTime(dateTime);
			
			// Picks the closest group at or before the date; later groups are skipped by the sign
			// check. Example: with groups at midnight on the 1st, 5th and 9th, noon on the 6th
			// selects the 5th, 1.5 days away.
			if (Math.abs(date.getMillis() - dateTime) < diff)
			{
				if (date.getMillis() - dateTime >= 0)
				{
					diff = date.getMillis() - dateTime;
					pos = index;
				}
			}
		}
		return pos;
	}
}
