package dk.melvania.dme.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

import dk.melvania.dme.G;
import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.Login;
import dk.melvania.dme.android.ui.settings.Wizard2Activity;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.UserState;

/** The phone starts: DME's services start as the settings say, and another SIM card gets the chosen action. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BootReceiverTest {
	private TestApp app;
	private UserState anna;
	private ShadowTelephonyManager sim;

	@Before
	public void start() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		sim = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
		sim.setSubscriberId("238010000000001");
		app = new TestApp();
		anna = app.server.user(TestApp.USER);
	}

	@After
	public void stop() {
		app.close();
	}

	@Test
	public void dmeStartsAtBootOnlyWhenTheSettingsSaySoOrTheSimCardChanged() throws Exception {
		anna.setting("profile.launch_dme_on_startup", "0", 1);
		anna.setting("profile.sim_change_flush", "1", 1);
		app.loggedIn();

		reboot();
		assertFalse(GApp.instance.isInitialized());

		sim.setSubscriberId("238010000000002");
		reboot();
		assertTrue(GApp.instance.isInitialized());
		// The flush of level 1: the user's data and profile are gone, the login screen is shown
		Login login = app.next(Login.class);
		assertFalse(G.instance.getUser().isLoggedIn());
		assertEquals("", G.instance.getEncryption().getUser());

		// The user logs in again; the next SIM card change is acted on too
		app.waitForCommands();
		app.enter(login, TestApp.USER, TestApp.PASSWORD);
		Activity desktop = app.waitForDesktop();
		app.next(Wizard2Activity.class).findViewById(R.id.btnWizardFinish).performClick();
		app.finishTo(desktop);
		app.waitForCommands();
		sim.setSubscriberId("238010000000003");
		reboot();
		app.next(Login.class);
		assertFalse(G.instance.getUser().isLoggedIn());
		assertEquals("", G.instance.getEncryption().getUser());
	}

	/** The phone starts again: a new process, in which nothing of DME runs until something starts it */
	private void reboot() {
		GApp.instance.setInitialized(false);
		app.context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		app.idle();
	}
}
