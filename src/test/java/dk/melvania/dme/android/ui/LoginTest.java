package dk.melvania.dme.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import dk.melvania.dme.G;
import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.provider.SecureContactsProvider;
import dk.melvania.dme.android.ui.desktop.DesktopActivity;
import dk.melvania.dme.android.ui.settings.ServerPathDialog;
import dk.melvania.dme.android.ui.settings.Wizard2Activity;
import dk.melvania.dme.security.SecureFileStore;
import dk.melvania.dme.security.SecureFileStoreOld;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.DmeServer;

/** Login, from the app's start, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginTest {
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
	public void firstLoginSetsTheServerImportsAndShowsTheNewUserWizard() throws Exception {
		Activity desktop = app.firstLogin();
		assertEquals(DesktopActivity.class, desktop.getClass());
		assertTrue(G.instance.getUser().isLoggedIn());
		assertEquals(TestApp.USER, G.instance.getEncryption().getUser());
		assertTrue(app.server.calls.contains("GET /systeminfo"));
		app.next(Wizard2Activity.class);
		app.waitForCommands();
		// The first import (2002): the profile and the PIM collections fetched
		assertTrue(app.server.calls.contains("POST /systeminfo"));
		assertTrue(app.server.calls.contains("POST /pim"));
	}

	@Test
	public void serverpathMovesTheUserToAnotherServer() throws Exception {
		app.loggedIn();
		Login login = app.lock();
		try (DmeServer other = new DmeServer()) {
			other.addUser(TestApp.USER, TestApp.PASSWORD);
			app.enter(login, "serverpath", "");
			ServerPathDialog path = app.next(ServerPathDialog.class);
			EditText url = path.findViewById(R.id.edServerPath);
			assertEquals(app.server.url(), url.getText().toString());
			url.setText(other.url());
			path.findViewById(R.id.btnServerPathOk).performClick();
			app.finishTo(login);
			// The known user logs in anew at the new server, which gets the first import
			app.enter(login, TestApp.USER, TestApp.PASSWORD);
			app.waitForDesktop();
			app.waitForCommands();
			assertTrue(other.calls.contains("GET /systeminfo") && other.calls.contains("POST /pim"));
		}
	}

	@Test
	public void loginAgainChecksThePasswordOnThePhoneAndRefusesAWrongOne() throws Exception {
		app.loggedIn();
		Login login = app.lock();
		app.enter(login, TestApp.USER, "wrong");
		// Unknown on the phone: asked, then the server refuses it; its message shows over Login
		app.answer(R.string.qtn_G_LOGIN_PASS_UNKNOWN, DialogInterface.BUTTON_POSITIVE);
		app.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return shadowOf(login).peekNextStartedActivity();
		});
		ErrorMsgActivity error = app.next(ErrorMsgActivity.class);
		assertEquals(app.context.getString(R.string.loginActivityLoginfailTextPwonly), text(error, R.id.error_msg_toast_text));
		assertTrue(G.instance.getUser().isLocked());
		app.finishTo(login);

		int checks = count("GET /systeminfo");
		int syncs = count("POST /systeminfo");
		app.enter(login, TestApp.USER, TestApp.PASSWORD);
		app.waitForDesktop();
		app.waitForCommands();
		assertEquals(checks, count("GET /systeminfo"));
		// The startup sync (2032): a system info sync
		assertEquals(syncs + 1, count("POST /systeminfo"));
	}

	@Test
	public void aServerThatDemandsAPasswordChangeAsksForTheOldPassword() throws Exception {
		app.server.user(TestApp.USER).mustChangePassword = true;
		app.enterThroughWizard();
		PasswordOldActivity old = app.next(PasswordOldActivity.class);
		assertEquals(TestApp.PASSWORD, old.getIntent().getStringExtra("PASSWORD"));
	}

	@Test
	public void aServerErrorForAnUnknownTerminalAsksForTheWifiAddress() throws Exception {
		app.server.user(TestApp.USER).terminalId = "AABBCCDDEEFF";
		app.enterThroughWizard();
		Activity login = app.current;
		app.answer(R.string.WifiAddressMissing, DialogInterface.BUTTON_POSITIVE);
		WifiMacAddressActivity wifi = app.next(WifiMacAddressActivity.class);
		((EditText) wifi.findViewById(R.id.edWifiAddress)).setText("AA:BB:CC:DD:EE:FF");
		wifi.findViewById(R.id.btn_OK).performClick();
		app.finishTo(login);
		app.waitForDesktop();
		assertEquals("AABBCCDDEEFF", G.instance.getDevice().terminalId);
	}

	@Test
	public void aboutAndTheLogViewerShowingTheLogin() throws Exception {
		Activity desktop = app.loggedIn();
		shadowOf(desktop).clickMenuItem(2020);
		Log log = app.next(Log.class);
		shadowOf(log).clickMenuItem(4);
		assertEquals(app.context.getString(R.string.qtn_log_empty), text(log, R.id.txtLog));
		app.finishTo(desktop);
		app.enter(app.lock(), TestApp.USER, TestApp.PASSWORD);
		desktop = app.waitForDesktop();
		shadowOf(desktop).clickMenuItem(2020);
		assertTrue(text(app.next(Log.class), R.id.txtLog).contains("User logged in: " + TestApp.USER));

		app.finishTo(desktop);
		app.enter(app.lock(), "aboutdme", "");
		assertTrue(text(app.next(About.class), R.id.txtAbout).contains("Version: "));
	}

	@Test
	public void aFingerprintUnlocksTheApp() throws Exception {
		ShadowFingerprintManager sensor = Shadow.extract(app.context.getSystemService(FingerprintManager.class));
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
		Activity desktop = app.loggedIn();
		shadowOf(desktop).clickMenuItem(2068);
		Login login = app.lock();
		assertNotNull(login.getFragmentManager().findFragmentByTag("Login"));
		sensor.authenticationSucceeds();
		app.waitForDesktop();
	}

	@Test
	public void oldDataFoundAtLoginIsMigratedFirst() throws Exception {
		app.loggedIn();
		Login login = app.lock();
		// What an older DME left: its 3.6.0 tables, and an attachment in its 4.11 encrypted folder
		GApp.instance.getDb().execSQL("CREATE TABLE email (_id INTEGER)");
		GApp.instance.getDb().execSQL("CREATE TABLE calendar (_id INTEGER)");
		SQLiteDatabase contacts = new SecureContactsProvider().getDb();
		contacts.execSQL("CREATE TABLE securecontacts (_id INTEGER)");
		contacts.close();
		// The old store's folder, fixed when its class was first loaded
		Field folder = SecureFileStoreOld.class.getDeclaredField("OLD_ATTACHMENTS_FOLDER");
		folder.setAccessible(true);
		File old = new File((String) folder.get(null), "1/m1/a1.dme");
		old.getParentFile().mkdirs();
		SecureFileStoreOld store = new SecureFileStoreOld();
		store.fileOpen(old.getPath(), 66);
		store.fileWrite("minutes".getBytes(), 7);
		store.fileClose();

		app.enter(login, TestApp.USER, TestApp.PASSWORD);
		app.answer(R.string.migrationAttachmentsDescription, DialogInterface.BUTTON_POSITIVE);
		app.answer(R.string.migrationDescription, DialogInterface.BUTTON_POSITIVE);
		app.waitForDesktop();
		assertFalse(old.exists());
		File copy = new File(app.context.getCacheDir(), "a1");
		assertTrue(SecureFileStore.decryptFile(SecureFileStore.getAttachmentPath("1", "m1", "a1", "dme_attachment"), copy.getPath()));
		assertEquals("minutes", new String(Files.readAllBytes(copy.toPath())));
		try (Cursor tables = GApp.instance.getDb().rawQuery("SELECT name FROM sqlite_master WHERE name IN ('email', 'calendar')", null)) {
			assertEquals(0, tables.getCount());
		}
	}

	private int count(String call) {
		int n = 0;
		for (String made : app.server.calls) {
			if (made.equals(call)) n++;
		}
		return n;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
