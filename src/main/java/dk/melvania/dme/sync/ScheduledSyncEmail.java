package dk.melvania.dme.sync;

import dk.melvania.dme.G;
import dk.melvania.dme.cmd.DmeCommand;
import dk.melvania.dme.cmd.DmeCommandSyncEmail;
import dk.melvania.dme.settings.EmailSettings;

/**
 * The email pull: fetches mail every interval in the window of the email pull settings
 * (profile.email_pull_*), when the mail sync is allowed.
 */
public class ScheduledSyncEmail extends ScheduledSync {

	private EmailSettings getEmailSettings() {
		return G.instance.getSettings().getEmail();
	}

	@Override
	protected String getAction() {
		return "dk.melvania.dme.sync.SCHEDULED_SYNC_EMAIL";
	}

	@Override
	protected boolean isEnabled() {
		return getEmailSettings().getPullEnabled().getValue() && G.instance.getLicense().emailSyncAllowed();
	}

	@Override
	protected int getIntervalMinutes() {
		return getEmailSettings().getPullInterval().getValue();
	}

	@Override
	protected String getStartTime() {
		return getEmailSettings().getPullStart().getValue();
	}

	@Override
	protected String getEndTime() {
		return getEmailSettings().getPullEnd().getValue();
	}

	@Override
	protected boolean runOnWeekends() {
		return getEmailSettings().getPullOnWeekends().getValue();
	}

	@Override
	protected DmeCommand createCommand() {
		return new DmeCommandSyncEmail(false, false, false);
	}
}
