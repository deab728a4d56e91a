package dk.melvania.dme.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.melvania.dme.G;
import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.Login;
import dk.melvania.stubs.server.DmeServer;
import dk.melvania.stubs.server.UserState;

/** The command queue: what runs while logged out, in which order, and commands the server sends in a reply. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DmeCommandHandlerTest {
	private TestApp app;
	private UserState anna;

	@Before
	public void start() throws Exception {
		app = new TestApp();
		anna = app.server.user(TestApp.USER);
	}

	@After
	public void stop() {
		app.close();
	}

	@Test
	public void whileLoggedOutOnlyTheServerPathChangesThenCommandsRunByPriorityMerged() throws Exception {
		anna.setting("profile.login_close_key", "0", 1);
		app.loggedIn();
		// The user logs out and leaves DME, then opens it again
		shadowOf(app.current).clickMenuItem(2064);
		Login login = app.next(Login.class);
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.start(app.context.getPackageManager().getLaunchIntentForPackage(app.context.getPackageName()));
		int synced = anna.synced.size();

		DmeServer moved = new DmeServer();
		moved.addUser(TestApp.USER, TestApp.PASSWORD);
		DmeCommandHandler handler = G.instance.getCommandHandler();
		handler.addCommand(new DmeCommandSyncCalendar(false, false, false));
		handler.addCommand(new DmeCommandSyncAddressBook(false, false));
		DmeCommand contactsFirst = new DmeCommandSyncAddressBook(false, false);
		contactsFirst.setPriority_High();
		handler.addCommand(contactsFirst);
		handler.addCommand(new DmeCommandChangeUrl("DME_SERVER_PATH|" + moved.url()));
		app.waitFor(() -> moved.url().equals(G.instance.getSettings().getMain().getServerUrl().getValue()));
		Thread.sleep(300);
		// calendar, contacts (merged) and the profile of the new server wait for the login
		assertEquals(3, GApp.instance.getCommands().size());
		assertTrue(moved.calls.isEmpty());

		app.enter(app.current, TestApp.USER, TestApp.PASSWORD);
		app.waitForDesktop();
		app.waitForCommands();
		assertEquals(Arrays.asList("addressbook", "calendar"), moved.user(TestApp.USER).synced);
		assertEquals(synced, anna.synced.size());
		moved.close();
	}

	@Test
	public void aCommandInAServerReplyIsQueued() throws Exception {
		app.loggedIn();
		int synced = anna.synced.size();
		anna.commands.add(anna.commands.text(7));
		shadowOf(app.current).clickMenuItem(2034);
		app.waitForCommands();
		assertEquals(Arrays.asList("calendar", "addressbook"), anna.synced.subList(synced, anna.synced.size()));
	}
}
