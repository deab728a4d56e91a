package dk.melvania.dme.sysinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.stubs.device.PhoneStore;
import dk.melvania.stubs.server.UserState;

/** What the phone reports to the server: itself, its SIM card, battery and applications, and its traffic. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SysInfoSyncTest {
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
	public void thePhoneItsApplicationsAndItsTrafficReachTheServer() throws Exception {
		shadowOf(GApp.instance).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowTelephonyManager phone = shadowOf(app.context.getSystemService(TelephonyManager.class));
		phone.setSubscriberId("238011234567890");
		phone.setLine1Number("+4512345678");
		phone.setNetworkOperatorName("Telia DK");
		app.context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
		PackageInfo notes = new PackageInfo();
		notes.packageName = "com.example.notes";
		notes.applicationInfo = new ApplicationInfo();
		notes.applicationInfo.packageName = notes.packageName;
		shadowOf(app.context.getPackageManager()).installPackage(notes);
		Robolectric.buildContentProvider(PhoneStore.class).create("sms;call_log");
		ContentValues sms = new ContentValues();
		sms.put("address", "+4598765432");
		sms.put("body", "Call me");
		sms.put("date", System.currentTimeMillis());
		app.context.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, "+4577665544");
		call.put(CallLog.Calls.DATE, System.currentTimeMillis());
		call.put(CallLog.Calls.DURATION, 65);
		call.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
		app.context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
		anna.setting("profile.enable_traffic_log", "1", 1);

		app.loggedIn();
		assertEquals("238011234567890", anna.phoneInfo.get("imsi"));
		assertEquals("+4512345678", anna.phoneInfo.get("phone_number"));
		assertEquals("Telia DK", anna.phoneInfo.get("network_operator"));
		assertEquals("42", anna.phoneInfo.get("battery_level"));
		assertEquals("1", anna.applications.get("com.example.notes"));
		assertTrue(anna.traffic.toString(), anna.traffic.stream().anyMatch(item -> item.startsWith("messages:") && item.contains("+4598765432")));
		assertTrue(anna.traffic.toString(), anna.traffic.stream().anyMatch(item -> item.startsWith("calls:") && item.contains("+4577665544")));

		// An application removed since is reported at the next sync
		shadowOf(app.context.getPackageManager()).deletePackage("com.example.notes");
		shadowOf(app.current).clickMenuItem(2034);
		app.waitForCommands();
		assertEquals("0", anna.applications.get("com.example.notes"));
	}
}
