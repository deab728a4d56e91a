package dk.melvania.dme.addressbook.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.melvania.dme.G;
import dk.melvania.dme.TestApp;
import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.android.addressbook.ContactSteps;
import dk.melvania.dme.android.addressbook.ui.AddEditContactActivity;
import dk.melvania.dme.android.email.ui.EmailAutoCompleteTextView;
import dk.melvania.dme.android.email.ui.EmailComposerActivity;
import dk.melvania.dme.android.ui.desktop.DesktopActivity;
import dk.melvania.dme.android.ui.desktop.DesktopFragmentManager;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.device.ContactsProvider;
import dk.melvania.stubs.server.PimCollection;
import dk.melvania.stubs.server.UserState;

/** Contacts in the phone's own address book, by the contacts mode the profile sets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AddressbookRouterImplTest {
	private TestApp app;
	private UserState user;
	private PimCollection book;

	@Before
	public void start() throws Exception {
		app = new TestApp();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		user = app.server.user(TestApp.USER);
		book = user.collection("addressbook");
		book.put("c1", "<id>c1</id><firstname>Bo</firstname><lastname>Berg</lastname><companyname>Nordvind</companyname>"
				+ "<title>Chef</title><officephone>555 11</officephone><officemobile>555 14</officemobile><emailaddr>bo@x.dk</emailaddr>"
				+ "<officeemail>bo@nordvind.dk</officeemail><homestreet>Vej 1</homestreet><homecity>Aarhus</homecity><description>Friend</description>");
	}

	@After
	public void stop() {
		app.close();
	}

	/** The contact as it goes to the server, its id aside */
	private static String fields(Addressbook contact) {
		contact.setDmeId("x");
		StringBuffer xml = new StringBuffer();
		contact.toServerXmlCreate(xml);
		return xml.toString();
	}

	@Test
	public void mixedModeKeepsContactsInThePhoneBookTooAndADeleteThereReachesTheServer() throws Exception {
		user.setting("profile.contact_security_mode", "1", 1);
		// Among its phones those Android has no type for
		book.put("c1", book.get("c1") + "<offphone>555 12</offphone><mobile>555 13</mobile><homemobile>555 15</homemobile>"
				+ "<homephone2>555 16</homephone2><officephone2>555 17</officephone2><internetphone>555 18</internetphone>"
				+ "<officeinternetphone>555 19</officeinternetphone><homeinternetphone>555 20</homeinternetphone><fax>555 21</fax>");
		app.loggedIn();
		ContactSteps.openList(app, 1);
		Addressbook stored = G.instance.getDmeAddressbookProvider().load().get(0);
		assertEquals(1, AccountManager.get(app.context).getAccountsByType("dk.melvania.dme").length);
		assertEquals(fields(stored), fields(G.instance.getNativeAddressbookProvider().loadById(stored.nativeId)));

		// The user deletes it in the phone's address book: it leaves DME's list, and the server
		app.context.getContentResolver().delete(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, stored.nativeId), null, null);
		ContactSteps.waitForList(app, 0);
		DesktopFragmentManager.getInstance().getContactFragment().getView().findViewById(R.id.action_sync).performClick();
		app.waitForCommands();
		assertFalse(book.items().containsKey("c1"));
	}

	@Test
	public void secureModeKeepsThemInDmeOnly() throws Exception {
		app.loggedIn();
		ContactSteps.openList(app, 1);
		assertEquals(0, G.instance.getNativeAddressbookProvider().getCount());
		assertEquals(0, G.instance.getDmeAddressbookProvider().load().get(0).nativeId);
	}

	@Test
	public void thePhoneBookOpensADmeContactInDmesEditor() throws Exception {
		user.setting("profile.contact_security_mode", "1", 1);
		app.loggedIn();
		ContactSteps.openList(app, 1);
		long nativeId = G.instance.getDmeAddressbookProvider().load().get(0).nativeId;
		// The phone's address book gives the contact's lookup URI (the stand-in's contact id is the raw one)
		Uri contact = ContactsContract.Contacts.getLookupUri(nativeId, "lookup" + nativeId);
		app.start(new Intent(Intent.ACTION_EDIT, contact).setClass(app.context, DesktopActivity.class));
		AddEditContactActivity form = app.next(AddEditContactActivity.class);
		EditText lastName = form.findViewById(R.id.txtLastName);
		assertEquals("Berg", lastName.getText().toString());
		lastName.setText("Bergh");
		form.findViewById(R.id.btnSave).performClick();
		app.waitFor(() -> form.isFinishing());
		app.waitForCommands();
		assertEquals("Bergh", G.instance.getNativeAddressbookProvider().loadById(nativeId).lastName);
		assertTrue(book.get("c1").contains("Bergh"));
	}

	@Test
	public void theMailComposerTakesTheAddressOfAContactPickedFromThePhoneBook() throws Exception {
		user.setting("profile.contact_security_mode", "1", 1);
		app.loggedIn().findViewById(R.id.fab).performClick();
		EmailComposerActivity composer = app.next(EmailComposerActivity.class);
		EmailAutoCompleteTextView to = composer.findViewById(R.id.edTo);
		ContactSteps.suggestion(app, to, "b", R.string.qtn_LAB_SEARCH);
		// The phone's contact picker answers with the contact
		Intent pick = shadowOf(composer).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		app.waitFor(() -> G.instance.getDmeAddressbookProvider().getCount() == 1);
		long contact = G.instance.getDmeAddressbookProvider().load().get(0).nativeId;
		shadowOf(composer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact)));
		assertTrue(to.getText().toString(), to.getText().toString().contains("bo@x.dk") && to.getText().toString().contains("bo@nordvind.dk"));
	}
}
