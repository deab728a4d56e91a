/*
 * A collection of calendar events under the tag name "calendar", which creates each new item as an
 * empty CalendarEvent.
 */
package dk.melvania.dme.calendar;

import dk.melvania.dme.data.DmeItemCollection;

public class CalendarCollection extends DmeItemCollection<CalendarEvent>
{
  
  public CalendarCollection()
  {
    tagName = "calendar";
  }
  
  @Override
  public CalendarEvent createItem()
  {
    return new CalendarEvent();
  }

}
