/*
 * Shows a flat list of calendar events, one row per event in the list's order. Each row shows the
 * event's period, subject, location, alarm icon and participants icon. The list comes from a
 * constructor or from setCalendarEventsList.
 */
package dk.melvania.dme.android.calendar.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.melvania.dme.calendar.CalendarEvent;
import dk.melvania.dmemail.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarListAdapter extends BaseAdapter
{
	private Context	context;

	private List<CalendarEvent> calendarEventsList;

	public CalendarListAdapter(Context context)
	{
		this.context = context;

		// Starts empty, so getCount returns 0 until a list is set.
		this.calendarEventsList = new ArrayList<CalendarEvent>();
	}

	public CalendarListAdapter(Context context, List<CalendarEvent> calendarEventsList)
	{
		this.context = context;

		this.calendarEventsList = calendarEventsList;
	}

	@Override
	public int getCount() 
	{
		return calendarEventsList.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return calendarEventsList.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// Uses the event's rowId, so ids follow the stored row rather than the position.
		return calendarEventsList.get(position).rowId;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) 
	{
		ViewHolder holder = null;
		DateFormat.is24HourFormat(context);
		
		// Child views are looked up once per inflated row and kept in the tag, so recycled rows
		// skip findViewById.
		if(view == null)
		{
			LayoutInflater mInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = mInflater.inflate(R.layout.calendar_month_list_view, parent, false);
			holder = new ViewHolder();
			holder.txtEvent = (TextView) view.findViewById(R.id.txtEvent);
			holder.txtLocation = (TextView) view.findViewById(R.id.txtLocation);
			holder.alarm = (ImageView) view.findViewById(R.id.alarm);
			holder.participants = (ImageView) view.findViewById(R.id.participants);
			holder.txtPeriod = (TextView) view.findViewById(R.id.txtPeriod);
			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}

		CalendarEvent event = calendarEventsList.get(position);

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
			holder.txtPeriod.setText(R.string.AllDay);
		}
		else 
		{
			// Timed events show their start and end, each formatted by CalendarEvent.getTimeLabel.
			String period=(CalendarEvent.getTimeLabel(event.startDateTime) +" - "+ CalendarEvent.getTimeLabel(event.endDateTime));
			holder.txtPeriod.setText(period);
		}

		holder.txtEvent.setText(event.subject);

		holder.txtLocation.setText(event.location);

		// An alarm time of 0 means no alarm, and GONE removes the icon from the layout.
		holder.alarm.setVisibility(event.alarmDateTime!=0 ? View.VISIBLE : View.GONE);
		holder.participants.setVisibility(event.hasParticipants() ? View.VISIBLE : View.GONE);
		return view;
	}


	

	public void setCalendarEventsList(List<CalendarEvent> calendarEventsList) 
	{
		// Keeps the given list itself and does not call notifyDataSetChanged.
		this.calendarEventsList = calendarEventsList;
	}

	private static class ViewHolder
	{
		TextView txtEvent;
		TextView txtLocation;
		ImageView alarm;
		ImageView participants;
		TextView txtPeriod;
	}
}
