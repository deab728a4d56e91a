package dk.melvania.dme.android.device.administration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.ui.Login;
import dk.melvania.stubs.server.UserState;

/** DME as the phone's device administrator: asked for at login, its policies applied, its lock and wipe. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceAdministrationTest {
	private TestApp app;
	private UserState anna;
	private DevicePolicyManager policies;
	private ShadowDevicePolicyManager device;

	@Before
	public void start() throws Exception {
		app = new TestApp();
		anna = app.server.user(TestApp.USER);
		policies = app.context.getSystemService(DevicePolicyManager.class);
		device = shadowOf(policies);
	}

	@After
	public void stop() {
		app.close();
	}

	@Test
	public void aProfileWithPoliciesAsksForActivationAtLoginAndTheyAreApplied() throws Exception {
		anna.setting("profile.da_password_quality", "3", 1);
		anna.setting("profile.da_min_password_len", "6", 1);
		anna.setting("profile.da_max_inactivity_time_lock", "5", 1);
		app.loggedIn();
		Login login = app.lock();
		app.enter(login, TestApp.USER, TestApp.PASSWORD);
		Intent ask = shadowOf(login).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());

		// The user makes DME an administrator: the system tells DME's receiver, then returns to the login
		ComponentName admin = ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
		device.setActiveAdmin(admin);
		device.setActivePasswordSufficient(true);
		app.context.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
		app.idle();
		assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, policies.getPasswordQuality(admin));
		assertEquals(6, policies.getPasswordMinimumLength(admin));
		assertEquals(5 * 60 * 1000, policies.getMaximumTimeToLock(admin));
		shadowOf(login).receiveResult(ask, Activity.RESULT_OK, null);
		app.waitForDesktop();

		// Taken away again, DME locks
		policies.removeActiveAdmin(admin);
		app.context.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
		app.idle();
		app.next(Login.class);
	}

	@Test
	public void aFlushOfTheThirdLevelWipesThePhone() throws Exception {
		app.loggedIn();
		device.setActiveAdmin(new ComponentName(app.context, DmeDeviceAdminReceiver.class));
		anna.commands.add(anna.commands.text(2) + "3");
		shadowOf(app.current).clickMenuItem(2034);
		app.waitFor(() -> device.getWipeCalledTimes() == 1);
	}
}
