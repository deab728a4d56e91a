package dk.melvania.dme.android.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.calendar.ui.MeetingComposerActivity;
import dk.melvania.dme.data.Blocks;
import dk.melvania.dme.settings.GeneralSettings;
import dk.melvania.dme.util.FileUtil;
import dk.melvania.dmemail.R;

/** A meeting's attachments, from the meeting composer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MultiAttachesActivityTest {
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
	public void aNewMeetingsAttachmentsAreEditable() throws Exception {
		Activity desktop = app.loggedIn();
		desktop.findViewById(R.id.linear_calendar).performClick();
		app.idle();
		desktop.findViewById(R.id.fab).performClick();
		MeetingComposerActivity composer = app.next(MeetingComposerActivity.class);
		((Toolbar) composer.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_attachments, 0);
		MultiAttachesActivity attachments = app.next(MultiAttachesActivity.class);

		// Empty and editable, it offers to add: two pictures picked at once in the gallery
		shadowOf(Attachments.dialog(app, attachments.getString(R.string.qtn_add_attachment))).clickOnItem(1);
		Intent pick = shadowOf(attachments).getNextStartedActivityForResult().intent;
		assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		File one = new File(FileUtil.getExternalPath(), "one.jpg");
		File two = new File(FileUtil.getExternalPath(), "two.jpg");
		Files.write(one.toPath(), new byte[] { 1 });
		Files.write(two.toPath(), new byte[] { 2 });
		Uri[] pictures = Attachments.gallery(one, two);
		ClipData picked = ClipData.newRawUri("", pictures[0]);
		picked.addItem(new ClipData.Item(pictures[1]));
		Intent result = new Intent();
		result.setClipData(picked);
		shadowOf(attachments).receiveResult(pick, Activity.RESULT_OK, result);
		app.waitFor(() -> Attachments.rows(app, attachments).equals("one.jpg  1KB|\ntwo.jpg  1KB|"));
		Menu toolbar = ((Toolbar) attachments.findViewById(R.id.toolbar)).getMenu();
		assertTrue(toolbar.findItem(R.id.menu_add_attach).isVisible() && toolbar.findItem(R.id.menu_all_delete).isVisible());

		// One deleted; Back hands the meeting with the other to the composer
		assertEquals("Open, Save, Delete", Attachments.menu(app, attachments, 0));
		Attachments.menu(app, attachments, 0, "Delete");
		app.waitFor(() -> Attachments.rows(app, attachments).equals("two.jpg  1KB|"));
		attachments.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.finishTo(composer);
		assertEquals("1", ((TextView) composer.findViewById(R.id.attachmentsNumber)).getText().toString());
	}

	@Test
	public void aWhitelistedFileGoesToItsAppThroughAReadGrantAndIsRemovedWhenTheAppReturns() throws Exception {
		app.server.user(TestApp.USER).setting(GeneralSettings.PROFILE_WHITELIST_FILE_TYPES, "*csv", Blocks.LOCKED);
		Activity desktop = app.loggedIn();
		Files.write(new File(FileUtil.getExternalPath(), "data.csv").toPath(), "1,2".getBytes());
		desktop.findViewById(R.id.linear_calendar).performClick();
		app.idle();
		desktop.findViewById(R.id.fab).performClick();
		MeetingComposerActivity composer = app.next(MeetingComposerActivity.class);
		((Toolbar) composer.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_attachments, 0);
		MultiAttachesActivity attachments = app.next(MultiAttachesActivity.class);
		shadowOf(Attachments.dialog(app, attachments.getString(R.string.qtn_add_attachment))).clickOnItem(0);
		Attachments.pick(app, attachments, "data.csv");
		app.waitFor(() -> Attachments.rows(app, attachments).equals("data.csv  1KB|"));

		Attachments.tap(app, attachments, 0);
		Intent view = app.waitFor(() -> shadowOf(attachments).getNextStartedActivity());
		assertEquals("content", view.getData().getScheme());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals("1,2", Attachments.read(view.getData()));
		shadowOf(attachments).receiveResult(view, Activity.RESULT_OK, null);
		assertFalse(new File(app.context.getCacheDir(), "attachments/data.csv").exists());
	}
}
