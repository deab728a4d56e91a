package dk.melvania.dme.android.todo.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import dk.melvania.dme.android.todo.provider.database.ToDoBaseTable;

/**
 * Content provider of the local to-do store, table "todos" with authority
 * dk.melvania.dme.android.provider.todo.todoprovider. ".../todos" addresses all rows (narrowed by
 * the selection) and ".../todos/#" one row by _id. Every write notifies the URI it was given.
 */
public class ToDoProvider extends ContentProvider {

	public static final String AUTHORITY = "dk.melvania.dme.android.provider.todo.todoprovider";

	public static final Uri CONTENT_URI = ToDoBaseTable.ToDo.CONTENT_URI;

	private static final String DATABASE_NAME = "todos.db";
	private static final int DATABASE_VERSION = 1;

	private static final int TODOS = 1;
	private static final int TODOS_ID = 2;
	private static final UriMatcher uriMatcher;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, ToDoBaseTable.ToDo.TABLE_NAME, TODOS);
		uriMatcher.addURI(AUTHORITY, ToDoBaseTable.ToDo.TABLE_NAME + "/#", TODOS_ID);
	}

	private DatabaseHelper dbHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(ToDoBaseTable.ToDo.CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL(ToDoBaseTable.ToDo.DELETE);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case TODOS:
				return "vnd.android.cursor.dir/vnd.dmemail." + ToDoBaseTable.ToDo.TABLE_NAME;
			case TODOS_ID:
				return "vnd.android.cursor.item/vnd.dmemail." + ToDoBaseTable.ToDo.TABLE_NAME;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(ToDoBaseTable.ToDo.TABLE_NAME);
		String where = selection;
		String[] args = selectionArgs;
		switch (uriMatcher.match(uri)) {
			case TODOS:
				break;
			case TODOS_ID:
				where = idSelection(selection);
				args = idSelectionArgs(uri, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor cursor = builder.query(dbHelper.getReadableDatabase(), projection, where, args, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uriMatcher.match(uri) != TODOS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// A row whose dmeid is already stored is replaced, since dmeid is unique.
		long rowId = dbHelper.getWritableDatabase().insertWithOnConflict(ToDoBaseTable.ToDo.TABLE_NAME, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		if (rowId > 0) {
			Uri result = ContentUris.withAppendedId(CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
			return result;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		if (uriMatcher.match(uri) != TODOS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		db.beginTransaction();
		try {
			for (ContentValues value : values) {
				if (db.insertWithOnConflict(ToDoBaseTable.ToDo.TABLE_NAME, null, value, SQLiteDatabase.CONFLICT_REPLACE) > 0) {
					count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (count > 0) {
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
			case TODOS:
				count = db.update(ToDoBaseTable.ToDo.TABLE_NAME, values, selection, selectionArgs);
				break;
			case TODOS_ID:
				count = db.update(ToDoBaseTable.ToDo.TABLE_NAME, values, idSelection(selection), idSelectionArgs(uri, selectionArgs));
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (count > 0) {
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
			case TODOS:
				// A null selection deletes every row; "1" makes SQLite report the count.
				count = db.delete(ToDoBaseTable.ToDo.TABLE_NAME, selection == null ? "1" : selection, selectionArgs);
				break;
			case TODOS_ID:
				count = db.delete(ToDoBaseTable.ToDo.TABLE_NAME, idSelection(selection), idSelectionArgs(uri, selectionArgs));
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (count > 0) {
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		}
		return count;
	}

	/**
	 * "_id=?" and, when given, the caller's selection in parentheses.
	 */
	private static String idSelection(String selection) {
		return ToDoBaseTable.ToDo._ID + "=?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
	}

	/**
	 * The row id from the URI, followed by the caller's arguments.
	 */
	private static String[] idSelectionArgs(Uri uri, String[] selectionArgs) {
		int extra = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[extra + 1];
		args[0] = uri.getLastPathSegment();
		for (int i = 0; i < extra; i++) {
			args[i + 1] = selectionArgs[i];
		}
		return args;
	}
}
