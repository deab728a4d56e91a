package dk.melvania.dme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.security.Security;
import java.util.concurrent.Callable;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.cmd.DmeCommandHandler;
import dk.melvania.dme.android.ui.Login;
import dk.melvania.dme.android.ui.desktop.DesktopFragmentManager;
import dk.melvania.dme.android.ui.settings.Wizard1Activity;
import dk.melvania.dme.android.ui.settings.Wizard2Activity;
import dk.melvania.dme.connection.DmeGatewayClient;
import dk.melvania.dme.csl.GatewayClient;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.device.AndroidKeyStoreProvider;
import dk.melvania.stubs.natives.tgv.TGVEngine;
import dk.melvania.stubs.server.DmeServer;

/**
 * Drives the app as a user does: starts it from its manifest (GApp, then the launcher), logs in
 * against a server stand-in, follows the activities it starts, and waits for its worker threads.
 */
public class TestApp implements AutoCloseable {
	public static final String USER = "ANNA";
	public static final String PASSWORD = "secret1";

	public final DmeServer server;
	public final Context context = RuntimeEnvironment.getApplication();
	/** The activity in front, and the intent that started it */
	public Activity current;
	private Intent currentIntent;
	/** The activities started, to end with the test */
	private final List<ActivityController<? extends Activity>> started = new ArrayList<ActivityController<? extends Activity>>();

	/** Starts the server stand-in with one user and the app at its launcher activity */
	public TestApp() throws Exception {
		// The device's crypto providers: Android's (Bouncy Castle) first, and its key store
		Security.removeProvider("BC");
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
		Security.removeProvider("AndroidKeyStore");
		Security.addProvider(new AndroidKeyStoreProvider());
		// A start of the app is a new process: no gateway client runs yet
		ReflectionHelpers.setStaticField(GatewayClient.class, "instance", null);
		ReflectionHelpers.setStaticField(DmeGatewayClient.class, "instance", null);
		// nor any desktop fragment
		ReflectionHelpers.setStaticField(DesktopFragmentManager.class, "instance", null);
		// and the file provider knows no folders yet (the cache folder is new with each test)
		ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<String, Object>());
		// and the document engine holds no document
		TGVEngine.reset();
		server = new DmeServer();
		server.addUser(USER, PASSWORD);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		current = start(launch);
	}

	/** Starts and shows the activity the intent names */
	@SuppressWarnings("unchecked")
	public Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		started.add(controller);
		current = controller.get();
		currentIntent = intent;
		idle();
		return current;
	}

	/** Starts the activity that the current one started last, which must be of that type */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T next(Class<T> type) throws Exception {
		Intent intent = waitFor(() -> shadowOf(current).peekNextStartedActivity());
		shadowOf(current).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return (T) start(intent);
	}

	/**
	 * Hands the result the current activity set back to the one that started it, and shows that
	 * one, in the system's order: both are paused (the caller was covered), the caller gets the
	 * result and is resumed.
	 */
	public Activity finishTo(Activity caller) throws Exception {
		ShadowActivity shadow = shadowOf(current);
		ActivityController<? extends Activity> back = null;
		for (ActivityController<? extends Activity> controller : started) {
			if (controller.get() == current && !current.isDestroyed()) controller.pause();
			if (controller.get() == caller) back = controller.pause();
		}
		shadowOf(caller).receiveResult(currentIntent, shadow.getResultCode(), shadow.getResultIntent());
		back.resume();
		currentIntent = back.getIntent();
		current = caller;
		idle();
		return caller;
	}

	/** The first login of a new user: the server address through the wizard, then Login. */
	public Activity firstLogin() throws Exception {
		enterThroughWizard();
		return waitForDesktop();
	}

	/** A new user enters name and password on Login, and the server address in the wizard it opens */
	public void enterThroughWizard() throws Exception {
		Login login = (Login) current;
		enter(login, USER, PASSWORD);
		Wizard1Activity wizard = next(Wizard1Activity.class);
		((EditText) wizard.findViewById(R.id.edWizardServerUrl)).setText(server.url());
		wizard.findViewById(R.id.btnWizardNext).performClick();
		finishTo(login);
	}

	/** Locks the app from the desktop's menu (Logout, 2064): the login screen in front */
	public Login lock() throws Exception {
		shadowOf(current).clickMenuItem(2064);
		return next(Login.class);
	}

	/**
	 * Logs the user in as a new user, closes the new-user wizard and waits for the first import to
	 * end: the desktop in front
	 */
	public Activity loggedIn() throws Exception {
		Activity desktop = firstLogin();
		next(Wizard2Activity.class).findViewById(R.id.btnWizardFinish).performClick();
		finishTo(desktop);
		waitForCommands();
		idle();
		return current;
	}

	/** Types the name and password on the login screen and presses Login */
	public void enter(Activity login, String user, String password) {
		((EditText) login.findViewById(R.id.edUserName)).setText(user);
		((EditText) login.findViewById(R.id.edPassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		idle();
	}

	/** Waits for the login's worker thread to open the desktop, and shows it */
	public Activity waitForDesktop() throws Exception {
		return next(dk.melvania.dme.android.ui.desktop.DesktopActivity.class);
	}

	/** Runs what is posted to the main thread */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main thread until the value is there (not null, not false), for up to 20 s */
	public <T> T waitFor(Callable<T> value) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			T result = value.call();
			if (result != null && !Boolean.FALSE.equals(result)) return result;
			if (System.currentTimeMillis() > end) {
				assertNotNull("timed out", null);
			}
			Thread.sleep(20);
		}
	}

	/** Waits for a question or message with that text to show, and answers it with that button */
	public void answer(int message, int button) throws Exception {
		AlertDialog dialog = waitFor(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			return latest != null && latest.isShowing()
					&& context.getString(message).equals(String.valueOf(shadowOf(latest).getMessage())) ? latest : null;
		});
		dialog.getButton(button).performClick();
		idle();
	}

	/** Waits until the command queue is empty and its thread waits for more */
	public void waitForCommands() throws Exception {
		waitFor(() -> {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getName().equals("CommandHandlerThread") && !waitsInQueue(thread)) {
					return false;
				}
			}
			synchronized (GApp.instance.getCommands()) {
				return GApp.instance.getCommands().isEmpty();
			}
		});
	}

	/** The command thread waits for commands, not inside a command for something else */
	private static boolean waitsInQueue(Thread thread) {
		if (thread.getState() != Thread.State.WAITING) return false;
		for (StackTraceElement frame : thread.getStackTrace()) {
			if (!frame.getClassName().startsWith("java.")) {
				return frame.getClassName().equals(DmeCommandHandler.class.getName()) && frame.getMethodName().equals("run");
			}
		}
		return false;
	}

	/** Draws the current activity's window to target/{name} */
	public void picture(String name) throws Exception {
		View root = current.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", name);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Ends the activities the test started, newest first, as the system does when the app ends,
	 * so the fragments the app keeps in static fields (the desktop's tabs) are free for the next
	 * test; drops the queued commands and lets the running one end, so it reaches neither the next
	 * test's app nor a stopped server; then stops the server.
	 */
	@Override
	public void close() {
		for (int i = started.size() - 1; i >= 0; i--) {
			if (!started.get(i).get().isDestroyed()) started.get(i).pause().stop().destroy();
		}
		G.instance.getCommandHandler().cancellAllCommands();
		try {
			waitForCommands();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			server.close();
		}
	}
}
