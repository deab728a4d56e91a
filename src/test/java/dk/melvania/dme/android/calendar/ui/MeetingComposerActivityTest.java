package dk.melvania.dme.android.calendar.ui;

import static dk.melvania.dme.calendar.Calendars.event;
import static dk.melvania.dme.calendar.Calendars.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.addressbook.ui.AddressbookListActivity;
import dk.melvania.dme.android.addressbook.ui.AddressbookSearchActivity;
import dk.melvania.dme.android.filebrowser.Attachments;
import dk.melvania.dme.android.filebrowser.MultiAttachesActivity;
import dk.melvania.dme.util.FileUtil;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.MailCollection;
import dk.melvania.stubs.server.ServerCalendar;

/** Meetings composed from the calendar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeetingComposerActivityTest {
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

	private void type(int id, String text) {
		((EditText) app.current.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) app.current.findViewById(id)).getText().toString();
	}

	/** Picks a time in the time field's dialog */
	static void pickTime(TestApp app, int field, int hour) {
		app.current.findViewById(field).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, 0);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
	}

	/** Types into an attendee field and picks the suggestion with that text */
	private void suggest(int field, String typed, String suggestion) throws Exception {
		AutoCompleteTextView view = app.current.findViewById(field);
		view.requestFocus();
		view.append(typed);
		ListAdapter suggestions = view.getAdapter();
		int row = app.waitFor(() -> {
			for (int i = 0; i < suggestions.getCount(); i++) {
				if (shown(suggestions.getView(i, null, null)).contains(suggestion + "|")) return i;
			}
			return null;
		});
		// The list drops down as the window has the focus
		view.showDropDown();
		ListView list = ((ListPopupWindow) ReflectionHelpers.getField(view, "mPopup")).getListView();
		app.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return list.getChildCount() > row;
		});
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		app.idle();
	}

	/** Opens a new meeting from the desktop's calendar tab, with its button */
	static MeetingComposerActivity newMeeting(TestApp app) throws Exception {
		app.current.findViewById(R.id.linear_calendar).performClick();
		app.idle();
		app.current.findViewById(R.id.fab).performClick();
		return app.next(MeetingComposerActivity.class);
	}

	@Test
	public void aNewMeetingIsComposedAndSentAtTheNextSync() throws Exception {
		DateTime nine = new DateTime().withTime(9, 0, 0, 0);
		calendar.put("e1", event("e1", "Budget", nine, 30) + "<requiredparticipants>bob@melvania.dk</requiredparticipants>");
		app.server.contacts.addressbook.add("<firstname>Eva</firstname><lastname>Lund</lastname><emailaddr>eva@corp.dk</emailaddr>");
		Activity desktop = app.loggedIn();
		MeetingComposerActivity composer = newMeeting(app);

		type(R.id.edSubject, "Kick-off");
		type(R.id.edLocation, "Room 7");
		pickTime(app, R.id.btnStartTime, 14);
		// An end before the start is refused: the meeting keeps an hour
		pickTime(app, R.id.btnEndTime, 13);
		assertEquals(app.context.getString(R.string.qtn_STARTTIME_LESS_ENDTIME), ShadowToast.getTextOfLatestToast());
		assertEquals(DateUtils.formatDateTime(app.context, nine.withHourOfDay(15).getMillis(), DateUtils.FORMAT_SHOW_TIME), text(R.id.btnEndTime));
		app.current.findViewById(R.id.edRepeats).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		type(R.id.edReqParticipants, "carl@melvania.dk");
		suggest(R.id.edOptParticipants, "bo", "bob@melvania.dk");
		suggest(R.id.edFYIParticipants, "Eva", app.context.getString(R.string.qtn_GAB_LABEL));
		AddressbookSearchActivity search = app.next(AddressbookSearchActivity.class);
		search.findViewById(R.id.btnSearchGab).performClick();
		AddressbookListActivity found = app.next(AddressbookListActivity.class);
		app.waitFor(() -> found.getListAdapter() != null && found.getListView().getChildCount() > 0);
		found.getListView().getChildAt(0).findViewById(R.id.chkContactSelected).performClick();
		found.findViewById(R.id.done_btn).performClick();
		app.finishTo(search);
		app.finishTo(composer);
		composer.findViewById(R.id.btnSave).performClick();
		app.finishTo(desktop);
		assertTrue(shown(desktop.findViewById(R.id.list)).contains("|Kick-off|"));

		desktop.findViewById(R.id.imgSync).performClick();
		app.waitForCommands();
		String sent = null;
		for (String item : calendar.items().values()) {
			if (item.contains("Kick-off")) sent = item.replace("<![CDATA[", "").replace("]]>", "");
		}
		assertTrue(sent, sent.contains("<location>Room 7</location>") && sent.contains("<rpt_type>2</rpt_type>")
				&& sent.contains(nine.withHourOfDay(14).toString("yyyy-MM-dd'T'HH:mm")) && sent.contains(nine.withHourOfDay(15).toString("'T'HH:mm")));
		assertTrue(sent, sent.contains("<requiredparticipants>carl@melvania.dk</requiredparticipants>")
				&& sent.contains("<optionalparticipants>bob@melvania.dk") && sent.contains("<fyiparticipants>eva@corp.dk"));
	}

	private static void choose(Activity screen, int item) {
		((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
	}

	@Test
	public void draftsAreKeptOrDiscardedAndAStoredMeetingEdited() throws Exception {
		DateTime nine = new DateTime().plusDays(1).withTime(9, 0, 0, 0);
		// a weekly meeting, whose repeat an edit of its location keeps
		calendar.put("e1", event("e1", "Planning", nine, 60) + "<location>Room 1</location><rpt_type>2</rpt_type>");
		Activity desktop = app.loggedIn();

		// A meeting request from the desktop's menu, kept as a draft
		shadowOf(desktop).clickMenuItem(2012);
		MeetingComposerActivity draft = app.next(MeetingComposerActivity.class);
		type(R.id.edSubject, "Idea");
		choose(draft, R.id.menu_save_as_draft);
		app.finishTo(desktop);
		desktop.findViewById(R.id.linear_calendar).performClick();
		app.idle();
		assertTrue(shown(desktop.findViewById(R.id.list)).contains("|Idea|"));
		// Opened again, a change is discarded; then the draft is deleted
		MeetingViewerActivityTest.tapInMonthList(app, "Idea");
		draft = app.next(MeetingComposerActivity.class);
		type(R.id.edSubject, "Idea 2");
		choose(draft, R.id.menu_cansel);
		app.finishTo(desktop);
		assertTrue(shown(desktop.findViewById(R.id.list)).contains("|Idea|"));
		MeetingViewerActivityTest.tapInMonthList(app, "Idea");
		choose(app.next(MeetingComposerActivity.class), R.id.menu_delete);
		app.finishTo(desktop);
		assertFalse(shown(desktop.findViewById(R.id.list)).contains("|Idea"));

		// A stored meeting edited from its viewer
		MeetingViewerActivityTest.tapInMonthList(app, "Planning");
		MeetingViewerActivity viewer = app.next(MeetingViewerActivity.class);
		choose(viewer, R.id.menu_edit);
		MeetingComposerActivity composer = app.next(MeetingComposerActivity.class);
		type(R.id.edLocation, "Room 9");
		// with a picture from the gallery attached
		choose(composer, R.id.menu_attachments);
		MultiAttachesActivity attachments = app.next(MultiAttachesActivity.class);
		shadowOf(Attachments.dialog(app, attachments.getString(R.string.qtn_add_attachment))).clickOnItem(1);
		Intent pick = shadowOf(attachments).getNextStartedActivityForResult().intent;
		File photo = new File(FileUtil.getExternalPath(), "room.jpg");
		Files.write(photo.toPath(), new byte[] { 7 });
		Intent picked = new Intent();
		picked.setClipData(ClipData.newRawUri("", Attachments.gallery(photo)[0]));
		shadowOf(attachments).receiveResult(pick, Activity.RESULT_OK, picked);
		app.waitFor(() -> Attachments.rows(app, attachments).startsWith("room.jpg"));
		attachments.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.finishTo(composer);
		composer.findViewById(R.id.btnSave).performClick();
		app.finishTo(viewer);
		assertTrue(shown(viewer.findViewById(android.R.id.content)).contains("|Location: Room 9|"));
		assertTrue(shown(viewer.findViewById(android.R.id.content)).contains("|Repeats: Weekly|"));
		viewer.onBackPressed();
		app.finishTo(desktop);
		desktop.findViewById(R.id.imgSync).performClick();
		app.waitForCommands();
		assertTrue(calendar.get("e1"), calendar.get("e1").contains("Room 9") && calendar.get("e1").contains("room.jpg"));
		assertTrue(calendar.get("e1"), calendar.get("e1").contains("<rpt_type>2</rpt_type>"));
		assertEquals(1, MailCollection.of(app.server.user(TestApp.USER)).attachments.size());
		assertFalse(calendar.items().toString().contains("Idea"));
	}

	private void pickDate(int field, DateTime date) {
		app.current.findViewById(field).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
	}

	@Test
	public void aMeetingOverAMonthEndKeepsItsLengthWhenItsStartMoves() throws Exception {
		app.loggedIn();
		newMeeting(app);
		DateTime jan31 = new DateTime().plusYears(1).withMonthOfYear(1).withDayOfMonth(31);
		pickDate(R.id.btnStartDate, jan31);
		pickDate(R.id.btnEndDate, jan31.plusDays(1));
		DateTime feb28 = jan31.withDate(jan31.getYear(), 2, 28);
		pickDate(R.id.btnStartDate, feb28);
		int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
				| DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH;
		assertEquals(DateUtils.formatDateTime(app.context, feb28.plusDays(1).getMillis(), flags), text(R.id.btnEndDate));
	}
}
