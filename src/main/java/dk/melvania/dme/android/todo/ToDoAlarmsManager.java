package dk.melvania.dme.android.todo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import dk.melvania.dme.G;
import dk.melvania.dme.android.action.DMEAction;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.service.AlarmManagerReceiver;
import dk.melvania.dme.android.todo.provider.database.ToDoBaseTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Schedules the to-do reminders. updateAlarm registers one AlarmManager broadcast for every
 * stored to-do whose alarm time lies ahead and that is not completed. The broadcast (action
 * REMIND_TODO_EVENT, extra "id" the row id) reaches AlarmManagerReceiver, which hands it to
 * remind. remind raises the to-do's notification, which opens the desktop with the to-do under
 * "open_todo", and the desktop shows it.
 */
public class ToDoAlarmsManager {

	public static final int NOTIFICATION_ID = 1006;

	/**
	 * Pending broadcasts registered by the last updateAlarm, by row id, so they can be cancelled.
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
			Intent intent = new Intent(context, AlarmManagerReceiver.class);
			intent.setAction(DMEAction.TODO.REMIND_TODO_EVENT);
			// Pending intents that differ only in extras are the same one, so the row id also
			// goes into the data.
			intent.setData(Uri.parse("dme-todo-alarm://" + item.rowId));
			intent.putExtra("id", item.rowId);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) item.rowId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, item.getAlarmDateTime(), pendingIntent);
			scheduled.put(item.rowId, pendingIntent);
		}
	}

	/**
	 * Called when a reminder broadcast arrives. A to-do deleted or completed since gets none.
	 */
	public synchronized void remind(long rowId) {
		scheduled.remove(rowId);
		ToDoItem item = GApp.instance.getInjector().getInstance(ToDoProvider.class).loadById(rowId);
		if (item == null || item.getStatus() == 1) {
			return;
		}
		Bundle extras = new Bundle();
		extras.putSerializable("open_todo", item);
		G.instance.getStatus().raiseSystemNotification(NOTIFICATION_ID, item.getSubject(), item.getSubject(), item.getDescription(), extras);
	}
}
