/*
 * Search criteria for calendar loads: a start/end window and an alarm window in milliseconds;
 * filterByMonth fills the first for one whole month in the default time zone.
 */
package dk.melvania.dme.calendar;

import dk.melvania.dme.email.SearchData;

import java.util.Calendar;

public class CalendarSearchData extends SearchData
{

	public long startTime;
	public long endTime;
	public long alarmStartTime;
	public long alarmEndTime;
	
	public CalendarSearchData()
	{


	}

	public void filterByDay(int year, int month)
	{
	}
	
	public void filterByWeek(int year, int month)
	{


	}
	
	public void filterByMonth(int year, int month)
	{

		
		Calendar calendarStart = Calendar.getInstance();
		// Starting from epoch zero keeps the current clock's seconds and milliseconds out of the
		// result.
		calendarStart.setTimeInMillis(0);
		calendarStart.set(Calendar.DAY_OF_MONTH, 1);
		calendarStart.set(Calendar.YEAR, year);
		// month counts from 1 here.
		calendarStart.set(Calendar.MONTH, month - 1);
		calendarStart.set(Calendar.HOUR_OF_DAY, 0);
		calendarStart.set(Calendar.MINUTE, 0);
		startTime = calendarStart.getTimeInMillis();

		Calendar calendarEnd = Calendar.getInstance();
		calendarEnd.setTimeInMillis(0);
		calendarEnd.set(Calendar.DAY_OF_MONTH, 1);
		calendarEnd.set(Calendar.YEAR, year);
		calendarEnd.set(Calendar.MONTH, month - 1);
		calendarEnd.set(Calendar.HOUR_OF_DAY, 23);
		calendarEnd.set(Calendar.MINUTE, 59);
		// Taken after year and month are set: month 2 in a leap year gives 29, so endTime is that
		// day at 23:59 local time.
		int lastDay=calendarEnd.getActualMaximum(Calendar.DAY_OF_MONTH);
		calendarEnd.set(Calendar.DATE, lastDay);

		endTime = calendarEnd.getTimeInMillis();



	}

}
