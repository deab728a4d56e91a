package dk.melvania.dme.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.melvania.dme.G;
import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.Email;
import dk.melvania.dme.android.email.Mailbox;
import dk.melvania.dme.android.ui.view.AllSyncronizeActivity;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.MailCollection;
import dk.melvania.stubs.server.UserState;

/** The email sync, from the first import at login to a sync from "Synchronize all". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EmailSyncTest {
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
	public void importStoresMailsEncryptedAndASyncBringsWhatChanged() throws Exception {
		UserState user = app.server.user(TestApp.USER);
		Mailbox.seed(user);
		Activity desktop = app.loggedIn();

		// The inbox tile shows the imported inbox, newest first; the rows are stored encrypted
		assertEquals("Lunch, Budget 2027", Mailbox.subjects(desktop));
		assertFalse(stored("SELECT header_attr FROM email_v2 WHERE dmeid='m1'").contains("Budget"));
		assertFalse(stored("SELECT details FROM email_folder WHERE dmeid='" + Mailbox.PROJECTS + "'").contains("Projects"));
		assertEquals("Projects", G.instance.getEmailFolderProvider().loadById(Mailbox.PROJECTS).name);

		// On the server one mail is read and flagged elsewhere, one deleted and a new one comes
		Map<String, String> m1 = MailCollection.of(user).fields("m1");
		m1.put("read_mark", "1");
		m1.put("followUp", "1");
		MailCollection.of(user).put("m1", m1);
		user.collection("mail").remove("m2");
		Mailbox.mail(user, "m4", "folder_id", "1", "subject", "News", "sentDate", "2026-12-04T08:00");

		desktop.findViewById(R.id.linear_more).performClick();
		app.idle();
		desktop.findViewById(R.id.all_sync_container).performClick();
		Activity sync = app.next(AllSyncronizeActivity.class);
		((CheckBox) sync.findViewById(R.id.check_email)).setChecked(true);
		sync.findViewById(R.id.txtsyncall).performClick();
		app.waitForCommands();
		app.waitFor(() -> sync.findViewById(R.id.accept_email).getVisibility() == View.VISIBLE);

		Email budget = G.instance.getEmailProvider().loadById("m1");
		assertTrue(budget.read_mark && budget.followUp);
		assertEquals("Budget 2027", budget.subject);
		assertNull(G.instance.getEmailProvider().loadById("m2"));
		assertEquals("News", G.instance.getEmailProvider().loadById("m4").subject);
		assertEquals("Plan", G.instance.getEmailProvider().loadById("m3").subject);
		assertTrue(G.instance.getSettings().getMain().getSyncInitEmail().getValue());
	}

	private static String stored(String sql) {
		try (Cursor cursor = GApp.instance.getDb().rawQuery(sql, null)) {
			assertTrue(cursor.moveToFirst());
			return new String(cursor.getBlob(0), StandardCharsets.ISO_8859_1);
		}
	}
}
