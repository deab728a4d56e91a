package dk.melvania.dme.android.calendar;

import static dk.melvania.dme.calendar.Calendars.event;
import static dk.melvania.dme.calendar.Calendars.shown;
import static dk.melvania.dme.calendar.Calendars.time;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.ViewGroup;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.calendar.Calendars;
import dk.melvania.dme.data.Blocks;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.device.CalendarProvider;
import dk.melvania.stubs.server.ServerCalendar;
import dk.melvania.stubs.server.UserState;

/** The phone's own calendar: the app's events copied into it, its events shown with the app's. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CalendarLocalEventTest {
	private TestApp app;
	private ContentResolver device;

	@Before
	public void start() throws Exception {
		app = new TestApp();
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		device = app.context.getContentResolver();
	}

	@After
	public void stop() {
		app.close();
	}

	/** The titles and reminder minutes of the events in the device calendars of that name */
	private String deviceEvents(String calendar) {
		StringBuilder events = new StringBuilder();
		try (Cursor rows = device.query(CalendarContract.Events.CONTENT_URI, new String[] { "_id", "title" },
				"calendar_id IN (SELECT _id FROM calendars WHERE calendar_displayName = ?)", new String[] { calendar }, "dtstart")) {
			while (rows.moveToNext()) {
				events.append(rows.getString(1));
				try (Cursor reminder = device.query(CalendarContract.Reminders.CONTENT_URI, new String[] { "minutes" }, "event_id = ?",
						new String[] { rows.getString(0) }, null)) {
					if (reminder.moveToNext()) events.append(" -").append(reminder.getInt(0));
				}
				events.append('|');
			}
		}
		return events.toString();
	}

	/** The phone's own calendar, "Phone", created as its local account's sync adapter does */
	private long phoneCalendar() {
		Uri phone = CalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "Phone")
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Calendars.ACCOUNT_NAME, "Phone");
		values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
		values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Phone");
		values.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF43A047);
		return ContentUris.parseId(device.insert(phone, values));
	}

	@Test
	public void theEventsAreCopiedToTheDeviceAndThePhonesEventsShownWithThem() throws Exception {
		shadowOf((Application) app.context).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		UserState anna = app.server.user(TestApp.USER);
		// The profile lets the device calendar have the events, and shows its own events
		anna.setting("profile.calendar_security_mode", "0", Blocks.LOCKED);
		anna.setting("profile.local_calendar_read_enable", "1", Blocks.LOCKED);
		anna.setting("profile.local_calendar_write_enable", "1", Blocks.LOCKED);
		DateTime ten = new DateTime().plusDays(1).withTime(10, 0, 0, 0);
		ServerCalendar calendar = ServerCalendar.of(anna);
		calendar.put("e1", event("e1", "Budget", ten, 60) + time("alarmdatetime", ten.minusMinutes(15)));
		calendar.put("e2", event("e2", "Retro", ten.plusHours(4), 60));
		// The phone's own calendar, with an event of its own
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.CALENDAR_ID, phoneCalendar());
		values.put(CalendarContract.Events.TITLE, "Dentist");
		values.put(CalendarContract.Events.DTSTART, ten.plusHours(2).getMillis());
		values.put(CalendarContract.Events.DTEND, ten.plusHours(3).getMillis());
		values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
		values.put(CalendarContract.Events.ORGANIZER, "anna@phone");
		device.insert(CalendarContract.Events.CONTENT_URI, values);

		Activity desktop = app.loggedIn();
		app.waitFor(() -> deviceEvents(app.context.getString(R.string.qtnAppDme)).equals("Budget -15|Retro|"));
		desktop.findViewById(R.id.linear_calendar).performClick();
		app.idle();
		String month = shown(desktop.findViewById(R.id.list));
		assertTrue(month, month.contains("|Budget|") && month.contains("|Dentist|") && month.contains("|Retro|"));

		// The next sync replaces the copies
		calendar.put("e3", event("e3", "Demo", ten.plusHours(6), 60));
		desktop.findViewById(R.id.imgSync).performClick();
		app.waitFor(() -> deviceEvents(app.context.getString(R.string.qtnAppDme)).equals("Budget -15|Retro|Demo|"));
		assertEquals("Dentist|", deviceEvents("Phone"));
		// and the desktop has no folder icons of them
		desktop.onContextItemSelected(new RoboMenuItem(2073));
		assertEquals("No Item", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutThePermissionToReadTheDevicesCalendarTheAppsEventsShowAlone() throws Exception {
		UserState anna = app.server.user(TestApp.USER);
		anna.setting("profile.local_calendar_read_enable", "1", Blocks.LOCKED);
		ServerCalendar.of(anna).put("e1", event("e1", "Budget", new DateTime().withTime(10, 0, 0, 0), 60));
		Activity desktop = app.loggedIn();
		desktop.findViewById(R.id.linear_calendar).performClick();
		app.idle();
		assertTrue(shown(desktop.findViewById(R.id.list)).contains("|Budget|"));
		desktop.findViewById(R.id.imgToday).performClick();
		app.idle();
		ViewGroup day = desktop.findViewById(R.id.layout_calendar_button);
		app.waitFor(() -> Calendars.block(day, "Budget"));
	}

	@Test
	public void aPhoneEventRunningThroughTheWholeDayIsShownInThatDaysView() throws Exception {
		shadowOf((Application) app.context).grantPermissions(Manifest.permission.READ_CALENDAR);
		app.server.user(TestApp.USER).setting("profile.local_calendar_read_enable", "1", Blocks.LOCKED);
		// From yesterday morning to tomorrow afternoon
		DateTime nine = new DateTime().withTime(9, 0, 0, 0);
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.CALENDAR_ID, phoneCalendar());
		values.put(CalendarContract.Events.TITLE, "Conference");
		values.put(CalendarContract.Events.DTSTART, nine.minusDays(1).getMillis());
		values.put(CalendarContract.Events.DTEND, nine.plusDays(1).plusHours(8).getMillis());
		values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
		device.insert(CalendarContract.Events.CONTENT_URI, values);

		Activity desktop = app.loggedIn();
		desktop.findViewById(R.id.linear_calendar).performClick();
		app.idle();
		desktop.findViewById(R.id.imgToday).performClick();
		app.idle();
		ViewGroup day = desktop.findViewById(R.id.layout_calendar_button);
		app.waitFor(() -> Calendars.block(day, "Conference"));
	}
}
