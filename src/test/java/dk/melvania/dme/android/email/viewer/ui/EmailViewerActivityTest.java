package dk.melvania.dme.android.email.viewer.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.email.Mailbox;
import dk.melvania.dme.android.email.ui.EmailComposerActivity;
import dk.melvania.dme.android.filebrowser.Attachments;
import dk.melvania.dme.android.filebrowser.AttachmentsActivity;
import dk.melvania.dme.android.ui.settings.DmeSettings;
import dk.melvania.dme.email.EmailQuickReply;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.MailCollection;
import dk.melvania.stubs.server.UserState;

/** Reading mails opened from the inbox tile, their attachments, and the viewer's quick reply. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EmailViewerActivityTest {
	private TestApp app;

	@Before
	public void start() throws Exception {
		app = new TestApp();
	}

	@After
	public void stop() {
		app.close();
	}

	@Test
	public void mailShowsHeaderBodyAndAttachmentsAndIsReadOnTheServerAfterSync() throws Exception {
		UserState user = app.server.user(TestApp.USER);
		Mailbox.seed(user);
		Activity desktop = app.loggedIn();

		// A plain mail with an attachment
		Activity viewer = Mailbox.open(app, desktop, 1, EmailViewerActivity.class);
		assertEquals("Bob Berg ", text(viewer, R.id.from));
		assertEquals("Budget 2027", text(viewer, R.id.subject));
		assertEquals("1", text(viewer, R.id.numberOfAttachments));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.attachment_clip).getVisibility());
		assertTrue(body(viewer).contains("Numbers attached"));
		app.finishTo(desktop);

		// An HTML mail to two with a copy
		viewer = Mailbox.open(app, desktop, 0, EmailViewerActivity.class);
		assertEquals("Lunch", text(viewer, R.id.subject));
		assertTrue(body(viewer).contains("<p>Pizza at noon?</p>"));
		assertEquals("anna@dme.dk dora@x.dk", bubbles(viewer, R.id.to_container));
		assertEquals("eva@x.dk", bubbles(viewer, R.id.cc_container));
		assertEquals(View.GONE, viewer.findViewById(R.id.attachment_clip).getVisibility());
		app.finishTo(desktop);

		// The read mark goes to the server with the next sync, the attachment the server holds does not
		assertEquals("0", MailCollection.of(user).fields("m1").get("read_mark"));
		Mailbox.sync(app, desktop);
		assertEquals("1", MailCollection.of(user).fields("m1").get("read_mark"));
		assertFalse(app.server.calls.contains("POST /attachment_upload"));
	}

	@Test
	public void attachmentIsListedDownloadedFromTheServerAndOpened() throws Exception {
		Mailbox.seed(app.server.user(TestApp.USER));
		Activity viewer = Mailbox.open(app, app.loggedIn(), 1, EmailViewerActivity.class);
		viewer.findViewById(R.id.attachment_clip).performClick();
		AttachmentsActivity attachments = app.next(AttachmentsActivity.class);
		assertTrue(Attachments.rows(app, attachments).startsWith("budget.csv"));

		// Not on the phone yet: downloaded when tapped, then opened, decrypted, in the phone's app
		Attachments.tap(app, attachments, 0);
		app.answer(R.string.qtn_G_DOWNLOAD_FROM_SERVER, DialogInterface.BUTTON_POSITIVE);
		app.answer(R.string.qtn_G_TXT_ATTACHMENT_LAUNCH_WARNING, DialogInterface.BUTTON_POSITIVE);
		Intent opened = app.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertArrayEquals(Mailbox.BUDGET, Files.readAllBytes(new File(opened.getData().getPath()).toPath()));
	}

	@Test
	public void quickReplyWritesTheReplyTheSettingNames() throws Exception {
		Mailbox.seed(app.server.user(TestApp.USER));
		Activity desktop = app.loggedIn();

		// Settings (More tab): quick replies go to all, without the mail
		desktop.findViewById(R.id.linear_more).performClick();
		app.idle();
		desktop.findViewById(R.id.settings_container).performClick();
		DmeSettings settings = app.next(DmeSettings.class);
		ListPreference quickReply = null;
		for (int i = 0; i < settings.getPreferenceScreen().getPreferenceCount(); i++) {
			Preference preference = settings.getPreferenceScreen().getPreference(i);
			if (settings.getString(R.string.qtn_settings_quick_reply).equals(String.valueOf(preference.getTitle()))) {
				quickReply = (ListPreference) preference;
			}
		}
		quickReply.setValueIndex(EmailQuickReply.TO_ALL_WITHOUT_HISTORY);
		shadowOf(settings).clickMenuItem(1);
		app.finishTo(desktop);

		desktop.findViewById(R.id.linear_mailbox).performClick();
		app.idle();
		Activity viewer = Mailbox.open(app, desktop, 0, EmailViewerActivity.class);
		((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_quick_reply, 0);
		EmailComposerActivity reply = app.next(EmailComposerActivity.class);
		assertEquals("Carl <carl@x.dk>", text(reply, R.id.edTo));
		assertTrue(text(reply, R.id.edCc).contains("dora@x.dk") && text(reply, R.id.edCc).contains("eva@x.dk"));
		assertEquals("Re: Lunch", text(reply, R.id.edSubject));
		assertFalse(text(reply, R.id.edBody).contains("Original message"));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String body(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.body)).getLastLoadDataWithBaseURL().data;
	}

	/** The addresses of a To, Cc or Bcc line, after its label */
	private static String bubbles(Activity activity, int id) {
		ViewGroup container = activity.findViewById(id);
		StringBuilder text = new StringBuilder();
		for (int i = 1; i < container.getChildCount(); i++) {
			text.append(i == 1 ? "" : " ").append(((TextView) container.getChildAt(i)).getText());
		}
		return text.toString();
	}
}
