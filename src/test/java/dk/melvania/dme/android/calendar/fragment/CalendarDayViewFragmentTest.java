package dk.melvania.dme.android.calendar.fragment;

import static dk.melvania.dme.calendar.Calendars.block;
import static dk.melvania.dme.calendar.Calendars.event;
import static dk.melvania.dme.calendar.Calendars.time;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import dk.melvania.dme.android.calendar.CalendarDayViewActivity;
import dk.melvania.dme.calendar.Calendars;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.ServerCalendar;

/** The day view: the desktop's calendar tab in portrait, and the calendar's own day screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CalendarDayViewFragmentTest {
	private TestApp app;

	@Before
	public void start() throws Exception {
		app = new TestApp();
	}

	@After
	public void stop() {
		app.close();
	}

	private ViewGroup hours() {
		return app.current.findViewById(R.id.layout_calendar_button);
	}

	/** Today's meetings side by side where they overlap, the all-day event above the hours */
	private void showsToday(DateTime nine) throws Exception {
		app.waitFor(() -> block(hours(), "Review") != null && hours().getWidth() > 0);
		View standup = block(hours(), "Standup");
		View review = block(hours(), "Review");
		assertEquals(0, standup.getLeft());
		assertEquals(hours().getWidth() / 2, review.getLeft(), 1);
		assertEquals(standup.getTop() + (review.getBottom() - review.getTop()) / 3, review.getTop(), 2);
		ViewGroup allDay = app.current.findViewById(R.id.all_day_events);
		app.waitFor(() -> block(allDay, "Holiday") != null);
		String heading = ((TextView) app.current.findViewById(R.id.txtCalendarDay)).getText().toString();
		assertEquals(heading, true, heading.endsWith(nine.toString("MMMM d, yyyy")));
	}

	@Test
	public void dayShowsItsMeetingsOnTheHoursAndAllDayEventsAbove() throws Exception {
		DateTime nine = new DateTime().withTime(9, 0, 0, 0);
		ServerCalendar calendar = ServerCalendar.of(app.server.user(TestApp.USER));
		calendar.put("e1", event("e1", "Standup", nine, 30));
		calendar.put("e2", event("e2", "Review", nine.plusMinutes(15), 45));
		calendar.put("e3", "<id>e3</id><subject>Holiday</subject>" + time("startdatetime", nine) + time("enddatetime", nine) + "<type>2</type>");
		app.loggedIn();
		app.current.findViewById(R.id.linear_calendar).performClick();
		app.idle();
		app.current.findViewById(R.id.imgToday).performClick();
		app.idle();
		showsToday(nine);
		app.picture("cal-day.png");

		Calendars.swipeLeft(app.current.findViewById(R.id.calendar_scroll));
		app.waitFor(() -> ((TextView) app.current.findViewById(R.id.txtCalendarDay)).getText().toString().endsWith(nine.plusDays(1).toString("MMMM d, yyyy")));
		app.waitFor(() -> hours().getChildCount() == 0);
		assertNull(block(app.current.findViewById(R.id.all_day_events), "Holiday"));

		// The day view stays the calendar's view: View, Calendar opens the calendar's own day
		shadowOf(app.current).clickMenuItem(2007);
		app.next(CalendarDayViewActivity.class);
		showsToday(nine);
	}
}
