/*
 * Stores calendar events in the SQLite table calendar_v2, with header and details serialized into
 * blob columns, and answers the CalendarProvider queries. Only the id and the ignored sync state
 * become SQL conditions. Time and alarm ranges are checked per row in CalendarCursor.addItem after
 * the row is read, and the results are then sorted by alarm time or by the event comparator.
 * loadHeaders and loadAlarms read only the id, sync state and header columns, while load reads
 * every column. loadSync writes the items of one sync state into a server XML buffer and flags the
 * cursor as canceled once a count or size limit is passed. A static flag, shared by all instances,
 * holds a status-update value.
 */
package dk.melvania.dme.android.calendar;

import android.content.ContentValues;
import android.database.Cursor;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.DatabaseUtilAndroid;
import dk.melvania.dme.android.data.DmeItemProviderAndroid;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.calendar.CalendarAlarmComparator;
import dk.melvania.dme.calendar.CalendarCollection;
import dk.melvania.dme.calendar.CalendarComparator;
import dk.melvania.dme.calendar.CalendarEvent;
import dk.melvania.dme.calendar.CalendarProvider;
import dk.melvania.dme.calendar.CalendarSearchData;
import dk.melvania.dme.calendar.CalendarSerializer;
import dk.melvania.dme.data.SyncState;
import dk.melvania.dme.email.SearchData;
import dk.melvania.dme.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

//==============================================================================
public class CalendarProviderAndroid extends DmeItemProviderAndroid<CalendarEvent, CalendarSearchData> implements CalendarProvider {

	public final static String TABLE_NAME = "calendar_v2";

	final static String COLUMN_HEADER = "header";
	final static String COLUMN_DETAILS = "details";
	final static String COLUMN_ATTACHMENT_COUNT = "attachment_count";

	/**
	 * Projection for header-only loads. Because it is not null, the cursor is told that the full
	 * column set was not requested.
	 */
	private final static String[] COLUMN_HEADERS = { "dmeid", "sync_state", COLUMN_HEADER };
	/**
	 * Static, so every provider instance sees the same value. It starts false and is not stored in
	 * the database.
	 */
	private static boolean bUpdates = false;

	// ------------------------------------------------------------------------

	public static String[] getCreate() {
		// Returns the table creation first, followed by indexes on sync_state and
		// attachment_count.
		return new String[] {
				DatabaseUtilAndroid.getCreateTableSql(
						TABLE_NAME,
						new String[] {
						DatabaseUtilAndroid.getCOLUMN_DMEID_Create(),
						DatabaseUtilAndroid.getCOLUMN_SYNCSTATE_Create(),
						DatabaseUtilAndroid.getCOLUMN_HASH_Create(),
						COLUMN_HEADER + " BLOB",
						COLUMN_DETAILS + " BLOB",
						COLUMN_ATTACHMENT_COUNT + " INTEGER"
						}),
				DatabaseUtilAndroid.getCreateIndex(TABLE_NAME, "sync_state"),
				DatabaseUtilAndroid.getCreateIndex(TABLE_NAME, COLUMN_ATTACHMENT_COUNT),
		};
	}

	// ------------------------------------------------------------------------

	public CalendarProviderAndroid() {
		super(TABLE_NAME);
	}

	// ------------------------------------------------------------------------

	@Override
	protected CalendarEvent createItem() {
		return new CalendarEvent();
	}

	// ------------------------------------------------------------------------

	@Override
	protected ContentValues getValues(CalendarEvent item) {
		ContentValues values = new ContentValues();
		DatabaseUtilAndroid.setColumns_DmeId_SyncState_Hash(values, item);
		values.put(COLUMN_HEADER, CalendarSerializer.writeHeaders(item));
		values.put(COLUMN_DETAILS, CalendarSerializer.writeDetails(item));
		// Calls size() on the attachment list, so the item must have a non-null list.
		values.put(COLUMN_ATTACHMENT_COUNT, item.getAttachments().size());
		return values;
	}

	// ------------------------------------------------------------------------

	@Override
	public List<CalendarEvent> loadHeaders(CalendarSearchData searchData) {
		return loadInternal(searchData, COLUMN_HEADERS);
	}

	// ------------------------------------------------------------------------

	@Override
	public List<CalendarEvent> load(CalendarSearchData searchData) {
		// Null columns select every column, and the cursor is told to read the full records.
		return loadInternal(searchData, null);
	}

	// ------------------------------------------------------------------------

	@Override
	public List<CalendarEvent> loadAlarms(long startTime, long endTime) {
		CalendarSearchData calendarSearchData = new CalendarSearchData();
		calendarSearchData.alarmStartTime = startTime;
		calendarSearchData.alarmEndTime = endTime;
		// Drafts are excluded in SQL. The alarm window is applied per row, and the alarm
		// comparator is used only when startTime is above 0.
		calendarSearchData.syncStateIgnored = SyncState.DRAFT;
		return loadInternal(calendarSearchData, COLUMN_HEADERS);
	}

	// ------------------------------------------------------------------------

