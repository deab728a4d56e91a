package dk.melvania.dme.android.todo.provider.database;

import android.net.Uri;
import android.provider.BaseColumns;

import dk.melvania.dme.android.core.data.provider.database.BaseTable;

public class ToDoBaseTable extends BaseTable {
	public static final class ToDo implements BaseColumns {
		public static final String TABLE_NAME = "todos";

		public static final Uri CONTENT_URI = generateUri("dk.melvania.dme.android.provider.todo.todoprovider", TABLE_NAME);

		/**
		 * dmeid is UNIQUE, so a second row with the same id is rejected, and details stores the
		 * serialized item as a blob.
		 */
		public static final String CREATE = "CREATE TABLE " + TABLE_NAME + " ("
				+ _ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
				+ "dmeid" + " TEXT NOT NULL UNIQUE, "
				+ "sync_state" + " INTEGER NOT NULL, "
				+ "hash" + " TEXT, "
				+ "details" + " BLOB "
				+ ");";

		public static final String DETAILS = "details";

		public static final String DELETE = dropQuery(TABLE_NAME);

		public static final String TABLE_EXIST = tableExistsQuery(TABLE_NAME);

	}


}
