package dk.melvania.dme.addressbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.addressbook.ContactSteps;
import dk.melvania.dme.android.provider.table.DmeContact;
import dk.melvania.dme.android.ui.desktop.DesktopFragmentManager;
import dk.melvania.dme.android.ui.view.AllSyncronizeActivity;
import dk.melvania.dme.data.Picture;
import dk.melvania.dme.security.SecureFileStore;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.PimCollection;
import dk.melvania.stubs.server.UserState;

/** Contacts come with the first import and later syncs, stored encrypted, with their pictures. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AddressbookSyncTest {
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
	public void importStoresContactsEncryptedWithPicturesAndSyncAllBringsNewOnes() throws Exception {
		PimCollection book = app.server.user(TestApp.USER).collection("addressbook");
		book.put("c1", "<id>c1</id><firstname>Bo</firstname><lastname>Berg</lastname><pictureid>p1</pictureid>");
		app.server.contacts.pictures.put("p1/thumb", new byte[] { 1, 2 });
		app.server.contacts.pictures.put("p1/full", new byte[] { 3, 4, 5 });
		app.loggedIn();

		assertEquals("Bo Berg", ((Addressbook) ContactSteps.openList(app, 1).getItemAtPosition(0)).getDisplayName(false));
		try (Cursor row = app.context.getContentResolver().query(DmeContact.SecureContact.CONTENT_URI, null, null, null, null)) {
			row.moveToFirst();
			String stored = new String(row.getBlob(row.getColumnIndex("header")), StandardCharsets.ISO_8859_1)
					+ new String(row.getBlob(row.getColumnIndex("details")), StandardCharsets.ISO_8859_1);
			assertFalse(stored.contains("Berg"));
		}
		Picture full = new Picture();
		full.pictureid = "p1";
		full.SetCurrentType("full");
		full.decrypt();
		assertArrayEquals(new byte[] { 3, 4, 5 }, full.readFileToByte());
		assertTrue(app.server.calls.contains("GET /contact_picture"));

		// Sync all, contacts ticked: the new contact arrives and the end is shown
		book.put("c2", "<id>c2</id><firstname>Alma</firstname>");
		app.current.findViewById(R.id.linear_more).performClick();
		app.idle();
		DesktopFragmentManager.getInstance().getMoreFragment().getView().findViewById(R.id.all_sync_container).performClick();
		AllSyncronizeActivity all = app.next(AllSyncronizeActivity.class);
		((CheckBox) all.findViewById(R.id.check_contacts)).setChecked(true);
		all.findViewById(R.id.txtsyncall).performClick();
		app.waitFor(() -> all.findViewById(R.id.accept_contacts).getVisibility() == View.VISIBLE);
		assertEquals(2, app.context.getContentResolver().query(DmeContact.SecureContact.CONTENT_URI, null, null, null, null).getCount());
	}

	@Test
	public void importReplacesThePhonesContactsAndAServerCommandSyncsThem() throws Exception {
		// Servers before 3.6 offer the import in the list's menu
		app.server.version = "3.5";
		UserState user = app.server.user(TestApp.USER);
		PimCollection book = user.collection("addressbook");
		book.put("c1", "<id>c1</id><firstname>Bo</firstname>");
		book.put("c2", "<id>c2</id><firstname>Ole</firstname>");
		Activity desktop = app.loggedIn();
		ListView list = ContactSteps.openList(app, 2);

		// Ole deleted on the phone, then the import, replacing (not merging): both are back
		list.getChildAt(1).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ContactSteps.waitForList(app, 1);
		Toolbar bar = DesktopFragmentManager.getInstance().getContactFragment().getView().findViewById(R.id.toolbar);
		bar.getMenu().performIdentifierAction(R.id.menu_import_specific, 0);
		app.answer(R.string.qtn_G_TXT_MERGE_CONTACTS, DialogInterface.BUTTON_NEGATIVE);
		app.waitForCommands();
		ContactSteps.waitForList(app, 2);
		assertEquals(2, book.items().size());

		// The server asks for a contacts sync in its answer to a mail sync
		book.put("c3", "<id>c3</id><firstname>Eva</firstname>");
		user.commands.add(user.commands.text(7));
		shadowOf(desktop).clickMenuItem(2033);
		app.waitForCommands();
		ContactSteps.waitForList(app, 3);
	}
}
