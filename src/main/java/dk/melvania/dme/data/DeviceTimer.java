package dk.melvania.dme.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.service.AlarmManagerReceiver;

/**
 * Runs an action once after a delay, also when the phone sleeps. The action is registered by name
 * with AlarmManagerReceiver, and an alarm broadcasts that name when the delay has passed.
 * Scheduling a name again replaces the earlier one.
 */
public class DeviceTimer {

	public void schedule(String action, Runnable runnable, long delayMs) {
		AlarmManagerReceiver.addAction(action, runnable, true);
		AlarmManager alarmManager = getAlarmManager();
		if (alarmManager == null) return;
		PendingIntent pendingIntent = getPendingIntent(action);
		alarmManager.cancel(pendingIntent);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + Math.max(0, delayMs), pendingIntent);
	}

	public void cancel(String action) {
		AlarmManagerReceiver.removeAction(action);
		AlarmManager alarmManager = getAlarmManager();
		if (alarmManager != null) alarmManager.cancel(getPendingIntent(action));
	}

	private static AlarmManager getAlarmManager() {
		return (AlarmManager) GApp.instance.getSystemService(Context.ALARM_SERVICE);
	}

	private static PendingIntent getPendingIntent(String action) {
		Intent intent = new Intent(GApp.instance, AlarmManagerReceiver.class);
		intent.setAction(action);
		return PendingIntent.getBroadcast(GApp.instance, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
