package dk.melvania.dme.android.todo;

import android.database.Cursor;

import dk.melvania.dme.android.data.DmeDbCursor;
import dk.melvania.dme.util.StringUtil;

/**
 * Maps rows of the todos table to ToDoItem objects. It reads only the columns present in the
 * cursor; the details blob is decoded only when loadDetails is set.
 */
public class ToDoCursor extends DmeDbCursor<ToDoItem> {

	private final static int NONE = -1;
	private int indexId;
	private int indexDmeId;
	private int indexSyncState;
	private int indexHash;
	private int indexDetails;

	private final boolean loadDetails;

	public ToDoCursor(Cursor cursor) {
		this(cursor, true);
	}

	public ToDoCursor(Cursor cursor, boolean loadDetails) {
		super(cursor);
		this.loadDetails = loadDetails;
	}

	@Override
	protected void beforeStartRead(Cursor cursor) {
		indexId = cursor.getColumnIndex("_id");
		indexDmeId = cursor.getColumnIndex("dmeid");
		indexSyncState = cursor.getColumnIndex("sync_state");
		indexHash = cursor.getColumnIndex("hash");
		indexDetails = cursor.getColumnIndex("details");
	}

	@Override
	protected ToDoItem readCursor(Cursor cursor) {
		ToDoItem item = new ToDoItem();
		if (NONE != indexId) item.rowId = cursor.getLong(indexId);
		if (NONE != indexDmeId) item.setDmeId(cursor.getString(indexDmeId));
		if (NONE != indexSyncState) item.syncState.value = cursor.getInt(indexSyncState);
		if (NONE != indexHash) item.hash = StringUtil.nullToEmpty(cursor.getString(indexHash));
		if (loadDetails && NONE != indexDetails) ToDoSerializer.readDetails(item, cursor.getBlob(indexDetails));
		return item;
	}
}
