package dk.melvania.dme.android.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import dk.melvania.dme.TestApp;
import dk.melvania.dmemail.R;

/** The desktop's attachments tile: the attachments of all stored mails, by kind. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AttachmentsFragmentTest {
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
	public void tabsListTheDocumentsPresentationsAndImagesOfTheStoredMails() throws Exception {
		Attachments.seed(app.server.user(TestApp.USER));
		Activity desktop = app.loggedIn();
		desktop.findViewById(R.id.linear_attach).performClick();
		app.idle();
		assertEquals("report.docx  1KB|Report(Bob <bob@x.dk>)\ncard.vcf  1KB|Files(Carl <carl@x.dk>)\n"
				+ "data.csv  1KB|Files(Carl <carl@x.dk>)\nnotes.xyz  1KB|Files(Carl <carl@x.dk>)", Attachments.rows(app, desktop));
		assertEquals("slides.pptx  1KB|Slides(Anna <anna@dme.dk>)", tab(desktop, 1));
		assertEquals("PHOTO.PNG  1KB|Report(Bob <bob@x.dk>)", tab(desktop, 2));
	}

	@Test
	public void aVcardIsImportedAndACsvFileGoesToItsAppDecrypted() throws Exception {
		Attachments.seed(app.server.user(TestApp.USER));
		Activity desktop = app.loggedIn();
		desktop.findViewById(R.id.linear_attach).performClick();
		app.idle();
		Attachments.tap(app, desktop, 1);
		app.answer(R.string.qtn_G_DOWNLOAD_FROM_SERVER, DialogInterface.BUTTON_POSITIVE);
		app.answer(R.string.ImportvCardQuestion, DialogInterface.BUTTON_POSITIVE);
		assertEquals("1 contacts copied to the address book", ShadowToast.getTextOfLatestToast());

		Attachments.tap(app, desktop, 2);
		app.answer(R.string.qtn_G_DOWNLOAD_FROM_SERVER, DialogInterface.BUTTON_POSITIVE);
		Intent view = app.waitFor(() -> shadowOf(desktop).getNextStartedActivity());
		assertEquals("content", view.getData().getScheme());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals("1,2", Attachments.read(view.getData()));
	}

	/** Shows the tab and its rows */
	private String tab(Activity desktop, int tab) throws Exception {
		ListView list = desktop.findViewById(android.R.id.list);
		ListAdapter before = list.getAdapter();
		((TabHost) desktop.findViewById(R.id.tabHost)).setCurrentTab(tab);
		app.waitFor(() -> list.getAdapter() != before);
		return Attachments.rows(app, desktop);
	}
}