	private List<CalendarEvent> loadInternal(CalendarSearchData calendarSearchData, String[] columns) {
		List<CalendarEvent> eventList = null;

		try {
			// Null search data means no filtering.
			if (calendarSearchData == null) calendarSearchData = new CalendarSearchData();

			ArrayList<String> args = new ArrayList<String>();

			// Bound values are appended to args in the same order as their ? placeholders.
			String where = generateWhereStatement(calendarSearchData, args);
			String[] argsArray = new String[args.size()];
			args.toArray(argsArray);

			final Cursor cursor = GApp.instance.getDb().query(TABLE_NAME, columns, where.toString(), argsArray, null, null, null);
			// A final copy of the search data so the anonymous cursor subclass can read it.
			final CalendarSearchData searchCursorData = (calendarSearchData == null ? new CalendarSearchData() : calendarSearchData);

			CalendarCursor calendarCursor = new CalendarCursor(cursor, columns == null) {
				@Override
				protected void addItem(List<CalendarEvent> objList, CalendarEvent calendarEvent) {
					// A bound of 0 means unset. With both bounds set, an event is kept when it
					// overlaps the range. Example: for a day from 00:00 to 23:59:59.999, an event
					// from 23:00 the previous day to 01:00 is kept because it ends after the start
					// and begins before the end.
					if (searchCursorData.startTime != 0L && searchCursorData.endTime != 0L) {
						if (calendarEvent.endDateTime < searchCursorData.startTime || calendarEvent.startDateTime > searchCursorData.endTime)
							return;
					}
					else {
						// With only one bound set, the check is containment instead: the event
						// must start no earlier than startTime, or end no later than endTime.
						if (searchCursorData.startTime != 0L && calendarEvent.startDateTime < searchCursorData.startTime) return;
						if (searchCursorData.endTime != 0L && calendarEvent.endDateTime > searchCursorData.endTime) return;
					}

					// Each alarm bound applies on its own, and 0 leaves it unset.
					if (searchCursorData.alarmStartTime != 0L && calendarEvent.alarmDateTime < searchCursorData.alarmStartTime) return;
					if (searchCursorData.alarmEndTime != 0L && calendarEvent.alarmDateTime > searchCursorData.alarmEndTime) return;

					objList.add(calendarEvent);
				}
			};
			eventList = calendarCursor.load();

			// Alarm queries are sorted with the alarm comparator and all others with the event
			// comparator.
			Comparator<CalendarEvent> comparator = (calendarSearchData.alarmStartTime > 0 ? new CalendarAlarmComparator() : new CalendarComparator());

			Collections.sort(eventList, comparator);
		}
		catch (Exception e) {
			// Any failure is printed and swallowed. The method then returns whatever list was
			// built, or an empty list, so callers never get null.
			e.printStackTrace();
		}
		return (eventList == null ? new ArrayList<CalendarEvent>() : eventList);
	}

	// ------------------------------------------------------------------------

	@Override
	public CalendarEvent loadById(String id) {
		CalendarSearchData searchData = new CalendarSearchData();
		// An id makes generateWhereStatement match on dmeid only.
		searchData.id = id;

		List<CalendarEvent> eventList = load(searchData);

		// Null when no row has that id. Otherwise the first match is returned.
		if (eventList.isEmpty()) return null;

		CalendarEvent calendarEvent = eventList.get(0);

		// Attachments are stored separately and linked by parent id, so they are loaded only when
		// the event reports that it has some.
		if (calendarEvent.hasAttachments()) {
			SearchData searchDataAttachments = new SearchData();
			searchDataAttachments.parentId = id;
			calendarEvent.setAttachments(G.instance.getAttachmentProvider().load(searchDataAttachments));
		}
		return calendarEvent;
	}

	// ------------------------------------------------------------------------

	private String generateWhereStatement(CalendarSearchData searchData, ArrayList<String> args) {
		ArrayList<String> conditions = new ArrayList<String>();
		// The two conditions exclude each other: when an id is given, syncStateIgnored is not
		// applied.
		if (!StringUtil.isNullOrEmpty(searchData.id)) {
			conditions.add("dmeid=?");
			args.add(searchData.id);
		}
		else if (searchData.syncStateIgnored != null) {
			conditions.add("sync_state<>?");
			args.add("" + searchData.syncStateIgnored);
		}
		return DatabaseUtilAndroid.concateSelection(conditions, "AND");
	}

	// ------------------------------------------------------------------------

	@Override
	public List<CalendarEvent> loadSync(final StringBuffer buffer, int syncState, final int maxCount, final int maxBufferSize) {
		// Reads every column of the rows whose sync_state equals the requested state.
		final Cursor cursor = GApp.instance.getDb().query(TABLE_NAME, null, "sync_state=?", new String[] { "" + syncState }, null, null, null);
		final CalendarCollection itemsCollection = new CalendarCollection();
		CalendarCursor meetingCursor = new CalendarCursor(cursor, true) {
			@Override
			protected void addItem(List<CalendarEvent> objList, CalendarEvent item) {
				// The returned list holds only each item's id and attachments, while the full item
				// is written to the buffer.
				CalendarEvent shallowCopy = new CalendarEvent();
				shallowCopy.setDmeId(item.getDmeId());
				shallowCopy.setAttachments(item.getAttachments());
				objList.add(shallowCopy);
				itemsCollection.toServerXmlItem(buffer, item);

				// The check runs after the add and the write, so the item that crosses a limit is
				// still included. Example: with maxCount 10, the flag is set after the 11th item.
				if (objList.size() > maxCount || buffer.length() > maxBufferSize) {
					canceled = true;
				}
			}
		};
		// Makes the cursor load each item's attachments before addItem sees the item.
		meetingCursor.loadAttachmentItems = true;
		return meetingCursor.load();
	}

	@Override
	public void SetStatusUpdate(boolean bStatus)
	{
		CalendarProviderAndroid.bUpdates = bStatus;
	}
	
	@Override
	public boolean GetStatusUpdate()
	{
		return CalendarProviderAndroid.bUpdates;
	}
	
}
