package dk.melvania.dme.android.ui.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.email.Mailbox;
import dk.melvania.dme.android.email.listing.ui.EmailListActivity;
import dk.melvania.dmemail.R;

/** Mail folder icons on the desktop, added and removed from its context menu (2067, 2073). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DesktopFolderIconTest {
	private TestApp app;

	@Before
	public void start() throws Exception {
		app = new TestApp();
		Mailbox.seed(app.server.user(TestApp.USER));
	}

	@After
	public void stop() {
		app.close();
	}

	@Test
	public void aFolderIconOpensItsFolderUntilRemoved() throws Exception {
		Activity desktop = app.loggedIn();
		ViewGroup icons = desktop.findViewById(R.id.desktop_folders);
		assertEquals(View.GONE, icons.getVisibility());

		longPress(desktop, R.string.email_desktop_add_folder);
		Mailbox.choose(app, "Projects");
		app.waitFor(() -> icons.getChildCount() == 1);
		assertEquals("Projects", ((TextView) icons.getChildAt(0)).getText().toString());
		assertEquals(View.VISIBLE, icons.getVisibility());

		icons.getChildAt(0).performClick();
		Activity list = app.next(EmailListActivity.class);
		app.waitFor(() -> Mailbox.subjects(list).equals("Plan"));
		app.finishTo(desktop);

		longPress(desktop, R.string.email_desktop_remove_folder);
		Mailbox.choose(app, "Projects");
		app.waitFor(() -> icons.getChildCount() == 0);
		assertTrue(icons.getVisibility() == View.GONE);
	}

	/** A long press on the desktop, and an item of its context menu */
	private void longPress(Activity desktop, int item) throws Exception {
		((ViewGroup) desktop.getWindow().getDecorView()).getChildAt(0).performLongClick();
		Mailbox.choose(app, desktop.getString(item));
	}
}
