/*
 * Feeds a month grid of 42 cells, six weeks of seven days starting on Monday, for the month whose
 * first day is held in localDate. For each position, getView derives the date and shows its day
 * number. It greys days outside the month and highlights the selected date, or else today. It also
 * shows a marker when any event in the list touches that day. The month, the event list and the
 * selected date are set from outside, and none of the setters calls notifyDataSetChanged.
 */
package dk.melvania.dme.android.calendar.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.melvania.dme.calendar.CalendarEvent;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dmemail.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.LocalDate;

public class CalendarCellAdapter extends BaseAdapter
{
	private Context	context;
	private List<CalendarEvent> list;
	/**
	 * First day of the shown month; every cell's date is an offset from it.
	 */
	private LocalDate localDate;

	/**
	 * Date drawn with the selected style; it starts as the moment the adapter is built.
	 */
	private DateTime selectedDate;

	/**
	 * Captured once per adapter, so the today style stays on the day the adapter was created.
	 */
	private LocalDate dateToday;

	public CalendarCellAdapter(Context context)
	{
		this.selectedDate = new DateTime();
		this.dateToday = new LocalDate();
		this.context = context;
		this.list = new ArrayList<>();
		this.localDate = new LocalDate().dayOfMonth().withMinimumValue();
	}

	public CalendarCellAdapter(Context context, int month, int year)
	{
		this.selectedDate = new DateTime();
		this.dateToday = new LocalDate();
		this.context = context;
		this.list = new ArrayList<>();
		this.localDate = new LocalDate(year, month, 1);
	}

	public CalendarCellAdapter(Context context, Calendar date)
	{
		this.selectedDate = new DateTime();
		this.dateToday = new LocalDate();
		this.context = context;
		this.list = new ArrayList<>();
		this.localDate = new LocalDate(date);
	}

	public CalendarCellAdapter(Context context, LocalDate date)
	{
		this.selectedDate = new DateTime();
		this.dateToday = new LocalDate();
		this.context = context;
		this.list = new ArrayList<>();
		this.localDate = date.dayOfMonth().withMinimumValue();
	}

	@Override
	public int getCount()
	{
		// Six rows of seven days is enough for any month, wherever its first day falls.
		return 42;
	}

	@Override
	public Object getItem( int position )
	{
		// Same offset as correctMonthDay in getView, so the item matches the date drawn in that
		// cell.
		LocalDate localInPosition = getLocalDateInPosition(position - (localDate.getDayOfWeek() - 1) + 1, localDate);
		return localInPosition;
	}

