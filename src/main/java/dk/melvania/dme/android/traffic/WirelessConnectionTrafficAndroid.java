package dk.melvania.dme.android.traffic;

import android.content.SharedPreferences;

import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.SysClassNetAndroid;
import dk.melvania.dme.traffic.WirelessConnectionTrafficProvider;

import java.io.File;

/**
 * One traffic counter of a wireless interface (bytes received or sent). The kernel counter in
 * counterFile restarts at 0 on every reboot or interface restart, so the bytes counted since the
 * last reading are added to a total kept in the DME preferences. The total is written when at
 * least maxBytes are unsaved, or when an update asks for it.
 */
public class WirelessConnectionTrafficAndroid {

	private final File counterFile;
	private final boolean sent;
	private final int interfaceType;
	private final long maxBytes;

	private long lastCounter = -1;
	private long total;
	private long unsaved;

	public WirelessConnectionTrafficAndroid(File counterFile, boolean sent, int interfaceType, long maxBytes) {
		this.counterFile = counterFile;
		this.sent = sent;
		this.interfaceType = interfaceType;
		this.maxBytes = maxBytes;
		this.total = DmePreferences.getDmePreferences().getLong(getKey(), 0);
	}

	/** The preference key of this counter, e.g. WIRELESS_CONNECTION_TRAFFIC_1_TX */
	public String getKey() {
		return WirelessConnectionTrafficProvider.getKey(interfaceType, sent);
	}

	public synchronized void update(boolean saveNow) {
		long counter = SysClassNetAndroid.readLong(counterFile);
		if (lastCounter >= 0) {
			// A counter lower than the last reading was reset; everything it holds is new.
			long delta = counter >= lastCounter ? counter - lastCounter : counter;
			total += delta;
			unsaved += delta;
		}
		lastCounter = counter;
		if (saveNow || unsaved >= maxBytes) {
			SharedPreferences.Editor editor = DmePreferences.getDmePreferences().edit();
			editor.putLong(getKey(), total);
			editor.commit();
			unsaved = 0;
		}
	}
}
