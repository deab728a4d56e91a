package dk.melvania.dme.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.melvania.dme.G;
import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.ui.desktop.DesktopActivity;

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
	public void firstLoginSetsTheServerAndOpensTheDesktopWithTheWizard() throws Exception {
		Activity desktop = app.firstLogin();
		assertEquals(DesktopActivity.class, desktop.getClass());
		assertTrue(G.instance.getUser().isLoggedIn());
		assertEquals(TestApp.USER, G.instance.getEncryption().getUser());
		assertTrue(app.server.calls.contains("GET /systeminfo"));
	}
}
