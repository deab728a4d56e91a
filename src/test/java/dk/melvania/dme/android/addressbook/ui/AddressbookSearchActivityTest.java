package dk.melvania.dme.android.addressbook.ui;

import static org.junit.Assert.assertEquals;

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
import dk.melvania.dme.android.ui.desktop.DesktopFragmentManager;
import dk.melvania.dmemail.R;

/** The server address book search, from the contacts list's menu. */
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

		// A new search from the list's menu, with no hits
		org.robolectric.Shadows.shadowOf(list).clickMenuItem(2009);
		AddressbookListActivity none = search(R.id.edSearchFirstName, "nobody");
		assertEquals(0, none.getListAdapter().getCount());
		TextView empty = none.findViewById(R.id.txtEmptyList);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(app.context.getString(R.string.qtn_gab_no_results), empty.getText().toString());
	}
}
