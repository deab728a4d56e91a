package dk.melvania.dme.android.calendar.ui;

import static dk.melvania.dme.calendar.Calendars.block;
import static dk.melvania.dme.calendar.Calendars.event;
import static dk.melvania.dme.calendar.Calendars.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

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

/** A meeting opened from the calendar views. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeetingViewerActivityTest {
	private TestApp app;

	@Before
	public void start() throws Exception {
		app = new TestApp();
	}

	@After
	public void stop() {
		app.close();
	}

	/** Taps the event's row in the month view's list */
	static void tapInMonthList(TestApp app, String subject) {
		ExpandableListView list = app.current.findViewById(R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (shown(row).contains("|" + subject + "|")) {
				list.performItemClick(row, i + list.getFirstVisiblePosition(), 0);
				return;
			}
		}
		throw new AssertionError(subject + " not in " + shown(list));
	}

	private void showsTheRequest() {
		String details = shown(app.current.findViewById(android.R.id.content));
		assertTrue(details, details.contains("|Board meeting|When: "));
		assertTrue(details, details.contains("|Location: Harbour house|Chair: carl@melvania.dk|Required participants: anna@melvania.dk, bob@melvania.dk|"));
		Menu menu = ((Toolbar) app.current.findViewById(R.id.toolbar)).getMenu();
		assertEquals(true, menu.findItem(R.id.menu_accept).isVisible());
		assertEquals(true, menu.findItem(R.id.menu_decline).isVisible());
		assertEquals(true, menu.findItem(R.id.menu_delegate).isVisible());
		assertEquals(false, menu.findItem(R.id.menu_txt_tentative_accept).isVisible());
		assertEquals(false, menu.findItem(R.id.menu_txt_propose_newtime).isVisible());
		assertEquals(false, menu.findItem(R.id.menu_cansel_meeting).isVisible());
	}

	@Test
	public void aTappedMeetingShowsItsDetailsAndTheResponsesItAllows() throws Exception {
		DateTime ten = new DateTime().withTime(10, 0, 0, 0);
		ServerCalendar.of(app.server.user(TestApp.USER)).put("m1", event("m1", "Board meeting", ten, 90)
				+ "<location>Harbour house</location><chair>carl@melvania.dk</chair><ischair>0</ischair>"
				+ "<requiredparticipants>anna@melvania.dk, bob@melvania.dk</requiredparticipants><actions>1010000010000000000</actions>");
		Activity desktop = app.loggedIn();
		app.current.findViewById(R.id.linear_calendar).performClick();
		app.idle();
		tapInMonthList(app, "Board meeting");
		app.next(MeetingViewerActivity.class);
		showsTheRequest();
		app.picture("meeting-viewer.png");

		app.current.onBackPressed();
		app.finishTo(desktop);
		app.current.findViewById(R.id.imgToday).performClick();
		app.idle();
		ViewGroup day = app.current.findViewById(R.id.layout_calendar_button);
		app.waitFor(() -> block(day, "Board meeting")).performClick();
		app.next(MeetingViewerActivity.class);
		showsTheRequest();
	}
}
