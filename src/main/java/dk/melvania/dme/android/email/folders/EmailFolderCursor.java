/*
 * Turns rows of the email_folder table into EmailFolder objects. beforeStartRead stores each
 * column's index, and those index fields must be set before readCursor uses them to fill one
 * folder per row. Only columns present in the query are copied, so a narrower projection leaves
 * the other fields at their defaults. The folder name has no column of its own; it comes from the
 * encrypted details blob through EmailFolderSerializer.
 */
package dk.melvania.dme.android.email.folders;

import android.database.Cursor;

import dk.melvania.dme.android.data.DmeDbCursor;

import java.util.LinkedList;
import java.util.List;

public class EmailFolderCursor extends DmeDbCursor<EmailFolder> {
  private int indexDmeId;
  private int indexSyncState;
  private int indexHash;
  private int indexDetails;
  private int indexParentId;
  private int indexIsPseudo;
  private int indexFolderDaysBack;
  private int indexIncludedInSync;
  private int indexIncludedInMailScan;
  private int indexHeadersOnly;
  private int indexUseDefault;
  private int indexAddToDesktop;

  public EmailFolderCursor(Cursor cursor) {
    super(cursor);
  }

  @Override
  protected void beforeStartRead(Cursor cursor) {
    // getColumnIndex returns -1 for a column missing from the query, and readCursor uses that
    // value to skip the field.
    indexDmeId = cursor.getColumnIndex("dmeid");
    indexSyncState = cursor.getColumnIndex("sync_state");
    indexHash = cursor.getColumnIndex("hash");
    indexDetails = cursor.getColumnIndex("details");
    indexParentId = cursor.getColumnIndex(EmailFolderProviderAndroid.COLUMN_PARENT_ID);
    indexIsPseudo = cursor.getColumnIndex(EmailFolderProviderAndroid.COLUMN_IS_PSEUDO);
    indexFolderDaysBack = cursor.getColumnIndex(EmailFolderProviderAndroid.COLUMN_FOLDER_DAYSBACK);
    indexIncludedInSync = cursor.getColumnIndex(EmailFolderProviderAndroid.COLUMN_INCLUDED_IN_SYNC);
    indexIncludedInMailScan = cursor.getColumnIndex(EmailFolderProviderAndroid.COLUMN_INCLUDED_IN_MAIL_SCAN);
    indexHeadersOnly = cursor.getColumnIndex(EmailFolderProviderAndroid.COLUMN_HEADERS_ONLY);
    indexUseDefault = cursor.getColumnIndex(EmailFolderProviderAndroid.COLUMN_USE_DEFAULT_SETTINGS);
    indexAddToDesktop = cursor.getColumnIndex(EmailFolderProviderAndroid.COLUMN_ADD_TO_DESKTOP);
  }

  @Override
  protected EmailFolder readCursor(Cursor cursor) {
    // A new folder is made for each row, so any column that is not read keeps the EmailFolder
    // default, such as an empty name and false flags.
    EmailFolder res = new EmailFolder();
    if (indexDmeId != -1) res.setDmeId(cursor.getString(indexDmeId));
    if (indexSyncState != -1) res.syncState.value = cursor.getInt(indexSyncState);
    if (indexHash != -1) res.hash = cursor.getString(indexHash);
    // The name is stored only inside this encrypted blob. An empty or unreadable blob leaves the
    // name as "" through EmailFolderSerializer.read.
    if (indexDetails != -1) {
      byte[] data = cursor.getBlob(indexDetails);
      EmailFolderSerializer.read(res, data);
    }
    if (indexParentId != -1) res.parentId = cursor.getString(indexParentId);
    // The flags are stored as INTEGER, so only the value 1 reads as true and any other number
    // gives false.
    if (indexIsPseudo != -1) res.isPseudo = (cursor.getInt(indexIsPseudo) == 1);
    if (indexFolderDaysBack != -1) res.folderDaysBack = cursor.getInt(indexFolderDaysBack);
    if (indexIncludedInSync != -1) res.includedInSync = (cursor.getInt(indexIncludedInSync) == 1);
    if (indexIncludedInMailScan != -1) res.includedInMailScan = (cursor.getInt(indexIncludedInMailScan) == 1);
    if (indexHeadersOnly != -1) res.headersOnly = (cursor.getInt(indexHeadersOnly) == 1);
    if (indexUseDefault != -1) res.useDefaultSettings = (cursor.getInt(indexUseDefault) == 1);
    if (indexAddToDesktop != -1) res.addToDesktop = (cursor.getInt(indexAddToDesktop) == 1);
    return res;
  }

  @Override
  protected List<EmailFolder> createList() {
    return new LinkedList<EmailFolder>();
  }

}
