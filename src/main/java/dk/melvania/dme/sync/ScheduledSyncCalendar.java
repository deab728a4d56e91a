package dk.melvania.dme.sync;

import dk.melvania.dme.G;
import dk.melvania.dme.cmd.DmeCommand;
import dk.melvania.dme.cmd.DmeCommandSyncCalendar;

/**
 * Syncs the calendar on the general schedule (profile.sched_sync_*), when the calendar sync is
 * allowed.
 */
public class ScheduledSyncCalendar extends ScheduledSync {

	@Override
	protected String getAction() {
		return "dk.melvania.dme.sync.SCHEDULED_SYNC_CALENDAR";
	}

	@Override
	protected boolean isEnabled() {
		return super.isEnabled() && G.instance.getLicense().calendarSyncAllowed();
	}

	@Override
	protected DmeCommand createCommand() {
		DmeCommandSyncCalendar command = new DmeCommandSyncCalendar(false, false, false);
		command.function.schedule = true;
		return command;
	}
}
