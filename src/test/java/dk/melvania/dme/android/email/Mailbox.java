package dk.melvania.dme.android.email;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowDialog;

import dk.melvania.dme.TestApp;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.MailCollection;
import dk.melvania.stubs.server.UserState;

/**
 * The mailbox the email tests seed on the server before login: a custom folder "Projects" and an
 * inbox subfolder "Archive"; in the inbox an unread mail with an attachment from Bob and a read
 * HTML mail from Carl to two with a copy; in Projects a mail from Dora. And the mail list's rows,
 * opened and synced as a user does.
 */
public final class Mailbox {
	public static final String PROJECTS = "200001";
	public static final String ARCHIVE = "200002";
	public static final byte[] BUDGET = "1,2,3".getBytes(StandardCharsets.UTF_8);

	private Mailbox() {
	}

	public static void seed(UserState user) {
		user.collection("emailfolder").put(PROJECTS, "<id>" + PROJECTS + "</id><name>Projects</name><parent_id/>");
		user.collection("emailfolder").put(ARCHIVE, "<id>" + ARCHIVE + "</id><name>Archive</name><parent_id>1</parent_id>");
		mail(user, "m1", "folder_id", "1", "subject", "Budget 2027", "sender", "Bob Berg <bob@berg.dk>",
				"recipients", "anna@dme.dk", "sentDate", "2026-12-01T09:30", "body", "Numbers attached", "read_mark", "0",
				"attachment_id", "a1", "attachment_name", "budget.csv", "attachment_size", "5");
		MailCollection.of(user).attachments.put("m1/a1", BUDGET);
		mail(user, "m2", "folder_id", "1", "subject", "Lunch", "sender", "Carl <carl@x.dk>",
				"recipients", "anna@dme.dk, dora@x.dk", "cc", "eva@x.dk", "sentDate", "2026-12-03T12:00",
				"htmlbody", "<html><body><p>Pizza at noon?</p></body></html>", "read_mark", "1");
		mail(user, "m3", "folder_id", PROJECTS, "subject", "Plan", "sender", "Dora <dora@x.dk>",
				"recipients", "anna@dme.dk", "sentDate", "2026-11-20T08:00", "body", "The plan", "read_mark", "1");
	}

	/** Puts a mail on the server from its field names and values */
	public static void mail(UserState user, String id, String... fields) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("id", id);
		for (int i = 0; i < fields.length; i += 2) {
			map.put(fields[i], fields[i + 1]);
		}
		MailCollection.of(user).put(id, map);
	}

	/** Taps a row of the mail list */
	public static void tap(Activity activity, int row) {
		ListView list = activity.findViewById(android.R.id.list);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** Taps a row of the mail list and follows the screen it opens */
	public static <T extends Activity> T open(TestApp app, Activity activity, int row, Class<T> screen) throws Exception {
		tap(activity, row);
		return app.next(screen);
	}

	/** Long-presses a row of the mail list and chooses an item of its context menu */
	public static void contextMenu(TestApp app, Activity activity, int row, int item) throws Exception {
		app.idle();
		ListView list = activity.findViewById(android.R.id.list);
		list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
		choose(app, activity.getString(item));
	}

	/**
	 * Chooses the item of that text in the list of the newest dialog shown that has it (a choice or
	 * a menu; a context menu's submenu shows in the first of the two dialogs made for it)
	 */
	public static void choose(TestApp app, String text) throws Exception {
		AlertDialog dialog = app.waitFor(() -> {
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			for (int i = shown.size() - 1; i >= 0; i--) {
				if (shown.get(i).isShowing() && index(shown.get(i), text) >= 0) return (AlertDialog) shown.get(i);
			}
			return null;
		});
		shadowOf(dialog).clickOnItem(index(dialog, text));
		app.idle();
	}

	private static int index(Dialog dialog, String text) {
		if (!(dialog instanceof AlertDialog) || ((AlertDialog) dialog).getListView() == null) return -1;
		ListAdapter items = ((AlertDialog) dialog).getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (text.equals(String.valueOf(items.getItem(i)))) return i;
		}
		return -1;
	}

	/** Syncs mail with the sync button of the list's toolbar, and waits for the sync to end */
	public static void sync(TestApp app, Activity activity) throws Exception {
		((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_sync).getActionView().performClick();
		app.waitForCommands();
	}

	/** The subjects of the mail list's rows, as shown */
	public static String subjects(Activity activity) {
		ListView list = activity.findViewById(android.R.id.list);
		StringBuilder subjects = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			subjects.append(i == 0 ? "" : ", ").append(((TextView) row.findViewById(R.id.mail_subject_text)).getText());
		}
		return subjects.toString();
	}
}
