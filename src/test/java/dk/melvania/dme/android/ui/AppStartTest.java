package dk.melvania.dme.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import dk.melvania.dme.android.data.GApp;
import dk.melvania.dmemail.R;

/** Starts the app as the manifest names it (Application, then the launcher activity) and draws its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

	@Test
	public void startShowsTheLoginScreen() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(context instanceof GApp);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		assertEquals(Login.class, activity.getClass());

		EditText user = activity.findViewById(R.id.edUserName);
		EditText password = activity.findViewById(R.id.edPassword);
		Button login = activity.findViewById(R.id.btnLogin);
		assertEquals(View.VISIBLE, user.getVisibility());
		assertEquals(View.VISIBLE, password.getVisibility());
		assertEquals(context.getString(R.string.qtn_login_username), user.getHint().toString());
		assertEquals(context.getString(R.string.qtn_login_password), password.getHint().toString());
		assertEquals(context.getString(R.string.qtn_login_button), login.getText().toString());

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", "login.png");
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
	}
}
