package dk.melvania.dme.data;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import dk.melvania.dme.android.data.GApp;

/**
 * Battery state of the phone. Automatic syncs (push, schedule) are held back while the battery
 * is low.
 */
public class BatteryInfo {

	/**
	 * Level in percent at or below which the battery counts as low when not charging.
	 */
	public static final int LOW_BATTERY_PERCENT = 15;

	/**
	 * @return the battery level in percent, or -1 when it is unknown
	 */
	public int getBatteryLevel() {
		Intent status = getBatteryStatus();
		if (status == null) return -1;
		int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		if (level < 0 || scale <= 0) return -1;
		return level * 100 / scale;
	}

	public boolean isCharging() {
		Intent status = getBatteryStatus();
		if (status == null) return false;
		int plugged = status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		return plugged != 0;
	}

	/**
	 * @return true when the phone is not charging and the level is known and low
	 */
	public boolean batteryIsLow() {
		if (isCharging()) return false;
		int level = getBatteryLevel();
		return level >= 0 && level <= LOW_BATTERY_PERCENT;
	}

	private Intent getBatteryStatus() {
		Context context = GApp.instance.getApplicationContext();
		return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
}
