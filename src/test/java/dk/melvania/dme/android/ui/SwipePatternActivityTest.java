package dk.melvania.dme.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import dk.melvania.dme.TestApp;
import dk.melvania.dmemail.R;

/** Unlock with a swipe pattern (2059), and back to the password (2070). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SwipePatternActivityTest {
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
	public void aPatternSetTwiceUnlocksTheApp() throws Exception {
		Activity desktop = app.loggedIn();
		shadowOf(desktop).clickMenuItem(2059);
		SwipePatternActivity setup = app.next(SwipePatternActivity.class);
		swipe(setup, 1, 2, 3);
		assertEquals(app.context.getString(R.string.qtn_G_MSG_SWIPE_X_TILES, 4), ShadowToast.getTextOfLatestToast());
		swipe(setup, 1, 2, 3, 6);
		swipe(setup, 1, 4, 7, 8);
		assertEquals(app.context.getString(R.string.qtn_G_TXT_SWIPES_NOT_SAME), ShadowToast.getTextOfLatestToast());
		swipe(setup, 1, 2, 3, 6);
		swipe(setup, 1, 2, 3, 6);
		assertTrue(setup.isFinishing());
		app.finishTo(desktop);

		// Locked, the app asks for the pattern; a wrong one is refused, the right one unlocks
		app.lock();
		SwipePatternActivity unlock = app.next(SwipePatternActivity.class);
		swipe(unlock, 1, 4, 7, 8);
		assertEquals(app.context.getString(R.string.qtn_G_TXT_INCORRECT_SWIPE), ShadowToast.getTextOfLatestToast());
		swipe(unlock, 1, 2, 3, 6);
		desktop = app.waitForDesktop();

		shadowOf(desktop).clickMenuItem(2070);
		Activity login = app.lock();
		assertNull(shadowOf(login).peekNextStartedActivity());
	}

	/** Draws a pattern through the dots, numbered 1-9 row by row */
	private void swipe(Activity activity, int... dots) {
		View grid = activity.findViewById(R.id.lockPattern);
		long time = SystemClock.uptimeMillis();
		for (int i = 0; i <= dots.length; i++) {
			int dot = dots[Math.min(i, dots.length - 1)] - 1;
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			float x = (dot % 3 + 0.5f) * grid.getWidth() / 3, y = (dot / 3 + 0.5f) * grid.getHeight() / 3;
			grid.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
		}
		app.idle();
	}
}
