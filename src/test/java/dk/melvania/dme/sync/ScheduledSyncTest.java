package dk.melvania.dme.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import dk.melvania.dme.TestApp;
import dk.melvania.stubs.server.UserState;

/** The scheduled syncs: planned by the profile, run by the phone's alarms. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScheduledSyncTest {
	private TestApp app;
	private UserState anna;

	@Before
	public void start() throws Exception {
		app = new TestApp();
		anna = app.server.user(TestApp.USER);
	}

	@After
	public void stop() {
		app.close();
	}

	@Test
	public void aTimeZoneChangePlansTheSyncsAndEachRunsOnlyInItsWindow() throws Exception {
		anna.setting("profile.sched_sync_enable", "1", 1);
		anna.setting("profile.sched_sync_repeat_every_min", "60", 1);
		anna.setting("profile.sched_sync_start_time", "000000.", 1);
		anna.setting("profile.sched_sync_end_time", "235959.", 1);
		// The mail is fetched every half hour, in a window that starts three hours on
		int pullHour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 3) % 24;
		anna.setting("profile.email_pull_enable", "1", 1);
		anna.setting("profile.email_pull_interval_min", "30", 1);
		anna.setting("profile.email_pull_start_time", String.format("%02d0000.", pullHour), 1);
		anna.setting("profile.email_pull_end_time", String.format("%02d0000.", pullHour + 1), 1);
		anna.setting("profile.email_pull_run_on_weekends", "1", 1);
		app.loggedIn();

		app.context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		app.idle();
		ShadowAlarmManager alarms = shadowOf(app.context.getSystemService(AlarmManager.class));
		Map<String, ShadowAlarmManager.ScheduledAlarm> planned = new HashMap<String, ShadowAlarmManager.ScheduledAlarm>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			planned.put(shadowOf(alarm.operation).getSavedIntent().getAction(), alarm);
		}
		long inSync = planned.get("dk.melvania.dme.sync.SCHEDULED_SYNC").getTriggerAtMs() - SystemClock.elapsedRealtime();
		assertTrue(String.valueOf(inSync), Math.abs(inSync - 3600000) < 60000);
		Calendar pull = Calendar.getInstance();
		pull.setTimeInMillis(System.currentTimeMillis() + planned.get("dk.melvania.dme.sync.SCHEDULED_SYNC_EMAIL").getTriggerAtMs() - SystemClock.elapsedRealtime());
		assertEquals(pullHour, pull.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, pull.get(Calendar.MINUTE));

		// The alarms go off now: the profile and the calendar are synced, the mail is not (outside its window)
		int synced = anna.synced.size();
		int profiles = Collections.frequency(app.server.calls, "POST /systeminfo");
		for (ShadowAlarmManager.ScheduledAlarm alarm : planned.values()) {
			alarms.fireAlarm(alarm);
		}
		app.idle();
		app.waitForCommands();
		List<String> run = anna.synced.subList(synced, anna.synced.size());
		assertTrue(run.toString(), run.contains("calendar"));
		assertFalse(run.toString(), run.contains("mail"));
		// the profile on its own, and before the calendar
		assertEquals(profiles + 2, Collections.frequency(app.server.calls, "POST /systeminfo"));
	}
}
