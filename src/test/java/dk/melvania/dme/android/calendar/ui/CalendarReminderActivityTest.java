package dk.melvania.dme.android.calendar.ui;

import static dk.melvania.dme.calendar.Calendars.event;
import static dk.melvania.dme.calendar.Calendars.shown;
import static dk.melvania.dme.calendar.Calendars.time;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.desktop.DesktopActivity;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.ServerCalendar;

/** A meeting's reminder: picked in the composer, scheduled, shown at its time. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CalendarReminderActivityTest {
	private TestApp app;

	@Before
	public void start() throws Exception {
		app = new TestApp();
	}

	@After
	public void stop() {
		app.close();
	}

	/** Taps the list's row at that position */
	private static void tap(ListView list, int position) {
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
	}

	@Test
	public void theReminderPickedForAMeetingGoesOffAndOpensIt() throws Exception {
		DateTime tomorrow = new DateTime().plusDays(1);
		ServerCalendar.of(app.server.user(TestApp.USER)).put("e1", event("e1", "Lunch", tomorrow.withTime(18, 0, 0, 0), 60)
				+ time("alarmdatetime", tomorrow.withTime(17, 0, 0, 0)));
		Activity desktop = app.loggedIn();
		MeetingComposerActivity composer = MeetingComposerActivityTest.newMeeting(app);
		((EditText) composer.findViewById(R.id.edSubject)).setText("Dentist");
		composer.findViewById(R.id.btnStartDate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(tomorrow.getYear(), tomorrow.getMonthOfYear() - 1, tomorrow.getDayOfMonth());
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MeetingComposerActivityTest.pickTime(app, R.id.btnStartTime, 14);

		composer.findViewById(R.id.btnTimeZone).performClick();
		ListView zones = app.next(TimeZonesActivity.class).findViewById(R.id.timezone_list);
		for (int i = 0; i < zones.getCount(); i++) {
			if (zones.getItemAtPosition(i).toString().endsWith(" Europe/Copenhagen")) tap(zones, i);
		}
		app.finishTo(composer);
		assertEquals("Europe/Copenhagen", ((TextView) composer.findViewById(R.id.btnTimeZone)).getText().toString());
		composer.findViewById(R.id.btnAlarmDate).performClick();
		tap(app.next(MeetingAlarmsActivity.class).findViewById(R.id.alarm_list), 3);
		app.finishTo(composer);
		assertTrue(((TextView) composer.findViewById(R.id.btnAlarmDate)).getText().toString().startsWith("15 "));
		composer.findViewById(R.id.btnSave).performClick();
		app.finishTo(desktop);

		// Set for 14:00 in Copenhagen, a quarter of an hour before
		DateTime start = tomorrow.toLocalDate().toDateTime(new LocalTime(14, 0), DateTimeZone.forID("Europe/Copenhagen"));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(start.minusMinutes(15).getMillis(), alarm.triggerAtTime);
		alarm.operation.send();
		CalendarReminderActivity reminder = app.next(CalendarReminderActivity.class);
		ShadowNotificationManager notifications = shadowOf(GApp.instance.getNotificationManager());
		assertNotNull(notifications.getNotification(1004));
		String when = android.text.format.DateFormat.getTimeFormat(app.context).format(start.toDate());
		assertEquals(when + "|", shown(reminder.findViewById(R.id.appoint_list)));
		reminder.findViewById(R.id.appointment_open).performClick();
		assertNull(notifications.getNotification(1004));
		app.next(DesktopActivity.class);
		MeetingViewerActivity viewer = app.next(MeetingViewerActivity.class);
		assertTrue(shown(viewer.findViewById(android.R.id.content)).contains("|Dentist|"));

		// The next reminder's notification opens its meeting too; the reminder is dismissed
		alarm = alarms.getNextScheduledAlarm();
		assertEquals(tomorrow.withTime(17, 0, 0, 0).getMillis(), alarm.triggerAtTime);
		alarm.operation.send();
		reminder = app.next(CalendarReminderActivity.class);
		app.start(shadowOf(notifications.getNotification(1004).contentIntent).getSavedIntent());
		viewer = app.next(MeetingViewerActivity.class);
		assertTrue(shown(viewer.findViewById(android.R.id.content)).contains("|Lunch|"));
		reminder.findViewById(R.id.appointment_dismiss).performClick();
		assertNull(notifications.getNotification(1004));
		assertTrue(reminder.isFinishing());
	}

	@Test
	public void twoMeetingsWithTheSameReminderTimeBothRemind() throws Exception {
		DateTime tomorrow = new DateTime().plusDays(1);
		ServerCalendar calendar = ServerCalendar.of(app.server.user(TestApp.USER));
		calendar.put("e1", event("e1", "Lunch", tomorrow.withTime(12, 0, 0, 0), 60)
				+ time("alarmdatetime", tomorrow.withTime(11, 0, 0, 0)));
		calendar.put("e2", event("e2", "Walk", tomorrow.withTime(12, 0, 0, 0), 30)
				+ time("alarmdatetime", tomorrow.withTime(11, 0, 0, 0)));
		app.loggedIn();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.context.getSystemService(Context.ALARM_SERVICE));
		ShadowNotificationManager notifications = shadowOf(GApp.instance.getNotificationManager());
		String titles = "";
		for (int i = 0; i < 2; i++) {
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
			assertNotNull(alarm);
			assertEquals(tomorrow.withTime(11, 0, 0, 0).getMillis(), alarm.triggerAtTime);
			alarm.operation.send();
			app.next(CalendarReminderActivity.class);
			titles += shadowOf(notifications.getNotification(1004)).getContentTitle() + "|";
		}
		assertTrue(titles, titles.equals("Lunch|Walk|") || titles.equals("Walk|Lunch|"));
	}
}
