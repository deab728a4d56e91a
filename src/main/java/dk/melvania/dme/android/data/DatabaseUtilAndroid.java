package dk.melvania.dme.android.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import dk.melvania.dme.data.DatabaseUtil;
import dk.melvania.dme.data.DmeItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * SQL helpers for the app database (GApp.getDb). The common columns of the DME tables are dmeid,
 * sync_state, hash, details, type, rowid and block.
 */
public class DatabaseUtilAndroid extends DatabaseUtil {

	public static final String COLUMN_DMEID = "dmeid";
	public static final String COLUMN_SYNCSTATE = "sync_state";
	public static final String COLUMN_HASH = "hash";
	public static final String COLUMN_DETAILS = "details";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_ROWID = "rowid";
	public static final String COLUMN_BLOCK = "block";

	/** SQLite allows at most 999 bound arguments in one statement */
	private static final int MAX_ARGS = 500;

	public static String getCOLUMN_DMEID_Create() {
		return COLUMN_DMEID + " TEXT";
	}

	public static String getCOLUMN_SYNCSTATE_Create() {
		return COLUMN_SYNCSTATE + " INTEGER";
	}

	public static String getCOLUMN_HASH_Create() {
		return COLUMN_HASH + " TEXT";
	}

	public static String getCOLUMN_Details_Create() {
		return COLUMN_DETAILS + " BLOB";
	}

	public static String getCOLUMN_TYPE_Create() {
		return COLUMN_TYPE + " INTEGER";
	}

	public static String getCOLUMN_ROWID_Create() {
		return COLUMN_ROWID + " INTEGER";
	}

	public static String getCOLUMN_BLOCK_Create() {
		return COLUMN_BLOCK + " INTEGER";
	}

	public static String getCreateTableSql(String tableName, String[] columns) {
		StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		sb.append(tableName).append(" (");
		for (int i = 0; i < columns.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(columns[i]);
		}
		sb.append(");");
		return sb.toString();
	}

	public static String getCreateIndex(String tableName, String column) {
		return "CREATE INDEX IF NOT EXISTS idx_" + tableName + "_" + column + " ON " + tableName + " (" + column + ");";
	}

	/**
	 * @param ascending the sort order of the index
	 */
	public static String getCreateIndex(String tableName, String column, boolean ascending) {
		return "CREATE INDEX IF NOT EXISTS idx_" + tableName + "_" + column + " ON " + tableName + " (" + column
				+ (ascending ? " ASC" : " DESC") + ");";
	}

	/**
	 * Joins the conditions with the operator, each one in brackets. An empty list gives "" (no
	 * selection).
	 */
	public static String concateSelection(List<String> conditions, String operator) {
		if (conditions == null || conditions.isEmpty())
			return "";
		StringBuilder sb = new StringBuilder();
		for (String condition : conditions) {
			if (sb.length() > 0)
				sb.append(' ').append(operator).append(' ');
			sb.append('(').append(condition).append(')');
		}
		return sb.toString();
	}

	public static void setColumns_DmeId_SyncState_Hash(ContentValues values, DmeItem item) {
		values.put(COLUMN_DMEID, item.getDmeId());
		values.put(COLUMN_SYNCSTATE, item.syncState.value);
		values.put(COLUMN_HASH, item.hash);
	}

	public static void clear(String tableName) {
		GApp.instance.getDb().delete(tableName, null, null);
	}

	public static int deleteByDmeId(String tableName, String dmeId) {
		return GApp.instance.getDb().delete(tableName, COLUMN_DMEID + "=?", new String[] { dmeId });
	}

	public static void deleteBatchByDmeId(String tableName, String[] dmeIds) {
		if (dmeIds == null || dmeIds.length == 0)
			return;
		SQLiteDatabase db = GApp.instance.getDb();
		db.beginTransaction();
		try {
			for (int start = 0; start < dmeIds.length; start += MAX_ARGS) {
				int end = Math.min(dmeIds.length, start + MAX_ARGS);
				String[] args = new String[end - start];
				StringBuilder in = new StringBuilder();
				for (int i = start; i < end; i++) {
					args[i - start] = dmeIds[i];
					in.append(i == start ? "?" : ",?");
				}
				db.delete(tableName, COLUMN_DMEID + " IN (" + in + ")", args);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Deletes the rows of a child table of an old-API contact (phones, contact methods,
	 * organizations).
	 */
	public static int deleteChild(Uri childUri, long personId) {
		return GApp.instance.getContentResolver().delete(childUri, "person=?", new String[] { String.valueOf(personId) });
	}

	/** @return the row id of the new row, or -1 on error */
	public static long insert(String tableName, ContentValues values) {
		return GApp.instance.getDb().insert(tableName, null, values);
	}

	public static void insertBatch(String tableName, ArrayList<ContentValues> values) {
		if (values == null || values.isEmpty())
			return;
		SQLiteDatabase db = GApp.instance.getDb();
		db.beginTransaction();
		try {
			for (ContentValues cv : values) {
				db.insert(tableName, null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** @return the number of rows changed */
	public static long update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
		return GApp.instance.getDb().update(tableName, values, whereClause, whereArgs);
	}

	public static long updateSyncState(String tableName, String dmeId, int syncState) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_SYNCSTATE, syncState);
		return update(tableName, values, COLUMN_DMEID + "=?", new String[] { dmeId });
	}

	/** Counts the rows of the cursor and closes it. A null cursor counts 0. */
	public static int getRecordCount(Cursor cursor) {
		if (cursor == null)
			return 0;
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	/** The column names of the cursor; the cursor is closed. */
	public static HashSet<String> getColumnNamesHash(Cursor cursor) {
		HashSet<String> names = new HashSet<String>();
		if (cursor == null)
			return names;
		try {
			for (String name : cursor.getColumnNames()) {
				names.add(name);
			}
		} finally {
			cursor.close();
		}
		return names;
	}

	/** The values of one column of every row as strings; the cursor is closed. */
	public static List<String> loadItems(Cursor cursor, int columnIndex) {
		List<String> items = new ArrayList<String>();
		if (cursor == null)
			return items;
		try {
			while (cursor.moveToNext()) {
				items.add(cursor.getString(columnIndex));
			}
		} finally {
			cursor.close();
		}
		return items;
	}

	/**
	 * Deletes a database of this app. The app database itself is closed first.
	 */
	public static boolean deleteDatabase(String name) {
		if (GApp.DATABASE_NAME.equals(name)) {
			GApp.instance.closeDb();
		}
		return GApp.instance.deleteDatabase(name);
	}
}
