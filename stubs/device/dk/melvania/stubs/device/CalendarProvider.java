/*
 * Stand-in for the phone's calendar provider (com.android.calendar), which Robolectric lacks: a
 * content provider a test registers, with calendars, their events and the events' reminders in an
 * in-memory database. An event's display colour is its own colour or its calendar's. A calendar is
 * created and deleted only by a sync adapter of its account (the caller_is_syncadapter, account
 * name and type query parameters); deleting a calendar deletes its events.
 */
package dk.melvania.stubs.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

public class CalendarProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, account_name TEXT, account_type TEXT, calendar_color INTEGER,"
				+ " calendar_displayName TEXT, calendar_access_level INTEGER, calendar_timezone TEXT, visible INTEGER DEFAULT 1,"
				+ " sync_events INTEGER, ownerAccount TEXT)");
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, eventLocation TEXT,"
				+ " eventColor INTEGER, dtstart INTEGER, dtend INTEGER, duration TEXT, eventTimezone TEXT, eventEndTimezone TEXT,"
				+ " allDay INTEGER DEFAULT 0, rrule TEXT, rdate TEXT, guestsCanModify INTEGER DEFAULT 0, guestsCanInviteOthers INTEGER DEFAULT 1,"
				+ " guestsCanSeeGuests INTEGER DEFAULT 1, organizer TEXT)");
		db.execSQL("CREATE VIEW events_view AS SELECT events.*, coalesce(events.eventColor, calendars.calendar_color) AS displayColor"
				+ " FROM events JOIN calendars ON events.calendar_id = calendars._id");
		db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, method INTEGER, minutes INTEGER)");
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	private static boolean syncAdapter(Uri uri) {
		return "true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER))
				&& uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME) != null
				&& uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE) != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri).equals("events") ? "events_view" : table(uri);
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (table(uri).equals("calendars") && !syncAdapter(uri)) {
			throw new IllegalArgumentException("only a sync adapter creates calendars");
		}
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), db.insertOrThrow(table(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (table(uri).equals("calendars")) {
			if (!syncAdapter(uri)) throw new IllegalArgumentException("only a sync adapter deletes calendars");
			String[] account = { uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME), uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE) };
			db.delete("events", "calendar_id IN (SELECT _id FROM calendars WHERE account_name = ? AND account_type = ?)", account);
			return db.delete("calendars", "account_name = ? AND account_type = ?", account);
		}
		if (uri.getPathSegments().size() > 1) {
			return db.delete(table(uri), "_id = ?", new String[] { uri.getLastPathSegment() });
		}
		return db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
