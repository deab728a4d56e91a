package dk.melvania.dme.android.email;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import dk.melvania.dme.TestApp;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.MailCollection;
import dk.melvania.stubs.server.UserState;

/** Meeting requests received by mail, answered from their viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeetingRequestViewerActivityTest {
	private TestApp app;
	private UserState user;

	@Before
	public void start() throws Exception {
		app = new TestApp();
		user = app.server.user(TestApp.USER);
		// Accept plainly; decline and tentative also with a comment
		request("r1", "Planning", "2026-12-05T08:00", "location", "Room 1", "chair", "Dora <dora@x.dk>");
		request("r2", "Review", "2026-12-06T08:00");
		request("r3", "Retro", "2026-12-07T08:00");
	}

	@After
	public void stop() {
		app.close();
	}

	@Test
	public void acceptDeclineAndTentativeWithOrWithoutACommentReachTheServer() throws Exception {
		Activity desktop = app.loggedIn();
		assertEquals("Retro, Review, Planning", Mailbox.subjects(desktop));

		// Accept, from the toolbar
		Activity viewer = Mailbox.open(app, desktop, 2, MeetingRequestViewerActivity.class);
		assertEquals("Planning", ((TextView) viewer.findViewById(R.id.meeting_request_subject)).getText().toString());
		assertEquals(viewer.getString(R.string.email_meeting_location) + ": Room 1",
				((TextView) viewer.findViewById(R.id.meeting_request_location)).getText().toString());
		((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_accept, 0);
		answered(viewer, desktop, "Retro, Review");

		// Decline with a comment, from the toolbar
		viewer = Mailbox.open(app, desktop, 1, MeetingRequestViewerActivity.class);
		((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_decline, 0);
		comment("Busy");
		answered(viewer, desktop, "Retro");

		// Tentative with a comment, from the options menu
		viewer = Mailbox.open(app, desktop, 0, MeetingRequestViewerActivity.class);
		shadowOf(viewer).clickMenuItem(4);
		comment("Maybe");
		answered(viewer, desktop, "");

		app.waitForCommands();
		assertEquals("1", fields("r1").get("response"));
		assertEquals("0", fields("r2").get("response"));
		assertEquals("Busy", fields("r2").get("body"));
		assertEquals("4", fields("r3").get("response"));
		assertEquals("Maybe", fields("r3").get("body"));
	}

	private void request(String id, String subject, String sent, String... more) {
		String[] fields = { "folder_id", "1", "ismeetingrequest", "1", "subject", subject, "sender", "Dora <dora@x.dk>",
				"sentDate", sent, "startdatetime", "2026-12-20T10:00", "enddatetime", "2026-12-20T11:00", "actions", "1011110000" };
		String[] all = new String[fields.length + more.length];
		System.arraycopy(fields, 0, all, 0, fields.length);
		System.arraycopy(more, 0, all, fields.length, more.length);
		Mailbox.mail(user, id, all);
	}

	/** Writes the comment the response asks for and presses OK */
	private void comment(String text) throws Exception {
		AlertDialog dialog = app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog());
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
	}

	/** The viewer closes and the inbox no longer holds the request */
	private void answered(Activity viewer, Activity desktop, String inbox) throws Exception {
		app.waitFor(() -> viewer.isFinishing());
		app.finishTo(desktop);
		app.waitFor(() -> Mailbox.subjects(desktop).equals(inbox));
	}

	private Map<String, String> fields(String id) throws Exception {
		return MailCollection.of(user).fields(id);
	}
}
