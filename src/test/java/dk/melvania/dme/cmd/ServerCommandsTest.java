package dk.melvania.dme.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

import dk.melvania.dme.G;
import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.todo.provider.database.ToDoBaseTable;
import dk.melvania.dme.android.ui.Login;
import dk.melvania.stubs.device.PhoneStore;
import dk.melvania.stubs.server.DmeServer;
import dk.melvania.stubs.server.UserState;

/** What the server's commands do: change the server path, send a diagnostic, flush the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ServerCommandsTest {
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
	public void theServerMovesThePhoneToANewPathAndAsksForADiagnostic() throws Exception {
		anna.setting("profile.server_phone_number", "+4511223344", 1);
		ShadowSmsManager.setDefaultSmsSubscriptionId(1);
		app.loggedIn();
		DmeServer moved = new DmeServer();
		moved.addUser(TestApp.USER, TestApp.PASSWORD);
		anna.commands.add(anna.commands.text(9));
		anna.commands.add("DME_SERVER_PATH|" + moved.url());
		shadowOf(app.current).clickMenuItem(2034);
		app.waitFor(() -> moved.calls.contains("POST /systeminfo"));
		app.waitForCommands();

		assertEquals(moved.url(), G.instance.getSettings().getMain().getServerUrl().getValue());
		assertTrue(moved.user(TestApp.USER).supportedFields != null);
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams();
		String diagnostic = String.join("", sms.getParts());
		assertEquals("+4511223344", sms.getDestinationAddress());
		assertTrue(diagnostic, diagnostic.contains("terminal=" + G.instance.getDevice().terminalId));
		moved.close();
	}

	@Test
	public void aServerPathTextInTheInboxFromAnotherNumberLeavesTheServerPathAlone() throws Exception {
		anna.setting("profile.server_phone_number", "+4511223344", 1);
		DmeServer moved = new DmeServer();
		moved.addUser(TestApp.USER, TestApp.PASSWORD);
		Robolectric.buildContentProvider(PhoneStore.class).create("sms;call_log");
		ContentValues sms = new ContentValues();
		sms.put("address", "+4599887766");
		sms.put("body", "DME_SERVER_PATH|" + moved.url());
		sms.put("date", System.currentTimeMillis());
		app.context.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
		app.loggedIn();

		assertEquals(app.server.url(), G.instance.getSettings().getMain().getServerUrl().getValue());
		assertFalse(moved.calls.contains("POST /systeminfo"));
		moved.close();
	}

	@Test
	public void aFlushWipesTheUsersDataAndTheNextLoginIsThatOfANewUser() throws Exception {
		app.loggedIn();
		ContentValues todo = new ContentValues();
		todo.put("dmeid", "t1");
		todo.put("sync_state", 0);
		app.context.getContentResolver().insert(ToDoBaseTable.ToDo.CONTENT_URI, todo);
		anna.commands.add(anna.commands.text(2) + "1");
		shadowOf(app.current).clickMenuItem(2034);
		Login login = app.next(Login.class);
		app.waitForCommands();

		assertFalse(G.instance.getUser().isLoggedIn());
		assertEquals("", G.instance.getEncryption().getUser());
		try (Cursor todos = app.context.getContentResolver().query(ToDoBaseTable.ToDo.CONTENT_URI, null, null, null, null)) {
			assertEquals(0, todos.getCount());
		}
		int synced = anna.synced.size();
		app.enter(login, TestApp.USER, TestApp.PASSWORD);
		app.waitForDesktop();
		app.waitForCommands();
		assertTrue(anna.synced.subList(synced, anna.synced.size()).contains("calendar"));
	}
}
