/*
 * Wraps the event being viewed or edited and publishes the newest instance in a static field. Edit
 * modes 2027 and 2011 keep the event passed in, 2012 starts a new draft, and any other mode leaves
 * item null. load fetches an event by id from the calendar provider and marks any event it finds
 * as loaded from storage.
 */
package dk.melvania.dme.calendar;

import dk.melvania.dme.G;

public class CalendarEventController
{

  public CalendarEvent item;
  
  public static CalendarEventController instance;
  
  public CalendarEventController(CalendarEvent item, int editMode)
  {
    switch (editMode)
    {
    case 2027:
    case 2011:
      this.item = item;
      break;
      
    case 2012:
      this.item = new CalendarEvent();
      this.item.syncState.setDraft();
      break;
    }
    instance = this;
  }
  
  public static CalendarEvent load(String calendarId)
  {
    CalendarEvent item = G.instance.getCalendarProvider().loadById(calendarId);
    if (item != null)
    {
      item.loadedFromStorage = true;
    }
    return item;
  }
  
}
