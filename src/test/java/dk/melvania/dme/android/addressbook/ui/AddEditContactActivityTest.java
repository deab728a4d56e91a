package dk.melvania.dme.android.addressbook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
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
		book.put("c1", "<id>c1</id><firstname>Bo</firstname><lastname>Berg</lastname>");
		book.put("c2", "<id>c2</id><firstname>Ole</firstname><lastname>Sand</lastname>");
		app.loggedIn();
		ContactSteps.openList(app, 2);
		fragment = DesktopFragmentManager.getInstance().getContactFragment();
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
		fragment.getView().findViewById(R.id.fab).performClick();
		app.next(AddEditContactActivity.class);
		type(R.id.txtFirstName, "Eva");
		type(R.id.txtLastName, "Lund");
		save();
		assertTrue(book.items().get(serverItem("Lund")).contains("<firstname><![CDATA[Eva]]></firstname>"));

		// No name: the list shows the address, sorted among the names
		fragment.getView().findViewById(R.id.fab).performClick();
		app.next(AddEditContactActivity.class);
		type(R.id.txtEmail, "nn@x.dk");
		save();
		assertEquals("nn@x.dk", ((Addressbook) ContactSteps.waitForList(app, 4).getItemAtPosition(2)).getDisplayName(false));
		assertTrue(serverItem("nn@x.dk") != null);
	}

	@Test
	public void editedAndDeletedContactsChangeOnTheServer() throws Exception {
		Activity desktop = app.current;
		ListView list = ContactSteps.waitForList(app, 2);
		ContactSteps.tap(list, 0);
		AddressbookContactViewer viewer = app.next(AddressbookContactViewer.class);
		viewer.findViewById(R.id.btnEdit).performClick();
		app.next(AddEditContactActivity.class);
		type(R.id.txtLastName, "Bergh");
		save();
		assertTrue(book.get("c1").contains("Bergh"));

		// Delete Ole from the list's context menu, confirmed; the sync button sends it
		app.current = desktop;
		list.getChildAt(1).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		menu.getListView().performItemClick(null, 1, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ContactSteps.waitForList(app, 1);
		assertTrue(book.get("c2") != null);
		fragment.getView().findViewById(R.id.action_sync).performClick();
		app.waitForCommands();
		assertFalse(book.items().containsKey("c2"));
	}
}
