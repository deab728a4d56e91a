package dk.melvania.dme.android.calendar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.melvania.dme.G;
import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.email.Email;
import dk.melvania.dme.android.email.Mailbox;
import dk.melvania.dme.android.email.MeetingRequestViewerActivity;
import dk.melvania.dmemail.R;

/** The privacy and reminder of a meeting request received by mail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeetingRequestEditorActivityTest {
	private TestApp app;

	@Before
	public void start() throws Exception {
		app = new TestApp();
	}

	@After
	public void stop() {
		app.close();
	}

	private MeetingRequestEditorActivity edit(MeetingRequestViewerActivity viewer) throws Exception {
		((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_edit, 0);
		return app.next(MeetingRequestEditorActivity.class);
	}

	private static String alarm(Activity editor) {
		return ((TextView) editor.findViewById(R.id.btnAlarmDate)).getText().toString();
	}

	@Test
	public void theRequestsPrivacyAndReminderAreEditedFromItsViewer() throws Exception {
		DateTime ten = new DateTime().plusDays(1).withTime(10, 0, 0, 0);
		Mailbox.mail(app.server.user(TestApp.USER), "r1", "folder_id", "1", "subject", "Board meeting", "sender", "Carl <carl@x.dk>",
				"sentDate", "2026-12-01T09:30", "ismeetingrequest", "1", "publicflag", "1", "actions", "1010100000000000000",
				"startdatetime", ten.toString("yyyy-MM-dd'T'HH:mm"), "enddatetime", ten.plusHours(1).toString("yyyy-MM-dd'T'HH:mm"));
		Activity desktop = app.loggedIn();
		MeetingRequestViewerActivity viewer = Mailbox.open(app, desktop, 0, MeetingRequestViewerActivity.class);
		MeetingRequestEditorActivity editor = edit(viewer);
		assertEquals("Board meeting", ((TextView) editor.findViewById(R.id.txtSubject)).getText().toString());
		assertFalse(((CheckBox) editor.findViewById(R.id.chbPrivacy)).isChecked());
		assertEquals(app.context.getString(R.string.qtn_none), alarm(editor));

		((CheckBox) editor.findViewById(R.id.chbPrivacy)).setChecked(true);
		editor.findViewById(R.id.btnAlarmDate).performClick();
		ListView alarms = app.next(MeetingAlarmsActivity.class).findViewById(R.id.alarm_list);
		alarms.performItemClick(null, 4, 0);
		app.finishTo(editor);
		assertTrue(alarm(editor), alarm(editor).startsWith("30 "));
		editor.findViewById(R.id.save_btn).performClick();
		app.finishTo(viewer);

		Email stored = G.instance.getEmailProvider().loadById("r1");
		assertFalse(stored.publicflag);
		assertEquals(ten.minusMinutes(30).getMillis(), stored.alarmDateTime);
		editor = edit(viewer);
		assertTrue(((CheckBox) editor.findViewById(R.id.chbPrivacy)).isChecked());
		assertTrue(alarm(editor).startsWith("30 "));
	}
}
