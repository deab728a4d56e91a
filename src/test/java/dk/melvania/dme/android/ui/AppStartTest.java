package dk.melvania.dme.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.desktop.DesktopActivity;
import dk.melvania.dmemail.R;

/**
 * Starts the server stand-in with one user and the app as the manifest names it (Application, then the
 * launcher activity), draws the login screen, logs the user in and draws the desktop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

	@Test
	public void startShowsTheLoginScreenAndLogsIn() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(context instanceof GApp);
		TestApp app = new TestApp();
		Activity activity = app.current;
		assertEquals(Login.class, activity.getClass());

		EditText user = activity.findViewById(R.id.edUserName);
		EditText password = activity.findViewById(R.id.edPassword);
		Button login = activity.findViewById(R.id.btnLogin);
		assertEquals(View.VISIBLE, user.getVisibility());
		assertEquals(View.VISIBLE, password.getVisibility());
		assertEquals(context.getString(R.string.qtn_login_username), user.getHint().toString());
		assertEquals(context.getString(R.string.qtn_login_password), password.getHint().toString());
		assertEquals(context.getString(R.string.qtn_login_button), login.getText().toString());

		app.picture("login.png");

		// The seeded user logs in through the wizard and Login
		assertEquals(DesktopActivity.class, app.firstLogin().getClass());
		app.picture("desktop.png");
		assertTrue(new File("target", "desktop.png").length() > 0);
		app.close();
	}
}
