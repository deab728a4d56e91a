package dk.melvania.dme.android.addressbook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.calendar.ui.MeetingComposerActivity;
import dk.melvania.dme.android.email.EmailController;
import dk.melvania.dme.android.email.ui.EmailComposerActivity;
import dk.melvania.dme.calendar.CalendarEvent;
import dk.melvania.dme.android.addressbook.ContactSteps;
import dk.melvania.dmemail.R;

/** A contact opened from the list: its fields, and its picture fetched on a tap. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AddressbookContactViewerTest {
	private TestApp app;
	private Activity desktop;

	@Before
	public void start() throws Exception {
		app = new TestApp();
	}

	@After
	public void stop() {
		app.close();
	}

	private static byte[] png(int size, int color) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private String text(int id) {
		return ((TextView) app.current.findViewById(id)).getText().toString();
	}

	@Test
	public void viewerShowsTheFieldsAndFetchesThePictureOnTap() throws Exception {
		app.server.user(TestApp.USER).setting("profile.contact_auto_download_pictures", "0", 1);
		app.server.user(TestApp.USER).collection("addressbook").put("c1", "<id>c1</id><firstname>Bo</firstname><lastname>Berg</lastname>"
				+ "<companyname>Nordvind</companyname><department>Økonomi</department><phone>555-12</phone><homemobile>+45 20</homemobile><emailaddr>bo@x.dk</emailaddr>"
				+ "<homestreet>Vej 1</homestreet><homecity>Aarhus</homecity><description>Friend</description><im>bo.im</im><pictureid>p1</pictureid>");
		app.server.contacts.pictures.put("p1/thumb", png(4, Color.RED));
		app.server.contacts.pictures.put("p1/full", png(8, Color.BLUE));
		app.loggedIn();
		assertFalse(app.server.calls.contains("GET /contact_picture"));

		ContactSteps.tap(ContactSteps.openList(app, 1), 0);
		AddressbookContactViewer viewer = app.next(AddressbookContactViewer.class);
		assertEquals("Bo Berg", text(R.id.txtPersonName));
		assertEquals("Nordvind", text(R.id.txtCompany));
		assertEquals("Økonomi", text(R.id.txtDepartment));
		assertEquals("555-12", text(R.id.txtPhone));
		assertEquals("+45 20", text(R.id.txtHomemobile));
		assertEquals("bo@x.dk", text(R.id.txtEmailaddr));
		assertEquals("Vej 1", text(R.id.txtHomestreet));
		assertEquals("Aarhus", text(R.id.txtHomecity));
		assertEquals("Friend", text(R.id.txtDescription));
		assertEquals("bo.im", text(R.id.txtIm));

		// The first tap fetches the thumbnail, the second the full picture, shown in a dialog
		ImageView thumbnail = viewer.findViewById(R.id.imageFace_Thumbnail);
		thumbnail.performClick();
		app.waitFor(() -> ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 4);
		thumbnail.performClick();
		ImageView picture = app.waitFor(() -> {
			View shown = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
			return shown instanceof ImageView ? (ImageView) shown : null;
		});
		Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		assertEquals(Color.BLUE, shown.getPixel(0, 0));
	}

	/** Taps the view, picks that entry of the choice it shows, and returns what the viewer started */
	private Intent choose(int view, int entry) throws Exception {
		app.current.findViewById(view).performClick();
		app.idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		app.idle();
		return shadowOf(app.current).getNextStartedActivity();
	}

	private AddressbookContactViewer open(ListView list) throws Exception {
		app.current = desktop;
		ContactSteps.tap(list, 0);
		return app.next(AddressbookContactViewer.class);
	}

	@Test
	public void viewerCallsTextsMailsInvitesAndLocates() throws Exception {
		app.server.user(TestApp.USER).setting("profile.voip_apps", "{\"voip_services\":[{\"voip_uri\":\"voip:%(phoneNumber)?call\","
				+ "\"voip_app\":{\"android\":{\"appName\":\"Talk\",\"link\":\"https://store/talk\"}}}]}", 1);
		app.server.user(TestApp.USER).collection("addressbook").put("c1", "<id>c1</id><firstname>Bo</firstname><phone>555-12</phone>"
				+ "<homemobile>+45 20</homemobile><emailaddr>bo@x.dk</emailaddr><homestreet>Vej 1</homestreet><homezip>8000</homezip>"
				+ "<homecity>Aarhus</homecity><homecountry>DK</homecountry>");
		desktop = app.loggedIn();
		ListView list = ContactSteps.openList(app, 1);
		open(list);

		app.current.findViewById(R.id.homestreet_container).performClick();
		assertEquals("geo:0,0?q=Vej%201%208000%20Aarhus%20DK", shadowOf(app.current).getNextStartedActivity().getDataString());
		Intent sms = choose(R.id.txtHomemobile, 1);
		assertEquals("Send SMS", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1]);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("+45 20", sms.getStringExtra("address"));
		// The profile's VoIP app, not installed: its store page; installed: the call through it
		app.current.findViewById(R.id.txtPhone).performClick();
		app.idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
		assertEquals("https://store/talk", shadowOf(app.current).getNextStartedActivity().getDataString());
		ApplicationInfo talk = new ApplicationInfo();
		talk.packageName = "org.talk";
		talk.nonLocalizedLabel = "Talk";
		PackageInfo talkPackage = new PackageInfo();
		talkPackage.packageName = talk.packageName;
		talkPackage.applicationInfo = talk;
		shadowOf(app.context.getPackageManager()).installPackage(talkPackage);
		assertEquals("voip:55512?call", choose(R.id.txtPhone, 0).getDataString());
		Intent call = choose(R.id.txtHomemobile, 0);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel://+45 20", call.getDataString());

		// Mail and meeting to the address
		open(list);
		assertEquals(EmailComposerActivity.class.getName(), choose(R.id.txtEmailaddr, 0).getComponent().getClassName());
		assertEquals("bo@x.dk", EmailController.instance.item.recipients);
		open(list);
		Intent meeting = choose(R.id.txtEmailaddr, 1);
		assertEquals(MeetingComposerActivity.class.getName(), meeting.getComponent().getClassName());
		assertEquals("bo@x.dk", ((CalendarEvent) meeting.getSerializableExtra("CalendarEvent")).requiredParticipants);
	}
}
