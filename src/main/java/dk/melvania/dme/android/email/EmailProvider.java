/*
 * Stores emails in the SQLite table email_v2 and reads them back as Email objects. On write,
 * EmailSerializer turns the header, meeting data, sent date and both bodies into BLOB columns,
 * while folder, read mark, sync state and attachment count stay in plain columns that queries can
 * filter and count on. On read, a WHERE clause is built from EmailSearchData for an id or a folder
 * only; an anonymous EmailCursor then filters the decoded rows in memory by date range, follow-up
 * state and text, and the list is sorted afterwards when a sort type is given. Sending, moving,
 * flagging and marking read set sync_state, which loadSync later selects on. Attachment records
 * are kept in step through the attachment provider.
 */
package dk.melvania.dme.android.email;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.DatabaseUtilAndroid;
import dk.melvania.dme.android.data.DmeDbCursor;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.folders.EmailFolderTreeItem;
import dk.melvania.dme.android.email.folders.EmailFolderType;
import dk.melvania.dme.data.Attachment;
import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.data.DmeItemProvider;
import dk.melvania.dme.data.SyncState;
import dk.melvania.dme.exceptions.DmeNotImplementedException;
import dk.melvania.dme.exceptions.DmeWrongArgumentException;
import dk.melvania.dme.security.SecureFileStore;
import dk.melvania.dme.settings.GeneralSettings;
import dk.melvania.dme.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

public class EmailProvider implements DmeItemProvider<Email, EmailSearchData>
{
	public static final String TABLE_NAME = "email_v2";
	public static final String COLUMN_SENT_DATE = "sent_date";
	public static final String COLUMN_FOLDER_ID = "folder_id";
	public static final String COLUMN_READ_MARK = "read_mark";
	public static final String COLUMN_BODY = "body";
	public static final String COLUMN_ATTACHMENT_COUNT = "attachment_count";
    public static final String COLUMN_HEADER_ATTR = "header_attr";
    public static final String COLUMN_HTML_BODY = "htmlbody";
    public static final String COLUMN_MEETING_ATTR = "meeting_attr";

	/**
	 * Projection used by loadHeaders and loadHeadById; it holds the same eleven columns as
	 * MAIL_COLUMNS, with only the last two in swapped order.
	 */
	static final String[] HEADER_COLUMNS = { "dmeid", "sync_state", "hash",
			COLUMN_HEADER_ATTR, COLUMN_SENT_DATE, COLUMN_READ_MARK, 
			COLUMN_FOLDER_ID, COLUMN_ATTACHMENT_COUNT, COLUMN_BODY, COLUMN_HTML_BODY, COLUMN_MEETING_ATTR };

    static final String[] MAIL_COLUMNS = { "dmeid", "sync_state", "hash",
            COLUMN_HEADER_ATTR, COLUMN_SENT_DATE, COLUMN_READ_MARK,
            COLUMN_FOLDER_ID, COLUMN_ATTACHMENT_COUNT, COLUMN_BODY,
            COLUMN_MEETING_ATTR, COLUMN_HTML_BODY};

