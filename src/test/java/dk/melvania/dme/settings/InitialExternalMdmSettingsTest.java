package dk.melvania.dme.settings;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.melvania.dme.G;
import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.ui.desktop.DesktopActivity;
import dk.melvania.dmemail.R;

/** An external MDM's setup link sets the phone up for its user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InitialExternalMdmSettingsTest {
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
	public void aSetupLinkGivesTheServerUserAndPhoneThatTheLoginUses() throws Exception {
		Uri link = Uri.parse("dmeexcitor://127.0.0.1:" + Uri.parse(app.server.url()).getPort() + "?secure=0&user=anna&phone=%2B4512345678&id=MDM-7");
		Intent open = new Intent(Intent.ACTION_VIEW, link);
		open.setComponent(open.resolveActivity(app.context.getPackageManager()));
		Activity login = app.start(open);
		assertEquals(TestApp.USER, ((EditText) login.findViewById(R.id.edUserName)).getText().toString());

		((EditText) login.findViewById(R.id.edPassword)).setText(TestApp.PASSWORD);
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(DesktopActivity.class, app.waitForDesktop().getClass());
		assertEquals(app.server.url(), G.instance.getSettings().getMain().getServerUrl().getValue());
		assertEquals("+4512345678", G.instance.getSettings().getMain().getPhoneNumber().getValue());
	}
}
