package dk.melvania.dme.android.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.email.folders.ui.EmailFolderListActivity;
import dk.melvania.dme.data.Blocks;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.UserState;

/** The settings screens, reached from the desktop's More tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {
	private TestApp app;
	private UserState user;

	@Before
	public void start() throws Exception {
		app = new TestApp();
		user = app.server.user(TestApp.USER);
	}

	@After
	public void stop() {
		app.close();
	}

	private DmeSettings openSettings() throws Exception {
		Activity desktop = app.loggedIn();
		desktop.findViewById(R.id.linear_more).performClick();
		app.idle();
		desktop.findViewById(R.id.settings_container).performClick();
		return app.next(DmeSettings.class);
	}

	/** The titles on the screen, a disabled one marked "(locked)" */
	private static List<String> titles(PreferenceActivity screen) {
		List<String> titles = new ArrayList<String>();
		PreferenceScreen root = screen.getPreferenceScreen();
		for (int i = 0; i < root.getPreferenceCount(); i++) {
			Preference preference = root.getPreference(i);
			titles.add(preference.getTitle() + (preference.isEnabled() ? "" : " (locked)"));
		}
		return titles;
	}

	/** Taps the entry of that title in the screen's list */
	private Preference tap(PreferenceActivity screen, String title) {
		PreferenceScreen root = screen.getPreferenceScreen();
		for (int i = 0; i < root.getPreferenceCount(); i++) {
			if (title.equals(String.valueOf(root.getPreference(i).getTitle()))) {
				screen.getListView().performItemClick(null, i, 0);
				app.idle();
				return root.getPreference(i);
			}
		}
		throw new AssertionError("no " + title + " in " + titles(screen));
	}

	@Test
	public void settingsRootListsTheScreensAndOpensThem() throws Exception {
		user.setting("profile.sched_sync_enable", "1", Blocks.HIDDEN);
		user.setting("profile.calendar_sync_enable", "1", Blocks.LOCKED);
		DmeSettings settings = openSettings();
		assertEquals(Arrays.asList("Synchronize email", "Synchronize calendar (locked)", "Synchronize contacts",
				"Synchronize to-dos", "Start DME when the phone starts", "Security", "Folders"), titles(settings));

		tap(settings, "Security");
		app.next(SecuritySettingsActivity.class);
		app.current = settings;
		tap(settings, "Folders");
		assertEquals("folder", app.next(EmailFolderListActivity.class).getIntent().getStringExtra("mode"));
	}
}
