/*
 * Reads events from the device calendar provider into CalendarEvent lists, and copies events into
 * a local calendar that it creates itself. On the read path, getComGoogleCalendar or
 * getComGoogleCalendarDays walks the Calendars table, keeps calendars chosen by display name, and
 * for each one calls LocalCalendarEvent or LocalCalendarEventofDay. Those query the Events table
 * for that calendar id and append converted events to one list that the caller shares across all
 * calendars. On the write path, setDeviceCalendar(Context) creates the calendar and inserts every
 * loaded event through setDeviceCalendar(Context, CalendarEvent, Long), which records each new
 * event id in deviceEventIds. deleteDeviceCalendar relies on those recorded ids: it deletes the
 * events, clears the store, then deletes the calendar.
 */
package dk.melvania.dme.android.calendar;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.EmailFolderOnDesktopProviderAndroid;
import dk.melvania.dme.android.email.folders.EmailFolderOnDesktopProvider;
import dk.melvania.dme.calendar.CalendarEvent;
import dk.melvania.dme.calendar.CalendarSearchData;
import dk.melvania.dmemail.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class CalendarLocalEvent {

    /**
     * Column order here must match the EVENT_PROJECTION_IDX_* constants below, because rows are
     * read by position; inserting or reordering a column without renumbering them shifts every
     * read.
     */
    public static final String[] EVENT_PROJECTION = new String[]{
            CalendarContract.Events.CALENDAR_ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.EVENT_COLOR,
            CalendarContract.Events.DISPLAY_COLOR,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.DURATION,
            CalendarContract.Events.EVENT_TIMEZONE,
            CalendarContract.Events.EVENT_END_TIMEZONE,
            CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.RRULE,
            CalendarContract.Events.RDATE,
            CalendarContract.Events.GUESTS_CAN_MODIFY,
            CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS,
            CalendarContract.Events.GUESTS_CAN_SEE_GUESTS,
            CalendarContract.Events.ORGANIZER
    };

    /**
     * Each constant is the position of its column in EVENT_PROJECTION, counted from 0.
     */
    private static final int EVENT_PROJECTION_IDX_CALENDAR_ID = 0;
    private static final int EVENT_PROJECTION_IDX_TITLE = 1;
    private static final int EVENT_PROJECTION_IDX_DESCRIPTION = 2;
    private static final int EVENT_PROJECTION_IDX_EVENT_LOCATION = 3;
    private static final int EVENT_PROJECTION_IDX_EVENT_COLOR = 4;
    private static final int EVENT_PROJECTION_IDX_DISPLAY_COLOR = 5;
    private static final int EVENT_PROJECTION_IDX_DTSTART = 6;
    private static final int EVENT_PROJECTION_IDX_DTEND = 7;
    private static final int EVENT_PROJECTION_IDX_DURATION = 8;
    private static final int EVENT_PROJECTION_IDX_EVENT_TIMEZONE = 9;
    private static final int EVENT_PROJECTION_IDX_EVENT_END_TIMEZONE = 10;
    private static final int EVENT_PROJECTION_IDX_ALL_DAY = 11;
    private static final int EVENT_PROJECTION_IDX_RRULE = 12;
    private static final int EVENT_PROJECTION_IDX_RDATE = 13;
    private static final int EVENT_PROJECTION_IDX_GUESTS_CAN_MODIFY = 14;
    private static final int EVENT_PROJECTION_IDX_GUESTS_CAN_INVITE_OTHERS = 15;
    private static final int EVENT_PROJECTION_IDX_GUESTS_CAN_SEE_GUESTS = 16;
    private static final int EVENT_PROJECTION_IDX_ORGANIZER = 17;

    /**
     * Given to every event read from the device as its dme id, so all such events share this one
     * value.
     */
    public static final String local_calendar_id = "local_cal";

    /**
     * The ids of the events copied into the device calendar, kept apart from the desktop's folders.
     */
    private static final EmailFolderOnDesktopProvider deviceEventIds = new EmailFolderOnDesktopProviderAndroid("DEVICE_CALENDAR_EVENTS");

    /**
     * Appends every event row of calendar calendarID to the caller's list without any date filter;
     * the list is only added to, never cleared. If READ_CALENDAR is not granted it returns at once
     * and leaves the list unchanged.
     */
    public static void LocalCalendarEvent(Context context, List<CalendarEvent> googleCalendar, long calendarID) {
        Uri uri = CalendarContract.Events.CONTENT_URI;
        // The ? placeholder is bound to calendarID as a string through selectionArgs rather than
        // being concatenated into the query.
        String selection = "(" + CalendarContract.Events.CALENDAR_ID + " = ?)";
        String[] selectionArgs = new String[]{String.valueOf(calendarID)};
        ContentResolver cr = context.getContentResolver();

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // No sort order is passed, so events arrive in whatever order the provider returns them.
        Cursor cursor = cr.query(uri, EVENT_PROJECTION, selection, selectionArgs, null);

        while (cursor.moveToNext()) {
            final CalendarEvent calendarEvent = new CalendarEvent();
            long calID = cursor.getLong(EVENT_PROJECTION_IDX_CALENDAR_ID);

            calendarEvent.setDmeId(local_calendar_id);

            calendarEvent.subject = cursor.getString(EVENT_PROJECTION_IDX_TITLE);
            calendarEvent.description = cursor.getString(EVENT_PROJECTION_IDX_DESCRIPTION);
            calendarEvent.location = cursor.getString(EVENT_PROJECTION_IDX_EVENT_LOCATION);
            int eventColor = cursor.getInt(EVENT_PROJECTION_IDX_EVENT_COLOR);
            int displayColor = cursor.getInt(EVENT_PROJECTION_IDX_DISPLAY_COLOR);

            String duration = cursor.getString(EVENT_PROJECTION_IDX_DURATION);
            String timezone = cursor.getString(EVENT_PROJECTION_IDX_EVENT_TIMEZONE);
            String endtimezone = cursor.getString(EVENT_PROJECTION_IDX_EVENT_END_TIMEZONE);
            // An ALL_DAY value of 1 marks an all-day event; type.value 2 is the same marker that
            // setDeviceCalendar checks when it writes an event back as all-day.
            if (cursor.getInt(EVENT_PROJECTION_IDX_ALL_DAY) == 1) {
                calendarEvent.type.value = 2;

                // All-day times are shifted by the local zone offset; the end is pulled back slightly
                TimeZone eventTimeZone = TimeZone.getTimeZone(TimeZone.getDefault().getID());
                // The offset in milliseconds is taken for the default zone at the DTSTART instant.
                // For example, with a zone one hour ahead, oft is 3,600,000; DTSTART 86,400,000
                // becomes 82,800,000, and DTEND 172,800,000 becomes 169,199,990.
                int oft = eventTimeZone.getOffset(cursor.getLong(EVENT_PROJECTION_IDX_DTSTART));

                calendarEvent.startDateTime = cursor.getLong(EVENT_PROJECTION_IDX_DTSTART) - oft;
                // The extra 10 ms leaves the end just before the stored DTEND boundary instead of
                // exactly on it.
                calendarEvent.endDateTime = cursor.getLong(EVENT_PROJECTION_IDX_DTEND) - oft - 10;
            } else {
                // Timed events keep the provider's DTSTART and DTEND milliseconds unchanged.
                calendarEvent.startDateTime = cursor.getLong(EVENT_PROJECTION_IDX_DTSTART);
                calendarEvent.endDateTime = cursor.getLong(EVENT_PROJECTION_IDX_DTEND);
            }
            String rule = cursor.getString(EVENT_PROJECTION_IDX_RRULE);
            String rdate = cursor.getString(EVENT_PROJECTION_IDX_RDATE);
            int can_modify = cursor.getInt(EVENT_PROJECTION_IDX_GUESTS_CAN_MODIFY);
            int Invite_other = cursor.getInt(EVENT_PROJECTION_IDX_GUESTS_CAN_INVITE_OTHERS);
            int Guests_see = cursor.getInt(EVENT_PROJECTION_IDX_GUESTS_CAN_SEE_GUESTS);

            // When ORGANIZER is non-empty, isChair is set to false; when it is null or empty,
            // isChair keeps whatever value a new CalendarEvent holds.
            calendarEvent.chair = cursor.getString(EVENT_PROJECTION_IDX_ORGANIZER);
            if (calendarEvent.chair != null && calendarEvent.chair.length() > 0) {
                calendarEvent.isChair = false;
            }

            // Each row is appended even when title, description or location came back null.
            googleCalendar.add(calendarEvent);
        }
        cursor.close();
    }


    /**
     * Works like LocalCalendarEvent, but also fills displaycolor and keeps only events that touch
     * the range dtstartTime to dtendTime, in the same milliseconds as the converted times.
     */
    public static void LocalCalendarEventofDay(Context context, List<CalendarEvent> googleCalendar, long calendarID, long dtstartTime, long dtendTime) {
        Uri uri = CalendarContract.Events.CONTENT_URI;
        String selection = "(" + CalendarContract.Events.CALENDAR_ID + " = ?)";
        String[] selectionArgs = new String[]{String.valueOf(calendarID)};
        ContentResolver cr = context.getContentResolver();

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Cursor cursor = cr.query(uri, EVENT_PROJECTION, selection, selectionArgs, null);

        while (cursor.moveToNext()) {
            final CalendarEvent calendarEvent = new CalendarEvent();
            long calID = cursor.getLong(EVENT_PROJECTION_IDX_CALENDAR_ID);
            calendarEvent.setDmeId(local_calendar_id);

            calendarEvent.subject = cursor.getString(EVENT_PROJECTION_IDX_TITLE);
            calendarEvent.description = cursor.getString(EVENT_PROJECTION_IDX_DESCRIPTION);
            calendarEvent.location = cursor.getString(EVENT_PROJECTION_IDX_EVENT_LOCATION);
            int eventColor = cursor.getInt(EVENT_PROJECTION_IDX_EVENT_COLOR);
            int _displaycolor = cursor.getInt(EVENT_PROJECTION_IDX_DISPLAY_COLOR);
            // Formats the color int as eight uppercase hex digits; a negative int prints in its
            // two's-complement form, so -16776961 becomes "#FF0000FF".
            calendarEvent.displaycolor = String.format("#%08X", _displaycolor);


            String duration = cursor.getString(EVENT_PROJECTION_IDX_DURATION);
            String timezone = cursor.getString(EVENT_PROJECTION_IDX_EVENT_TIMEZONE);
            String endtimezone = cursor.getString(EVENT_PROJECTION_IDX_EVENT_END_TIMEZONE);
            if (cursor.getInt(EVENT_PROJECTION_IDX_ALL_DAY) == 1) {
                calendarEvent.type.value = 2;

                // All-day times are shifted by the local zone offset; the end is pulled back slightly
                TimeZone eventTimeZone = TimeZone.getTimeZone(TimeZone.getDefault().getID());
                int oft = eventTimeZone.getOffset(cursor.getLong(EVENT_PROJECTION_IDX_DTSTART));

                calendarEvent.startDateTime = cursor.getLong(EVENT_PROJECTION_IDX_DTSTART) - oft;
                calendarEvent.endDateTime = cursor.getLong(EVENT_PROJECTION_IDX_DTEND) - oft - 10;
            } else {
                calendarEvent.startDateTime = cursor.getLong(EVENT_PROJECTION_IDX_DTSTART);
                calendarEvent.endDateTime = cursor.getLong(EVENT_PROJECTION_IDX_DTEND);
            }
            String rule = cursor.getString(EVENT_PROJECTION_IDX_RRULE);
            String rdate = cursor.getString(EVENT_PROJECTION_IDX_RDATE);
            int can_modify = cursor.getInt(EVENT_PROJECTION_IDX_GUESTS_CAN_MODIFY);
            int Invite_other = cursor.getInt(EVENT_PROJECTION_IDX_GUESTS_CAN_INVITE_OTHERS);
            int Guests_see = cursor.getInt(EVENT_PROJECTION_IDX_GUESTS_CAN_SEE_GUESTS);

            calendarEvent.chair = cursor.getString(EVENT_PROJECTION_IDX_ORGANIZER);
            if (calendarEvent.chair != null && calendarEvent.chair.length() > 0) {
                calendarEvent.isChair = false;
            }

         /*  날짜 필터링   */
            if( !(calendarEvent.startDateTime >= dtstartTime && calendarEvent.startDateTime <= dtendTime) ) {
                // An event is kept when its start lies in [dtstartTime, dtendTime], both ends
                // inclusive, or it started earlier and has not ended before dtstartTime, so an
                // event spanning the whole range is kept too.
                if( !(calendarEvent.endDateTime >= dtstartTime && calendarEvent.startDateTime < dtstartTime) ) {
                    // Example with range 1000..2000: start 1500 passes the first test; start 500
                    // and end 1500 passes the second; start 500 and end 900 is skipped; start 2500
                    // fails both tests and is skipped.
                    continue;
                }
            }
            googleCalendar.add(calendarEvent);
        }
        cursor.close();
    }

    /**
     * Builds the event values first and checks WRITE_CALENDAR only afterwards; without that
     * permission nothing is inserted and no id is recorded. The calendarEvent.timezone value must
     * be non-null, because its length() is called.
     */
    public static void setDeviceCalendar(Context context, CalendarEvent calendarEvent, Long eventCalendarId) {
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();

        cv.put(CalendarContract.Events.CALENDAR_ID, eventCalendarId);
        cv.put(CalendarContract.Events.TITLE, calendarEvent.subject);

        // An empty timezone is written as "GMT+0" rather than as an empty string.
        if (calendarEvent.timezone.length() == 0) {
            cv.put(CalendarContract.Events.EVENT_TIMEZONE, "GMT+0");
        } else {
            cv.put(CalendarContract.Events.EVENT_TIMEZONE, calendarEvent.timezone);
        }

        cv.put(CalendarContract.Events.EVENT_LOCATION, calendarEvent.location);

        // Type 2 is written as an all-day event. Both times are moved by the default zone's offset
        // at the start instant plus a fixed 32,400,000 ms, so with a zero offset, a start of 0 is
        // stored as 32,400,000.
        if (calendarEvent.type.value == 2) {
            TimeZone eventTimeZone = TimeZone.getTimeZone(TimeZone.getDefault().getID());
            // The long literal keeps the fixed addend in long arithmetic before it is added to the
            // int offset.
            long offSet = eventTimeZone.getOffset(calendarEvent.startDateTime) + (3600l * 9 * 1000);

            cv.put(CalendarContract.Events.ALL_DAY, 1);

            cv.put(CalendarContract.Events.DTSTART, calendarEvent.startDateTime + offSet);
            cv.put(CalendarContract.Events.DTEND, calendarEvent.endDateTime + offSet);
        } else {
            // Other event types are written with their milliseconds as they are, and ALL_DAY is
            // not put at all.
            cv.put(CalendarContract.Events.DTSTART, calendarEvent.startDateTime);
            cv.put(CalendarContract.Events.DTEND, calendarEvent.endDateTime);
        }

        cv.put(CalendarContract.Events.DESCRIPTION, calendarEvent.description);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The insert returns the new event's URI, and its last path segment is the row id that is
        // needed for the reminder and for later deletion.
        Uri newEvent = cr.insert(CalendarContract.Events.CONTENT_URI, cv);
        long id = Long.parseLong(newEvent.getLastPathSegment());


        // A reminder row is added only when alarmDateTime is positive; a value of 0 or less means
        // no reminder.
        if (calendarEvent.alarmDateTime > 0) {
            ContentValues reminders = new ContentValues();
            reminders.put(CalendarContract.Reminders.EVENT_ID, id);
            reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);

            // Minutes before the start, using integer division: start 3,600,000 with alarm
            // 2,700,000 gives 15, and a 90-second gap truncates to 1.
            long alarm = (calendarEvent.startDateTime - calendarEvent.alarmDateTime) / (60 * 1000);
            Log.i("CalendarLocal", "alarm = " + Long.toString(alarm));
            reminders.put(CalendarContract.Reminders.MINUTES, alarm);

            cr.insert(CalendarContract.Reminders.CONTENT_URI, reminders);
        }

        // Remember the inserted event id so it can be deleted later
        deviceEventIds.add(Long.toString(id));
    }

    /**
     * Each call inserts a new calendar row, because it does not look for an existing one. It then
     * inserts every event loaded over the full time range into that calendar, one
     * setDeviceCalendar call per event.
     */
    public static void setDeviceCalendar(Context context) {

        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();

        // The same string resource is used as account name, name, display name and owner.
        // deleteDeviceCalendar finds the calendar again through this account name and the local
        // account type.
        cv.put(CalendarContract.Calendars.ACCOUNT_NAME, context.getString(R.string.qtnAppDme));
        cv.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        cv.put(CalendarContract.Calendars.NAME, context.getString(R.string.qtnAppDme));
        cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, context.getString(R.string.qtnAppDme));
        cv.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.parseColor("#6e8aaf"));
        cv.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        cv.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        cv.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        cv.put(CalendarContract.Calendars.OWNER_ACCOUNT, context.getString(R.string.qtnAppDme));

        // Calendars rows can be inserted only by a caller that presents itself as a sync adapter,
        // so the URI carries the sync-adapter flag and the account.
        Uri calUri = asSyncAdapter(CalendarContract.Calendars.CONTENT_URI,
                context.getString(R.string.qtnAppDme),
                CalendarContract.ACCOUNT_TYPE_LOCAL);

        Uri newCal = cr.insert(calUri, cv);
        // The new calendar's row id is read from the returned URI and given to every event
        // inserted below.
        long calId = Long.parseLong(newCal.getLastPathSegment());


        CalendarSearchData criteria = new CalendarSearchData();
        // Minimum and maximum long bounds put no limit on the time range, so every event the
        // provider holds is loaded.
        criteria.startTime = Long.MIN_VALUE;
        criteria.endTime = Long.MAX_VALUE;

        List<CalendarEvent> events = G.instance.getCalendarProvider().load(criteria);

        // WRITE_CALENDAR is checked again inside each call, so without it the loop inserts and
        // records nothing.
        for (int i = 0; events.size() > i; i++) {
            CalendarEvent calendarEvent = events.get(i);
            setDeviceCalendar(context, calendarEvent, calId);
        }
    }

    /**
     * Adds the query parameters that mark the caller as a sync adapter for the given account name
     * and type; both inserting and deleting calendars in this class go through this URI.
     */
    static Uri asSyncAdapter(Uri uri, String account, String accountType) {
        return uri.buildUpon().
                appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true").
                appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account).
                appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType).build();
    }

    /**
     * Deletes the recorded events one id at a time, clears the store, then deletes the calendar
     * through the sync-adapter URI. No calendar permission is checked here.
     */
    public static void deleteDeviceCalendar(Context context) {

        List<String> DeleteCalendar = deviceEventIds.load();

        for (int i = 0; DeleteCalendar.size() > i; i++) {
            String deleteId = DeleteCalendar.get(i);

            ContentResolver cr = context.getContentResolver();

            // Stored ids were written with Long.toString, so parseLong turns them back into the
            // same row ids.
            Uri delUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(deleteId));
            cr.delete(delUri, null, null);
        }
        // Clearing after the loop keeps a later call from deleting the same ids again.
        deviceEventIds.clear();

        ContentResolver cr = context.getContentResolver();
        Uri calUri = asSyncAdapter(CalendarContract.Calendars.CONTENT_URI,
                context.getString(R.string.qtnAppDme),
                CalendarContract.ACCOUNT_TYPE_LOCAL);
        // With no selection, the delete covers the calendar rows that the sync-adapter URI's
        // account name and local type select.
        cr.delete(calUri, null, null);
    }

    /**
     * Column order here must match the CALENDAR_PROJECTION_IDX_* constants below, for the same
     * positional reads.
     */
    private static final String[] CALENDAR_PROJECTION = new String[]{
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.NAME,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.CALENDAR_COLOR,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.CALENDAR_TIME_ZONE,
            CalendarContract.Calendars.VISIBLE,
            CalendarContract.Calendars.SYNC_EVENTS,
            CalendarContract.Calendars.OWNER_ACCOUNT
    };
    private static final int CALENDAR_PROJECTION_IDX_ID = 0;
    private static final int CALENDAR_PROJECTION_IDX_NAME = 1;
    private static final int CALENDAR_PROJECTION_IDX_ACCOUNT_NAME = 2;
    private static final int CALENDAR_PROJECTION_IDX_ACCOUNT_TYPE = 3;
    private static final int CALENDAR_PROJECTION_IDX_CALENDAR_COLOR = 4;
    private static final int CALENDAR_PROJECTION_IDX_CALENDAR_DISPLAY_NAME = 5;
    private static final int CALENDAR_PROJECTION_IDX_CALENDAR_ACCESS_LEVEL = 6;
    private static final int CALENDAR_PROJECTION_IDX_CALENDAR_TIME_ZONE = 7;
    private static final int CALENDAR_PROJECTION_IDX_VISIBLE = 8;
    private static final int CALENDAR_PROJECTION_IDX_SYNC_EVENTS = 9;
    private static final int CALENDAR_PROJECTION_IDX_OWNER_ACCOUNT = 10;

    /**
     * Returns null, not an empty list, when READ_CALENDAR is missing, so callers must check for
     * null. Otherwise it returns the events of every matching calendar in one list, which may be
     * empty.
     */
    public static List<CalendarEvent> getComGoogleCalendar(Context context) {


        List<CalendarEvent> googleCalendar = new ArrayList<CalendarEvent>();

        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        String[] projection = CALENDAR_PROJECTION;

        ContentResolver cr = context.getContentResolver();

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Cursor cursor = cr.query(uri, projection, null, null, null);

        while (cursor.moveToNext()) {
            long calID = cursor.getLong(CALENDAR_PROJECTION_IDX_ID);
            String displayName = cursor.getString(CALENDAR_PROJECTION_IDX_NAME);
            String accountName = cursor.getString(CALENDAR_PROJECTION_IDX_ACCOUNT_NAME);
            String accountType = cursor.getString(CALENDAR_PROJECTION_IDX_ACCOUNT_TYPE);

            int Color = cursor.getInt(CALENDAR_PROJECTION_IDX_CALENDAR_COLOR);
            String calendarDisplayName = cursor.getString(CALENDAR_PROJECTION_IDX_CALENDAR_DISPLAY_NAME);
            int access = cursor.getInt(CALENDAR_PROJECTION_IDX_CALENDAR_ACCESS_LEVEL);
            String timeZone = cursor.getString(CALENDAR_PROJECTION_IDX_CALENDAR_TIME_ZONE);
            int visible = cursor.getInt(CALENDAR_PROJECTION_IDX_VISIBLE);
            int syncEvents = cursor.getInt(CALENDAR_PROJECTION_IDX_SYNC_EVENTS);
            String ownerAccount = cursor.getString(CALENDAR_PROJECTION_IDX_OWNER_ACCOUNT);

            // Only phone calendars and Gmail calendars are read
            if (!(calendarDisplayName.equalsIgnoreCase("phone") || calendarDisplayName.endsWith("gmail.com"))) {
                // The "phone" check ignores case, but endsWith is case-sensitive, so a name ending
                // in "GMAIL.COM" is skipped. The display name must be non-null.
                continue;
            }


            // Each matching calendar appends its events to the same list, so events from several
            // calendars are mixed in calendar order.
            LocalCalendarEvent(context, googleCalendar, calID);
        }
        cursor.close();
        return googleCalendar;
    }


    /**
     * Same calendar walk and null return as getComGoogleCalendar, but the range is passed down so
     * that each calendar contributes only events touching it.
     */
    public static List<CalendarEvent> getComGoogleCalendarDays(Context context, long dtstartTime, long dtendTime) {

        List<CalendarEvent> googleCalendar = new ArrayList<CalendarEvent>();

        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        String[] projection = CALENDAR_PROJECTION;

        ContentResolver cr = context.getContentResolver();

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Cursor cursor = cr.query(uri, projection, null, null, null);

        while (cursor.moveToNext()) {
            long calID = cursor.getLong(CALENDAR_PROJECTION_IDX_ID);
            String displayName = cursor.getString(CALENDAR_PROJECTION_IDX_NAME);
            String accountName = cursor.getString(CALENDAR_PROJECTION_IDX_ACCOUNT_NAME);
            String accountType = cursor.getString(CALENDAR_PROJECTION_IDX_ACCOUNT_TYPE);

            int Color = cursor.getInt(CALENDAR_PROJECTION_IDX_CALENDAR_COLOR);
            String caldisplayName = cursor.getString(CALENDAR_PROJECTION_IDX_CALENDAR_DISPLAY_NAME);
            int access = cursor.getInt(CALENDAR_PROJECTION_IDX_CALENDAR_ACCESS_LEVEL);
            String timeZone = cursor.getString(CALENDAR_PROJECTION_IDX_CALENDAR_TIME_ZONE);
            int visible = cursor.getInt(CALENDAR_PROJECTION_IDX_VISIBLE);
            int syncEvents = cursor.getInt(CALENDAR_PROJECTION_IDX_SYNC_EVENTS);
            String ownerAccount = cursor.getString(CALENDAR_PROJECTION_IDX_OWNER_ACCOUNT);

            // Same display-name filter as getComGoogleCalendar, with the same case rules.
            if (!(caldisplayName.equalsIgnoreCase("phone") || caldisplayName.endsWith("gmail.com"))) {
                continue;
            }

            // The range bounds are passed unchanged and compared there against the converted event
            // times.
            LocalCalendarEventofDay(context, googleCalendar, calID, dtstartTime, dtendTime);
        }
        cursor.close();
        return googleCalendar;
    }

}
