package dk.melvania.dme.android.email.listing.ui.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import dk.melvania.dme.G;
import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.email.Mailbox;
import dk.melvania.dmemail.R;

/** The mail list of the desktop's inbox tile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EmailListFragmentTest {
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
	public void inboxTileListsSortsFiltersAndSelects() throws Exception {
		Activity desktop = app.loggedIn();
		desktop.findViewById(R.id.linear_mailbox).performClick();
		app.idle();
		assertEquals("Lunch, Budget 2027", Mailbox.subjects(desktop));

		Toolbar toolbar = desktop.findViewById(R.id.toolbar);
		toolbar.getMenu().performIdentifierAction(R.id.action_sort, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.radio_SubjectAsc).performClick();
		app.waitFor(() -> Mailbox.subjects(desktop).equals("Budget 2027, Lunch"));

		SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.toolbar_menu_search).getActionView();
		search.setQuery("pizza", false);
		String onServer = desktop.getString(R.string.qtn_G_TXT_EMAIL_ON_SERVER);
		app.waitFor(() -> Mailbox.subjects(desktop).equals("Lunch, " + onServer));
		search.setQuery("", false);
		app.waitFor(() -> Mailbox.subjects(desktop).equals("Budget 2027, Lunch"));

		toolbar.getMenu().performIdentifierAction(R.id.action_edit, 0);
		app.idle();
		assertEquals(View.VISIBLE, desktop.findViewById(R.id.footer).getVisibility());
		ListView list = desktop.findViewById(android.R.id.list);
		CheckBox check = list.getAdapter().getView(1, null, list).findViewById(R.id.mail_selected_checkbox);
		assertEquals(View.VISIBLE, check.getVisibility());
		check.performClick();
		assertEquals("Lunch", G.instance.getEmailListController().getSelectedEmails().get(0).subject);
		assertEquals(1, G.instance.getEmailListController().getSelectedEmails().size());
	}
}
