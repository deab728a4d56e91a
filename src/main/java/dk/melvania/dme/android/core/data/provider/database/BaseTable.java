package dk.melvania.dme.android.core.data.provider.database;

import android.net.Uri;

/**
 * Base for the table descriptions of the app's content providers. It builds the content URI of a
 * table and the SQL to drop it or to test whether it exists.
 */
public class BaseTable {

	/**
	 * Gives content://authority/table, the form the providers' UriMatchers expect.
	 */
	public static Uri generateUri(String authority, String table) {
		return Uri.parse("content://" + authority + "/" + table);
	}

	public static String dropQuery(String table) {
		return "DROP TABLE IF EXISTS " + table;
	}

	/**
	 * The query returns one row when the table exists and none otherwise.
	 */
	public static String tableExistsQuery(String table) {
		return "SELECT name FROM sqlite_master WHERE type='table' AND name='" + table + "'";
	}
}
