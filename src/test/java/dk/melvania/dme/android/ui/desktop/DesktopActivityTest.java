package dk.melvania.dme.android.ui.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.melvania.dme.G;
import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.addressbook.ui.widget.SecureContactListFragment;
import dk.melvania.dme.android.calendar.fragment.CalendarMonthViewFragment;
import dk.melvania.dme.android.email.listing.ui.fragments.EmailListFragment;
import dk.melvania.dme.android.filebrowser.AttachmentsFragment;
import dk.melvania.dme.android.ui.About;
import dk.melvania.dme.android.ui.Log;
import dk.melvania.dme.android.ui.Login;
import dk.melvania.dme.android.ui.settings.MoreFragment;
import dk.melvania.dme.data.Blocks;
import dk.melvania.dme.settings.CalendarSettings;
import dk.melvania.dme.settings.DmeSecuritySettings;
import dk.melvania.dme.settings.DmeUISettings;
import dk.melvania.dmemail.R;

/** The desktop after login: its tiles, its menu from the server profile, lock, hide and Back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DesktopActivityTest {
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
	public void tilesSwapFragmentsAndTheMenuFollowsTheProfile() throws Exception {
		app.server.user(TestApp.USER).setting(CalendarSettings.PROFILE_CALENDAR_SYNC_ENABLE, "1", Blocks.HIDDEN);
		app.server.user(TestApp.USER).setting(DmeSecuritySettings.PROFILE_ALLOW_CHANGE_PASSWORD, "0", Blocks.LOCKED);
		FragmentActivity desktop = (FragmentActivity) app.loggedIn();
		int[] tiles = { R.id.linear_mailbox, R.id.linear_calendar, R.id.linear_attach, R.id.linear_addressbook, R.id.linear_more };
		Class<?>[] fragments = { EmailListFragment.class, CalendarMonthViewFragment.class, AttachmentsFragment.class,
				SecureContactListFragment.class, MoreFragment.class };
		for (int i = 0; i < tiles.length; i++) {
			desktop.findViewById(tiles[i]).performClick();
			app.idle();
			assertEquals(fragments[i], desktop.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
		}

		MenuBuilder menu = new MenuBuilder(desktop);
		desktop.onCreateOptionsMenu(menu);
		desktop.onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(2004));
		assertNull(menu.findItem(2012));
		assertNull(menu.findItem(2060));
		assertTrue(menu.findItem(2033).isVisible());
		assertTrue(!menu.findItem(2034).isVisible() && menu.findItem(2070).isChecked());

		// The More tab: its change-password row hidden as the profile says, Log and About lead on
		assertEquals(View.GONE, desktop.findViewById(R.id.change_pw_container).getVisibility());
		desktop.findViewById(R.id.log_container).performClick();
		app.next(Log.class);
		app.finishTo(desktop);
		desktop.findViewById(R.id.about_container).performClick();
		app.next(About.class);
	}

	@Test
	public void hideGoesHomeLockAndBackGoToLogin() throws Exception {
		app.server.user(TestApp.USER).setting(DmeUISettings.PROFILE_DESKTOP_CLOSE_KEY, "0", Blocks.LOCKED);
		Activity desktop = app.loggedIn();
		shadowOf(desktop).clickMenuItem(2063);
		Intent home = shadowOf(desktop).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

		// Back on the inbox locks, as the profile's desktop close key says
		desktop.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.next(Login.class);
		assertTrue(G.instance.getUser().isLocked());
		app.enter(app.current, TestApp.USER, TestApp.PASSWORD);
		app.waitForDesktop();
		assertTrue(!G.instance.getUser().isLocked() && app.lock() != null && G.instance.getUser().isLocked());
	}
}
