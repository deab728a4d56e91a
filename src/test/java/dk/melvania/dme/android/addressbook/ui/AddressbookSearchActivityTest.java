package dk.melvania.dme.android.addressbook.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.android.addressbook.ContactSteps;
import dk.melvania.dme.android.email.ui.EmailAutoCompleteTextView;
import dk.melvania.dme.android.email.ui.EmailComposerActivity;
import dk.melvania.dme.android.ui.desktop.DesktopFragmentManager;
import dk.melvania.dmemail.R;

/** The server address book search, from the contacts list's menu and the mail composer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AddressbookSearchActivityTest {
	private TestApp app;

	@Before
	public void start() throws Exception {
		app = new TestApp();
		app.server.contacts.addressbook.add("<firstname>Eva</firstname><lastname>Lund</lastname><emailaddr>eva@corp.dk</emailaddr><department>Sales</department>");
		app.server.contacts.addressbook.add("<firstname>Ole</firstname><lastname>Lund</lastname><emailaddr>ole@corp.dk</emailaddr><department>IT</department>");
		app.loggedIn();
	}

	@After
	public void stop() {
		app.close();
	}

	/** Types into the search form's field and searches: the result list, once loaded */
	private AddressbookListActivity search(int field, String text) throws Exception {
		AddressbookSearchActivity form = app.next(AddressbookSearchActivity.class);
		((EditText) form.findViewById(field)).setText(text);
		form.findViewById(R.id.btnSearchGab).performClick();
		AddressbookListActivity list = app.next(AddressbookListActivity.class);
		app.waitFor(() -> list.getListAdapter());
		return list;
	}

	@Test
	public void searchFromTheContactsMenuListsHitsOrSaysThereAreNone() throws Exception {
		ContactSteps.openList(app, 0);
		Toolbar bar = DesktopFragmentManager.getInstance().getContactFragment().getView().findViewById(R.id.toolbar);
		bar.getMenu().performIdentifierAction(R.id.menu_gab_search, 0);

		AddressbookListActivity list = search(R.id.edSearchDepartment, "sales");
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals("Eva Lund", ((Addressbook) list.getListAdapter().getItem(0)).getDisplayName(false));

		// A hit opens in the viewer; ticked, it is added to the contacts
		app.waitFor(() -> list.getListView().getChildCount() > 0);
		View hit = list.getListView().getChildAt(0);
		list.getListView().performItemClick(hit, 0, 0);
		AddressbookContactViewer viewer = app.next(AddressbookContactViewer.class);
		assertEquals("Eva Lund", ((TextView) viewer.findViewById(R.id.txtPersonName)).getText().toString());
		assertEquals("eva@corp.dk", ((TextView) viewer.findViewById(R.id.txtEmailaddr)).getText().toString());
		app.finishTo(list);
		hit.findViewById(R.id.chkContactSelected).performClick();
		shadowOf(list).clickMenuItem(2061);
		assertEquals("Eva Lund", ((Addressbook) ContactSteps.waitForList(app, 1).getItemAtPosition(0)).getDisplayName(false));

		// A new search from the list's menu, with no hits
		shadowOf(list).clickMenuItem(2009);
		AddressbookListActivity none = search(R.id.edSearchFirstName, "nobody");
		assertEquals(0, none.getListAdapter().getCount());
		TextView empty = none.findViewById(R.id.txtEmptyList);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(app.context.getString(R.string.qtn_gab_no_results), empty.getText().toString());
	}

	@Test
	public void mailComposersGabEntryHandsThePickedAddressBack() throws Exception {
		app.current.findViewById(R.id.fab).performClick();
		EmailComposerActivity composer = app.next(EmailComposerActivity.class);
		EmailAutoCompleteTextView to = composer.findViewById(R.id.edTo);
		ContactSteps.suggestion(app, to, "Eva", R.string.qtn_GAB_LABEL);

		// The search form takes the typed text; the address ticked in the hits goes back to To
		AddressbookSearchActivity form = app.next(AddressbookSearchActivity.class);
		assertEquals("eva", ((EditText) form.findViewById(R.id.edSearchFirstName)).getText().toString());
		form.findViewById(R.id.btnSearchGab).performClick();
		AddressbookListActivity hits = app.next(AddressbookListActivity.class);
		app.waitFor(() -> hits.getListAdapter() != null && hits.getListView().getChildCount() > 0);
		hits.getListView().getChildAt(0).findViewById(R.id.chkContactSelected).performClick();
		hits.findViewById(R.id.done_btn).performClick();
		app.finishTo(form);
		app.finishTo(composer);
		assertEquals("eva@corp.dk, ", to.getText().toString());
	}
}
