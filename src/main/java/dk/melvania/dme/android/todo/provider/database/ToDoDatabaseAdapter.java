package dk.melvania.dme.android.todo.provider.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.inject.Inject;

import dk.melvania.dme.G;
import dk.melvania.dme.android.core.data.provider.database.DatabaseAdapter;
import dk.melvania.dme.android.data.DatabaseUtilAndroid;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.todo.ToDoCollection;
import dk.melvania.dme.android.todo.ToDoCursor;
import dk.melvania.dme.android.todo.ToDoItem;
import dk.melvania.dme.android.todo.ToDoSerializer;
import dk.melvania.dme.android.todo.provider.database.ToDoBaseTable.ToDo;
import dk.melvania.dme.data.DmeItemWithAttachment;
import dk.melvania.dme.data.SyncState;
import dk.melvania.dme.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ToDoDatabaseAdapter implements DatabaseAdapter<ToDoItem> {

	private final Context context;

	@Inject
	public ToDoDatabaseAdapter() {
		// The context comes from the global application instance, so that instance must exist
		// before this adapter is built.
		this.context = GApp.instance;
	}

	@Override
	public int add(ToDoItem item) { // insert
		ContentValues values = new ContentValues();
		// The shared helper fills the dmeid, sync_state and hash columns, and details holds the
		// serialized item.
		DatabaseUtilAndroid.setColumns_DmeId_SyncState_Hash(values, item);

		values.put(ToDo.DETAILS, ToDoSerializer.writeDetails(item));

		context.getContentResolver().insert(ToDo.CONTENT_URI, values);
		// Reports one row whatever insert returns.
		return 1;
	}

	@Override
	public int addMultiple(List<ToDoItem> items) { // insert
		final List<ContentValues> insert = new ArrayList<ContentValues>();

		// An empty list returns 0 without calling the resolver; otherwise the count that
		// bulkInsert reports is returned.
		if (items.size() > 0) {
			for (ToDoItem item : items) {
				ContentValues values = new ContentValues();
				DatabaseUtilAndroid.setColumns_DmeId_SyncState_Hash(values, item);

				values.put(ToDo.DETAILS, ToDoSerializer.writeDetails(item));

				insert.add(values);
			}

			return context.getContentResolver().bulkInsert(ToDo.CONTENT_URI, insert.toArray(new ContentValues[insert.size()]));
		}
		return 0;
	}

	@Override
	public int update(ToDoItem item) { // update
		ContentValues values = new ContentValues();
		DatabaseUtilAndroid.setColumns_DmeId_SyncState_Hash(values, item);

		values.put(ToDo.DETAILS, ToDoSerializer.writeDetails(item));

		// Matches by local row id, so item.rowId must be set; updateMultiple matches by dmeid
		// instead.
		return context.getContentResolver().update(ToDo.CONTENT_URI, values, ToDo._ID + " =?", new String[] { String.valueOf(item.rowId) });
	}

	@Override
	public int updateMultiple(List<ToDoItem> items) { // update
		int count = 0;

		for (ToDoItem item : items) {
			ContentValues values = new ContentValues();
			DatabaseUtilAndroid.setColumns_DmeId_SyncState_Hash(values, item);

			values.put(ToDo.DETAILS, ToDoSerializer.writeDetails(item));

			// Each item gets its own update call matched by dmeid, and the sum of affected rows is
			// returned, so an unknown dmeid adds 0.
			count += context.getContentResolver().update(ToDo.CONTENT_URI, values, "dmeid" + "=?", new String[] { item.getDmeId() });
		}

		return count;
	}

	@Override
	public int delete(ToDoItem item) { // delete
		// Removes the sync-table entry and, for items with attachments, the attachment records
		// before the row itself is deleted.
		G.instance.getSyncTableProvider().delete(item.getDmeId());

		if (item instanceof DmeItemWithAttachment) {
			if (item.hasAttachments()) {
				G.instance.getAttachmentProvider().delete(item.getDmeId(), false);
			}
		}

		return deleteByDmeId(item);
	}

	@Override
	public int deleteMultiple(List<ToDoItem> items) { // delete
		int count = 0;
		for (ToDoItem item : items) {
			count += deleteByDmeId(item);
		}
		return count;
	}

	@Override
	public int deleteByDmeId(ToDoItem item) {
		// A null item or an empty dmeid returns 0 and issues no delete.
		if ((item == null) || (StringUtil.isNullOrEmpty(item.getDmeId()))) {
			return 0;
		}

		String selection = "dmeid" + "=?";
		String[] selectionArgs = { item.getDmeId() };
		return context.getContentResolver().delete(ToDo.CONTENT_URI, selection, selectionArgs);
	}

	@Override
	public void clear() { // delete
		// A null selection deletes every row in the table.
		context.getContentResolver().delete(ToDo.CONTENT_URI, null, null);
	}

	@Override
	public List<ToDoItem> loadSync(StringBuffer sb, int sync_state, final int maxCount, final int maxBufferSize) {
		String selection = "sync_state" + "=?";
		String[] selectionArgs = { String.valueOf(sync_state) };
		Cursor cursor = context.getContentResolver().query(ToDo.CONTENT_URI, null, selection, selectionArgs, null);

		final ToDoCollection itemsCollection = new ToDoCollection();
		return new ToDoCursor(cursor) {
			@Override
			protected void addItem(List<ToDoItem> items, ToDoItem item) {
				super.addItem(items, item);

				itemsCollection.toServerXmlItem(sb, item);

				// The check runs after the item is added, so the list can end one past maxCount:
				// with maxCount 50, canceled is set on the 51st item.
				if ((items.size() > maxCount) || (sb.length() > maxBufferSize)) {
					canceled = true;
				}
			}
		}.load();
	}

	@Override
	public void updateSyncState(String dmeId, int syncState) throws IllegalStateException {
		ContentValues values = new ContentValues();
		values.put("sync_state", syncState);
		// Only 100 and the five listed SyncState values pass; any other value throws before the
		// database is touched.
		switch (syncState) {
			case 100:
			case SyncState.DRAFT:
			case SyncState.DELETED:
			case SyncState.SYNCHRONIZED:
			case SyncState.CREATED:
			case SyncState.UPDATED:
				break;
			default:
				throw new IllegalStateException("Not a valid SyncState");
		}

		context.getContentResolver().update(ToDo.CONTENT_URI, values, "dmeid" + "=?", new String[] { dmeId });

	}
}
