package dk.melvania.dme.android.calendar;

import static dk.melvania.dme.calendar.Calendars.event;
import static dk.melvania.dme.calendar.Calendars.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ViewSwitcher;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.melvania.dme.TestApp;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.ServerCalendar;

/** The calendar's own screens, opened from the desktop menu's View, Calendar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CalendarViewActivitiesTest {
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

	@Test
	public void monthShowsTheTappedDaysEvents() throws Exception {
		LocalDate first = new LocalDate().withDayOfMonth(1);
		calendar.put("e1", event("e1", "Review", first.plusDays(1).toDateTime(new DateTime().withTime(9, 0, 0, 0)), 30));
		app.loggedIn();
		shadowOf(app.current).clickMenuItem(2007);
		app.next(CalendarMonthViewActivity.class);

		GridView grid = (GridView) ((ViewSwitcher) app.current.findViewById(R.id.calendar_switcher)).getCurrentView();
		int cell = first.getDayOfWeek(); // Monday is the first column: the 2nd of the month
		assertEquals(first.plusDays(1), grid.getItemAtPosition(cell));
		app.waitFor(() -> grid.getChildCount() > cell && grid.getChildAt(cell).findViewById(R.id.exist_event).getVisibility() == View.VISIBLE);
		grid.performItemClick(grid.getChildAt(cell), cell, 0);
		app.waitFor(() -> shown(app.current.findViewById(R.id.calendar_list)).contains("Review|"));
		grid.performItemClick(grid.getChildAt(cell + 1), cell + 1, 0);
		app.waitFor(() -> app.current.findViewById(R.id.calendar_list_empty).getVisibility() == View.VISIBLE);
	}
}