	/**
	 * Returns the CREATE TABLE statement first, then one CREATE INDEX each for sync_state,
	 * folder_id, read_mark and attachment_count, the columns the selections below filter on; the
	 * statements must run in array order.
	 */
	public static String[] getCreate()
	{
		ArrayList<String> result = new ArrayList<>();

		ArrayList<String> columns = new ArrayList<>();
		columns.add(DatabaseUtilAndroid.getCOLUMN_DMEID_Create());
        columns.add(DatabaseUtilAndroid.getCOLUMN_SYNCSTATE_Create());
        columns.add(DatabaseUtilAndroid.getCOLUMN_HASH_Create());
		// folder_id is NOT NULL, which is why both add methods store nullToEmpty(folderID) rather
		// than the raw field.
		columns.add(COLUMN_FOLDER_ID + " TEXT NOT NULL");
		columns.add(COLUMN_HEADER_ATTR + " BLOB");
        columns.add(COLUMN_BODY + " BLOB");
        columns.add(COLUMN_HTML_BODY + " BLOB");
		columns.add(COLUMN_MEETING_ATTR + " BLOB");
		columns.add(COLUMN_ATTACHMENT_COUNT + " INTEGER");
		columns.add(COLUMN_READ_MARK + " INTEGER");
		columns.add(COLUMN_SENT_DATE + " BLOB");

		result.add(DatabaseUtilAndroid.getCreateTableSql(TABLE_NAME, columns.toArray(new String[0])));

		result.add(DatabaseUtilAndroid.getCreateIndex(TABLE_NAME, "sync_state"));
		result.add(DatabaseUtilAndroid.getCreateIndex(TABLE_NAME, COLUMN_FOLDER_ID));
		result.add(DatabaseUtilAndroid.getCreateIndex(TABLE_NAME, COLUMN_READ_MARK));
		result.add(DatabaseUtilAndroid.getCreateIndex(TABLE_NAME, COLUMN_ATTACHMENT_COUNT));

		return result.toArray(new String[0]);
	}

	/**
	 * Empties the whole table and then every attachment record whose parent type is email, not
	 * only those of emails still present.
	 */
	public void clear()
	{
		DatabaseUtilAndroid.clear(TABLE_NAME);
		// Attachment rows are cleared along with the table, with the same parent type as passed in
		// delete.
		G.instance.getAttachmentProvider().clear(DmeItem.TYPE_EMAIL);

	}

	/**
	 * Removes the row and the attachment records parented by this id; attachment files in the
	 * secure store are only removed by deleteSync.
	 */
	public void delete(String dmeId)
	{
		DatabaseUtilAndroid.deleteByDmeId(TABLE_NAME, dmeId);
		G.instance.getAttachmentProvider().delete(dmeId, DmeItem.TYPE_EMAIL);
	}

	/**
	 * The stored attachment records go with the row either way; the files are left to the caller.
	 */
	public void delete(String dmeId, boolean deleteFiles)
	{
		delete(dmeId);
	}

	public void delete(Email email, boolean deleteFiles)
	{
		delete(email.getDmeId(), deleteFiles);
	}

	/**
	 * Each email goes through add(Email), so its bodies and attachment records are stored too.
	 */
	public void add(List<Email> list)
	{
		for (Email email : list)
			add(email);
	}

	/**
	 * A server update carries the state fields (folder, read mark, flags), so the stored bodies
	 * are kept.
	 */
	public void update(Email email)
	{
		update(email, false);
	}

	/**
	 * No sort type is passed, so the list keeps the order the cursor returns.
	 */
	public List<Email> load(EmailSearchData searchData)
	{
		return load(searchData, null);
	}

	/**
	 * With no folder and no unread filter the count has no WHERE clause and covers every row.
	 */
	public int getCount()
	{
		return getCount(null, false);
	}

	/**
	 * Inserts a full row, bodies included, and only after the insert adds and then updates the
	 * email's attachment records; attachment_count is the list size at that moment.
	 */
	public void add(Email email)
	{
		ContentValues values = new ContentValues();
		DatabaseUtilAndroid.setColumns_DmeId_SyncState_Hash(values, email);
		values.put(COLUMN_FOLDER_ID, StringUtil.nullToEmpty(email.folderID));
        values.put(COLUMN_SENT_DATE, EmailSerializer.writeSentDate(email));
        values.put(COLUMN_READ_MARK, email.read_mark);
		values.put(COLUMN_MEETING_ATTR, EmailSerializer.writeMeetingAttr(email));
		values.put(COLUMN_HEADER_ATTR, EmailSerializer.writeHeader(email));
		values.put(COLUMN_BODY, EmailSerializer.writeBody(email));
		values.put(COLUMN_HTML_BODY, EmailSerializer.writeHtmlBody(email));
		values.put(COLUMN_ATTACHMENT_COUNT, email.getAttachments().size());

		DatabaseUtilAndroid.insert(TABLE_NAME, values);
		email.addAttachmentsToProvider();
		email.updateAttachmentsToProvider();
	}



