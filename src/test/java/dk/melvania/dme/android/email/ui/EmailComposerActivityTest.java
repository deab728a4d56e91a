package dk.melvania.dme.android.email.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import dk.melvania.dme.G;
import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.email.Mailbox;
import dk.melvania.dme.android.email.viewer.ui.EmailViewerActivity;
import dk.melvania.dme.android.ui.ErrorMsgActivity;
import dk.melvania.dme.android.ui.desktop.DesktopActivity;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.MailCollection;
import dk.melvania.stubs.server.UserState;

/** Writing mails: replies and forwards, and new mails. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EmailComposerActivityTest {
	private TestApp app;
	private UserState user;

	@Before
	public void start() throws Exception {
		app = new TestApp();
		user = app.server.user(TestApp.USER);
		Mailbox.seed(user);
	}

	@After
	public void stop() {
		app.close();
	}

	@Test
	public void repliesAndForwardsGoOutAtSyncAndMarkTheOriginal() throws Exception {
		Activity desktop = app.loggedIn();

		// Reply with attachments, from the viewer's reply button
		Activity viewer = Mailbox.open(app, desktop, 1, EmailViewerActivity.class);
		viewer.findViewById(R.id.reply_mark).performClick();
		Mailbox.choose(app, viewer.getString(R.string.ReplyWithAttachments));
		EmailComposerActivity reply = app.next(EmailComposerActivity.class);
		assertEquals("Bob Berg <bob@berg.dk>", text(reply, R.id.edTo));
		assertEquals("Re: Budget 2027", text(reply, R.id.edSubject));
		assertTrue(text(reply, R.id.edBody).contains("Subject: Budget 2027"));
		assertEquals(reply.getString(R.string.qtn_attachments) + " (1)", text(reply, R.id.txtAttachments));
		((EditText) reply.findViewById(R.id.edBody)).getText().insert(0, "Looks good");
		send(reply);
		app.answer(R.string.email_send_now_question, DialogInterface.BUTTON_POSITIVE);
		app.finishTo(desktop);

		// Reply to all, from the list's context menu: the others go to Cc
		Mailbox.contextMenu(app, desktop, 0, R.string.qtn_G_TXT_REPLY_ALL);
		EmailComposerActivity replyAll = app.next(EmailComposerActivity.class);
		assertEquals("Carl <carl@x.dk>", text(replyAll, R.id.edTo));
		assertTrue(text(replyAll, R.id.edCc), text(replyAll, R.id.edCc).contains("dora@x.dk") && text(replyAll, R.id.edCc).contains("eva@x.dk"));
		app.finishTo(desktop);

		// Forward, from the list's context menu
		Mailbox.contextMenu(app, desktop, 0, R.string.qtn_forward);
		EmailComposerActivity forward = app.next(EmailComposerActivity.class);
		assertEquals("", text(forward, R.id.edTo));
		assertEquals("Fw: Lunch", text(forward, R.id.edSubject));
		((EditText) forward.findViewById(R.id.edTo)).setText("dora@x.dk");
		send(forward);
		app.answer(R.string.email_send_now_question, DialogInterface.BUTTON_POSITIVE);
		app.finishTo(desktop);
		app.waitForCommands();

		// On the server: both sent from the outbox into Sent, referring to their originals
		Map<String, String> sentReply = sent("Re: Budget 2027");
		assertEquals("m1", sentReply.get("referenceEmailSyncId"));
		assertEquals("REPLY", sentReply.get("responseType"));
		assertTrue(sentReply.get("body").startsWith("Looks good"));
		assertEquals("a1", sentReply.get("attachment_id"));
		assertEquals("FORWARD", sent("Fw: Lunch").get("responseType"));
		assertEquals("1", MailCollection.of(user).fields("m1").get("repliedTo"));
		assertEquals("1", MailCollection.of(user).fields("m2").get("forwarded"));

		// On the phone: the originals show replied and forwarded
		ListView list = desktop.findViewById(android.R.id.list);
		app.waitFor(() -> list.getAdapter().getView(1, null, list).findViewById(R.id.mail_reply_image).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.mail_forward_image).getVisibility());
	}

	@Test
	public void newMailsTakeRecipientsFromTheHistoryAndASharedFileAndMoveToSentAtSync() throws Exception {
		Activity desktop = app.loggedIn();

		// A new mail from the inbox's button (2004) is refused without a recipient
		desktop.findViewById(R.id.fab).performClick();
		EmailComposerActivity composer = app.next(EmailComposerActivity.class);
		((EditText) composer.findViewById(R.id.edSubject)).setText("Hello");
		send(composer);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ErrorMsgActivity error = app.next(ErrorMsgActivity.class);
		assertEquals(composer.getString(R.string.email_no_recipients), error.getIntent().getStringExtra("Error"));
		error.onActivityClick(null);
		error.finish();
		app.current = composer;
		assertFalse(composer.isFinishing());

		// The address history offers the senders of the mails imported
		EmailAutoCompleteTextView to = composer.findViewById(R.id.edTo);
		// The window in front has the focus, so the suggestions show as the user types
		((ShadowViewRootImpl) Shadow.extract(to.getViewRootImpl())).callWindowFocusChanged(true);
		to.requestFocus();
		to.getText().insert(to.getSelectionEnd(), "bo");
		app.waitFor(() -> to.isPopupShowing());
		((ListPopupWindow) ReflectionHelpers.getField(to, "mPopup")).performItemClick(0);
		assertEquals("Bob Berg <bob@berg.dk>, ", text(composer, R.id.edTo));
		send(composer);
		app.answer(R.string.email_send_now_question, DialogInterface.BUTTON_POSITIVE);
		app.finishTo(desktop);

		// A file shared from another app (SEND to the desktop) is attached to a new mail
		File file = new File(Files.createTempDirectory("shared").toFile(), "notes.txt");
		Files.write(file.toPath(), "Notes for Carl".getBytes(StandardCharsets.UTF_8));
		Intent share = new Intent(Intent.ACTION_SEND).setClass(app.context, DesktopActivity.class)
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)).putExtra(Intent.EXTRA_EMAIL, new String[] { "carl@x.dk" })
				.putExtra(Intent.EXTRA_SUBJECT, "Notes");
		Activity shared = app.start(share);
		composer = app.next(EmailComposerActivity.class);
		assertEquals(composer.getString(R.string.qtn_attachments) + " (1)", text(composer, R.id.txtAttachments));
		send(composer);
		app.answer(R.string.email_send_now_question, DialogInterface.BUTTON_POSITIVE);
		app.waitForCommands();

		// The server has both in Sent, and the shared file; on the phone they left the outbox for Sent
		assertEquals("Bob Berg <bob@berg.dk>", sent("Hello").get("recipients"));
		Map<String, String> notes = sent("Notes");
		assertEquals("notes.txt", notes.get("attachment_name"));
		String key = notes.get("id") + "/" + notes.get("attachment_id");
		assertEquals("Notes for Carl", new String(MailCollection.of(user).attachments.get(key), StandardCharsets.UTF_8));
		assertEquals(0, G.instance.getEmailProvider().getCountOutbox());
		assertEquals(2, G.instance.getEmailProvider().getCount("2", false));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Presses the composer's Send button */
	private void send(Activity composer) throws Exception {
		ArrayList<View> buttons = new ArrayList<View>();
		composer.getWindow().getDecorView().findViewsWithText(buttons, composer.getString(R.string.email_composer_send), View.FIND_VIEWS_WITH_TEXT);
		for (View button : buttons) {
			if (button instanceof Button) button.performClick();
		}
		app.idle();
	}

	/** The fields of the mail in Sent with that subject */
	private Map<String, String> sent(String subject) throws Exception {
		MailCollection mails = MailCollection.of(user);
		for (String id : mails.items().keySet()) {
			Map<String, String> fields = mails.fields(id);
			if (subject.equals(fields.get("subject"))) {
				assertEquals("2", fields.get("folder_id"));
				return fields;
			}
		}
		throw new AssertionError("not sent: " + subject);
	}
}
