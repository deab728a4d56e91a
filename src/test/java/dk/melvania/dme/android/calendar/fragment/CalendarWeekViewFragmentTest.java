package dk.melvania.dme.android.calendar.fragment;

import static dk.melvania.dme.calendar.Calendars.event;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.calendar.CalendarWeekViewActivity;
import dk.melvania.dme.calendar.Calendars;
import dk.melvania.dme.data.Blocks;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.ServerCalendar;
import dk.melvania.stubs.server.UserState;

/** The week view: the desktop's calendar tab in landscape, and the calendar's own week screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class CalendarWeekViewFragmentTest {
	private TestApp app;

	@Before
	public void start() throws Exception {
		app = new TestApp();
	}

	@After
	public void stop() {
		app.close();
	}

	private String text(int id) {
		return ((TextView) app.current.findViewById(id)).getText().toString();
	}

	/** The day column of the event's block in the week */
	private float column(String subject) {
		ViewGroup week = app.current.findViewById(R.id.layout_calendar_button);
		View block = Calendars.block(week, subject);
		return block == null ? -1 : block.getLeft() * 7f / week.getWidth();
	}

	private void showsWeekOf(DateTime day) throws Exception {
		app.waitFor(() -> text(R.id.txtCalendarWeekNumber).equals(String.valueOf(day.getWeekOfWeekyear())));
		assertEquals(day.withDayOfWeek(1).toString("MMMM yyyy"), text(R.id.txtCalendarSubHeader));
		assertEquals(String.valueOf(day.withDayOfWeek(3).getDayOfMonth()), text(R.id.txtCalendarWednesday));
	}

	@Test
	public void weekShowsItsEventsInDayColumnsWithWeekNumberAndMonth() throws Exception {
		DateTime monday = new DateTime().withDayOfWeek(1).withTime(9, 0, 0, 0);
		ServerCalendar calendar = ServerCalendar.of(app.server.user(TestApp.USER));
		calendar.put("e1", event("e1", "Standup", monday, 30));
		calendar.put("e2", event("e2", "Design", monday.plusDays(2), 60));
		calendar.put("e3", event("e3", "Next", monday.plusWeeks(1).plusDays(4), 60));
		app.loggedIn();
		app.current.findViewById(R.id.linear_calendar).performClick();
		app.idle();
		app.current.findViewById(R.id.imgToday).performClick();
		app.idle();

		showsWeekOf(monday);
		app.waitFor(() -> column("Design") >= 0);
		assertEquals(0, column("Standup"), 0.01);
		assertEquals(2, column("Design"), 0.01);
		app.picture("cal-week.png");

		Calendars.swipeLeft(app.current.findViewById(R.id.calendar_scroll));
		showsWeekOf(monday.plusWeeks(1));
		app.waitFor(() -> column("Next") >= 0);
		assertEquals(4, column("Next"), 0.01);

		// The week view stays the calendar's view: View, Calendar opens the calendar's own week
		shadowOf(app.current).clickMenuItem(2007);
		app.next(CalendarWeekViewActivity.class);
		showsWeekOf(monday);
		app.waitFor(() -> column("Design") >= 0);
		assertEquals(2, column("Design"), 0.01);
	}

	@Test
	public void withoutThePermissionToReadThePhonesCalendarTheWeekShowsTheAppsEvents() throws Exception {
		UserState anna = app.server.user(TestApp.USER);
		anna.setting("profile.local_calendar_read_enable", "1", Blocks.LOCKED);
		ServerCalendar.of(anna).put("e1", event("e1", "Budget", new DateTime().withTime(10, 0, 0, 0), 60));
		app.loggedIn();
		app.current.findViewById(R.id.linear_calendar).performClick();
		app.idle();
		app.current.findViewById(R.id.imgToday).performClick();
		app.idle();
		app.waitFor(() -> column("Budget") >= 0);
	}
}