	/**
	 * Stores the caller's bytes in the body column as given and takes the attachment count from
	 * the caller; the html body column is left unset and no attachment records are written.
	 */
	public void add(Email head, byte[] emailXml, int attachmentCount)
	{
		ContentValues values = new ContentValues();
		DatabaseUtilAndroid.setColumns_DmeId_SyncState_Hash(values, head);
		values.put(COLUMN_FOLDER_ID, StringUtil.nullToEmpty(head.folderID));
		values.put(COLUMN_SENT_DATE, EmailSerializer.writeSentDate(head));
		values.put(COLUMN_READ_MARK, head.read_mark);
		values.put(COLUMN_MEETING_ATTR, EmailSerializer.writeMeetingAttr(head));
		values.put(COLUMN_HEADER_ATTR, EmailSerializer.writeHeader(head));
		values.put(COLUMN_BODY, emailXml);
		values.put(COLUMN_ATTACHMENT_COUNT, attachmentCount);

		DatabaseUtilAndroid.insert(TABLE_NAME, values);
	}



	/**
	 * itemsCountAllColums must be null or above zero; when set, EmailCursor reads rows past that
	 * count in its reduced mode, but only without email/text filters and with a null or date sort.
	 */
	public List<Email> loadHeaders(EmailSearchData searchData, EmailSortType sortType, Integer itemsCountAllColums)
	{
		return loadInternal(HEADER_COLUMNS, searchData, sortType, itemsCountAllColums);
	}

    public List<Email> loadEmail(EmailSearchData searchData, EmailSortType sortType, Integer itemsCountAllColums)
    {
        return loadInternal(MAIL_COLUMNS, searchData, sortType, itemsCountAllColums);
    }

	public List<Email> loadHeaders(EmailSearchData searchData, EmailSortType sortType)
	{
		return loadHeaders(searchData, sortType, null);
	}

	/**
	 * Null columns make the query return every column of the table.
	 */
	public List<Email> load(EmailSearchData searchData, EmailSortType sortType)
	{
		return loadInternal(null, searchData, sortType);
	}

	/**
	 * Returns null when no row matches; because searchData.id is set, loadInternal also turns on
	 * loading of attachment items.
	 */
	public Email loadById(String dmeId)
	{
		if (StringUtil.isNullOrEmpty(dmeId))
			throw new DmeWrongArgumentException("EmailProvider.loadById. id is not specified. ", null);
		EmailSearchData searchData = new EmailSearchData();
		searchData.id = dmeId;
		List<Email> items = load(searchData, null);
		return items.isEmpty()? null: items.get(0);
	}

	/**
	 * Same lookup as loadById but through HEADER_COLUMNS.
	 */
	public Email loadHeadById(String dmeId)
	{
		if (StringUtil.isNullOrEmpty(dmeId))
			throw new DmeWrongArgumentException("EmailProvider.loadHeadById. id is not specified. ", null);
		EmailSearchData searchData = new EmailSearchData();
		searchData.id = dmeId;
		List<Email> items = loadHeaders(searchData, null);
		return items.isEmpty()? null: items.get(0);
	}

	/**
	 * Counts rows with read_mark 0 across all folders except folder "7".
	 */
	public int getCountUnread()
	{
		return getCount(null, true);
	}


	/**
	 * Counts rows in folder "4", the folder sendEmail puts emails into.
	 */
	public int getCountOutbox()
	{
		return getCount("4", false);
	}

