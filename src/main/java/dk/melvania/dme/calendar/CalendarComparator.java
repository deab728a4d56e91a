/*
 * Orders events by ascending start time, reducing the long difference to -1, 0 or 1 before the int
 * cast.
 */
package dk.melvania.dme.calendar;

import java.util.Comparator;

public class CalendarComparator implements Comparator<CalendarEvent> 
{
  
  @Override
  public int compare(CalendarEvent item1, CalendarEvent item2) 
  {
    if (item1.startDateTime == item2.startDateTime)
      return 0;
    else
      return (int) Math.signum(item1.startDateTime - item2.startDateTime);
  }
  
}
