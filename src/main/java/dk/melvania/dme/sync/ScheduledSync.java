package dk.melvania.dme.sync;

import dk.melvania.dme.G;
import dk.melvania.dme.cmd.DmeCommand;
import dk.melvania.dme.cmd.DmeCommandSysInfo;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dme.settings.ScheduledSyncSettings;
import dk.melvania.dme.util.StringUtil;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Repeats a sync every interval while the schedule is enabled, only between the start and end
 * time of the day and, unless allowed, not on weekends. start() (re)plans the next run from the
 * settings; each run queues the command and plans the next one.
 * <p>
 * This class runs the general schedule (profile.sched_sync_*), which fetches the server profile
 * (system info); ScheduledSyncEmail and ScheduledSyncCalendar run the mail and calendar syncs.
 */
public class ScheduledSync {
	private static final Logger logger = Logger.getLogger(ScheduledSync.class.getSimpleName());

	private static final long MINUTE = 60L * 1000L;

	protected String getAction() {
		return "dk.melvania.dme.sync.SCHEDULED_SYNC";
	}

	protected ScheduledSyncSettings getSettings() {
		return G.instance.getSettings().getScheduledSync();
	}

	protected boolean isEnabled() {
		return getSettings().getSyncEnabled().getValue();
	}

	protected int getIntervalMinutes() {
		return getSettings().getRepeatEveryMin().getValue();
	}

	/** Start of the daily window as "HHmmss." */
	protected String getStartTime() {
		return getSettings().getStartTime().getValue();
	}

	/** End of the daily window as "HHmmss." */
	protected String getEndTime() {
		return getSettings().getEndTime().getValue();
	}

	protected boolean runOnWeekends() {
		return getSettings().getScheduledSyncOnWeekends().getValue();
	}

	/**
	 * @return the command a run queues
	 */
	protected DmeCommand createCommand() {
		DmeCommandSysInfo command = new DmeCommandSysInfo();
		command.function.schedule = true;
		return command;
	}

	/**
	 * Plans the next run from the settings, replacing a planned one. Nothing is planned when the
	 * schedule is disabled or has no interval.
	 */
	public synchronized void start() {
		G.instance.getDeviceTimer().cancel(getAction());
		if (!isEnabled() || getIntervalMinutes() <= 0) {
			logger.log(Level.INFO, getClass().getSimpleName() + " is disabled");
			return;
		}

		long now = System.currentTimeMillis();
		long next = getNextRunTime(now);
		G.instance.getDeviceTimer().schedule(getAction(), new Runnable() {
			public void run() {
				runScheduled();
			}
		}, next - now);
		logger.log(Level.INFO, getClass().getSimpleName() + " planned in " + ((next - now) / MINUTE) + " min");
	}

	private void runScheduled() {
		try {
			if (isEnabled() && isInWindow(System.currentTimeMillis())) {
				DmeLogger.userlogTime(getClass().getSimpleName() + " run");
				G.instance.getCommandHandler().addCommand(createCommand());
			}
		} finally {
			start();
		}
	}

	/**
	 * @return the first time, one interval from now, that lies in the daily window on an allowed
	 * day
	 */
	protected long getNextRunTime(long now) {
		long next = now + getIntervalMinutes() * MINUTE;
		if (isInWindow(next)) return next;

		// Move to the start of the next allowed window
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(next);
		int startSeconds = parseSecondsOfDay(getStartTime(), 0);
		if (secondsOfDay(cal) >= startSeconds) cal.add(Calendar.DAY_OF_YEAR, 1);
		cal.set(Calendar.HOUR_OF_DAY, startSeconds / 3600);
		cal.set(Calendar.MINUTE, (startSeconds / 60) % 60);
		cal.set(Calendar.SECOND, startSeconds % 60);
		cal.set(Calendar.MILLISECOND, 0);
		for (int i = 0; i < 7 && !isAllowedDay(cal); i++) cal.add(Calendar.DAY_OF_YEAR, 1);
		return cal.getTimeInMillis();
	}

	protected boolean isInWindow(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		if (!isAllowedDay(cal)) return false;
		int start = parseSecondsOfDay(getStartTime(), 0);
		int end = parseSecondsOfDay(getEndTime(), 24 * 3600);
		int seconds = secondsOfDay(cal);
		if (start <= end) return seconds >= start && seconds <= end;
		// a window over midnight, e.g. 22:00 - 06:00
		return seconds >= start || seconds <= end;
	}

	private boolean isAllowedDay(Calendar cal) {
		int day = cal.get(Calendar.DAY_OF_WEEK);
		return runOnWeekends() || (day != Calendar.SATURDAY && day != Calendar.SUNDAY);
	}

	private static int secondsOfDay(Calendar cal) {
		return cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
	}

	/**
	 * Reads "HHmmss." (e.g. "080000.") as seconds of the day.
	 */
	protected static int parseSecondsOfDay(String time, int defaultValue) {
		if (StringUtil.isNullOrEmpty(time)) return defaultValue;
		String digits = time.replaceAll("[^0-9]", "");
		if (digits.length() < 4) return defaultValue;
		while (digits.length() < 6) digits += "0";
		int h = Integer.parseInt(digits.substring(0, 2));
		int m = Integer.parseInt(digits.substring(2, 4));
		int s = Integer.parseInt(digits.substring(4, 6));
		if (h > 24 || m > 59 || s > 59) return defaultValue;
		return Math.min(24 * 3600, h * 3600 + m * 60 + s);
	}
}