	/**
	 * Copies the email's current syncState value rather than setting one, so the caller must set
	 * the state before calling.
	 */
	public void readMark(Email email)
	{
		ContentValues values = new ContentValues();
        values.put("sync_state", email.syncState.value);
        values.put(COLUMN_READ_MARK, email.read_mark);
		DatabaseUtilAndroid.update(TABLE_NAME, values, "dmeid=?", new String[] { email.getDmeId() });
	}

	public void sendEmail(List<Email> items)
	{
		for (Email email : items)
		{
			sendEmail(email);
		}
	}

	public void sendEmail(Email email)
	{
		sendEmail(email, false);
	}

	/**
	 * After the state is chosen the email is moved to folder "4", marked read and stamped with the
	 * current time, recorded in the email history, and written with bodies through update(email,
	 * true), which inserts it when no row has that id yet. Example: forceUpdateItem true but
	 * SERVER_VERSION "5.0" gives setCreated.
	 */
	public void sendEmail(Email email, boolean forceUpdateItem)
	{
		// SERVER_VERSION is compared part by part as numbers. When unset it defaults to "", which is
		// below "5.1", so the item is marked created.
		if (forceUpdateItem && GeneralSettings.isVersionAtLeast(DmePreferences.getDmePreferences().getString("SERVER_VERSION", ""), 5, 1))
			email.syncState.setUpdated();
		else
			email.syncState.setCreated();
		email.folderID = "4";
		email.read_mark = true;
		email.sentDate = System.currentTimeMillis();

		// The history entry gets its own currentTimeMillis call, so its time can differ slightly
		// from sentDate.
		G.instance.getEmailHistoryProvider().addAndSaveEmail(email, System.currentTimeMillis(), true);
		update(email, true);
	}

	/**
	 * A row with dmeId must exist, since the loaded email is used without a null check; it is
	 * reloaded only to rebuild the sent-date and header blobs, while the row is set to
	 * synchronized, folder "2" and read.
	 */
	public void moveFromOutboxToSent(String dmeId)
	{
		Email email = loadById(dmeId);
		ContentValues values = new ContentValues();
		values.put("sync_state", SyncState.SYNCHRONIZED);
		values.put(COLUMN_FOLDER_ID, "2");
		values.put(COLUMN_READ_MARK, 1);
		email.sentDate = System.currentTimeMillis();
		values.put(COLUMN_SENT_DATE, EmailSerializer.writeSentDate(email));
		values.put(COLUMN_HEADER_ATTR, EmailSerializer.writeHeader(email));
		DatabaseUtilAndroid.update(TABLE_NAME, values, "dmeid=?", new String[] { dmeId });
	}

