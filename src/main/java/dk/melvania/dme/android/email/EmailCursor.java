/*
 * Turns database rows into Email objects, using column positions that beforeStartRead caches from
 * the cursor. Each loader skips a column whose index is -1. With readHeadersOnly set, readCursor
 * fills only the id, read mark and sent date, and marks the result with loadedSimpleFieldsOnly.
 * Results are collected in the LinkedList from createList.
 */
package dk.melvania.dme.android.email;

import android.database.Cursor;

import dk.melvania.dme.android.data.DmeDbCursor;
import dk.melvania.dme.data.Attachment;

import java.util.LinkedList;
import java.util.List;

public class EmailCursor extends DmeDbCursor<Email> {

    /**
     * Column indexes from getColumnIndex, -1 when the query lacks the column.
     */
    private int indexDmeId;
    private int indexSyncState;
    private int indexHash;
    private int indexFolderId;
    private int indexSentDate;
    private int indexReadMark;
    private int indexHeaderAttr;
    private int indexMeetingAttr;
    private int indexBody;
    private int indexHtmlBody;
    private int indexAttachmentCount;

    /**
     * When true, readCursor(Cursor) returns header-only Emails.
     */
    public boolean readHeadersOnly;

    public EmailCursor(Cursor cursor) {
        super(cursor);
    }

    public EmailCursor(String where) {
        super(where, null, null);
    }

    public EmailCursor(String where, String[] whereArgs) {
        super(where, whereArgs, null);
    }

    public EmailCursor(String where, String[] whereArgs, String orderBy) {
        super(where, whereArgs, orderBy);
    }

    @Override
    protected void beforeStartRead(Cursor c) {
        this.indexDmeId = c.getColumnIndex("dmeid");
        this.indexSyncState = c.getColumnIndex("sync_state");
        this.indexHash = c.getColumnIndex("hash");
        this.indexFolderId = c.getColumnIndex("folder_id");
        this.indexSentDate = c.getColumnIndex("sent_date");
        this.indexReadMark = c.getColumnIndex("read_mark");
        this.indexHeaderAttr = c.getColumnIndex("header_attr");
        this.indexMeetingAttr = c.getColumnIndex("meeting_attr");
        this.indexBody = c.getColumnIndex("body");
        this.indexHtmlBody = c.getColumnIndex("htmlbody");
        this.indexAttachmentCount = c.getColumnIndex("attachment_count");
    }

    @Override
    protected Email readCursor(Cursor c) {
        return this.readCursor(c, this.readHeadersOnly);
    }

    /**
     * Any exception while reading, including from the blob deserializers, makes this row's result
     * null instead of propagating.
     */
    protected Email readCursor(Cursor c, boolean readHeadersOnly) {
        try {
            Email result = new Email();
            result.loadedSimpleFieldsOnly = readHeadersOnly;
            loadSimpleFields(c, result);
            loadSentDateField(c, result);
            if (readHeadersOnly) {
                return result;
            }
            loadFields(c, result);
            loadEncryptedFields(c, result);
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    protected void loadSimpleFields(Cursor c, Email result) {
        if (indexDmeId != -1) {
            result.setDmeId(c.getString(indexDmeId));
        }
        if (indexReadMark != -1) {
            // Only the value 1 sets read_mark true.
            result.read_mark = c.getInt(indexReadMark) == 1;
        }
    }

    protected void loadFields(Cursor c, Email result) {
        if (indexSyncState != -1) {
            result.syncState.value = c.getInt(indexSyncState);
        }
        if (indexHash != -1) {
            result.hash = c.getString(indexHash);
        }
        if (indexFolderId != -1) {
            result.folderID = c.getString(indexFolderId);
        }
        if (indexAttachmentCount != -1) {
            // Only the presence of attachments is recorded: any positive count adds a single empty
            // Attachment.
            if (c.getInt(indexAttachmentCount) > 0) {
                result.getAttachments().add(new Attachment());
            }
        }
    }

    /**
     * These columns hold blobs that EmailSerializer decodes into the Email.
     */
    protected void loadEncryptedFields(Cursor c, Email result) {
        if (indexHeaderAttr != -1) {
            EmailSerializer.readHeader(result, c.getBlob(indexHeaderAttr));
        }
        if (indexMeetingAttr != -1) {
            EmailSerializer.readMeetingAttr(result, c.getBlob(indexMeetingAttr));
        }
        if (indexBody != -1) {
            EmailSerializer.readBody(result, c.getBlob(indexBody));
        }
        if (indexHtmlBody != -1) {
            EmailSerializer.readHtmlBody(result, c.getBlob(indexHtmlBody));
        }
    }

    /**
     * Unlike the other loaders, this one has no -1 check, so sent_date must be in the query.
     * Otherwise getBlob fails and readCursor returns null for the row.
     */
    protected void loadSentDateField(Cursor c, Email result) {
        EmailSerializer.readSentDate(result, c.getBlob(indexSentDate));
    }

    @Override
    protected List<Email> createList() {
        return new LinkedList<Email>();
    }
}
