/*
 * Dispatches alarm intents by their action string to Runnables registered in two static tables,
 * one for one-shot and one for repeating actions, both guarded by ACTION_LOCK. A one-shot entry is
 * removed as it is picked, and a repeating entry stays. Actions with no registered Runnable fall
 * back to built-in handling for calendar alarms and to-do reminders. Anything else is logged as
 * unknown.
 */
package dk.melvania.dme.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dk.melvania.dme.G;
import dk.melvania.dme.android.action.DMEAction;
import dk.melvania.dme.calendar.CalendarEvent;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AlarmManagerReceiver extends BroadcastReceiver {

	private static Logger logger = Logger.getLogger(AlarmManagerReceiver.class.getSimpleName());
	
	/**
	 * Public so callers can hold it across several calls. Every read and write of both tables in
	 * this class is done under it.
	 */
	public static final Object ACTION_LOCK = new Object();
	private static final Hashtable<String, Runnable> actions = new Hashtable<String, Runnable>();
	private static final Hashtable<String, Runnable> actionsOneTime = new Hashtable<String, Runnable>();
	
	/**
	 * Removing the key from both tables first keeps each action in at most one table. Re-adding
	 * "X" as one-shot after it was repeating therefore drops the repeating entry.
	 */
	public static void addAction(final String action, final Runnable actionRunnable, boolean oneTimeOnly) {
		synchronized(ACTION_LOCK) {
			actions.remove(action);
			actionsOneTime.remove(action);
			if(oneTimeOnly) {
				actionsOneTime.put(action, actionRunnable);
			} else {
				actions.put(action, actionRunnable);
			}
		}
	}
	
	public static void removeAction(final String action) {
		synchronized(ACTION_LOCK) {
			actions.remove(action);
			actionsOneTime.remove(action);
		}
	}
	
	public static boolean containsAction(final String action) {
		synchronized(ACTION_LOCK) {
			return actions.containsKey(action) || actionsOneTime.containsKey(action);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		boolean oneTime;
		Runnable actionRunnable = null;
		
		synchronized(ACTION_LOCK) {
			// remove rather than get, so a one-shot Runnable is taken out atomically and cannot
			// run twice. The one-shot table is checked first, but addAction keeps a key out of
			// both tables at once.
			actionRunnable = actionsOneTime.remove(action);
			if(actionRunnable != null) {
				oneTime = true;
			} else {
				actionRunnable = actions.get(action);
				oneTime = false;
			}
		}
		
		// The lock is already released here, so the Runnable below runs without holding
		// ACTION_LOCK and other threads can register actions meanwhile.
		if(actionRunnable == null) {

			if("ACTION_ALARM".equals(action)) {
				try {
					// Intent extras default to the current time for the alarm and to 0 for the
					// start time when they are missing.
					CalendarEvent event = new CalendarEvent();
					//Set the correct date time of which the alarm is started
					event.alarmDateTime = intent.getLongExtra("AlarmTime", System.currentTimeMillis());
					
					//Pass on the actual start time of the event as well
					event.startDateTime = intent.getLongExtra("StartTime", 0L);					
					event.setDmeId(intent.getStringExtra("id"));
					//Register the alarm with the calendar alarms manager
		    		G.instance.getCalendarAlarmsManager().addAlarm(event);
				} catch(Exception e) {
					logger.log(Level.SEVERE, "Exception during handling action " + action + " " + e.toString(), e);
				}
			} else if (DMEAction.TODO.REMIND_TODO_EVENT.equals(action)) {
				// A missing "id" extra is passed on as 0.
				G.instance.getToDoAlarmsManager().remind(intent.getLongExtra("id", 0));
			} else {
				logger.log(Level.SEVERE, "Unknown handler for action " + action);
			}
			
		} else {
			try {
				if(G.instance.debugVersion) {
					logger.log(Level.INFO, "Handling "+ (oneTime ? "one time task" : "repeated time task") + " (" + action + ")");
				}
				actionRunnable.run();
			} catch(Exception e) {
				logger.log(Level.SEVERE, "Exception during handling action " + action + " " + e.toString());
				e.printStackTrace();
			} catch(OutOfMemoryError e) {
				logger.log(Level.SEVERE, "Exception during handling action " + action + " " + e.toString());
			}
		}
	}
}
