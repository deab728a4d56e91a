package dk.melvania.dme.calendar;

import static dk.melvania.dme.calendar.Calendars.event;
import static dk.melvania.dme.calendar.Calendars.shown;
import static dk.melvania.dme.calendar.Calendars.time;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.melvania.dme.TestApp;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.ServerCalendar;

/** Calendar sync from the desktop's calendar views, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CalendarSyncTest {
	private TestApp app;
	private ServerCalendar calendar;

	@Before
	public void start() throws Exception {
		app = new TestApp();
		calendar = ServerCalendar.of(app.server.user(TestApp.USER));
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
	public void syncBringsTheEventsThenTheirChangesAndSchedulesTheAlarms() throws Exception {
		DateTime tomorrow = new DateTime().plusDays(1).withTime(10, 0, 0, 0);
		calendar.put("e1", event("e1", "Budget", tomorrow, 60) + time("alarmdatetime", tomorrow.minusMinutes(15)));
		calendar.put("e2", event("e2", "Lunch", tomorrow.plusHours(2), 60));
		app.loggedIn();
		app.current.findViewById(R.id.linear_calendar).performClick();
		app.idle();
		View month = app.current.findViewById(R.id.container);
		assertTrue(shown(month).contains("Budget|"));
		assertTrue(shown(month).contains("Lunch|"));
		assertEquals(tomorrow.minusMinutes(15).getMillis(), nextAlarm());

		calendar.put("e1", event("e1", "Budget review", tomorrow, 60) + time("alarmdatetime", tomorrow.minusMinutes(30)));
		calendar.remove("e2");
		calendar.put("e3", event("e3", "Retro", tomorrow.plusHours(4), 60));
		app.current.findViewById(R.id.imgSync).performClick();
		app.waitForCommands();
		app.idle();
		String list = shown(month);
		assertTrue(list, list.contains("Budget review|") && list.contains("Retro|"));
		assertFalse(list.contains("Lunch|"));
		assertEquals(tomorrow.minusMinutes(30).getMillis(), nextAlarm());
	}
}
