package dk.melvania.dme.android.calendar.ui;

import static dk.melvania.dme.calendar.Calendars.event;
import static dk.melvania.dme.calendar.Calendars.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ExpandableListView;

import java.time.Duration;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.calendar.CalendarMonthViewActivity;
import dk.melvania.dme.android.calendar.CalendarWeekViewActivity;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.ServerCalendar;

/** The event list, from the calendar's own month screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CalendarEventListActivityTest {
	private TestApp app;

	@Before
	public void start() throws Exception {
		app = new TestApp();
	}

	@After
	public void stop() {
		app.close();
	}

	private String list() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return shown(app.current.findViewById(android.R.id.list));
	}

	@Test
	public void eventsAreGroupedPerDayTodayMarkedAndTheListGoesToADate() throws Exception {
		DateTime nine = new DateTime().withTime(9, 0, 0, 0);
		ServerCalendar calendar = ServerCalendar.of(app.server.user(TestApp.USER));
		calendar.put("e1", event("e1", "Standup", nine, 30));
		calendar.put("e2", event("e2", "Review", nine.plusHours(2), 60));
		for (int week = 1; week <= 8; week++) {
			calendar.put("w" + week, event("w" + week, "Planning " + week, nine.plusWeeks(week), 60));
		}
		app.loggedIn();
		shadowOf(app.current).clickMenuItem(2007);
		app.next(CalendarMonthViewActivity.class).findViewById(R.id.btnEvents).performClick();
		app.next(CalendarEventListActivity.class);

		String today = app.context.getString(R.string.qtn_calendar_today) + "|" + nine.toString("MMMM d, yyyy") + "|";
		assertTrue(list(), list().startsWith(today) && list().contains("|Standup|") && list().contains("|Review|"));
		assertTrue(list(), list().contains("|" + nine.plusWeeks(1).toString("EEEE|MMMM d, yyyy") + "|"));

		shadowOf(app.current).clickMenuItem(R.id.menu_go_to_date);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		DateTime date = nine.plusWeeks(1);
		picker.updateDate(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(list(), list().startsWith(date.toString("EEEE|MMMM d, yyyy") + "|"));
	}

	@Test
	public void aDateGoneToIsKeptAfterAnEventIsOpenedAndCarriedToTheWeekView() throws Exception {
		DateTime nine = new DateTime().withTime(9, 0, 0, 0);
		ServerCalendar.of(app.server.user(TestApp.USER)).put("w1", event("w1", "Planning", nine.plusWeeks(1), 60));
		app.loggedIn();
		shadowOf(app.current).clickMenuItem(2007);
		app.next(CalendarMonthViewActivity.class).findViewById(R.id.btnEvents).performClick();
		CalendarEventListActivity events = app.next(CalendarEventListActivity.class);

		shadowOf(events).clickMenuItem(R.id.menu_go_to_date);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		DateTime date = nine.plusWeeks(1);
		picker.updateDate(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		list();
		ExpandableListView view = events.getExpandableListView();
		for (int i = 0; i < view.getChildCount(); i++) {
			if (shown(view.getChildAt(i)).contains("|Planning|")) {
				view.performItemClick(view.getChildAt(i), view.getFirstVisiblePosition() + i, 0);
			}
		}
		app.next(MeetingViewerActivity.class);
		app.finishTo(events);

		events.findViewById(R.id.btnWeeks).performClick();
		assertEquals(date.toLocalDate(), ((DateTime) app.next(CalendarWeekViewActivity.class).getIntent()
				.getSerializableExtra("SelectedDate")).toLocalDate());
	}
}
