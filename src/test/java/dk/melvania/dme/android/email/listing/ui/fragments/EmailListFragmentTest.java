package dk.melvania.dme.android.email.listing.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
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
import dk.melvania.dme.android.email.folders.EmailFolderTreeItem;
import dk.melvania.dme.android.email.folders.ui.EmailFolderListActivity;
import dk.melvania.dme.android.email.listing.ui.EmailListActivity;
import dk.melvania.dme.android.email.viewer.ui.EmailViewerActivity;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.MailCollection;
import dk.melvania.stubs.server.UserState;

/** The mail list of the desktop's inbox tile, and what it does with the mails. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EmailListFragmentTest {
	private TestApp app;
	private UserState user;
	private MailCollection mails;

	@Before
	public void start() throws Exception {
		app = new TestApp();
		user = app.server.user(TestApp.USER);
		mails = MailCollection.of(user);
		Mailbox.seed(user);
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

	@Test
	public void deletesFromTheContextMenuTheViewerAndTheFooterAndTellsTheServer() throws Exception {
		Mailbox.mail(user, "m5", "folder_id", "1", "subject", "Memo", "sentDate", "2026-12-02T10:00");
		Activity desktop = app.loggedIn();
		assertEquals("Lunch, Memo, Budget 2027", Mailbox.subjects(desktop));

		Mailbox.contextMenu(app, desktop, 0, R.string.qtn_delete);
		app.answer(R.string.qtn_G_DELETE_SELECTED_MESSAGE, DialogInterface.BUTTON_POSITIVE);
		app.waitForCommands();
		assertNull(mails.get("m2"));
		app.waitFor(() -> Mailbox.subjects(desktop).equals("Memo, Budget 2027"));

		Activity viewer = Mailbox.open(app, desktop, 0, EmailViewerActivity.class);
		viewer.findViewById(R.id.txtdelete).performClick();
		app.answer(R.string.qtn_G_DELETE_SELECTED_MESSAGE, DialogInterface.BUTTON_POSITIVE);
		assertTrue(viewer.isFinishing());
		app.finishTo(desktop);
		app.waitForCommands();
		assertNull(mails.get("m5"));

		select(desktop, 0);
		desktop.findViewById(R.id.footer_button_delete).performClick();
		app.answer(R.string.qtn_G_DELETE_SELECTED_MESSAGE, DialogInterface.BUTTON_POSITIVE);
		app.waitForCommands();
		assertNull(mails.get("m1"));
		assertEquals(0, G.instance.getEmailProvider().getCount("1", false));
	}

	@Test
	public void movesMailsToAFolderFromTheContextMenuAndTheViewer() throws Exception {
		Activity desktop = app.loggedIn();
		Mailbox.contextMenu(app, desktop, 0, R.string.qtn_move_email);
		chooseFolder(desktop, "Projects");
		app.waitFor(() -> Mailbox.subjects(desktop).equals("Budget 2027"));

		Activity viewer = Mailbox.open(app, desktop, 0, EmailViewerActivity.class);
		viewer.findViewById(R.id.txtmoveto).performClick();
		chooseFolder(viewer, "Projects");
		app.finishTo(desktop);
		Mailbox.sync(app, desktop);
		assertEquals(Mailbox.PROJECTS, mails.fields("m2").get("folder_id"));
		assertEquals(Mailbox.PROJECTS, mails.fields("m1").get("folder_id"));
	}

	@Test
	public void marksAndFlagsAndMarkAllGoToTheServer() throws Exception {
		Activity desktop = app.loggedIn();
		// Each mark runs in the background on the mail chosen; the next one waits for it
		Mailbox.contextMenu(app, desktop, 1, R.string.qtn_mark_read);
		app.waitFor(() -> G.instance.getEmailProvider().loadHeadById("m1").read_mark);
		Mailbox.contextMenu(app, desktop, 0, R.string.qtn_mark_unread);
		app.waitFor(() -> !G.instance.getEmailProvider().loadHeadById("m2").read_mark);
		Mailbox.contextMenu(app, desktop, 0, R.string.flag);
		ListView list = desktop.findViewById(android.R.id.list);
		app.waitFor(() -> list.getAdapter().getView(0, null, list).findViewById(R.id.mail_followup_image).getVisibility() == View.VISIBLE);
		Mailbox.sync(app, desktop);
		assertEquals("1", mails.fields("m1").get("read_mark"));
		assertEquals("0", mails.fields("m2").get("read_mark"));
		assertEquals("1", mails.fields("m2").get("followUp"));

		// Mark all read, from the menu of the inbox opened in the folder tree
		shadowOf(desktop).clickMenuItem(2018);
		EmailFolderListActivity folders = app.next(EmailFolderListActivity.class);
		ExpandableListView tree = folders.getExpandableListView();
		tree.getExpandableListAdapter().getGroupView(1, false, null, tree).findViewById(R.id.email_folder_name).performClick();
		Activity inbox = app.next(EmailListActivity.class);
		app.waitFor(() -> Mailbox.subjects(inbox).equals("Lunch, Budget 2027"));
		// The menu's Unlock entry (7) only opens its submenu; Mark all read (2046)
		assertTrue(shadowOf(inbox).clickMenuItem(7));
		shadowOf(inbox).clickMenuItem(2046);
		app.waitFor(() -> G.instance.getEmailProvider().getCountUnread() == 0);
		Mailbox.sync(app, inbox);
		assertEquals("1", mails.fields("m2").get("read_mark"));
	}

	/** Ticks the row's box in multi-select mode (the toolbar's Edit) */
	private void select(Activity activity, int row) {
		((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_edit, 0);
		app.idle();
		ListView list = activity.findViewById(android.R.id.list);
		((CheckBox) list.getAdapter().getView(row, null, list).findViewById(R.id.mail_selected_checkbox)).performClick();
	}

	private static ExpandableListView list(View view) {
		if (view instanceof ExpandableListView) return (ExpandableListView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ExpandableListView found = list(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	/** Taps a top folder in the move-to-folder dialog */
	private void chooseFolder(Activity activity, String name) throws Exception {
		ExpandableListView tree = app.waitFor(() -> {
			DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("get_folder_dialog");
			return dialog == null || dialog.getDialog() == null ? null : list(dialog.getDialog().getWindow().getDecorView());
		});
		ExpandableListAdapter folders = tree.getExpandableListAdapter();
		for (int i = 0; i < folders.getGroupCount(); i++) {
			if (((EmailFolderTreeItem) folders.getGroup(i)).item.name.equals(name)) {
				folders.getGroupView(i, false, null, tree).findViewById(R.id.email_folder_name).performClick();
			}
		}
		app.idle();
	}
}
