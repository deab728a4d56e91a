package dk.melvania.dme.android.todo;

import android.content.ContentUris;
import android.database.Cursor;

import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.todo.provider.database.ToDoBaseTable;

/**
 * ToDoProvider over the to-do content provider. Deleting removes only the row; the callers record
 * the delete in the sync table themselves.
 */
public class ToDoProviderImpl implements ToDoProvider {

	/**
	 * Static, so one flag is shared by every instance.
	 */
	private static boolean bUpdates = false;

	@Override
	public ToDoItem loadById(long rowId) {
		Cursor cursor = GApp.instance.getContentResolver().query(ToDoBaseTable.ToDo.CONTENT_URI, null, ToDoBaseTable.ToDo._ID + "=?",
				new String[] { String.valueOf(rowId) }, null);
		if (cursor == null) {
			return null;
		}
		// loadFirst closes the cursor.
		return new ToDoCursor(cursor, true).loadFirst();
	}

	@Override
	public int delete(long rowId) {
		return GApp.instance.getContentResolver().delete(ContentUris.withAppendedId(ToDoBaseTable.ToDo.CONTENT_URI, rowId), null, null);
	}

	@Override
	public void SetStatusUpdate(boolean newStatus) {
		bUpdates = newStatus;
	}
}