	/**
	 * Removes the row and its records, then tries to delete each attachment's file from the secure
	 * store; a failed file delete is only printed and the loop goes on. A DELETED entry is added
	 * to the sync table only for folders that EmailFolderType.isReceivedOrSent accepts.
	 */
	public void deleteSync(Email email)
	{
		delete(email.getDmeId());
		for (Attachment item : email.getAttachments()) {
			try {
				SecureFileStore.deleteAttachmentFile(Integer.toString(item.parentType), item.parentId, item.getCurrentId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			Attachment.delete(item.parentId, item.parentType);
		}
        if (EmailFolderType.isReceivedOrSent(email.folderID))
			G.instance.getSyncTableProvider().add(email.getDmeId(), SyncState.DELETED, DmeItem.TYPE_EMAIL, null);
	}

	public void moveToFolder(List<Email> items, String toFolderId) 
	{
		for (Email email : items)
			moveToFolder(email, toFolderId);
		
	}

	/**
	 * Changes only sync_state and folder_id in the table; the Email object and its serialized
	 * header keep the old folder.
	 */
	public void moveToFolder(Email email, String toFolderId)
	{
        ContentValues values = new ContentValues();
        values.put("sync_state", SyncState.UPDATED);
		values.put(COLUMN_FOLDER_ID, toFolderId);
		DatabaseUtilAndroid.update(TABLE_NAME, values, "dmeid=?", new String[] { email.getDmeId() });
	}

	/**
	 * Sets followUp on the passed object and re-serializes its whole header, so the stored header
	 * becomes whatever the in-memory object holds.
	 */
	public void followUpEmail(Email email, boolean followUp)
	{
		ContentValues values = new ContentValues();
        values.put("sync_state", SyncState.UPDATED);
		email.followUp = followUp;
		values.put(COLUMN_HEADER_ATTR, EmailSerializer.writeHeader(email));
		DatabaseUtilAndroid.update(TABLE_NAME, values, "dmeid=?", new String[] { email.getDmeId() });
	}

	public void updateSyncState(String dmeId, int syncState)
	{
		DatabaseUtilAndroid.updateSyncState(TABLE_NAME, dmeId, syncState);
	}

	/**
	 * Inserts through add when no row has this id. Otherwise, without bodies, state fields from md
	 * are copied onto the stored copy (loaded with all columns), so stored bodies and other header
	 * fields survive; with bodies, md replaces the row's values wholesale. Attachment records are
	 * then updated from the chosen email.
	 */
	public void update(Email md, boolean includeBodies)
	{
		Email old = loadById(md.getDmeId());
		if (old == null)
		{
			add(md);
			return;
		}

		Email email;
		// Without bodies, only the state fields are copied onto the stored item
		if (!includeBodies)
		{
			old.read_mark = md.read_mark;
			old.folderID = md.folderID;
			old.repliedTo = md.repliedTo;
			old.forwarded = md.forwarded;
			old.followUp = md.followUp;
			// Attachments are copied only when SERVER_VERSION is "4.4" or later.
			if (GeneralSettings.isVersionAtLeast(DmePreferences.getDmePreferences().getString("SERVER_VERSION", ""), 4, 4))
				old.setAttachments(md.getAttachments());
			email = old;
		}
		else
		{
			email = md;
		}

		ContentValues values = new ContentValues();
		values.put("sync_state", email.syncState.value);
		values.put(COLUMN_READ_MARK, email.read_mark);
		values.put(COLUMN_ATTACHMENT_COUNT, email.getAttachments().size());
		values.put(COLUMN_SENT_DATE, EmailSerializer.writeSentDate(email));

		values.put(COLUMN_MEETING_ATTR, EmailSerializer.writeMeetingAttr(email));
		// A null or empty incoming folder leaves the stored folder_id unchanged.
		if (!StringUtil.isNullOrEmpty(email.folderID))
			values.put(COLUMN_FOLDER_ID, email.folderID);
		byte[] content;
		// The header column is written only when the serializer returns non-null.
		if ((content = EmailSerializer.writeHeader(email)) != null)
			values.put(COLUMN_HEADER_ATTR, content);
		if (includeBodies)
		{
			values.put(COLUMN_BODY, EmailSerializer.writeBody(email));
			values.put(COLUMN_HTML_BODY, EmailSerializer.writeHtmlBody(email));
		}

		DatabaseUtilAndroid.update(TABLE_NAME, values, "dmeid=?", new String[] { email.getDmeId() });
		// In the no-bodies case this is the stored copy, holding md's attachments only if the
		// version check passed.
		email.updateAttachmentsToProvider();
	}

	/**
	 * 
	 * @return Hashtable<String, Integer> where the key is the folder id and the value is the number of records in that folder
	 */
	public Hashtable<String, Integer> getCountByFolders()
	{
		// Groups rows by folder_id with HAVING count above zero, so folders with no rows are
		// absent from the map rather than mapped to 0. readCursor fills the map as a side effect
		// and returns null, so the cursor's own list is not used.
		final Hashtable<String, Integer> items = new Hashtable<String, Integer>();
		DmeDbCursor<EmailFolderTreeItem> cursor = new DmeDbCursor<EmailFolderTreeItem>(GApp.instance.getDb().query(TABLE_NAME, new String[] { COLUMN_FOLDER_ID, "COUNT(*) AS REC_TOTAL_COUNT" }, null, null, COLUMN_FOLDER_ID, "REC_TOTAL_COUNT >0 ", null))
		{
			@Override
			protected void beforeStartRead(Cursor cursor)
			{
			}

			@Override
			protected EmailFolderTreeItem readCursor(Cursor cursor)
			{
				items.put(cursor.getString(0), cursor.getInt(1));
				return null; 
			}
		};
		cursor.load();
		return items;
	}

	/**
	 * Builds the WHERE clause from optional conditions. Example: getCount(null, true) yields
	 * read_mark=0 AND folder_id!=? with args ["7"]; a folder that unknownFolderToNull keeps adds
	 * folder_id=? with that id.
	 */
	public int getCount(String folderId, boolean onlyUnreadItems)
	{
		// Decided from the raw folder id, before it is normalized below.
		boolean addReadMark = (onlyUnreadItems) || "5".equals(folderId);
		folderId = EmailFolderType.unknownFolderToNull(folderId);
		ArrayList<String> conds = new ArrayList<String>();
		ArrayList<String> argList = new ArrayList<String>();
		if (addReadMark)
		{
			conds.add(COLUMN_READ_MARK + "=0");
			conds.add(COLUMN_FOLDER_ID + "!=?");
			argList.add("7");
		}
		if (!StringUtil.isNullOrEmpty(folderId))
		{
			conds.add(COLUMN_FOLDER_ID + "=?");
			argList.add(folderId);
		}
		// rawQuery gets null instead of an empty array when there are no placeholders.
		String[] args = argList.isEmpty() ? null : argList.toArray(new String[0]);
		String where = conds.isEmpty() ? "" : " WHERE " + DatabaseUtilAndroid.concateSelection(conds, "AND");

		Cursor cursor = null;
		try
		{
			cursor = GApp.instance.getDb().rawQuery("SELECT COUNT() FROM " + TABLE_NAME + where, args);
			// An aggregate without GROUP BY always yields exactly one row, so moveToFirst succeeds
			// even on an empty table.
			cursor.moveToFirst();
			return cursor.getInt(0);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	private List<Email> loadInternal(String[] columns, EmailSearchData searchData, EmailSortType sortType)
	{
		return loadInternal(columns, searchData, sortType, null);
	}

	/**
	 * Only the id or folder conditions go into the SQL; date range, follow-up and text filters run
	 * on each decoded row in addItem, since those fields may sit encrypted inside the BLOB
	 * columns. A search from the search dialog always reads every column.
	 */
	private List<Email> loadInternal(String[] columns, EmailSearchData data, EmailSortType sortType, Integer itemsCountAllColums)
	{
		if (itemsCountAllColums != null && itemsCountAllColums <= 0)
			throw new DmeWrongArgumentException("itemsCountWithEncryptedFields is incorrect. Expected null or >0");
		final EmailSearchData searchData = data != null ? data : new EmailSearchData();
		if (searchData.invokedFromSearchDialog)
			columns = null;
		ArrayList<String> args = new ArrayList<>();
		final String where = generateWhereStatement(searchData, args);
		String[] whereArgs = new String[args.size()];
		args.toArray(whereArgs);
		Cursor cursor = GApp.instance.getDb().query(TABLE_NAME, columns, where.toString(), whereArgs, null, null, null);

		final boolean filterByEmail = !StringUtil.isNullOrEmpty(searchData.email);
		final boolean filterByText = !StringUtil.isNullOrEmpty(searchData.text);
		final boolean filterDataByEncryptedFields = filterByEmail || filterByText;
		EmailCursor emailCursor = new EmailCursor(cursor)
		{
			// Counts every row read, including rows addItem later drops, so the all-columns limit
			// applies to rows read, not to rows returned.
			private int count;
			@Override
			protected Email readCursor(Cursor cursor)
			{
				count++;
				// Example: limit 20, null sort, no email/text filter: rows 1 to 20 use
				// readCursor(cursor, false), row 21 onward readCursor(cursor, true). With any
				// email/text filter or a non-date sort every row uses false.
				if(!filterDataByEncryptedFields && (sortType == null || sortType.date) && itemsCountAllColums != null && count > itemsCountAllColums)
					return super.readCursor(cursor, true);
				else
					return super.readCursor(cursor, false);
			}

			@Override
			protected void addItem(List<Email> items, Email email)
			{
				// after and before are 0 when unset; both bounds are inclusive, so a sentDate
				// equal to a bound is kept.
				if (0 != searchData.after && email.sentDate < searchData.after)
					return;

				if (0 != searchData.before && email.sentDate > searchData.before)
					return;

				// Don't show 'Read' emails in the Follow Up folder
				if ("5".equals(searchData.folderId) && email.read_mark)
					return;

				if (!filterDataByEncryptedFields) {
                    items.add(email);
					return;
				}

				// only filtering needed at this point is for fields that may be encrypted.
				// filterByEmail/filterByText is done locally - not in the database query
				if (filterByEmail)
				{
					// The email filter passes when any one of these five address fields contains
					// searchData.email.
					String[] searchThrough = new String[] { email.recipients, email.cc, email.bcc, email.sender, email.sentBy };
					boolean found = false;
					for (String s : searchThrough)
					{
						found = StringUtil.containsString(s, searchData.email, false);
						if (found)
							break;
					}
					if (!found)
						return; // not found
				}

				// The subject is always searched; searchField widens the set to bodies, and
				// SEARCH_FIELD_ANY adds the address fields too.
				if (!StringUtil.isNullOrEmpty(searchData.text))
				{
					ArrayList<String> searchThrough = new ArrayList<String>();
					searchThrough.add(email.subject);
                    if (searchData.searchField == EmailSearchData.SEARCH_FIELD_ANY || searchData.searchField == EmailSearchData.SEARCH_FIELD_SUBJECT_OR_BODY)
                    {
                        searchThrough.add(email.body);
                        searchThrough.add(email.htmlBody);
                    }
                    if (searchData.searchField == EmailSearchData.SEARCH_FIELD_ANY)
                    {
                        searchThrough.add(email.recipients);
                        searchThrough.add(email.cc);
                        searchThrough.add(email.bcc);
                        searchThrough.add(email.sender);
                        searchThrough.add(email.sentBy);
                    }
					boolean found = false;
					// Text and fields are both lowercased and the text is quoted, so it matches
					// literally but must start at a word boundary while it may end mid-word: "rep"
					// matches "report" but not "prep".
					String searchText = "\\b" + Pattern.quote(searchData.text.toLowerCase());
					Pattern pattern = Pattern.compile(searchText);
					for (String s : searchThrough)
					{
						// A field that throws, such as a null one on toLowerCase, is skipped and
						// counts as no match.
						try
                        {
                            if (pattern.matcher(s.toLowerCase()).find())
                            {
                                found = true;
                                break;
                            }
                        }
                        catch (Exception ex)
                        {
                        }
					}
					if (!found)
						return; // not found
                }
                items.add(email);
            }
        };
		// Attachment items are read only for lookups by a single id.
		emailCursor.loadAttachmentItems = !StringUtil.isNullOrEmpty(searchData.id);
		List<Email> items = emailCursor.load();
				
		// Sorting is done in memory after all filtering; lists of zero or one item are returned as
		// read.
		if ((sortType != null) && (items.size() > 1))
		{
			EmailComparator emailComparator = new EmailComparator(sortType);
			Collections.sort(items, emailComparator);
		}

		return items;
    }

	/**
	 * Appends each pending item's server XML to buffer and returns lightweight copies holding only
	 * the id, folder, attachments and response.
	 */
	public List<Email> loadSync(final StringBuffer buffer, final int syncState, final int maxCount, final int maxBufferSize)
	{
		// Rows in the created state query every column; other states use HEADER_COLUMNS.
		String[] columns = (syncState == SyncState.CREATED) ? null : HEADER_COLUMNS;
		Cursor cursor = GApp.instance.getDb().query(TABLE_NAME, columns, "sync_state=?", new String[] { syncState + "" }, null, null, null);
		final EmailCollection itemsCollection = new EmailCollection();
		EmailCursor emailCursor = new EmailCursor(cursor)
		{
			@Override
			protected void addItem(List<Email> items, Email email)
			{
				Email emailItem = new Email();
				emailItem.setDmeId(email.getDmeId());
				emailItem.folderID = email.folderID;
				emailItem.setAttachments(email.getAttachments());
				emailItem.response = email.response;
				items.add(emailItem);

				itemsCollection.toServerXmlItem(buffer, email);
				// The check runs after the item and its XML are added, so with maxCount 10
				// canceled is first set once the 11th item is in, and the buffer may pass
				// maxBufferSize by the last item's XML.
				if ((items.size() > maxCount) || (buffer.length() > maxBufferSize))
					canceled = true;
			}
		};
		emailCursor.loadAttachmentItems = true;
		return emailCursor.load();
	}

	/**
	 * The reply must exist, as it is used without a null check. Returns quietly when it has no
	 * reference id, the referenced email is missing or the response type is empty; any type other
	 * than REPLY or FORWARD throws. Only after the header update is "update_mail_list" broadcast
	 * locally.
	 */
	public void updateForwardReplyState(String dmeId) 
	{
		ContentValues values = new ContentValues();
        values.put("sync_state", SyncState.UPDATED);
		Email reply = loadById(dmeId);
		if (StringUtil.isNullOrEmpty(reply.referenceEmailSyncId))
			return;
		Email original = loadById(reply.referenceEmailSyncId);
		if (original == null)
			return;
		String rspType = reply.responseType;
		if (StringUtil.isNullOrEmpty(rspType))
			return;	
		if (rspType.equals("REPLY"))
		{
			original.repliedTo = true;
		}
		else if (rspType.equals("FORWARD"))
		{
			original.forwarded = true;
		}
		else
		{
			throw new DmeNotImplementedException("Unknown response type.");
		}
		values.put(COLUMN_HEADER_ATTR, EmailSerializer.writeHeader(original));
		DatabaseUtilAndroid.update(TABLE_NAME, values, "dmeid=?", new String[] { original.getDmeId() });
		
		Intent intent = new Intent("update_mail_list");
		LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext()).sendBroadcast(intent);
	}

	/**
	 * An id takes precedence and ignores the folder. Folder "5" becomes read_mark=0 AND
	 * folder_id!="7"; other folders pass through unknownFolderToNull and add no condition when
	 * that returns null or empty. Args are appended in the same order as the ? placeholders.
	 */
	private String generateWhereStatement(EmailSearchData searchData, ArrayList<String> args)
	{
		ArrayList<String> conds = new ArrayList<String>();
		if (!StringUtil.isNullOrEmpty(searchData.id))
		{
			conds.add("dmeid=?");
			args.add(searchData.id);
		}
		else if (!StringUtil.isNullOrEmpty(searchData.folderId))
		{
			// Special handling for Follow Up:
			// 1. Do not include deleted
			// 2. Only fetch unread
			if ("5".equals(searchData.folderId))
			{
				conds.add(COLUMN_READ_MARK + "=?");
				args.add("0");
				conds.add(COLUMN_FOLDER_ID + "!=?");
				args.add("7");
			}
			else
			{
				String folderId = EmailFolderType.unknownFolderToNull(searchData.folderId);
				if (!StringUtil.isNullOrEmpty(folderId))
				{
					conds.add(COLUMN_FOLDER_ID + "=?");
					args.add(folderId);

				}
			}
		}		
		return DatabaseUtilAndroid.concateSelection(conds, "AND");
	}

}
