/*
 * Stores sync bookkeeping entries in dme_sync_table, one DmeItem per row, with dmeid, sync state,
 * parent type, a details blob, a row id and a hash. Callers add or update entries and query them
 * by sync state and type, by type, or by dmeid. Every query hands its cursor to SyncTableDbCursor,
 * which builds the items.
 */
package dk.melvania.dme.android.data;

import android.content.ContentValues;
import android.database.Cursor;

import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.data.SyncTableProvider;

import java.util.List;

public class SyncTableProviderAndroid implements SyncTableProvider {
  private static final String TABLE_NAME = "dme_sync_table";

  public SyncTableProviderAndroid() {
  }

  /**
   * The indexes on sync_state and type match the filters used by load, loadByType,
   * clearByParentType and getCountByType.
   */
  public static String[] getCreate() {
    return new String[]{DatabaseUtilAndroid.getCreateTableSql(TABLE_NAME, new String[]{
            DatabaseUtilAndroid.getCOLUMN_DMEID_Create(),
            DatabaseUtilAndroid.getCOLUMN_SYNCSTATE_Create(),
            DatabaseUtilAndroid.getCOLUMN_Details_Create(),
            DatabaseUtilAndroid.getCOLUMN_TYPE_Create(),
            DatabaseUtilAndroid.getCOLUMN_ROWID_Create(),
            DatabaseUtilAndroid.getCOLUMN_HASH_Create(),
    }),
            DatabaseUtilAndroid.getCreateIndex(TABLE_NAME, "sync_state"),
            DatabaseUtilAndroid.getCreateIndex(TABLE_NAME, "type"),
    };
  }

  /**
   * rowId and hash keep DmeItem's defaults; storage goes through add(DmeItem).
   */
  @Override
  public void add(String dmeId, int syncState, int parentType, byte[] details) {
    DmeItem item = new DmeItem();
    item.setDmeId(dmeId);
    item.syncState.value = syncState;
    item.parentType = parentType;
    item.details = details;
    add(item);
  }

  /**
   * Deletes any row with the same dmeid before inserting, so adding an item twice leaves one row
   * holding the latest values.
   */
  @Override
  public void add(DmeItem item) {
    ContentValues cv = new ContentValues();
    cv.put("dmeid", item.getDmeId());
    cv.put("sync_state", item.syncState.value);
    cv.put("type", item.parentType);
    cv.put("details", item.details);
    cv.put("rowid", item.rowId);
    cv.put("hash", item.hash);
    DatabaseUtilAndroid.deleteByDmeId(TABLE_NAME, item.getDmeId());
    DatabaseUtilAndroid.insert(TABLE_NAME, cv);
  }

  @Override
  public void clear() {
    DatabaseUtilAndroid.clear(TABLE_NAME);
  }

  @Override
  public void delete(String uid) {
    DatabaseUtilAndroid.deleteByDmeId(TABLE_NAME, uid);
  }

  /**
   * Both filters are bound as string arguments, and limit is passed to SyncTableDbCursor.load.
   */
  @Override
  public List<DmeItem> load(int syncState, int parentType, Integer limit) {
    Cursor cursor = GApp.instance.getDb()
            .query(TABLE_NAME, null, "sync_state=? AND type=?",
                    new String[]{"" + syncState, "" + parentType}, null, null, null);
    SyncTableDbCursor dbCursor = new SyncTableDbCursor(cursor);
    return dbCursor.load(limit);
  }

  @Override
  public List<DmeItem> loadByType(int type) {
    Cursor cursor = GApp.instance.getDb()
            .query(TABLE_NAME, null, "type=?", new String[]{"" + type}, null, null, null);
    SyncTableDbCursor dbCursor = new SyncTableDbCursor(cursor);
    return dbCursor.load();
  }

  @Override
  public void clearByParentType(int parentType) {
    GApp.instance.getDb()
            .delete(TABLE_NAME, "type=?",
                    new String[]{"" + parentType});
  }

  /**
   * Returns the first matching item, or null when no row has that dmeid.
   */
  @Override
  public DmeItem loadByDmeId(String dmeId) {
    Cursor cursor = GApp.instance.getDb()
            .query(TABLE_NAME, null, "dmeid=?", new String[]{dmeId}, null, null, null);
    SyncTableDbCursor dbCursor = new SyncTableDbCursor(cursor);
    List<DmeItem> items = dbCursor.load();
    return items.isEmpty() ? null : items.get(0);
  }

  @Override
  public int getCountByType(int parentType) {
    Cursor cursor = GApp.instance.getDb()
            .query(TABLE_NAME, null, "type=?",
                    new String[]{"" + parentType}, null, null, null);
    return DatabaseUtilAndroid.getRecordCount(cursor);
  }

  /**
   * Matches the row by rowid, not by dmeid, so the stored rowid must equal ab.rowId. The dmeid
   * column is overwritten too.
   */
  @Override
  public void update(Addressbook ab) {
    ContentValues v = new ContentValues();
    v.put("dmeid", ab.getDmeId());
    v.put("sync_state", ab.syncState.value);
    v.put("type", ab.parentType);
    v.put("details", ab.details);
    v.put("rowid", ab.rowId);
    v.put("hash", ab.hash);
    DatabaseUtilAndroid.update(TABLE_NAME, v, "rowid="
            + ab.rowId, null);
  }
}
