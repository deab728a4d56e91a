package dk.melvania.dme.android.addressbook.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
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
import dk.melvania.dme.android.addressbook.ui.AddEditContactActivity;
import dk.melvania.dme.android.addressbook.ui.SecureContactsActivity;
import dk.melvania.dme.android.email.Mailbox;
import dk.melvania.dme.android.email.ui.EmailComposerActivity;
import dk.melvania.dme.android.ui.desktop.DesktopFragmentManager;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.PimCollection;

/** The contact list from the contacts tile and the desktop's menu, and its local search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SecureContactListFragmentTest {
	private TestApp app;

	@Before
	public void start() throws Exception {
		app = new TestApp();
		PimCollection book = app.server.user(TestApp.USER).collection("addressbook");
		book.put("c1", "<id>c1</id><firstname>Carl</firstname><lastname>Ek</lastname><phone>555 12</phone>");
		book.put("c2", "<id>c2</id><firstname>Bo</firstname><lastname>Berg</lastname><companyname>Nordvind</companyname>");
		book.put("c3", "<id>c3</id><firstname>Alma</firstname><lastname>Dahl</lastname><emailaddr>alma@x.dk</emailaddr><officeemail>alma@dahl.dk</officeemail>");
		app.loggedIn();
	}

	@After
	public void stop() {
		app.close();
	}

	private String names(ListView list) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			names.append(((Addressbook) list.getItemAtPosition(i)).getDisplayName(false)).append(';');
		}
		return names.toString();
	}

	private String waitForNames(SecureContactListFragment fragment, String expected) throws Exception {
		app.waitFor(() -> names(fragment.getListView()).equals(expected));
		return names(fragment.getListView());
	}

	@Test
	public void tileListsContactsByNameAndSearchFiltersThem() throws Exception {
		ContactSteps.openList(app, 3);
		SecureContactListFragment fragment = DesktopFragmentManager.getInstance().getContactFragment();
		assertEquals("Alma Dahl;Bo Berg;Carl Ek;", waitForNames(fragment, "Alma Dahl;Bo Berg;Carl Ek;"));

		Toolbar bar = fragment.getView().findViewById(R.id.toolbar);
		SearchView search = (SearchView) bar.getMenu().findItem(R.id.toolbar_menu_search).getActionView();
		search.setQuery("NORDV", false);
		assertEquals("Bo Berg;", waitForNames(fragment, "Bo Berg;"));
		search.setQuery("alma@", false);
		assertEquals("Alma Dahl;", waitForNames(fragment, "Alma Dahl;"));
		search.setQuery("555", false);
		assertEquals("Carl Ek;", waitForNames(fragment, "Carl Ek;"));
		search.setQuery("", false);
		assertEquals("Alma Dahl;Bo Berg;Carl Ek;", waitForNames(fragment, "Alma Dahl;Bo Berg;Carl Ek;"));
	}

	@Test
	public void desktopMenuOpensTheAddressBook() throws Exception {
		shadowOf(app.current).clickMenuItem(2008);
		FragmentActivity contacts = app.next(SecureContactsActivity.class);
		SecureContactListFragment fragment = (SecureContactListFragment) contacts.getSupportFragmentManager().findFragmentById(R.id.secure_contact_list);
		assertEquals("Alma Dahl;Bo Berg;Carl Ek;", waitForNames(fragment, "Alma Dahl;Bo Berg;Carl Ek;"));
	}

	@Test
	public void longPressOpensTheEditorAndAMailToTheAddressPicked() throws Exception {
		Activity desktop = app.current;
		ListView list = ContactSteps.openList(app, 3);
		list.getChildAt(0).performLongClick();
		Mailbox.choose(app, app.context.getString(R.string.qtn_edit_mnu));
		app.next(AddEditContactActivity.class);

		// Alma's office address picked, of her two
		app.current = desktop;
		list.getChildAt(0).performLongClick();
		Mailbox.choose(app, app.context.getString(R.string.qtn_email));
		Mailbox.choose(app, "alma@dahl.dk");
		EmailComposerActivity composer = app.next(EmailComposerActivity.class);
		assertEquals("alma@dahl.dk", ((TextView) composer.findViewById(R.id.edTo)).getText().toString());
	}
}
