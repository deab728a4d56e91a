/*
 * Stand-in for the phone's own stores of text messages (content://sms) and calls (the call log),
 * whose providers Robolectric lacks: a content provider a test registers for the "sms" and
 * "call_log" authorities and fills as the phone's messaging and phone apps would. Queries answer
 * the columns asked for, the rows newest first, calls after the date the selection gives.
 */
package dk.melvania.stubs.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class PhoneStore extends ContentProvider {
	/** The rows by store ("inbox", "sent", "calls"), each with its columns by name */
	private final List<ContentValues> rows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("store", uri.getLastPathSegment());
		row.put("_id", rows.size() + 1);
		rows.add(0, row);
		return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		long after = selectionArgs != null && selectionArgs.length > 0 ? Long.parseLong(selectionArgs[0]) : Long.MIN_VALUE;
		for (ContentValues row : rows) {
			if (!uri.getLastPathSegment().equals(row.getAsString("store"))) continue;
			if (row.containsKey("date") && row.getAsLong("date") <= after) continue;
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
