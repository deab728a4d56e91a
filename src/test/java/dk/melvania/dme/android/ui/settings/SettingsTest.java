package dk.melvania.dme.android.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.widget.EditText;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import dk.melvania.dme.DmeBuildInfo;
import dk.melvania.dme.G;
import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.data.GAndroid;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.folders.ui.EmailFolderListActivity;
import dk.melvania.dme.android.ui.ErrorMsgActivity;
import dk.melvania.dme.android.ui.Login;
import dk.melvania.dme.data.Blocks;
import dk.melvania.dme.data.SimCardChangeAction;
import dk.melvania.dme.settings.ScheduledSyncSettings;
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
			titles.add(String.valueOf(preference.getTitle()).trim() + (preference.isEnabled() ? "" : " (locked)"));
		}
		return titles;
	}

	private static String summary(PreferenceActivity screen, String title) {
		PreferenceScreen root = screen.getPreferenceScreen();
		for (int i = 0; i < root.getPreferenceCount(); i++) {
			if (title.equals(String.valueOf(root.getPreference(i).getTitle()).trim())) return String.valueOf(root.getPreference(i).getSummary());
		}
		throw new AssertionError("no " + title + " in " + titles(screen));
	}

	/** Taps the entry of that title in the screen's list */
	private Preference tap(PreferenceActivity screen, String title) {
		PreferenceScreen root = screen.getPreferenceScreen();
		for (int i = 0; i < root.getPreferenceCount(); i++) {
			if (title.equals(String.valueOf(root.getPreference(i).getTitle()).trim())) {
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
				"Synchronize to-dos", "Start DME when the phone starts", "Security", "Folders", "Quick reply"), titles(settings));

		tap(settings, "Security");
		app.next(SecuritySettingsActivity.class);
		app.current = settings;
		tap(settings, "Folders");
		assertEquals("folder", app.next(EmailFolderListActivity.class).getIntent().getStringExtra("mode"));
	}

	/** Sets the time picker the screen shows and presses its OK */
	private void pickTime(int hour, int minute) {
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
	}

	/** The error the status shows over the screen a second later; a tap on it clears it */
	private String errorShown(Activity screen) throws Exception {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ErrorMsgActivity error = app.next(ErrorMsgActivity.class);
		String text = error.getIntent().getStringExtra("Error");
		error.onActivityClick(null);
		error.finish();
		app.current = screen;
		return text;
	}

	@Test
	public void scheduledSyncSavesItsTimesAndPlansTheNextRun() throws Exception {
		UserState.ProfileSetting repeat = user.setting("profile.sched_sync_repeat_every_min", "180", Blocks.UNLOCKED);
		repeat.valueMin = "60";
		repeat.valueMax = "360";
		DmeSettings settings = openSettings();
		tap(settings, "Scheduled synchronization");
		ScheduledSettingsActivity scheduled = app.next(ScheduledSettingsActivity.class);
		assertEquals(Arrays.asList("Scheduled synchronization", "Interval (locked)", "Start time (locked)", "End time (locked)",
				"Run on weekends (locked)"), titles(scheduled));

		tap(scheduled, "Scheduled synchronization");
		tap(scheduled, "Interval");
		AlertDialog hours = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("[1, 2, 3, 4, 5, 6]", Arrays.toString(shadowOf(hours).getItems()));
		shadowOf(hours).clickOnItem(1);
		tap(scheduled, "Start time");
		pickTime(10, 0);
		tap(scheduled, "End time");
		pickTime(9, 30);
		shadowOf(scheduled).clickMenuItem(1);
		assertEquals("The start time must be before the end time.", errorShown(scheduled));
		assertFalse(scheduled.isFinishing());

		tap(scheduled, "End time");
		pickTime(18, 30);
		tap(scheduled, "Run on weekends");
		shadowOf(scheduled).clickMenuItem(1);
		assertTrue(scheduled.isFinishing());
		ScheduledSyncSettings saved = G.instance.getSettings().getScheduledSync();
		assertEquals(Arrays.asList(true, 120, "100000.", "183000.", false), Arrays.asList(saved.getSyncEnabled().getValue(),
				saved.getRepeatEveryMin().getValue(), saved.getStartTime().getValue(), saved.getEndTime().getValue(),
				saved.getScheduledSyncOnWeekends().getValue()));

		// The next run lies two hours on, or at 10:00 of a weekday when that is outside 10:00-18:30
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.context.getSystemService(Context.ALARM_SERVICE));
		long now = System.currentTimeMillis();
		Calendar run = Calendar.getInstance();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if ("dk.melvania.dme.sync.SCHEDULED_SYNC".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				run.setTimeInMillis(now + alarm.getTriggerAtMs() - SystemClock.elapsedRealtime());
			}
		}
		int minute = run.get(Calendar.HOUR_OF_DAY) * 60 + run.get(Calendar.MINUTE);
		assertTrue(run.getTime().toString(), minute >= 600 && minute <= 1110 && run.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY
				&& run.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY
				&& (Math.abs(run.getTimeInMillis() - now - 7200000) < 60000 || minute == 600));

		app.current = settings;
		tap(settings, "Scheduled synchronization");
		scheduled = app.next(ScheduledSettingsActivity.class);
		assertEquals(Arrays.asList("Scheduled synchronization", "Interval", "Start time", "End time", "Run on weekends"), titles(scheduled));
		assertEquals("2 hours 10:00 18:30", summary(scheduled, "Interval") + " " + summary(scheduled, "Start time") + " " + summary(scheduled, "End time"));
	}

	private SecuritySettingsActivity openSecurity(DmeSettings settings) throws Exception {
		app.current = settings;
		tap(settings, "Security");
		return app.next(SecuritySettingsActivity.class);
	}

	/** Types the text into the dialog of a text entry and presses its OK */
	private void enterText(EditTextPreference entry, String text) {
		entry.getEditText().setText(text);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
	}

	/** Stops the app and starts it again over what it stored: a new G, then the launcher */
	private Login restart() throws Exception {
		new GAndroid(true, DmeBuildInfo.DEBUG_VERSION);
		GApp.instance.setInitialized(false);
		return (Login) app.start(app.context.getPackageManager().getLaunchIntentForPackage(app.context.getPackageName()));
	}

	@Test
	public void securitySettingsSaveWithinTheirLimitsAndHoldAfterARestart() throws Exception {
		UserState.ProfileSetting logout = user.setting("profile.logout_time", "10", Blocks.UNLOCKED);
		logout.valueMin = "5";
		logout.valueMax = "60";
		app.server.certificates.issue(user);
		DmeSettings settings = openSettings();
		SecuritySettingsActivity security = openSecurity(settings);
		assertEquals(Arrays.asList("Action on SIM card change", "Remove client certificate", "Username ON Logout",
				"Allow Attachment Download", "Allow Attachment Upload", "S/MIME password", "Logoff timeout in minutes"), titles(security));

		tap(security, "Username ON Logout");
		shadowOf(security).clickMenuItem(2);
		assertTrue(security.isFinishing());
		assertTrue(G.instance.getSettings().getSecurity().getDisplayUsernameOnLogin().getValue());

		security = openSecurity(settings);
		tap(security, "Action on SIM card change");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(SimCardChangeAction.FLUSH_DME);
		tap(security, "Username ON Logout");
		tap(security, "Allow Attachment Download");
		tap(security, "Allow Attachment Upload");
		EditTextPreference timeout = (EditTextPreference) tap(security, "Logoff timeout in minutes");
		enterText(timeout, "90");
		assertEquals("Logoff timeout in minutes (5-60)", ShadowToast.getTextOfLatestToast());
		assertEquals("10", timeout.getText());
		tap(security, "Logoff timeout in minutes");
		enterText(timeout, "30");
		assertEquals("30 minutes", timeout.getSummary());
		Preference certificate = tap(security, "Remove client certificate");
		assertTrue(certificate.isEnabled());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
		assertEquals("None", certificate.getSummary());
		assertNull(G.instance.getSignatureProvider().load());
		shadowOf(security).clickMenuItem(1);
		assertTrue(security.isFinishing());

		// The user name is no longer shown on the login screen
		Login login = restart();
		assertEquals("", ((EditText) login.findViewById(R.id.edUserName)).getText().toString());
		app.enter(login, TestApp.USER, TestApp.PASSWORD);
		app.waitForDesktop();
		app.waitForCommands();
		assertEquals(Arrays.asList(SimCardChangeAction.FLUSH_DME, false, false, false, 30), Arrays.asList(
				G.instance.getSettings().getGeneral().getSimChangeAction().getValue(),
				G.instance.getSettings().getSecurity().getDisplayUsernameOnLogin().getValue(),
				G.instance.getSettings().getEmail().getAllowAttachmentDownload().getValue(),
				G.instance.getSettings().getEmail().getAllowAttachmentUpload().getValue(),
				G.instance.getSettings().getSecurity().getLogOutTime().getValue()));
		assertEquals("30", user.profile.get("profile.logout_time").value);
	}

	@Test
	public void smimePasswordDialogTakesItsValueAndKeepsIt() throws Exception {
		DmeSettings settings = openSettings();
		SecuritySettingsActivity security = openSecurity(settings);
		Preference password = tap(security, "S/MIME password");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("smime-secret");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
		assertEquals("**********", password.getSummary());
		shadowOf(security).clickMenuItem(1);
		assertEquals("smime-secret", G.instance.getEncryption().getSMimePassword());

		security = openSecurity(settings);
		password = tap(security, "S/MIME password");
		assertEquals("**********", password.getSummary());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		app.idle();
		shadowOf(security).clickMenuItem(1);
		assertEquals("smime-secret", G.instance.getEncryption().getSMimePassword());
	}
}
