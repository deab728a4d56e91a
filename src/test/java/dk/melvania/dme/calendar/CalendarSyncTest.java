package dk.melvania.dme.calendar;

import static dk.melvania.dme.calendar.Calendars.event;
import static dk.melvania.dme.calendar.Calendars.shown;
import static dk.melvania.dme.calendar.Calendars.time;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.google.android.gms.gcm.GcmTaskService;

import dk.melvania.dme.G;
import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.calendar.CalendarMonthViewActivity;
import dk.melvania.dme.gcm.GCMPushSyncService;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.ServerCalendar;
import dk.melvania.stubs.server.UserState;

/** Calendar sync from the desktop's calendar views, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CalendarSyncTest {
	private TestApp app;
	private UserState anna;
	private ServerCalendar calendar;

	@Before
	public void start() throws Exception {
		app = new TestApp();
		anna = app.server.user(TestApp.USER);
		calendar = ServerCalendar.of(anna);
	}

	@After
	public void stop() {
		app.close();
	}

	private long nextAlarm() {
		AlarmManager alarms = (AlarmManager) app.context.getSystemService(Context.ALARM_SERVICE);
		return shadowOf(alarms).getNextScheduledAlarm().triggerAtTime;
	}

	@Test
	public void syncsBringTheEventsThenTheirChangesAndReschedulesTheAlarms() throws Exception {
		// An older server: its commands come in its answers, and the calendar can be imported
		app.server.version = "3.5";
		DateTime tomorrow = new DateTime().plusDays(1).withTime(10, 0, 0, 0);
		calendar.put("e1", event("e1", "Budget", tomorrow, 60) + time("alarmdatetime", tomorrow.minusMinutes(15)));
		calendar.put("e2", event("e2", "Lunch", tomorrow.plusHours(2), 60));
		Activity desktop = app.loggedIn();
		desktop.findViewById(R.id.linear_calendar).performClick();
		app.idle();
		View month = desktop.findViewById(R.id.container);
		assertTrue(shown(month).contains("Budget|"));
		assertTrue(shown(month).contains("Lunch|"));
		assertEquals(tomorrow.minusMinutes(15).getMillis(), nextAlarm());

		calendar.put("e1", event("e1", "Budget review", tomorrow, 60) + time("alarmdatetime", tomorrow.minusMinutes(30)));
		calendar.remove("e2");
		calendar.put("e3", event("e3", "Retro", tomorrow.plusHours(4), 60));
		desktop.findViewById(R.id.imgSync).performClick();
		app.waitForCommands();
		app.idle();
		String list = shown(month);
		assertTrue(list, list.contains("Budget review|") && list.contains("Retro|"));
		assertFalse(list.contains("Lunch|"));
		assertEquals(tomorrow.minusMinutes(30).getMillis(), nextAlarm());

		// The server's calendar command (6) in its answer to a mail sync
		calendar.put("e4", event("e4", "Demo", tomorrow.plusHours(6), 60));
		anna.commands.add(anna.commands.text(6));
		shadowOf(desktop).clickMenuItem(2033);
		app.waitFor(() -> shown(month).contains("Demo|"));

		// Import, from the calendar's own screen
		calendar.remove("e4");
		shadowOf(desktop).clickMenuItem(2007);
		shadowOf(app.next(CalendarMonthViewActivity.class)).clickMenuItem(R.id.menu_import_calendar);
		app.answer(R.string.qtn_G_FLUSH_CALENDAR, DialogInterface.BUTTON_POSITIVE);
		app.waitForCommands();
		assertEquals(2, G.instance.getCalendarProvider().getCount());
	}

	@Test
	public void theServersCalendarImportCommandInAMailSyncAnswerBringsTheEvents() throws Exception {
		app.server.version = "3.5";
		Activity desktop = app.loggedIn();
		desktop.findViewById(R.id.linear_calendar).performClick();
		app.idle();
		View month = desktop.findViewById(R.id.container);

		calendar.put("e1", event("e1", "Budget", new DateTime().plusDays(1).withTime(10, 0, 0, 0), 60));
		anna.commands.add(anna.commands.text(13));
		shadowOf(desktop).clickMenuItem(2033);
		app.waitFor(() -> shown(month).contains("Budget|"));
	}

	@Test
	public void aFastSyncOnlySendsAndAPushedImportBringsTheEvents() throws Exception {
		app.server.version = "5.1";
		DateTime tomorrow = new DateTime().plusDays(1).withTime(10, 0, 0, 0);
		calendar.put("e1", event("e1", "Budget", tomorrow, 60));
		Activity desktop = app.loggedIn();
		desktop.findViewById(R.id.linear_calendar).performClick();
		app.idle();
		View month = desktop.findViewById(R.id.container);

		calendar.put("e2", event("e2", "Lunch", tomorrow.plusHours(2), 60));
		int synced = anna.synced.size();
		desktop.findViewById(R.id.imgSync).performClick();
		app.waitForCommands();
		assertTrue(anna.synced.subList(synced, anna.synced.size()).contains("calendar"));
		assertFalse(shown(month).contains("Lunch|"));

		// The server pushes its calendar import command (13)
		Intent task = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK).putExtra(GcmTaskService.EXTRA_TAG, anna.commands.text(13));
		Robolectric.buildService(GCMPushSyncService.class, task).create().startCommand(0, 1);
		app.waitFor(() -> shown(month).contains("Lunch|"));
		assertTrue(shown(month).contains("Budget|"));
	}
}
