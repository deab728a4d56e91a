package dk.melvania.dme.cmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import dk.melvania.dme.G;
import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.util.FileUtil;
import dk.melvania.stubs.server.DmeServer;
import dk.melvania.stubs.server.UserState;

/** The software update: offered at the start, downloaded from the server and handed to the installer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DmeCommandSoftwareUpdateTest {
	private static final byte[] APK = "PK new DME".getBytes();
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
	public void theUpdateOfferedAtTheStartIsDownloadedAndHandedToTheInstaller() throws Exception {
		offerUpdate(app.server, "dme_android.apk");
		app.loggedIn();
		Intent install = acceptUpdateAtTheNextStart();

		File apk = new File(FileUtil.getExternalDeviceStorageDir(), "dme/dme_android.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
		assertEquals("", G.instance.getSettings().getGeneral().getDmeUpdateUrl().getValue());
	}

	@Test
	public void theInstallationCommandMovesToTheUpdateServerAndAFileNamedOutsideTheDownloadFolderIsRefused() throws Exception {
		app.loggedIn();
		DmeServer updates = new DmeServer();
		updates.addUser(TestApp.USER, TestApp.PASSWORD);
		offerUpdate(updates, "../escaped.apk");
		UserState anna = app.server.user(TestApp.USER);
		anna.commands.add("DME Software Installation :" + updates.url() + "/utility/update?tel=%2B4522334455");
		shadowOf(app.current).clickMenuItem(2034);
		app.waitFor(() -> updates.calls.contains("POST /systeminfo"));
		app.waitForCommands();
		assertEquals("+4522334455", G.instance.getSettings().getMain().getPhoneNumber().getValue());

		assertEquals(null, acceptUpdateAtTheNextStart());
		assertFalse(new File(FileUtil.getExternalDeviceStorageDir(), "escaped.apk").exists());
		updates.close();
	}

	/** The server's profile offers an update file of that name */
	private static void offerUpdate(DmeServer server, String fileName) {
		server.softwareUpdate.file = APK;
		server.softwareUpdate.fileName = fileName;
		server.user(TestApp.USER).setting("profile.dme_update_url", server.url() + "/utility/update", 1);
	}

	/** The app starts again (a new process), the user says yes to the update: what it handed on to be opened */
	private Intent acceptUpdateAtTheNextStart() throws Exception {
		Field handled = G.class.getDeclaredField("onMainWindowDisplayedHandled");
		handled.setAccessible(true);
		handled.setBoolean(null, false);
		app.start(app.context.getPackageManager().getLaunchIntentForPackage(app.context.getPackageName()));
		AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.waitForCommands();
		app.idle();
		return shadowOf(GApp.instance).getNextStartedActivity();
	}
}
