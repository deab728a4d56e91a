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
	public void theDesktopLeftForTheLogoutTimeLocksTheApp() throws Exception {
		app.server.user(TestApp.USER).setting(DmeSecuritySettings.PROFILE_LOGOUT_TIME, "2", Blocks.LOCKED);
		Activity desktop = app.loggedIn();
		ShadowAlarmManager.setAutoSchedule(true);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(desktop);
		android.app.AlarmManager am = (android.app.AlarmManager) app.context.getSystemService(android.content.Context.ALARM_SERVICE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertNull(shadowOf(desktop).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		app.next(Login.class);
		assertTrue(G.instance.getUser().isLocked());
	}
}
