/*
 * Calendar version of the generic sync service, supplying its provider, collection, settings, SAX
 * handler, command and endpoint. After each item batch it updates the history, clears the
 * provider's status-update flag and may rebuild the device calendar in the background.
 */
package dk.melvania.dme.calendar;

import android.content.Intent;

import dk.melvania.dme.G;
import dk.melvania.dme.android.calendar.CalendarLocalEvent;
import dk.melvania.dme.android.calendar.DmeCalendarActivity;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.cmd.DmeCommand;
import dk.melvania.dme.cmd.DmeCommandSyncCalendar;
import dk.melvania.dme.data.Function;
import dk.melvania.dme.sync.SyncServiceBase;
import dk.melvania.dmemail.R;

public class CalendarSync extends SyncServiceBase<CalendarEvent, CalendarCollection, CalendarSyncSettings, CalendarSearchData, CalendarSaxHandler, CalendarProvider>
{

	@Override
	protected boolean getSyncInit() {
		return G.instance.getSettings().getMain().getSyncInitCalendar().getValue();
	}

	@Override
	protected CalendarProvider getProvider()
	{
		return G.instance.getCalendarProvider();
	}

	@Override
	protected CalendarCollection createCollection()
	{
		return new CalendarCollection();
	}

	/**
	 * Persists the flag with save() so later runs of getSyncInit read true.
	 */
	@Override
	protected void setSyncInit()
	{

		G.instance.getSettings().getMain().getSyncInitCalendar().setValue(true);
		G.instance.getSettings().getMain().save();
	}

	/**
	 * Public static flag set true around super.sync so other code can see a calendar sync in
	 * progress.
	 */
	public static boolean running_sync = false;

	@Override
	public void sync(final Function function)
	{
		running_sync = true;
		super.sync(function);
		running_sync = false;
	}

	@Override
	protected void notifyChanged()
	{

		// Alarms are rescheduled first; if the calendar screen is showing, a new instance of its
		// own activity class is started to redisplay fresh data.
		G.instance.getCalendarAlarmsManager().updateAlarm();

		if (GApp.instance.getCurrentActivity() instanceof DmeCalendarActivity)
		{
			GApp.instance.getCurrentActivity().startActivity(new Intent(GApp.instance.getCurrentActivity(), GApp.instance.getCurrentActivity().getClass()));
		}
	}

	@Override
	protected CalendarSyncSettings createSyncSettings()
	{
		return new CalendarSyncSettings();
	}

	@Override
	protected CalendarSaxHandler createSaxHandler()
	{
		return new CalendarSaxHandler();
	}

	@Override
	protected void handleResponse_Items(final CalendarCollection items)
	{
		// Base handling runs first. The history cutoff is now minus 300 days: 1000L * 60 * 60 * 24
		// * 300 = 25,920,000,000 ms, which needs the long literal because it exceeds the int
		// range.
		super.handleResponse_Items(items);
		// Only the newly created/updated calendars are added to the history
		G.instance.getEmailHistoryProvider().addAndSaveCalendar(items.getCreatedUpdated(), System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 300), false);

		G.instance.getCalendarProvider().SetStatusUpdate(false);

		boolean local_sync = G.instance.getSettings().getCalendar().getSecurityMode().getValue() == 0 && G.instance.getSettings().getCalendar().getLocalCalendarWriteEnabled().getValue();

		if (local_sync)
		{
			Thread thread_calendar_local = new Thread(new Runnable() {
				@Override
				public void run() {

					// The two calls run in this order on one thread, off the sync thread; it is
					// not joined, so handleResponse_Items may return before they finish.
					CalendarLocalEvent.deleteDeviceCalendar(GApp.instance.getApplicationContext());
					CalendarLocalEvent.setDeviceCalendar(GApp.instance.getApplicationContext());

				}
			});

			thread_calendar_local.start();

		}
	}

	@Override
	protected String getSyncStatus(boolean forced, boolean initialSync)
	{
		// Forced runs, and initial runs before the init flag is saved, show the import text; all
		// others show the sync text.
		if (forced)
			return GApp.instance.getString(R.string.qtn_G_LOGTXT_IMPORT_CALENDAR);
		else if (initialSync && !forced && !G.instance.getSettings().getMain().getSyncInitCalendar().getValue())
			return GApp.instance.getString(R.string.qtn_G_LOGTXT_IMPORT_CALENDAR);

		return GApp.instance.getString(R.string.qtn_G_LOGTXT_SYNC_CALENDAR);
	}

	@Override
	protected DmeCommand createCommand()
	{
		return new DmeCommandSyncCalendar();
	}

	@Override
	protected String getUrlSufix()
	{
		return "/pim";
	}

	@Override
	protected String getSchema()
	{
		return "pim_sync";
	}


}
