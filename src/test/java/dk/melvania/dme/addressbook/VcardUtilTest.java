package dk.melvania.dme.addressbook;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.melvania.dme.G;
import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.addressbook.ContactSteps;
import dk.melvania.dme.android.addressbook.ui.AddressbookContactViewer;
import dk.melvania.dme.android.email.EmailController;
import dk.melvania.dme.android.email.Mailbox;
import dk.melvania.dme.android.email.ui.EmailComposerActivity;
import dk.melvania.dme.android.email.viewer.ui.EmailViewerActivity;
import dk.melvania.dme.android.filebrowser.AttachmentsActivity;
import dk.melvania.dme.security.SecureFileStore;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.MailCollection;
import dk.melvania.stubs.server.UserState;

/** A contact exported as a vCard from the viewer, and vCards imported from a mail's attachment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VcardUtilTest {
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

	/** Puts a mail with the card attached in the inbox on the server */
	private void mailCard(String id, byte[] card) {
		Mailbox.mail(user, id, "folder_id", "1", "subject", "Card", "sender", "Bo <bo@x.dk>", "recipients", "anna@dme.dk",
				"sentDate", "2026-12-01T09:30", "body", "Card", "read_mark", "0",
				"attachment_id", "a1", "attachment_name", "card.vcf", "attachment_size", String.valueOf(card.length));
		MailCollection.of(user).attachments.put(id + "/a1", card);
	}

	/** Opens the newest mail of the inbox, its attachments, and imports the card */
	private void importFromNewestMail(Activity desktop) throws Exception {
		ListView inbox = desktop.findViewById(android.R.id.list);
		app.waitFor(() -> inbox.getAdapter().getCount() > 0);
		Activity mail = Mailbox.open(app, desktop, 0, EmailViewerActivity.class);
		mail.findViewById(R.id.attachment_clip).performClick();
		AttachmentsActivity attachments = app.next(AttachmentsActivity.class);
		ListView list = attachments.getListView();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		app.answer(R.string.qtn_G_DOWNLOAD_FROM_SERVER, DialogInterface.BUTTON_POSITIVE);
		app.answer(R.string.qtn_G_TXT_ATTACHMENT_LAUNCH_WARNING, DialogInterface.BUTTON_POSITIVE);
		app.answer(R.string.ImportvCardQuestion, DialogInterface.BUTTON_POSITIVE);
		app.waitForCommands();
	}

	/** The contact as it goes to the server, its id aside */
	private static String fields(Addressbook contact) {
		contact.setDmeId("x");
		StringBuffer xml = new StringBuffer();
		contact.toServerXmlCreate(xml);
		return xml.toString();
	}

	@Test
	public void exportedCardImportsAsTheSameContact() throws Exception {
		user.collection("addressbook").put("c1", "<id>c1</id><firstname>Bo</firstname><middlename>K</middlename><lastname>Berg</lastname>"
				+ "<companyname>Nordvind</companyname><title>Chef</title><phone>555 10</phone><officephone>555 11</officephone>"
				+ "<homephone>555 12</homephone><mobile>555 13</mobile><officemobile>555 14</officemobile><homemobile>555 15</homemobile>"
				+ "<emailaddr>bo@x.dk</emailaddr><officeemail>bo@nordvind.dk</officeemail><homeemail>bo@home.dk</homeemail>"
				+ "<homestreet>Vej 1</homestreet><homezip>8000</homezip><homecity>Aarhus</homecity><homecountry>DK</homecountry>"
				+ "<offstreet>Havn 2</offstreet><offcity>Vejle</offcity><address>Vej 1</address><extaddress>3. sal</extaddress>"
				+ "<birthday>1980-05-17T00:00</birthday>"
				+ "<description>Friend</description><website>x.dk</website>");
		Activity desktop = app.loggedIn();
		ContactSteps.tap(ContactSteps.openList(app, 1), 0);
		AddressbookContactViewer viewer = app.next(AddressbookContactViewer.class);
		((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_export, 0);
		app.next(EmailComposerActivity.class);
		assertEquals("Bo Berg.vcf", EmailController.instance.item.getAttachments().get(0).getName());

		File card = new File(app.context.getCacheDir(), "card.vcf");
		SecureFileStore.decryptFile(SecureFileStore.getContactVcardsPath() + "/Bo Berg.vcf", card.getPath());
		mailCard("m1", Files.readAllBytes(card.toPath()));
		app.current = desktop;
		desktop.findViewById(R.id.linear_mailbox).performClick();
		app.idle();
		Mailbox.sync(app, desktop);
		importFromNewestMail(desktop);
		List<Addressbook> contacts = G.instance.getDmeAddressbookProvider().load();
		assertEquals(2, contacts.size());
		assertEquals("1980-05-17T00:00", contacts.get(1).birthday);
		assertEquals(fields(contacts.get(0)), fields(contacts.get(1)));
	}

	@Test
	public void cardWithoutANameImportsAsAContactWithoutOne() throws Exception {
		mailCard("m1", "BEGIN:VCARD\r\nVERSION:2.1\r\nTEL;CELL:555 99\r\nEMAIL;INTERNET:nn@x.dk\r\nEND:VCARD\r\n".getBytes(StandardCharsets.UTF_8));
		importFromNewestMail(app.loggedIn());
		Addressbook contact = G.instance.getDmeAddressbookProvider().load().get(0);
		assertEquals("nn@x.dk", contact.getDisplayName(false));
		assertEquals("555 99", contact.mobile);
	}

	@Test
	public void cardWithAnEmptyOrganizationImportsWithoutACompany() throws Exception {
		mailCard("m1", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Berg;Bo\r\nORG:\r\nEND:VCARD\r\n".getBytes(StandardCharsets.UTF_8));
		importFromNewestMail(app.loggedIn());
		Addressbook contact = G.instance.getDmeAddressbookProvider().load().get(0);
		assertEquals("Bo", contact.firstName);
		assertEquals("", contact.companyName);
	}
}
