package dk.melvania.dme.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.melvania.dme.G;
import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.fcm.FCMService;
import dk.melvania.stubs.server.UserState;

/** Server commands pushed to the phone, by FCM or GCM, run as scheduled tasks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PushTest {
	private TestApp app;
	private UserState anna;

	@Before
	public void start() throws Exception {
		app = new TestApp();
		anna = app.server.user(TestApp.USER);
		app.loggedIn();
	}

	@After
	public void stop() {
		app.close();
	}

	@Test
	public void anFcmNewMailMessageSyncsTheMailAndTellsTheUser() throws Exception {
		int synced = anna.synced.size();
		fcm(anna.commands.text(1));
		runNextService();
		app.waitFor(() -> anna.synced.subList(synced, anna.synced.size()).contains("mail"));
		assertNotNull(shadowOf(GApp.instance.getNotificationManager()).getNotification(1002));
	}

	@Test
	public void anFcmMessageLongerThanATaskTagStillSyncs() throws Exception {
		int synced = anna.synced.size();
		fcm(anna.commands.text(1) + " " + String.join("", Collections.nCopies(10, "Subject ")));
		runNextService();
		app.waitFor(() -> anna.synced.subList(synced, anna.synced.size()).contains("mail"));
	}

	@Test
	public void aGcmMessageQueuesTheCommandItsKeyNames() throws Exception {
		int profiles = Collections.frequency(app.server.calls, "POST /systeminfo");
		app.context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", anna.commands.text(3)));
		runNextService();
		runNextService();
		app.waitForCommands();
		assertEquals(profiles + 1, Collections.frequency(app.server.calls, "POST /systeminfo"));
	}

	@Test
	public void aTextWithoutAValidKeyOrAPhoneWithoutTerminalIdQueuesNothing() throws Exception {
		int calls = app.server.calls.size();
		fcm("DME: command. 0123456789ABCDEF0123456789ABCDEF");
		runNextService();
		G.instance.getDevice().terminalId = "";
		fcm(anna.commands.text(3));
		runNextService();
		assertTrue(GApp.instance.getCommands().isEmpty());
		assertEquals(calls, app.server.calls.size());
	}

	private void fcm(String text) {
		FCMService service = Robolectric.setupService(FCMService.class);
		service.onMessageReceived(new RemoteMessage.Builder("dme@fcm.googleapis.com").addData("message", text).build());
	}

	/** Starts the service the app (or the push client) asked for, as Android does, and waits until it has stopped */
	@SuppressWarnings("unchecked")
	private void runNextService() throws Exception {
		Intent intent = app.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return shadowOf(GApp.instance).getNextStartedService();
		});
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
		app.waitFor(() -> shadowOf(service).isStoppedBySelf());
	}
}
