package dk.melvania.dme.android.calendar.ui;

import static dk.melvania.dme.calendar.Calendars.block;
import static dk.melvania.dme.calendar.Calendars.event;
import static dk.melvania.dme.calendar.Calendars.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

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

	/** Opens the meeting from the desktop's month list */
	private MeetingViewerActivity open(String subject) throws Exception {
		tapInMonthList(app, subject);
		return app.next(MeetingViewerActivity.class);
	}

	private static void choose(Activity screen, int item) {
		((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
	}

	/** Writes the comment the response asks for */
	private void comment(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
	}

	@Test
	@Config(qualifiers = "w360dp-h1280dp-xhdpi") // room for the six requests in the month list
	public void answersToMeetingRequestsReachTheServerAtTheNextSync() throws Exception {
		DateTime nine = new DateTime().plusDays(1).withTime(9, 0, 0, 0);
		ServerCalendar calendar = ServerCalendar.of(app.server.user(TestApp.USER));
		// Each request allows one answer: accept, decline with a comment, tentative with a comment,
		// delegate, reschedule, cancel
		String[] actions = { "1", "0001", "000001", "000000001", "00000000001", "0000000000001" };
		for (int i = 0; i < actions.length; i++) {
			calendar.put("m" + i, event("m" + i, "Request " + i, nine.plusHours(i), 30)
					+ "<chair>carl@melvania.dk</chair><ischair>0</ischair><actions>" + actions[i] + "</actions>");
		}
		// One held in another time zone than the phone's
		calendar.put("m2", calendar.get("m2") + "<timezone>Europe/Copenhagen</timezone>");
		Activity desktop = app.loggedIn();
		desktop.findViewById(R.id.linear_calendar).performClick();
		app.idle();

		choose(open("Request 0"), R.id.menu_accept);
		app.finishTo(desktop);
		choose(open("Request 1"), R.id.menu_decline);
		comment("Ill");
		app.finishTo(desktop);

		MeetingViewerActivity viewer = open("Request 2");
		choose(viewer, R.id.menu_edit);
		choose(app.next(MeetingComposerActivity.class), R.id.menu_txt_tentative_accept);
		comment("Maybe later");
		app.finishTo(viewer);
		viewer.onBackPressed();
		app.finishTo(desktop);

		viewer = open("Request 3");
		choose(viewer, R.id.menu_delegate);
		MeetingDelegateActivity delegate = app.next(MeetingDelegateActivity.class);
		((EditText) delegate.findViewById(R.id.edDelegee)).setText("dan@melvania.dk");
		delegate.findViewById(R.id.btnOkDelegate).performClick();
		app.finishTo(viewer);
		app.finishTo(desktop);

		viewer = open("Request 4");
		choose(viewer, R.id.menu_edit);
		MeetingComposerActivity composer = app.next(MeetingComposerActivity.class);
		choose(composer, R.id.menu_reschedule);
		app.next(MeetingProposeNewTimeActivity.class);
		MeetingComposerActivityTest.pickTime(app, R.id.btnStartTimePropose, 16);
		app.current.findViewById(R.id.btnOkProposeNewTime).performClick();
		app.finishTo(composer);
		app.finishTo(viewer);
		viewer.onBackPressed();
		app.finishTo(desktop);

		choose(open("Request 5"), R.id.menu_cansel_meeting);
		app.finishTo(desktop);

		desktop.findViewById(R.id.imgSync).performClick();
		app.waitForCommands();
		Map<String, Map<String, String>> answers = new HashMap<String, Map<String, String>>();
		for (Map<String, String> answer : calendar.responses) answers.put(answer.get("id"), answer);
		assertEquals("update 1 null", answer(answers.get("m0"), "comment"));
		assertEquals("update 0 Ill", answer(answers.get("m1"), "comment"));
		assertEquals("update 4 Maybe later", answer(answers.get("m2"), "comment"));
		assertEquals("update 2 dan@melvania.dk", answer(answers.get("m3"), "delegee"));
		assertEquals("update 5 " + nine.withHourOfDay(16).toString("yyyy-MM-dd'T'HH:mm"), answer(answers.get("m4"), "startdatetime").substring(0, 25));
		assertEquals("delete 6 null", answer(answers.get("m5"), "comment"));
	}

	private static String answer(Map<String, String> answer, String field) {
		return answer.get("action") + " " + answer.get("response") + " " + (answer.get(field) == null || answer.get(field).isEmpty() ? null : answer.get(field));
	}
}
