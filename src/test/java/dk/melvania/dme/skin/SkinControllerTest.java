package dk.melvania.dme.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.NinePatchDrawable;

import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.ui.Login;

/** The server's white-label skin: fetched at most once a day, the background of Login and the desktop. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SkinControllerTest {
	private static final String SWIPE = "GET /whitelabel/android/drawable-xhdpi/background_swipe.9.png";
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
	public void theSkinIsFetchedOnceADayAndShownOnLoginAndTheDesktop() throws Exception {
		byte[] png;
		try (InputStream in = getClass().getResourceAsStream("background.9.png")) {
			png = in.readAllBytes();
		}
		app.server.skins.put("background_swipe.9.png", png);
		app.server.skins.put("background_desktop.9.png", png);
		app.loggedIn();
		app.waitFor(() -> app.server.calls.contains(SWIPE));
		Thread.sleep(500);
		int fetched = app.server.calls.size();

		// Later the same day: shown from what was fetched, nothing fetched again
		Login login = app.lock();
		app.waitFor(() -> background(login) instanceof NinePatchDrawable);
		app.enter(login, TestApp.USER, TestApp.PASSWORD);
		Activity desktop = app.waitForDesktop();
		assertTrue(background(desktop) instanceof NinePatchDrawable);
		assertEquals(0, app.server.calls.subList(fetched, app.server.calls.size()).stream().filter(call -> call.contains("/whitelabel/")).count());
	}

	@Test
	public void aSkinCutShortIsFetchedAgainAtTheNextDaysCheck() throws Exception {
		byte[] png;
		try (InputStream in = getClass().getResourceAsStream("background.9.png")) {
			png = in.readAllBytes();
		}
		app.server.skins.put("background_swipe.9.png", png);
		// The connection drops halfway through the image
		app.server.skins.sent = png.length / 2;
		app.loggedIn();
		app.waitFor(() -> DmePreferences.getDmePreferences().getLong("LAST_SKIN_CHECK_DATE", 0L) != 0L);

		// A day later the connection holds: the image, unchanged on the server, is fetched whole
		app.server.skins.sent = -1;
		DmePreferences.getDmePreferences().edit().putLong("LAST_SKIN_CHECK_DATE", System.currentTimeMillis() - 25 * 3600000L).commit();
		Login login = app.lock();
		app.waitFor(() -> background(login) instanceof NinePatchDrawable);
	}

	private static Object background(Activity activity) {
		return activity.findViewById(android.R.id.content).getBackground();
	}
}
