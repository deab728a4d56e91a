/*
 * Turns rows of the sync table into DmeItem objects from a cursor whose query has already run.
 * beforeStartRead resolves column positions by name once. readCursor then reuses them for each
 * row, copying rowid, dmeid, sync state, type, details blob and hash into a new item.
 */
package dk.melvania.dme.android.data;

import android.database.Cursor;

import dk.melvania.dme.data.DmeItem;

public class SyncTableDbCursor extends DmeDbCursor<DmeItem> {
  private int indexSyncState;
  private int indexDmeId;
  private int indexType;
  private int indexDetails;
  private int indexRowId;
  private int indexHash;

  public SyncTableDbCursor(Cursor cursor) {
    super(cursor);
  }

  @Override
  protected void beforeStartRead(Cursor c) {
    // Each lookup throws if the query lacks that column, so the query must select all six.
    indexRowId = c.getColumnIndexOrThrow("rowid");
    indexDmeId = c.getColumnIndexOrThrow("dmeid");
    indexSyncState = c.getColumnIndexOrThrow("sync_state");
    indexType = c.getColumnIndexOrThrow("type");
    indexDetails = c.getColumnIndexOrThrow("details");
    indexHash = c.getColumnIndexOrThrow("hash");
  }

  @Override
  protected DmeItem readCursor(Cursor cursor) {
    DmeItem item = new DmeItem();
    item.rowId = cursor.getInt(indexRowId);
    item.setDmeId(cursor.getString(indexDmeId));
    item.syncState.value = cursor.getInt(indexSyncState);
    // The type column holds the item's parent type.
    item.parentType = cursor.getInt(indexType);
    item.details = cursor.getBlob(indexDetails);
    item.hash = cursor.getString(indexHash);
    return item;
  }
}
