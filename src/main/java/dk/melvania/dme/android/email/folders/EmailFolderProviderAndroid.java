/*
 * Stores email folders in the email_folder SQLite table and reads them back. Writes go through
 * getValues, which maps each field to a column and, when asked, puts the encrypted name into
 * details. Reads build a where clause from EmailFolderSearchData, turn the rows into folders with
 * EmailFolderCursor, sort them by name and can put the general folders first. getCreate returns
 * the statements that build the table and its indexes.
 */
package dk.melvania.dme.android.email.folders;

import android.content.ContentValues;
import android.database.Cursor;

import dk.melvania.dme.android.data.DatabaseUtilAndroid;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class EmailFolderProviderAndroid extends EmailFolderProvider {
  public static final String TABLE_NAME = "email_folder";

  /**
   * These column names are used both by getCreate to build the schema and by EmailFolderCursor to
   * find columns, so renaming one affects both the table and the reads.
   */
  static final String COLUMN_PARENT_ID = "parentId";
  static final String COLUMN_IS_PSEUDO = "is_preudo";
  static final String COLUMN_FOLDER_DAYSBACK = "folder_days_back";
  static final String COLUMN_INCLUDED_IN_SYNC = "included_in_sync";
  static final String COLUMN_INCLUDED_IN_MAIL_SCAN = "included_in_mail_scan";
  static final String COLUMN_HEADERS_ONLY = "headers_only";
  static final String COLUMN_USE_DEFAULT_SETTINGS = "use_default_settings";
  static final String COLUMN_ADD_TO_DESKTOP = "add_to_desktop";

  public static String[] getCreate() {
    // Three statements, with the table first and then the indexes that need it: one on sync_state
    // and one on the parent id.
    String[] ret = new String[3];

    String sql = DatabaseUtilAndroid.getCreateTableSql(TABLE_NAME, new String[] {
        DatabaseUtilAndroid.getCOLUMN_DMEID_Create(),
        DatabaseUtilAndroid.getCOLUMN_SYNCSTATE_Create(),
        DatabaseUtilAndroid.getCOLUMN_HASH_Create(),
        DatabaseUtilAndroid.getCOLUMN_Details_Create(),
        COLUMN_PARENT_ID + " TEXT",
        COLUMN_IS_PSEUDO + " INTEGER",
        COLUMN_FOLDER_DAYSBACK + " INTEGER",
        COLUMN_INCLUDED_IN_SYNC + " INTEGER",
        COLUMN_INCLUDED_IN_MAIL_SCAN + " INTEGER",
        COLUMN_HEADERS_ONLY + " INTEGER",
        COLUMN_USE_DEFAULT_SETTINGS + " INTEGER",
        COLUMN_ADD_TO_DESKTOP + " INTEGER",
    });
    ret[0] = sql;
    ret[1] = DatabaseUtilAndroid.getCreateIndex(TABLE_NAME, "sync_state");
    ret[2] = DatabaseUtilAndroid.getCreateIndex(TABLE_NAME, COLUMN_PARENT_ID);
    return ret;
  }

  public void delete(String dmeId) {
    DatabaseUtilAndroid.deleteByDmeId(TABLE_NAME, dmeId);
  }

  private ContentValues getValues(EmailFolder folder, boolean withData) {
    ContentValues cv = new ContentValues();
    DatabaseUtilAndroid.setColumns_DmeId_SyncState_Hash(cv, folder);
    // details holds the encrypted name. When withData is false the column is left out, so an
    // update keeps the stored name. For an empty name the serializer returns null, and that null
    // is what gets stored.
    if (withData) cv.put("details", EmailFolderSerializer.write(folder));
    cv.put(COLUMN_PARENT_ID, folder.parentId);
    // The Boolean values are kept by SQLite as 1 or 0, which matches the == 1 test in
    // EmailFolderCursor.
    cv.put(COLUMN_IS_PSEUDO, folder.isPseudo);
    cv.put(COLUMN_FOLDER_DAYSBACK, folder.folderDaysBack);
    cv.put(COLUMN_INCLUDED_IN_SYNC, folder.includedInSync);
    cv.put(COLUMN_INCLUDED_IN_MAIL_SCAN, folder.includedInMailScan);
    cv.put(COLUMN_HEADERS_ONLY, folder.headersOnly);
    cv.put(COLUMN_USE_DEFAULT_SETTINGS, folder.useDefaultSettings);
    cv.put(COLUMN_ADD_TO_DESKTOP, folder.addToDesktop);
    return cv;
  }

  @Override
  public void add(EmailFolder folder) {
    DatabaseUtilAndroid.insert(TABLE_NAME, getValues(folder, true));
  }

  @Override
  public void update(EmailFolder folder, boolean withData) {
    ContentValues cv = getValues(folder, withData);
    cv.remove("dmeid"); // The id is only used in the where clause.
    // Rows are matched by dmeid, so a folder that has no stored row changes nothing.
    DatabaseUtilAndroid.update(TABLE_NAME, cv, "dmeid=?", new String[]{folder.getDmeId()});
  }

  @Override
  public void clear() {
    DatabaseUtilAndroid.clear(TABLE_NAME);
  }

  @Override
  public List<EmailFolder> load(EmailFolderSearchData sd) {
    return loadInternal(null, sd);
  }

  private List<EmailFolder> loadInternal(String[] columns, EmailFolderSearchData sd) {
    // A null search is replaced by a new EmailFolderSearchData, so callers may pass null.
    if (sd == null) sd = new EmailFolderSearchData();

    List<EmailFolder> res = new LinkedList<EmailFolder>();

    ArrayList<String> params = new ArrayList<String>();
    String where = generateWhereStatement(sd, params);
    String[] args = new String[params.size()];
    params.toArray(args);
    // A null columns argument, as load passes, fetches every column, so the cursor fills every
    // field.
    Cursor c = GApp.instance.getDb().query(EmailFolderProviderAndroid.TABLE_NAME, columns, where.toString(), args, null, null, null);
    EmailFolderCursor ec = new EmailFolderCursor(c);
    res.addAll(ec.load());
    // The sort runs in memory, by name ignoring case, before the general folders are inserted at
    // the front. The general folders therefore keep their own order ahead of the sorted folders.
    Collections.sort(res, new EmailFolderComparator());
    if (sd.addGeneral || sd.addGeneralSearchOnServerOnly) res.addAll(0, loadGeneralFolders(sd.addGeneralSearchOnServerOnly));

    return res;
  }

  private String generateWhereStatement(EmailFolderSearchData sd, ArrayList<String> params) {
    ArrayList<String> strings = new ArrayList<String>();
    // When an id is set it is the only filter; the syncState, onlyRoot and parentId filters are
    // then ignored.
    if (!StringUtil.isNullOrEmpty(sd.id)) {
      strings.add("dmeid=?");
      params.add(sd.id);
    }
    else {
      if (sd.syncState != null) {
        strings.add("sync_state=?");
        // The sync state is bound as text built by string concatenation.
        params.add("" + sd.syncState);
      }
      if (sd.onlyRoot) {
        strings.add(COLUMN_PARENT_ID + " IS NULL OR " + COLUMN_PARENT_ID + "=''");
      }
      if (!StringUtil.isNullOrEmpty(sd.parentId)) {
        strings.add(COLUMN_PARENT_ID + "=?");
        params.add(sd.parentId);
      }
    }

    return DatabaseUtilAndroid.concateSelection(strings, "AND");
  }

  public void updateSyncState(String dmeId, int syncState) {
    DatabaseUtilAndroid.updateSyncState(TABLE_NAME, dmeId, syncState);
  }

}