	@Override
	public long getItemId( int position )
	{
		return position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView( int position, View view, ViewGroup parent )
	{
		ViewHolder holder = null;

		if(view == null)
		{
			LayoutInflater mInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = mInflater.inflate(R.layout.calendar_month_grid_cell, parent, false);
			holder = new ViewHolder();
			holder.numEventsPerDay = (TextView) view.findViewById(R.id.num_events_per_day);
			holder.imgEventsMark = (ImageView) view.findViewById(R.id.exist_event);
			holder.gridcell = view.findViewById(R.id.grid_layout);
			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}

		boolean existEvent = false;
		// Joda weekdays run from Monday=1 to Sunday=7, so column 0 is Monday. For a month starting
		// on Wednesday (3), position 0 gives -1, position 1 gives 0 and position 2 gives 1, the
		// 1st.
		int correctMonthDay = (position + 1) - (localDate.getDayOfWeek() - 1);
		LocalDate dateInPosition = getLocalDateInPosition(correctMonthDay, localDate);

		holder.numEventsPerDay.setText(String.valueOf(dateInPosition.getDayOfMonth()));
		// Rows are recycled, so the marker is hidden again here and the background and typeface
		// are reset below before styling.
		holder.imgEventsMark.setVisibility(View.INVISIBLE);

		/*
		 * Evaluate if the interval for each eventDate starts after or before
		 * the interval of the cell.
		 */
		Interval intervalCell = new Interval(dateInPosition.toDateTimeAtStartOfDay(), dateInPosition.toDateTimeAtStartOfDay()
				.millisOfDay().withMaximumValue());

		for (CalendarEvent calendarEvent : list)
		{
			boolean withinDay = false;
			try
			{
				long endTime = calendarEvent.endDateTime;
				String timeEnd = DateTimeUtil.getFriendlyTime(endTime);
				// An event ending exactly at midnight is cut back by one minute so it does not
				// mark the following day. If that would put the end before the start, the original
				// end is kept.
				if(timeEnd.equals("00:00")) // midnight
				{
					endTime -= 60000;
					if(calendarEvent.startDateTime > endTime)
						endTime = calendarEvent.endDateTime;
				}
				// Joda throws IllegalArgumentException when the end is before the start; the catch
				// below skips such events.
				Interval intervalEvent = new Interval(calendarEvent.startDateTime, endTime);

				// abuts also counts an event whose interval only touches the cell's start or end
				// without sharing an instant.
				withinDay = intervalCell.contains(intervalEvent) || intervalCell.overlaps(intervalEvent)
						|| intervalCell.abuts(intervalEvent);
			} catch (IllegalArgumentException e)
			{
				// An invalid event interval is skipped
				continue;
			}
			if(withinDay)
			{
				existEvent = true;
				// One matching event is enough, since the marker shows only whether events exist,
				// not how many.
				break;
			}

		}

		holder.gridcell.setBackgroundColor(Color.WHITE);
		holder.numEventsPerDay.setTypeface(Typeface.DEFAULT);

		// Days before the 1st or after the month's last day get the muted colour.
		if(correctMonthDay <= 0 || correctMonthDay > localDate.dayOfMonth().withMaximumValue().getDayOfMonth())
		{ // Set day out of month.
			holder.numEventsPerDay.setTextColor(context.getResources().getColor(R.color.accessibility_time_picker_milli));
		}
		else
		{
			holder.numEventsPerDay.setTextColor(Color.BLACK);
		}

		// When the selected date is also today, the selected style wins because this check runs
		// first.
		if(dateInPosition.equals(selectedDate.toLocalDate()))
		{
			holder.numEventsPerDay.setTextColor(Color.WHITE);
			holder.numEventsPerDay.setTypeface(Typeface.DEFAULT_BOLD);
			holder.gridcell.setBackgroundResource(R.drawable.calendar_cell_selected);
		}
		else if(dateInPosition.equals(dateToday))
		{
			holder.numEventsPerDay.setTextColor(Color.WHITE);
			holder.numEventsPerDay.setTypeface(Typeface.DEFAULT_BOLD);
			holder.gridcell.setBackgroundResource(R.drawable.calendar_cell_date_today);
		}

		if(existEvent)
			holder.imgEventsMark.setVisibility(View.VISIBLE);

		return view;
	}

	/**
	 * Update adapter with the correct month and year.
	 */
	public void setMonth( LocalDate date )
	{
		localDate = date.dayOfMonth().withMinimumValue();
	}

	public void setMonth( int month, int year )
	{
		localDate = new LocalDate(year, month, 1);
	}

	public void setCalendarEventsList( List<CalendarEvent> calendarEventsList )
	{
		// Keeps the caller's list itself, so changes to it show on the next getView.
		this.list = calendarEventsList;
	}

	/**
	 * Gets the LocalDate from the position relative to the current localDate.
	 */
	private LocalDate getLocalDateInPosition( int i, LocalDate dt )
	{

		// i counts days from the 1st, where 1 is the 1st itself and 0 the day before: 0 maps to
		// minus one day, -1 to minus two, and 5 to plus four.
		if(i <= 0)
		{
			return dt.minusDays(Math.abs(i) + 1);
		}
		else
		{
			return dt.plusDays(Math.abs(i) - 1);
		}
	}

	public DateTime getSelectedDate()
	{
		return selectedDate;
	}

	public void setSelectedDate( DateTime selectedDate )
	{
		this.selectedDate = selectedDate;
	}

	private static class ViewHolder
	{
		TextView numEventsPerDay;

		ImageView imgEventsMark;

		View gridcell;
	}
}
