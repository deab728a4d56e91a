package dk.melvania.dme.android.todo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import dk.melvania.dme.android.action.DMEAction;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.todo.provider.database.ToDoBaseTable;
import dk.melvania.dme.android.ui.desktop.DesktopActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Schedules the to-do reminders. updateAlarm registers one AlarmManager alarm for every stored
 * to-do whose alarm time lies ahead and that is not completed. The alarm opens the desktop with
 * the to-do under "open_todo" (action REMIND_TODO_EVENT), which shows it.
 */
public class ToDoAlarmsManager {

	/**
	 * Pending intents registered by the last updateAlarm, by row id, so they can be cancelled.
	 */
	private final Map<Long, PendingIntent> scheduled = new HashMap<Long, PendingIntent>();

	public synchronized void updateAlarm() {
		Context context = GApp.instance.getApplicationContext();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager == null) {
			return;
		}

		for (PendingIntent pendingIntent : scheduled.values()) {
			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel();
		}
		scheduled.clear();

		Cursor cursor = context.getContentResolver().query(ToDoBaseTable.ToDo.CONTENT_URI, null, null, null, null);
		if (cursor == null) {
			return;
		}
		List<ToDoItem> items = new ToDoCursor(cursor, true).load();
		long now = System.currentTimeMillis();
		for (ToDoItem item : items) {
			if (item.getAlarmDateTime() <= now || item.getStatus() == 1) {
				continue;
			}
			Intent intent = new Intent(context, DesktopActivity.class);
			intent.setAction(DMEAction.TODO.REMIND_TODO_EVENT);
			intent.putExtra("open_todo", item);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) item.rowId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, item.getAlarmDateTime(), pendingIntent);
			scheduled.put(item.rowId, pendingIntent);
		}
	}
}
