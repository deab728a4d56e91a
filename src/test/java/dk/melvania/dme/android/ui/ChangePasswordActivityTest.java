package dk.melvania.dme.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.melvania.dme.TestApp;
import dk.melvania.dmemail.R;

/** Change password (2060): checked on the phone, sent to the server, the key re-encrypted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChangePasswordActivityTest {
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
	public void theNewPasswordReachesTheServerAndTheNextLoginTakesIt() throws Exception {
		Activity desktop = app.loggedIn();
		shadowOf(desktop).clickMenuItem(2060);
		ChangePasswordActivity change = app.next(ChangePasswordActivity.class);
		enter(change, "wrong", "secret2", "secret2");
		assertNotNull(((EditText) change.findViewById(R.id.oldPassword)).getError());

		enter(change, TestApp.PASSWORD, "secret2", "secret2");
		app.answer(R.string.qtn_password_changed, DialogInterface.BUTTON_POSITIVE);
		assertEquals("secret2", app.server.user(TestApp.USER).password);
		app.finishTo(desktop);

		// The old password is not known on the phone any more; the new one opens the desktop
		Login login = app.lock();
		app.enter(login, TestApp.USER, TestApp.PASSWORD);
		app.answer(R.string.qtn_G_LOGIN_PASS_UNKNOWN, DialogInterface.BUTTON_NEGATIVE);
		app.enter(login, TestApp.USER, "secret2");
		app.waitForDesktop();
	}

	private void enter(Activity change, String old, String password, String confirm) {
		((EditText) change.findViewById(R.id.oldPassword)).setText(old);
		((EditText) change.findViewById(R.id.newPassword)).setText(password);
		((EditText) change.findViewById(R.id.confirmNewPassword)).setText(confirm);
		change.findViewById(R.id.btnOk).performClick();
		app.idle();
	}
}
