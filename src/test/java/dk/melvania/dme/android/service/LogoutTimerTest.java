package dk.melvania.dme.android.service;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import dk.melvania.dme.G;
import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.ui.Login;
import dk.melvania.dme.data.Blocks;
import dk.melvania.dme.settings.DmeSecuritySettings;

/** The auto-logout: the app left idle for the profile's logout time is locked. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LogoutTimerTest {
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
	public void theDesktopInUseStaysOpenAndLeftForTheLogoutTimeLocks() throws Exception {
		app.server.user(TestApp.USER).setting(DmeSecuritySettings.PROFILE_LOGOUT_TIME, "2", Blocks.LOCKED);
		ShadowAlarmManager.setAutoSchedule(true);
		Activity desktop = app.loggedIn();
		// In use, the desktop stays open past the logout time; left, it is locked after that time
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertNull(shadowOf(desktop).peekNextStartedActivity());
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(desktop);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertNull(shadowOf(desktop).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		app.next(Login.class);
		assertTrue(G.instance.getUser().isLocked());
	}
}
