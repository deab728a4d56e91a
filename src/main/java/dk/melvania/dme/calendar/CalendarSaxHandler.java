/*
 * Binds the generic SAX handler to calendar events, each instance filling its own new
 * CalendarCollection.
 */
package dk.melvania.dme.calendar;

import dk.melvania.dme.data.DmeSaxHandler;

public class CalendarSaxHandler extends DmeSaxHandler<CalendarEvent,CalendarCollection>
{
	public CalendarSaxHandler()
	{
		super(new CalendarCollection());
	}

}
