package dk.melvania.dme.android.addressbook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.android.addressbook.ContactSteps;
import dk.melvania.dme.android.addressbook.ui.widget.SecureContactListFragment;
import dk.melvania.dme.android.email.Mailbox;
import dk.melvania.dme.android.email.viewer.ui.EmailViewerActivity;
import dk.melvania.dme.android.ui.desktop.DesktopActivity;
import dk.melvania.dme.android.ui.desktop.DesktopFragmentManager;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.PimCollection;

/** A contact added, changed and deleted on the phone; each change reaches the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AddEditContactActivityTest {
	private TestApp app;
	private PimCollection book;
	private SecureContactListFragment fragment;

	@Before
	public void start() throws Exception {
		app = new TestApp();
		book = app.server.user(TestApp.USER).collection("addressbook");
		book.put("c1", "<id>c1</id><firstname>Bo</firstname><lastname>Berg</lastname><categories>Work,Golf</categories>");
		book.put("c2", "<id>c2</id><firstname>Ole</firstname><lastname>Sand</lastname>");
	}

	private Activity login() throws Exception {
		Activity desktop = app.loggedIn();
		ContactSteps.openList(app, 2);
		fragment = DesktopFragmentManager.getInstance().getContactFragment();
		return desktop;
	}

	@After
	public void stop() {
		app.close();
	}

	private void type(int id, String text) {
		((EditText) app.current.findViewById(id)).setText(text);
	}

	/** Saves the form and waits for the save and the sync that follows */
	private void save() throws Exception {
		AddEditContactActivity form = (AddEditContactActivity) app.current;
		form.findViewById(R.id.btnSave).performClick();
		app.waitFor(() -> form.isFinishing());
		app.waitForCommands();
	}

	private String serverItem(String text) {
		for (Map.Entry<String, String> item : book.items().entrySet()) {
			if (item.getValue().contains(text)) return item.getKey();
		}
		return null;
	}

	@Test
	public void addedContactsReachTheServerAlsoWithoutAName() throws Exception {
		login();
		fragment.getView().findViewById(R.id.fab).performClick();
		app.next(AddEditContactActivity.class);
		type(R.id.txtFirstName, "Eva");
		type(R.id.txtLastName, "Lund");
		save();
		assertTrue(book.items().get(serverItem("Lund")).contains("<firstname><![CDATA[Eva]]></firstname>"));

		// No name, from the list's menu: the list shows the address, sorted among the names
		((Toolbar) fragment.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_create, 0);
		app.next(AddEditContactActivity.class);
		type(R.id.txtEmail, "nn@x.dk");
		save();
		assertEquals("nn@x.dk", ((Addressbook) ContactSteps.waitForList(app, 4).getItemAtPosition(2)).getDisplayName(false));
		assertTrue(serverItem("nn@x.dk") != null);
	}

	@Test
	public void saveTappedTwiceAddsTheContactOnce() throws Exception {
		login();
		fragment.getView().findViewById(R.id.fab).performClick();
		app.next(AddEditContactActivity.class);
		type(R.id.txtFirstName, "Eva");
		app.current.findViewById(R.id.btnSave).performClick();
		save();
		assertEquals(3, ContactSteps.waitForList(app, 3).getCount());
	}

	@Test
	public void editedAndDeletedContactsChangeOnTheServer() throws Exception {
		Activity desktop = login();
		ListView list = ContactSteps.waitForList(app, 2);
		ContactSteps.tap(list, 0);
		AddressbookContactViewer viewer = app.next(AddressbookContactViewer.class);
		viewer.findViewById(R.id.btnEdit).performClick();
		app.next(AddEditContactActivity.class);
		type(R.id.txtLastName, "Bergh");
		save();
		// The categories the server gave stay with the contact
		assertTrue(book.get("c1").contains("Bergh") && book.get("c1").contains("Work,Golf"));

		// Delete Bo from the viewer's menu and Ole from the list's context menu, each confirmed;
		// the sync button sends both
		app.current = desktop;
		ContactSteps.tap(list, 0);
		viewer = app.next(AddressbookContactViewer.class);
		((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_delete, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.context.getString(R.string.qtn_delete), String.valueOf(shadowOf(confirm).getTitle()));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.current = desktop;
		list = ContactSteps.waitForList(app, 1);
		list.getChildAt(0).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ContactSteps.waitForList(app, 0);
		assertEquals(2, book.items().size());
		fragment.getView().findViewById(R.id.action_sync).performClick();
		app.waitForCommands();
		assertEquals(0, book.items().size());
	}

	@Test
	public void contactsAddedFromAMailAndFromAnotherApp() throws Exception {
		Mailbox.seed(app.server.user(TestApp.USER));
		Activity desktop = app.loggedIn();
		Activity mail = Mailbox.open(app, desktop, 1, EmailViewerActivity.class);
		mail.findViewById(R.id.from).performClick();
		app.idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		app.next(AddEditContactActivity.class);
		assertEquals("bob@berg.dk", ((EditText) app.current.findViewById(R.id.txtOfficeEmail)).getText().toString());
		type(R.id.txtFirstName, "Bob");
		save();
		assertTrue(book.items().get(serverItem("Bob")).contains("bob@berg.dk"));

		// Another app asks to add a number to the contacts
		app.current = desktop;
		app.start(new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.dir/contact").putExtra("phone", "555 77")
				.setClass(app.context, DesktopActivity.class));
		app.next(AddEditContactActivity.class);
		assertEquals("555 77", ((EditText) app.current.findViewById(R.id.txtOfficePhone)).getText().toString());
		type(R.id.txtFirstName, "Kim");
		save();
		assertTrue(book.items().get(serverItem("Kim")).contains("555 77"));
	}
}
