package dk.melvania.dme.android.calendar.ui;

import static dk.melvania.dme.calendar.Calendars.event;
import static dk.melvania.dme.calendar.Calendars.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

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

/** Free time: a meeting's availability checked at the server, and a free slot taken. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FreeTimeCalendarActivityTest {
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

	private String time(DateTime time) {
		return DateUtils.formatDateTime(app.context, time.getMillis(), DateUtils.FORMAT_SHOW_TIME);
	}

	/** Checks the availability from the screen's toolbar, sees the alternatives and picks the slot starting then */
	private void takeSlot(Activity screen, DateTime start) throws Exception {
		((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_availability, 0);
		app.answer(R.string.qtn_txt_meeting_unavailable_alternatives, DialogInterface.BUTTON_POSITIVE);
		ListView slots = app.next(FreeTimeCalendarActivity.class).findViewById(R.id.freetime_list);
		app.waitFor(() -> slots.getChildCount() > 0);
		for (int i = 0; i < slots.getChildCount(); i++) {
			String from = android.text.format.DateFormat.getTimeFormat(app.context).format(start.toDate());
			if (shown(slots.getChildAt(i)).contains("|" + from + " - ")) slots.performItemClick(slots.getChildAt(i), i, 0);
		}
		app.finishTo(screen);
	}

	@Test
	public void theComposerTakesAFreeSlotOfItsAttendees() throws Exception {
		DateTime two = new DateTime().withTime(14, 0, 0, 0);
		calendar.busy("bob@melvania.dk", two.getMillis(), two.plusHours(1).getMillis());
		app.loggedIn();
		MeetingComposerActivity composer = MeetingComposerActivityTest.newMeeting(app);
		MeetingComposerActivityTest.pickTime(app, R.id.btnStartTime, 14);
		((EditText) composer.findViewById(R.id.edReqParticipants)).setText("bob@melvania.dk");

		takeSlot(composer, two.plusHours(1));
		assertEquals(time(two.plusHours(1)), ((TextView) composer.findViewById(R.id.btnStartTime)).getText().toString());
		assertEquals(time(two.plusHours(2)), ((TextView) composer.findViewById(R.id.btnEndTime)).getText().toString());
	}

	@Test
	public void aProposedNewTimeIsCheckedWithTheMeetingsAttendeesAndRooms() throws Exception {
		DateTime ten = new DateTime().plusDays(1).withTime(10, 0, 0, 0);
		calendar.put("m1", event("m1", "Review", ten, 60) + "<chair>carl@melvania.dk</chair><ischair>0</ischair>"
				+ "<requiredparticipants>anna@melvania.dk, bob@melvania.dk</requiredparticipants><rooms>harbour@corp.dk</rooms>"
				+ "<actions>0000001000000000000</actions>");
		calendar.busy("harbour@corp.dk", ten.plusHours(1).getMillis(), ten.plusHours(2).getMillis());
		Activity desktop = app.loggedIn();
		desktop.findViewById(R.id.linear_calendar).performClick();
		app.idle();
		MeetingViewerActivityTest.tapInMonthList(app, "Review");
		MeetingViewerActivity viewer = app.next(MeetingViewerActivity.class);
		((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_edit, 0);
		MeetingComposerActivity composer = app.next(MeetingComposerActivity.class);
		((Toolbar) composer.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_txt_propose_newtime, 0);
		MeetingProposeNewTimeActivity propose = app.next(MeetingProposeNewTimeActivity.class);
		assertEquals(app.context.getString(R.string.qtn_G_TXT_PROPOSE_NEW_TIME), propose.getTitle().toString());
		assertEquals(((TextView) composer.findViewById(R.id.btnTimeZone)).getText().toString(),
				((TextView) propose.findViewById(R.id.btnTimeZonePropose)).getText().toString());

		// The meeting itself and the room keep 10 to 12 busy
		takeSlot(propose, ten.plusHours(2));
		propose.findViewById(R.id.btnOkProposeNewTime).performClick();
		app.finishTo(composer);
		app.finishTo(viewer);
		viewer.onBackPressed();
		app.finishTo(desktop);
		desktop.findViewById(R.id.imgSync).performClick();
		app.waitForCommands();
		Map<String, String> response = calendar.responses.get(0);
		assertEquals("3", response.get("response"));
		assertTrue(response.toString(), response.get("startdatetime").startsWith(ten.plusHours(2).toString("yyyy-MM-dd'T'HH:mm ")));
	}
}
