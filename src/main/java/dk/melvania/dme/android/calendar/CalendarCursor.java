package dk.melvania.dme.android.calendar;

import android.database.Cursor;

import dk.melvania.dme.android.data.DmeDbCursor;
import dk.melvania.dme.calendar.CalendarEvent;
import dk.melvania.dme.calendar.CalendarSerializer;
import dk.melvania.dme.data.Attachment;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maps rows of the calendar table to CalendarEvent objects. Any column missing from the query has
 * index -1, and its field is skipped. The encrypted details blob is decoded only when readDetails
 * is set, so header-only loads stay cheap.
 */
public class CalendarCursor extends DmeDbCursor<CalendarEvent> {

	private static final Logger logger = Logger.getLogger(CalendarCursor.class.getSimpleName());

	private final boolean readDetails;

	private int indexDmeId;
	private int indexSyncState;
	private int indexHash;
	private int indexHeader;
	private int indexDetails;
	private int indexAttachmentCount;

	public CalendarCursor(Cursor cursor, boolean readDetails) {
		super(cursor);
		this.readDetails = readDetails;
	}

	@Override
	protected void beforeStartRead(Cursor c) {
		// Column indices are resolved once per cursor, before rows are read.
		indexDmeId = c.getColumnIndex("dmeid");
		indexSyncState = c.getColumnIndex("sync_state");
		indexHash = c.getColumnIndex("hash");
		indexHeader = c.getColumnIndex(CalendarProviderAndroid.COLUMN_HEADER);
		indexDetails = c.getColumnIndex(CalendarProviderAndroid.COLUMN_DETAILS);
		indexAttachmentCount = c.getColumnIndex(CalendarProviderAndroid.COLUMN_ATTACHMENT_COUNT);
	}

	/**
	 * A row that cannot be read (for example a blob that does not decrypt) yields null, so only
	 * that row is skipped.
	 */
	@Override
	protected CalendarEvent readCursor(Cursor c) {
		try {
			CalendarEvent event = new CalendarEvent();
			if (indexDmeId != -1) {
				event.setDmeId(c.getString(indexDmeId));
			}
			if (indexSyncState != -1) {
				event.syncState.value = c.getInt(indexSyncState);
			}
			if (indexHash != -1) {
				event.hash = c.getString(indexHash);
			}
			if (indexHeader != -1) {
				CalendarSerializer.readHeaders(event, c.getBlob(indexHeader));
			}
			if (readDetails && indexDetails != -1) {
				CalendarSerializer.readDetails(event, c.getBlob(indexDetails));
			}
			if (indexAttachmentCount != -1) {
				// Only the count is stored in this table. One empty Attachment marks that the
				// event has attachments, so hasAttachments() tells loadById and
				// loadAttachmentItems to fetch the real ones from the attachment provider.
				if (c.getInt(indexAttachmentCount) > 0) {
					event.getAttachments().add(new Attachment());
				}
			}
			return event;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to read calendar row: " + e.getMessage());
			return null;
		}
	}
}
