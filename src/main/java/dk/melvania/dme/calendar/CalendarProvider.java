/*
 * Calendar data source on the generic item provider: loads headers for a search, one event by id
 * and alarm events for a window, and keeps a status-update flag.
 */
package dk.melvania.dme.calendar;

import dk.melvania.dme.data.DmeItemProvider;

import java.util.List;

public interface CalendarProvider extends DmeItemProvider<CalendarEvent,CalendarSearchData>
{
	abstract List<CalendarEvent> loadHeaders(CalendarSearchData searchData);

	public boolean GetStatusUpdate();

	/**
	 * CalendarSync clears this after handling each synced batch.
	 */
	public void SetStatusUpdate(boolean status_update);

	CalendarEvent loadById(String id);
	
	
	/**
	 * @return list<CalendarEvent>
	 */
	List<CalendarEvent> loadAlarms(long currentTimeMs, long millisecondsInFuture);
}
