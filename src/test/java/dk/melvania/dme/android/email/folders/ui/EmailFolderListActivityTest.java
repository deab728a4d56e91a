package dk.melvania.dme.android.email.folders.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.email.Mailbox;
import dk.melvania.dme.android.email.folders.EmailFolderTreeItem;
import dk.melvania.dme.android.email.listing.ui.EmailListActivity;
import dk.melvania.dme.android.ui.settings.FoldersCustomSettingsActivity;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.UserState;

/** The folder tree of the desktop's menu (Folders, 2018), a folder's mails and its sync settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EmailFolderListActivityTest {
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
	public void treeOpensAFolderAndItsSyncSettingsGoToTheServer() throws Exception {
		UserState user = app.server.user(TestApp.USER);
		Mailbox.seed(user);
		user.setting("profile.email_folder_allow_overwrites", "1", 0);
		Activity desktop = app.loggedIn();

		shadowOf(desktop).clickMenuItem(2018);
		EmailFolderListActivity folders = app.next(EmailFolderListActivity.class);
		ExpandableListView tree = folders.getExpandableListView();
		ExpandableListAdapter adapter = tree.getExpandableListAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			names.add(((EmailFolderTreeItem) adapter.getGroup(i)).item.name);
		}
		// The general folders, then the server's top folders; Archive lies in the inbox
		assertEquals(Arrays.asList(folders.getString(R.string.qtn_entire_mailbox), folders.getString(R.string.qtn_G_FOLDER_INBOX),
				folders.getString(R.string.qtn_G_FOLDER_OUTBOX), folders.getString(R.string.qtn_G_FOLDER_DRAFTS),
				folders.getString(R.string.qtn_G_FOLDER_SENT), folders.getString(R.string.qtn_G_TXT_UNREAD), "Projects"), names);
		assertEquals("Archive", ((EmailFolderTreeItem) adapter.getChild(1, 0)).item.name);
		int projects = names.indexOf("Projects");

		// A folder opens its mails
		tree.performItemClick(adapter.getGroupView(projects, false, null, tree), projects, projects);
		Activity list = app.next(EmailListActivity.class);
		app.waitFor(() -> Mailbox.subjects(list).equals("Plan"));
		app.finishTo(folders);

		// A long press offers the folder's settings (2030)
		app.idle();
		View row = tree.getChildAt(projects - tree.getFirstVisiblePosition());
		assertTrue(row.performLongClick());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		FoldersCustomSettingsActivity settings = app.next(FoldersCustomSettingsActivity.class);
		((CheckBoxPreference) settings.getPreferenceScreen().getPreference(2)).setChecked(false);
		((EditTextPreference) settings.getPreferenceScreen().getPreference(1)).setText("14");
		shadowOf(settings).clickMenuItem(1);
		app.finishTo(folders);

		// The next sync, from the inbox's sync button, sends them
		app.finishTo(desktop);
		Mailbox.sync(app, desktop);
		String stored = user.collection("emailfolder").get(Mailbox.PROJECTS);
		assertTrue(stored, stored.contains("<folder_daysback>14</folder_daysback>") && stored.contains("<included_in_sync>0</included_in_sync>"));
	}
}
