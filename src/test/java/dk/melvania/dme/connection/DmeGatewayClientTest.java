package dk.melvania.dme.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import dk.melvania.dme.DmeBuildInfo;
import dk.melvania.dme.TestApp;
import dk.melvania.dme.csl.GatewayClient;
import dk.melvania.dme.util.FileUtil;
import dk.melvania.dmemail.R;

/** The gateway client (its stand-in) from the app's start: started at login, flushed at reset. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DmeGatewayClientTest {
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
	public void loginStartsTheGatewayClientAndResetFlushesItsData() throws Exception {
		app.loggedIn();
		GatewayClient gateway = GatewayClient.getInstance();
		assertEquals(gateway.getVersion(), DmeBuildInfo.CSL_VERSION);
		// its data lies on the external storage
		assertTrue(gateway.getSecurePath().startsWith(FileUtil.getExternalDeviceStorageDir(true).getPath()));
		int handle = gateway.fileOpen("session.dat", 1 | 64);
		gateway.fileWrite(handle, new byte[] { 7 }, 1);
		gateway.fileClose(handle);
		assertTrue(gateway.fileExists("session.dat"));

		// More, Reset, and yes to the question
		app.current.findViewById(R.id.linear_more).performClick();
		app.idle();
		app.current.findViewById(R.id.reset_container).performClick();
		AlertDialog question = app.waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() ? dialog : null;
		});
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
		assertFalse(gateway.fileExists("session.dat"));
		app.waitForCommands();
	}
}
