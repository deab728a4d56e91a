package dk.melvania.dme.android.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import dk.melvania.dme.G;
import dk.melvania.dme.android.calendar.ui.CalendarReminderActivity;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.service.AlarmManagerReceiver;
import dk.melvania.dme.calendar.CalendarEvent;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dme.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Schedules the calendar reminders. updateAlarm registers one AlarmManager broadcast for every
 * stored event whose alarm lies in the future. The broadcast (action ACTION_ALARM, extras
 * AlarmTime, StartTime and id) reaches AlarmManagerReceiver, which hands the event back to
 * addAlarm. addAlarm raises the calendar notification (1004) and shows CalendarReminderActivity.
 */
public class CalendarAlarmsManager
{
    private static final Logger logger = Logger.getLogger(CalendarAlarmsManager.class.getSimpleName());

    public static final String ACTION_ALARM = "ACTION_ALARM";

    public static final int NOTIFICATION_ID = 1004;

    /**
     * Pending broadcasts registered by the last updateAlarm, by event id, so that alarms of events
     * that were deleted or changed can be cancelled.
     */
    private final Map<String, PendingIntent> scheduled = new HashMap<String, PendingIntent>();

    /**
     * Alarm time of the last reminder shown. Alarms at or before it are not registered again.
     */
    private long lastAlarmShown;

    /**
     * Cancels the registered reminders, except those already due but not yet delivered, and
     * registers one for every stored event whose alarm time is still ahead.
     */
    public synchronized void updateAlarm()
    {
        Context context = GApp.instance.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        // The provider takes absolute bounds; an end of 0 leaves the future open.
        long from = Math.max(System.currentTimeMillis(), lastAlarmShown + 1);
        Iterator<Map.Entry<String, PendingIntent>> iterator = scheduled.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, PendingIntent> entry = iterator.next();
            CalendarEvent storedEvent = G.instance.getCalendarProvider().loadById(entry.getKey());
            if (storedEvent != null && !storedEvent.syncState.isDeleted()
                    && storedEvent.alarmDateTime > 0 && storedEvent.alarmDateTime < from) {
                // Due but not yet delivered, and not registered again below; keep it so that the reminder is still shown.
                continue;
            }
            alarmManager.cancel(entry.getValue());
            entry.getValue().cancel();
            iterator.remove();
        }

        List<CalendarEvent> alarms = G.instance.getCalendarProvider().loadAlarms(from, 0L);

        for (CalendarEvent event : alarms) {
            if (event.alarmDateTime <= 0 || scheduled.containsKey(event.getDmeId())) {
                continue;
            }
            PendingIntent pendingIntent = createAlarmIntent(context, event);
            setAlarm(alarmManager, event.alarmDateTime, pendingIntent);
            scheduled.put(event.getDmeId(), pendingIntent);
        }

        if (G.instance.debugVersion) {
            logger.log(Level.INFO, "Calendar alarms scheduled: " + scheduled.size());
        }
    }

    /**
     * Called when a reminder broadcast arrives. The event carries the id, the alarm time and the
     * start time of the broadcast. The stored event is shown only if it still exists and its alarm
     * is still set to that time; a broadcast left over from an older schedule is dropped.
     */
    public synchronized void addAlarm(CalendarEvent alarmEvent)
    {
        CalendarEvent storedEvent = null;
        if (!StringUtil.isNullOrEmpty(alarmEvent.getDmeId())) {
            storedEvent = G.instance.getCalendarProvider().loadById(alarmEvent.getDmeId());
        }

        if (storedEvent != null && !storedEvent.syncState.isDeleted()
                && storedEvent.alarmDateTime == alarmEvent.alarmDateTime) {
            lastAlarmShown = Math.max(lastAlarmShown, storedEvent.alarmDateTime);
            showReminder(storedEvent);
        }

        scheduled.remove(alarmEvent.getDmeId());
        updateAlarm();
    }

    private void showReminder(CalendarEvent event)
    {
        Context context = GApp.instance.getApplicationContext();

        String startTime = DateTimeUtil.getFriendlyDate(context, event.startDateTime, true, true);
        String title = StringUtil.isNullOrEmpty(event.subject) ? startTime : event.subject;
        String message = StringUtil.isNullOrEmpty(event.location) ? startTime : startTime + ", " + event.location;

        // The notification opens the event through DesktopActivity's open_calendar extra.
        Bundle extras = new Bundle();
        extras.putSerializable("open_calendar", event);
        G.instance.getStatus().raiseSystemNotification(NOTIFICATION_ID, title, title, message, extras);

        // Reminders that arrive while the popup is open reach it through onNewIntent.
        Intent intent = new Intent(context, CalendarReminderActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("StartTime", event.startDateTime);
        intent.putExtra("CalendarEvent", event);
        context.startActivity(intent);
    }

    private PendingIntent createAlarmIntent(Context context, CalendarEvent event)
    {
        Intent intent = new Intent(context, AlarmManagerReceiver.class);
        intent.setAction(ACTION_ALARM);
        // Pending intents that differ only in extras are the same one, so the event id also goes
        // into the data to keep one pending broadcast per event.
        intent.setData(Uri.parse("dme-calendar-alarm://" + Uri.encode(event.getDmeId())));
        intent.putExtra("AlarmTime", event.alarmDateTime);
        intent.putExtra("StartTime", event.startDateTime);
        intent.putExtra("id", event.getDmeId());
        return PendingIntent.getBroadcast(context, event.getDmeId().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void setAlarm(AlarmManager alarmManager, long time, PendingIntent pendingIntent)
    {
        // Exact alarms need the user's consent from Android 12 on; without it the reminder is
        // registered as an inexact alarm.
        if (Build.VERSION.SDK_INT >= 31 && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
        else if (Build.VERSION.SDK_INT >= 23) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
        else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }
}
