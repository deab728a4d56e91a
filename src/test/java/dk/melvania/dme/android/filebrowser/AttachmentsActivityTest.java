package dk.melvania.dme.android.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.email.EmailController;
import dk.melvania.dme.android.email.folders.ui.EmailFolderListActivity;
import dk.melvania.dme.android.email.listing.ui.EmailListActivity;
import dk.melvania.dme.android.email.ui.EmailComposerActivity;
import dk.melvania.dme.security.SecureFileStore;
import dk.melvania.dme.util.FileUtil;
import dk.melvania.dmemail.R;

/** One mail's attachments, opened from the mail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AttachmentsActivityTest {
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
	public void aMailsAttachmentsAreReadOnly() throws Exception {
		Attachments.seed(app.server.user(TestApp.USER));
		AttachmentsActivity attachments = Attachments.open(app, app.loggedIn(), "Report");
		assertEquals("report.docx  1KB|\nPHOTO.PNG  1KB|", Attachments.rows(app, attachments));
		assertEquals("Open, Save, Send to", Attachments.menu(app, attachments, 0));
		Menu menu = options(attachments);
		assertTrue(menu.findItem(4).isVisible() && !menu.findItem(3).isVisible());
		Menu toolbar = ((Toolbar) attachments.findViewById(R.id.toolbar)).getMenu();
		assertFalse(toolbar.findItem(R.id.menu_add_attach).isVisible() || toolbar.findItem(R.id.menu_all_delete).isVisible());
		assertEquals(View.GONE, attachments.findViewById(R.id.btnAddAttachment).getVisibility());
	}

	@Test
	public void downloadAllThenTheMailListsDeleteAllAttachments() throws Exception {
		Attachments.seed(app.server.user(TestApp.USER));
		Activity desktop = app.loggedIn();
		Activity attachments = Attachments.open(app, desktop, "Files");
		shadowOf(attachments).clickMenuItem(4);
		app.answer(R.string.qtn_G_DOWNLOAD_FROM_SERVER, DialogInterface.BUTTON_POSITIVE);
		app.waitFor(() -> SecureFileStore.isAttachmentFileExists("1", "m3", "a6", "notes.xyz"));
		assertTrue(SecureFileStore.isAttachmentFileExists("1", "m3", "a4", "card.vcf"));
		assertFalse(options(attachments).findItem(4).isVisible());
		app.finishTo(desktop);

		// Delete all attachments (2054) in the inbox's menu
		shadowOf(desktop).clickMenuItem(2018);
		EmailFolderListActivity folders = app.next(EmailFolderListActivity.class);
		ExpandableListView tree = folders.getExpandableListView();
		tree.performItemClick(tree.getExpandableListAdapter().getGroupView(1, false, null, tree), 1, 1);
		shadowOf(app.next(EmailListActivity.class)).clickMenuItem(2054);
		app.waitForCommands();
		assertFalse(SecureFileStore.isAttachmentFileExists("1", "m3", "a4", "card.vcf"));
	}

	@Test
	public void saveAsCopiesTheAttachmentToTheSavedAttachments() throws Exception {
		Attachments.seed(app.server.user(TestApp.USER));
		Activity attachments = Attachments.open(app, app.loggedIn(), "Report");
		Attachments.menu(app, attachments, 0, "Save");
		app.answer(R.string.qtn_G_DOWNLOAD_FROM_SERVER, DialogInterface.BUTTON_POSITIVE);
		Attachments.dialog(app, "Save file to Attachments (saved)").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
		assertEquals("File saved", ShadowToast.getTextOfLatestToast());
		File saved = new File(app.context.getCacheDir(), "saved");
		SecureFileStore.decryptFile(SecureFileStore.getDocumentsRenvarenPath() + "/report.docx", saved.getPath());
		assertEquals(new String(Attachments.REPORT), new String(Files.readAllBytes(saved.toPath())));
	}

	@Test
	public void sendToOpensTheComposerWithTheAttachment() throws Exception {
		Attachments.seed(app.server.user(TestApp.USER));
		Activity attachments = Attachments.open(app, app.loggedIn(), "Report");
		Attachments.menu(app, attachments, 1, "Send to");
		Activity composer = app.next(EmailComposerActivity.class);
		assertEquals("PHOTO.PNG", EmailController.instance.item.getAttachments().get(0).getName());
		assertEquals("Attachments (1)", ((TextView) composer.findViewById(R.id.txtAttachments)).getText().toString());
	}

	@Test
	public void addsAFileFromTheDeviceOrAnImageFromTheGallery() throws Exception {
		Activity desktop = app.loggedIn();
		File plan = new File(FileUtil.getExternalPath(), "plan.txt");
		Files.write(plan.toPath(), "Plan".getBytes());
		Files.write(new File(FileUtil.getExternalPath(), "agenda.txt").toPath(), "Agenda".getBytes());

		// A file picked in the file browser
		EmailComposerActivity composer = Attachments.newMail(app, desktop);
		AttachmentsActivity attachments = Attachments.add(app, composer, 0);
		Attachments.pick(app, attachments, "plan.txt");
		app.waitFor(() -> Attachments.rows(app, attachments).equals("plan.txt  1KB|"));
		back(attachments, composer);
		assertEquals("Attachments (1)", ((TextView) composer.findViewById(R.id.txtAttachments)).getText().toString());

		// Opened again, its Add button adds a second file
		composer.findViewById(R.id.txtAttachments).performClick();
		AttachmentsActivity again = app.next(AttachmentsActivity.class);
		shadowOf((View) again.findViewById(R.id.btnAddAttachment)).checkedPerformClick();
		shadowOf(Attachments.dialog(app, again.getString(R.string.qtn_add_attachment))).clickOnItem(0);
		Attachments.pick(app, again, "agenda.txt");
		back(again, composer);
		assertEquals("Attachments (2)", ((TextView) composer.findViewById(R.id.txtAttachments)).getText().toString());
		app.finishTo(desktop);

		// An image picked in the gallery
		AttachmentsActivity second = Attachments.add(app, Attachments.newMail(app, desktop), 1);
		Intent pick = shadowOf(second).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File photo = new File(FileUtil.getExternalPath(), "photo.jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2 });
		shadowOf(second).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Attachments.gallery(photo)[0]));
		app.waitFor(() -> Attachments.rows(app, second).equals("photo.jpg  1KB|"));
	}

	/** Back from the attachments to the composer */
	private void back(AttachmentsActivity attachments, EmailComposerActivity composer) throws Exception {
		attachments.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		attachments.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		app.finishTo(composer);
	}

	/** The options menu as it is shown */
	private static Menu options(Activity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void openDownloadsDecryptsAndOpensByKind() throws Exception {
		Attachments.seed(app.server.user(TestApp.USER));
		AttachmentsActivity attachments = Attachments.open(app, app.loggedIn(), "Files");

		// A vCard becomes a contact, which goes to the server with the next contact sync
		Attachments.tap(app, attachments, 0);
		app.answer(R.string.qtn_G_DOWNLOAD_FROM_SERVER, DialogInterface.BUTTON_POSITIVE);
		app.answer(R.string.ImportvCardQuestion, DialogInterface.BUTTON_POSITIVE);
		assertEquals("1 contacts copied to the address book", ShadowToast.getTextOfLatestToast());
		app.waitForCommands();
		assertTrue(app.server.user(TestApp.USER).collection("addressbook").items().toString().contains("Eva"));

		// A whitelisted type goes to its app as a plain copy in the app's own storage, read through a
		// grant and removed when the app returns
		Attachments.tap(app, attachments, 1);
		app.answer(R.string.qtn_G_DOWNLOAD_FROM_SERVER, DialogInterface.BUTTON_POSITIVE);
		Intent view = app.waitFor(() -> shadowOf(attachments).getNextStartedActivity());
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content", view.getData().getScheme());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertFalse(new File(FileUtil.getExternalDeviceStorageDir(), "dme/data.csv").exists());
		File copy = new File(app.context.getCacheDir(), "attachments/data.csv");
		assertEquals("1,2", Attachments.read(view.getData()));
		shadowOf(attachments).receiveResult(view, Activity.RESULT_OK, null);
		assertFalse(copy.exists());

		// Anything else is not supported
		Attachments.tap(app, attachments, 2);
		app.answer(R.string.qtn_G_DOWNLOAD_FROM_SERVER, DialogInterface.BUTTON_POSITIVE);
		app.waitFor(() -> "This file type is not supported".equals(ShadowToast.getTextOfLatestToast()));
	}
}
