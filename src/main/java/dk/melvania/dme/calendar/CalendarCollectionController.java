/*
 * Keeps a selected date and a day, week or month view, turns them into a start/end range in a
 * search object, and loads event headers for that range from the calendar provider. The date, view
 * and search object are static, so every instance shares them. The first constructor creates the
 * search object, and later instances reuse the last range. loadDay, loadWeek and loadMonth only
 * compute the range; items changes only when load runs, from the constructor, loadAll,
 * nextSelection or previousSelection. goToday and goToDate set the date and range through loadDay
 * only.
 */
package dk.melvania.dme.calendar;

import android.text.format.DateUtils;

import dk.melvania.dme.G;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarCollectionController
{

  /**
   * Shared by all instances and null until the first constructor runs.
   */
  private static CalendarSearchData searchData;
  
  public static final int FILTER_DAY = 0;
  public static final int FILTER_WEEK = 1;
  public static final int FILTER_MONTH = 2;
  /**
   * Chooses which range nextSelection and previousSelection recompute and which format getHeader
   * uses.
   */
  public static int searchFilter = FILTER_DAY; 
  
  public static Calendar calendar = Calendar.getInstance();
  public List<CalendarEvent> items = new ArrayList<CalendarEvent>();
  
  public CalendarCollectionController()
  {
    // Runs only the first time, so the initial range is the day of the shared calendar.
    if (searchData == null)
    {
      searchData = new CalendarSearchData();
      loadDay();
    }
    
    load();
  }
  
  public void loadDay()
  {
    Calendar startTime = Calendar.getInstance();
    // Copied so that the shared calendar keeps its own time of day.
    startTime.setTimeInMillis(calendar.getTimeInMillis());
    // Hour, minute, second and millisecond are reset, so the range covers the whole day.
    startTime.set(Calendar.HOUR_OF_DAY, 0);
    startTime.set(Calendar.MINUTE, 0);
    startTime.set(Calendar.SECOND, 0);
    startTime.set(Calendar.MILLISECOND, 0);
    
    Calendar endTime = Calendar.getInstance();
    // The end is 23:59:59.999 of the same day, so the range includes the whole last millisecond.
    endTime.setTimeInMillis(calendar.getTimeInMillis());
    endTime.set(Calendar.HOUR_OF_DAY, 23);
    endTime.set(Calendar.MINUTE, 59);
    endTime.set(Calendar.SECOND, 59);
    endTime.set(Calendar.MILLISECOND, 999);
    
    searchData.startTime = startTime.getTimeInMillis();
    searchData.endTime = endTime.getTimeInMillis();
    
    searchFilter = FILTER_DAY;
  }
  
  public void loadWeek()
  {
    Calendar startTime = Calendar.getInstance();
    startTime.setTimeInMillis(calendar.getTimeInMillis());
    startTime.setFirstDayOfWeek(Calendar.MONDAY);
    // Days back to the week's first day, taken from the shared calendar's first day of week, not
    // from the MONDAY set on startTime. Example: first day Monday (2) and date Wednesday (4) give
    // (4+7-2)%7 = 2, so -2 lands on Monday; first day Sunday (1) gives -3.
    int startDay = -((calendar.get(Calendar.DAY_OF_WEEK) + 7 - calendar.getFirstDayOfWeek()) % 7); 
    startTime.add(Calendar.DAY_OF_YEAR, startDay);
    // Only hour and minute are reset here, so seconds and milliseconds carry over from the shared
    // calendar.
    startTime.set(Calendar.HOUR_OF_DAY, 0);
    startTime.set(Calendar.MINUTE, 0);
    
    Calendar endTime = Calendar.getInstance();
    endTime.setTimeInMillis(calendar.getTimeInMillis());
    endTime.setFirstDayOfWeek(Calendar.MONDAY);
    endTime.add(Calendar.DAY_OF_YEAR, startDay);
    // The end is the start day plus 6, giving seven days in all.
    endTime.add(Calendar.DAY_OF_YEAR, 6);
    endTime.set(Calendar.HOUR_OF_DAY, 23);
    endTime.set(Calendar.MINUTE, 59);
    
    searchData.startTime = startTime.getTimeInMillis();
    searchData.endTime = endTime.getTimeInMillis();
    
    searchFilter = FILTER_WEEK;
  }
  
  public void loadMonth()
  {
    Calendar startTime = Calendar.getInstance();
    startTime.setTimeInMillis(calendar.getTimeInMillis());
    // The range runs from the start of the first day to the end of the last day.
    startTime.set(Calendar.DAY_OF_MONTH, 1);
    startTime.set(Calendar.HOUR_OF_DAY, 0);
    startTime.set(Calendar.MINUTE, 0);
    startTime.set(Calendar.SECOND, 0);
    startTime.set(Calendar.MILLISECOND, 0);
    
    Calendar endTime = Calendar.getInstance();
    endTime.setTimeInMillis(calendar.getTimeInMillis());
    // getActualMaximum gives the month's real length, for example 29 for February in a leap year.
    endTime.set(Calendar.DAY_OF_MONTH, endTime.getActualMaximum(Calendar.DAY_OF_MONTH));
    endTime.set(Calendar.HOUR_OF_DAY, 23);
    endTime.set(Calendar.MINUTE, 59);
    endTime.set(Calendar.SECOND, 59);
    endTime.set(Calendar.MILLISECOND, 999);
    
    searchData.startTime = startTime.getTimeInMillis();
    searchData.endTime = endTime.getTimeInMillis();
    
    searchFilter = FILTER_MONTH;
  }
  
  public void loadAll()
  {
    // Only the start moves to epoch 0; the end keeps its last value, so this loads everything up
    // to the current range end.
    searchData.startTime = 0;
    
    load();
  }
  
  private void load()
  {
    // Replaces the whole list with the provider's result for the current search object.
    items = G.instance.getCalendarProvider().loadHeaders(searchData);
  }
  
  public void goToday()
  {
    // A fresh instance replaces the shared calendar, resetting it to the current time.
    calendar = Calendar.getInstance();
    loadDay();
  }
  
  public void goToDate(long time)
  {
    calendar.setTimeInMillis(time);
    loadDay();
  }
  
  public int getCount()
  {
    return items.size(); 
  }
  
  public CalendarEvent getItem(int index)
  {
    return items.get(index);
  }
  
  public String getHeader()
  {
    Calendar dataCalendar = Calendar.getInstance();
    dataCalendar.setTimeInMillis(calendar.getTimeInMillis());
    switch (searchFilter) {
    case FILTER_DAY: return DateUtils.getDayOfWeekString(dataCalendar.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_MEDIUM) + " " + DateUtils.getMonthString(dataCalendar.get(Calendar.MONTH), DateUtils.LENGTH_LONG) + " " + dataCalendar.get(Calendar.DAY_OF_MONTH) + " " + dataCalendar.get(Calendar.YEAR);
      
    case FILTER_WEEK: 
      // The same offset as in loadWeek, so the header shows the week number and the date of the
      // week's first day.
      int currentDay = -((calendar.get(Calendar.DAY_OF_WEEK) + 7 - calendar.getFirstDayOfWeek()) % 7); 
      dataCalendar.add(Calendar.DAY_OF_YEAR, currentDay);
      return "W " + dataCalendar.get(Calendar.WEEK_OF_YEAR) + "   " + dataCalendar.get(Calendar.DAY_OF_MONTH) + " " + DateUtils.getMonthString(dataCalendar.get(Calendar.MONTH), DateUtils.LENGTH_LONG) + " " + dataCalendar.get(Calendar.YEAR);
    
    case FILTER_MONTH: return DateUtils.getMonthString(dataCalendar.get(Calendar.MONTH), DateUtils.LENGTH_LONG) + " " + dataCalendar.get(Calendar.YEAR);
    }
    
    return "";
  }

  public void nextSelection()
  {
    switch (searchFilter) {
    case FILTER_DAY:
      calendar.setTimeInMillis(calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS);
      loadDay();
      break;
    
    case FILTER_WEEK:
      calendar.setTimeInMillis(calendar.getTimeInMillis() + (DateUtils.DAY_IN_MILLIS * 7));
      loadWeek();
      break;
    
    case FILTER_MONTH:
      // Months are 0-based, so 11 is December, which wraps to January of the next year.
      if (calendar.get(Calendar.MONTH) != 11) // month is not 'December' 
      {
        calendar.add(Calendar.MONTH, 1);
      }
      else
      {
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
      }
      loadMonth();
      break;
    }
    
    // Reloads after the date and range have both moved.
    load();
  }

  /**
   * Moves the date, recomputes the range and, like nextSelection, reloads
   * items.
   */
  public void previousSelection()
  {
    switch (searchFilter) {
    case FILTER_DAY:
      calendar.setTimeInMillis(calendar.getTimeInMillis() - DateUtils.DAY_IN_MILLIS);
      loadDay();
      break;
    
    case FILTER_WEEK:
      calendar.setTimeInMillis(calendar.getTimeInMillis() - (DateUtils.DAY_IN_MILLIS * 7));
      loadWeek();
      break;
    
    case FILTER_MONTH:
      // Month 0 is January, which wraps to December of the previous year.
      if (calendar.get(Calendar.MONTH) != 0) // month is not 'January' 
      {
        calendar.add(Calendar.MONTH, -1);
      }
      else
      {
        calendar.set(Calendar.MONTH, 11); // 'December'
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1);
      }
      loadMonth();
      break;
    }
    
    load();
  }
  
  /**
   * Gives the default start time for a new event: the next whole hour of the current time. In day
   * view it lands on the selected day; otherwise it is today. Example: at 14:35 with day view on
   * another date, the hour field 2 PM becomes 3, giving 15:00 on that date. Milliseconds are not
   * reset.
   */
  public static long getNextComposedEventTime()
  {
    Calendar nextCal = Calendar.getInstance();
    if (searchFilter == FILTER_DAY)
    {
      nextCal.setFirstDayOfWeek(Calendar.MONDAY);
      nextCal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
      nextCal.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR));
    }
    nextCal.set(Calendar.HOUR, Calendar.getInstance().get(Calendar.HOUR) + 1);
    nextCal.set(Calendar.MINUTE, 0);
    nextCal.set(Calendar.SECOND, 0);
    return nextCal.getTimeInMillis();
  }
  
}
