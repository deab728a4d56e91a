/*
 * Orders events by ascending alarm time. The long difference is reduced to -1, 0 or 1 by signum
 * before the int cast, so large gaps are not cut short.
 */
package dk.melvania.dme.calendar;

import java.util.Comparator;

public class CalendarAlarmComparator implements Comparator<CalendarEvent> 
{
  
  @Override
  public int compare(CalendarEvent item1, CalendarEvent item2) 
  {
    if (item1.alarmDateTime == item2.alarmDateTime)
      return 0;
    else
      return (int) Math.signum(item1.alarmDateTime - item2.alarmDateTime);
  }
  
}
