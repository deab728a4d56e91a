package dk.melvania.dme.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.melvania.dme.G;
import dk.melvania.dme.TestApp;
import dk.melvania.stubs.server.DmeServer;
import dk.melvania.stubs.server.UserState;

/** Broadcasts DME receives: server commands by SMS. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DmeBroadcastReceiverTest {
	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	private TestApp app;
	private UserState anna;

	@Before
	public void start() throws Exception {
		app = new TestApp();
		anna = app.server.user(TestApp.USER);
	}

	@After
	public void stop() {
		app.close();
	}

	@Test
	public void aServerSmsQueuesItsCommandAndOrdinaryMessagesAreLeftAlone() throws Exception {
		app.loggedIn();
		// The phone's messaging app, below DME
		final List<String> inbox = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(SMS_RECEIVED);
		filter.setPriority(0);
		app.context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				inbox.add(intent.getStringExtra("text"));
			}
		}, filter);
		int profiles = Collections.frequency(app.server.calls, "POST /systeminfo");

		sms("4512345678", anna.commands.text(4));
		sms("4587654321", "See you at 5");
		app.waitFor(() -> Collections.frequency(app.server.calls, "POST /systeminfo") > profiles);
		app.waitForCommands();
		assertEquals(profiles + 1, Collections.frequency(app.server.calls, "POST /systeminfo"));
		assertEquals(Collections.singletonList("See you at 5"), inbox);
	}

	@Test
	public void aServerPathSmsIsFollowedOnlyFromTheServersNumber() throws Exception {
		anna.setting("profile.server_phone_number", "+4511223344", 1);
		app.loggedIn();
		DmeServer moved = new DmeServer();
		moved.addUser(TestApp.USER, TestApp.PASSWORD);

		sms("4599887766", "DME_SERVER_PATH|" + moved.url());
		app.waitForCommands();
		assertEquals(app.server.url(), G.instance.getSettings().getMain().getServerUrl().getValue());
		assertFalse(moved.calls.contains("POST /systeminfo"));

		sms("4511223344", "DME_SERVER_PATH|" + moved.url());
		app.waitFor(() -> moved.calls.contains("POST /systeminfo"));
		app.waitForCommands();
		assertEquals(moved.url(), G.instance.getSettings().getMain().getServerUrl().getValue());
		moved.close();
	}

	/** Delivers a text message as the phone does: an ordered SMS_RECEIVED broadcast with its PDU */
	private void sms(String from, String text) {
		Intent intent = new Intent(SMS_RECEIVED);
		intent.putExtra("pdus", new Object[] { pdu(from, text) });
		intent.putExtra("format", "3gpp");
		intent.putExtra("text", text);
		app.context.sendOrderedBroadcast(intent, null);
		app.idle();
	}

	/** An SMS-DELIVER PDU from an international number, the text in UCS-2 */
	private static byte[] pdu(String from, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00);
		out.write(0x04);
		out.write(from.length());
		out.write(0x91);
		for (int i = 0; i < from.length(); i += 2) {
			int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
			out.write(high << 4 | (from.charAt(i) - '0'));
		}
		out.write(0x00);
		out.write(0x08);
		out.write(new byte[] { 0x52, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00 }, 0, 7);
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		out.write(body.length);
		out.write(body, 0, body.length);
		return out.toByteArray();
	}
}
