package dk.melvania.dme.android.email.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.time.LocalDate;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.email.Mailbox;
import dk.melvania.dme.android.email.folders.EmailFolderTreeItem;
import dk.melvania.dme.android.email.listing.ui.EmailListActivity;
import dk.melvania.dme.android.email.viewer.ui.EmailViewerActivity;
import dk.melvania.dmemail.R;

/** Mail searches from the desktop's menu, on the phone (2021) and on the server (2010). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EmailSearchActivityTest {
	private TestApp app;

	@Before
	public void start() throws Exception {
		app = new TestApp();
		Mailbox.seed(app.server.user(TestApp.USER));
	}

	@After
	public void stop() {
		app.close();
	}

	@Test
	public void searchesByPersonAndDatesOnThePhoneAndByTextAndFolderOnTheServer() throws Exception {
		Activity desktop = app.loggedIn();

		// On the phone: from Bob, sent on the 1st of December
		shadowOf(desktop).clickMenuItem(2021);
		EmailSearchActivity search = app.next(EmailSearchActivity.class);
		((EditText) search.findViewById(R.id.edSearchPerson)).setText("bob");
		pickDate(search, R.id.chkStart, R.id.btnStart);
		pickDate(search, R.id.chkEnd, R.id.btnEnd);
		Activity results = search(search);
		app.waitFor(() -> Mailbox.subjects(results).equals("Budget 2027"));
		app.finishTo(desktop);

		// On the server: "pizza" in the inbox, found in the HTML body; the hit opens from the server
		shadowOf(desktop).clickMenuItem(2010);
		search = app.next(EmailSearchActivity.class);
		((EditText) search.findViewById(R.id.edSearchText)).setText("pizza");
		search.findViewById(R.id.edSearchFolder).performClick();
		ExpandableListView tree = (ExpandableListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		ExpandableListAdapter folders = tree.getExpandableListAdapter();
		assertEquals(search.getString(R.string.qtn_G_FOLDER_INBOX), ((EmailFolderTreeItem) folders.getGroup(1)).item.name);
		folders.getGroupView(1, false, null, tree).findViewById(R.id.email_folder_name).performClick();
		Activity found = search(search);
		app.waitFor(() -> Mailbox.subjects(found).equals("Lunch"));
		assertTrue(app.server.calls.contains("POST /genericsearch"));
		Mailbox.tap(found, 0);
		app.answer(R.string.qtn_G_MSG_DOWNLOAD_BODY, DialogInterface.BUTTON_POSITIVE);
		Activity viewer = app.next(EmailViewerActivity.class);
		app.waitFor(() -> shadowOf((WebView) viewer.findViewById(R.id.body)).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf((WebView) viewer.findViewById(R.id.body)).getLastLoadDataWithBaseURL().data.contains("Pizza at noon?"));
	}

	@Test
	public void theEndBoxTickedAloneKeepsTodaysMail() throws Exception {
		Mailbox.mail(app.server.user(TestApp.USER), "m4", "folder_id", "1", "subject", "Today", "sender", "Bob Berg <bob@berg.dk>",
				"recipients", "anna@dme.dk", "sentDate", LocalDate.now() + "T12:00", "body", "Fresh", "read_mark", "0");
		Activity desktop = app.loggedIn();

		// The end box ticked without a date picked ends the search today
		shadowOf(desktop).clickMenuItem(2021);
		EmailSearchActivity search = app.next(EmailSearchActivity.class);
		search.findViewById(R.id.chkEnd).performClick();
		Activity results = search(search);
		app.waitFor(() -> Mailbox.subjects(results).contains("Today"));
	}

	/** Ticks the date's box and picks the 1st of December 2026 in its date picker */
	private void pickDate(Activity search, int check, int button) {
		search.findViewById(check).performClick();
		search.findViewById(button).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2026, 11, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
	}

	/** Presses Search and follows the result list it opens */
	private Activity search(Activity search) throws Exception {
		ArrayList<View> buttons = new ArrayList<View>();
		search.getWindow().getDecorView().findViewsWithText(buttons, search.getString(R.string.email_search_button), View.FIND_VIEWS_WITH_TEXT);
		for (View button : buttons) {
			if (button instanceof Button) button.performClick();
		}
		return app.next(EmailListActivity.class);
	}
}
