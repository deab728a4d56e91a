/*
 * Maps calendar events to a local database table named "calendar". getCreate supplies the table
 * and index statements, while loadHeaders, load and loadAlarms each choose a column projection and
 * a CalendarSearchData filter and pass both to loadInternal. loadById builds on load and fetches
 * attachment headers through the global attachment provider only when the event reports having
 * attachments. loadSync queries rows by sync state directly, writing each event's server XML into
 * a caller-supplied buffer and returning slim id-and-attachment stubs until an item or size cap is
 * passed. A static flag records status-update mode and is shared by every instance.
 */
package dk.melvania.dme.android.calendar;

import android.content.ContentValues;
import android.database.Cursor;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.DatabaseUtilAndroid;
import dk.melvania.dme.android.data.DmeItemProviderAndroid;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.calendar.CalendarCollection;
import dk.melvania.dme.calendar.CalendarEvent;
import dk.melvania.dme.calendar.CalendarProvider;
import dk.melvania.dme.calendar.CalendarSearchData;
import dk.melvania.dme.data.SyncState;
import dk.melvania.dme.email.SearchData;

import java.util.List;

public class CalendarProviderAndroidOld extends DmeItemProviderAndroid<CalendarEvent, CalendarSearchData> implements CalendarProvider
{
	public static final String TABLE_NAME = "calendar";
	/**
	 * These column names are used both by the table definition in getCreate and by the projections
	 * below, so renaming one changes the stored schema as well as the queries.
	 */
	public static final String COLUMN_START_DATETIME = "start_datetime";
	public static final String COLUMN_END_DATETIME = "end_datetime";
	public static final String COLUMN_ALARM_DATETIME = "alarm_datetime";
	public static final String COLUMN_TIMEZONE = "timezone";
	public static final String COLUMN_PUBLIC_FLAG = "public_flag";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_RPT_TYPE = "rpt_type";
	public static final String COLUMN_RPT_INTERVAL = "rpt_interval";
	public static final String COLUMN_RPT_OCCUR = "rpt_occur";
	public static final String COLUMN_RPT_ENDDATE = "rpt_enddate";
	public static final String COLUMN_RPT_EXCEPTIONS = "rpt_exceptions";
	public static final String COLUMN_ACTIONS = "actions";
	public static final String COLUMN_IS_CHAIR = "is_chair";
	public static final String COLUMN_RESPONSE = "response";
	public static final String COLUMN_BUSY = "busy";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_SUBJECT = "subject";
	public static final String COLUMN_ATTACHMENT_COUNT = "attachment_count";
	public static final String COLUMN_PROPOSED_START_TIME = "proposed_start_time";
	public static final String COLUMN_PROPOSED_END_TIME = "proposed_end_time";
	public static final String COLUMN_PROPOSED_TIMEZONE = "proposed_timezone";
	public static final String COLUMN_CHAIR = "chair";
	public static final String COLUMN_REQUIRED_PARTICIPANTS = "required_participants";
	public static final String COLUMN_OPTIONAL_PARTICIPANTS = "optional_participants";
	public static final String COLUMN_LOCATION = "location";

	public CalendarProviderAndroidOld()
	{
		super(TABLE_NAME);
	} // ctor

	/**
	 * Returns the CREATE TABLE statement first, followed by five index statements, so running the
	 * array in order creates the table before its indexes. The dmeid, sync-state, hash and details
	 * columns come from DatabaseUtilAndroid helpers, subject and description are stored as BLOB,
	 * and participants and location are stored as TEXT.
	 */
	public static String[] getCreate()
	{
		// @formatter:off
		String createTableSql =
				DatabaseUtilAndroid.getCreateTableSql(
						TABLE_NAME,
						new String[] {
						DatabaseUtilAndroid.getCOLUMN_DMEID_Create(),
						DatabaseUtilAndroid.getCOLUMN_SYNCSTATE_Create(),
						DatabaseUtilAndroid.getCOLUMN_HASH_Create(),
						COLUMN_SUBJECT + " BLOB",
						COLUMN_START_DATETIME + " INTEGER",
						COLUMN_END_DATETIME + " INTEGER",
						COLUMN_ALARM_DATETIME + " INTEGER",
						COLUMN_TIMEZONE + " TEXT",
						COLUMN_PUBLIC_FLAG + " INTEGER",
						COLUMN_TYPE + " INTEGER",
						COLUMN_RPT_TYPE + " INTEGER",
						COLUMN_RPT_INTERVAL + " INTEGER",
						COLUMN_RPT_OCCUR + " TEXT",
						COLUMN_RPT_ENDDATE + " INTEGER",
						COLUMN_RPT_EXCEPTIONS + " TEXT",
						COLUMN_ACTIONS + " TEXT",
						COLUMN_IS_CHAIR + " INTEGER",
						COLUMN_RESPONSE + " INTEGER",
						COLUMN_BUSY + " INTEGER",
						COLUMN_DESCRIPTION + " BLOB",
						COLUMN_ATTACHMENT_COUNT + " INTEGER",
						DatabaseUtilAndroid.getCOLUMN_Details_Create(),
						COLUMN_PROPOSED_START_TIME + " INTEGER",
						COLUMN_PROPOSED_END_TIME + " INTEGER",
						COLUMN_PROPOSED_TIMEZONE + " TEXT",
						COLUMN_CHAIR + " TEXT",
						COLUMN_REQUIRED_PARTICIPANTS + " TEXT",
						COLUMN_OPTIONAL_PARTICIPANTS + " TEXT",
						COLUMN_LOCATION + " TEXT"
						});

		String[] result =
				new String[] {
						createTableSql,
						DatabaseUtilAndroid.getCreateIndex(TABLE_NAME, "sync_state"),
						DatabaseUtilAndroid.getCreateIndex(TABLE_NAME, COLUMN_START_DATETIME, true),
						DatabaseUtilAndroid.getCreateIndex(TABLE_NAME, COLUMN_END_DATETIME, true),
						DatabaseUtilAndroid.getCreateIndex(TABLE_NAME, COLUMN_ALARM_DATETIME),
						DatabaseUtilAndroid.getCreateIndex(TABLE_NAME, COLUMN_ATTACHMENT_COUNT)
				};

		// @formatter:on

		return result;
	}

	@Override
	protected CalendarEvent createItem()
	{
		return new CalendarEvent();
	}

	/**
	 * Passes COLUMN_HEADERS as the projection, which leaves out the repeat, response, busy,
	 * proposed-time and details columns that a full load would request.
	 */
	@Override
	public List<CalendarEvent> loadHeaders(CalendarSearchData searchCriteria)
	{
		return loadInternal(searchCriteria, CalendarProviderAndroidOld.COLUMN_HEADERS);
	} // loadHeaders

	/**
	 * "dmeid" and "sync_state" are literal names of columns created by DatabaseUtilAndroid
	 * helpers, so they have to match what those helpers generate.
	 */
	private static final String[] COLUMN_HEADERS = {
		"dmeid",
		"sync_state",
		COLUMN_START_DATETIME,
		COLUMN_END_DATETIME,
		COLUMN_ALARM_DATETIME,
		COLUMN_TYPE,
		COLUMN_TIMEZONE,
		COLUMN_PUBLIC_FLAG,
		COLUMN_SUBJECT,
		COLUMN_DESCRIPTION,
		COLUMN_ATTACHMENT_COUNT,
		// TODO: load details?
		COLUMN_CHAIR,
		COLUMN_REQUIRED_PARTICIPANTS,
		COLUMN_OPTIONAL_PARTICIPANTS,
		COLUMN_LOCATION
	};

	@Override
	public List<CalendarEvent> load(CalendarSearchData searchData)
	{
		return loadInternal(searchData, null);
	}

	/**
	 * Limits the search to the given alarm window, excludes drafts, and requests only the five
	 * fields an alarm needs: id, alarm time, subject, start and end.
	 */
	@Override
	public List<CalendarEvent> loadAlarms(long alarmStartTime, long alarmEndTime)
	{
		CalendarSearchData searchData = new CalendarSearchData();
		searchData.alarmStartTime = alarmStartTime;
		searchData.alarmEndTime = alarmEndTime;
		searchData.syncStateIgnored = SyncState.DRAFT; // Skip items in sync state -2.

		final String[] columns =
				{
						"dmeid",
						COLUMN_ALARM_DATETIME,
						COLUMN_SUBJECT,
						COLUMN_START_DATETIME,
						COLUMN_END_DATETIME };

		List<CalendarEvent> items = loadInternal(searchData, columns);

		return items;
	}

	/**
	 * Looks up one event through load and returns null when nothing matches. Otherwise it takes
	 * the first match, and any further rows are ignored.
	 */
	@Override
	public CalendarEvent loadById(String dmeid)
	{
		CalendarSearchData searchData = new CalendarSearchData();
		searchData.id = dmeid;

		List<CalendarEvent> calendarEvents = load(searchData);

		if (calendarEvents.isEmpty())
		{
			return null;
		}

		CalendarEvent calendarItem = calendarEvents.get(0);

		// A second query for attachment headers, keyed by this event's id as parent, runs only
		// when the event says it has attachments.
		if (calendarItem.hasAttachments())
		{
			// Load attachment headers for item:
			SearchData searchAttachmentData = new SearchData();
			searchAttachmentData.parentId = dmeid;
			calendarItem.setAttachments(G.instance.getAttachmentProvider().load(searchAttachmentData));
		}

		return calendarItem;
	}

	/**
	 * Selects every column of rows whose sync_state equals fetchSyncState, with no ordering. The
	 * CalendarCursor addItem hook is overridden so that each event is serialized into sb while the
	 * returned list keeps only stubs. For example, with itemCap 50, canceled is set once the list
	 * holds 51 items. Likewise, the item that pushes sb past bufferCap is still written in full
	 * before the flag is set.
	 */
	@Override
	public List<CalendarEvent> loadSync(final StringBuffer sb, int fetchSyncState, final int itemCap, final int bufferCap)
	{
		final Cursor cursor =
				GApp.instance.getDb().query(
						TABLE_NAME,
						null,
						"sync_state=?",
						new String[] { "" + fetchSyncState },
						null,
						null,
						null);
		final CalendarCollection itemsCollection = new CalendarCollection();

		CalendarCursor itemsCursor =
				new CalendarCursor(cursor, true)
				{
					@Override
					protected void addItem(List<CalendarEvent> items, CalendarEvent item)
					{
						/* Create new lightweight object containing only its DmeId and attachments, so that everything
						 * else from the item can be garbage collected:
						 */
						CalendarEvent itemDmeId = new CalendarEvent();
						itemDmeId.setDmeId(item.getDmeId());
						itemDmeId.setAttachments(item.getAttachments());
						items.add(itemDmeId);

						// The full item, not the stub, is serialized here, so its XML is written
						// before the rest of it can be collected.
						itemsCollection.toServerXmlItem(sb, item);

						if (items.size() > itemCap || sb.length() > bufferCap)
						{
							this.canceled = true;
						}
					} // addItem
				};

		List<CalendarEvent> items = itemsCursor.load();

		return items;
	} // loadSync

	@Override
	protected ContentValues getValues(CalendarEvent item)
	{
		return null;
	} // getValues

	/**
	 * Because this field is static, a status set through one provider instance is seen by every
	 * other instance of this class.
	 */
	private static boolean bUpdates;

	@Override
	public void SetStatusUpdate(boolean bStatus)
	{
		bUpdates = bStatus;
	} // SetStatusUpdate()

	@Override
	public boolean GetStatusUpdate()
	{
		return bUpdates;
	} // GetStatusUpdate()

	/**
	 * Shared target of loadHeaders, load and loadAlarms. The columns argument can be null, which
	 * is what load passes.
	 */
	private List<CalendarEvent> loadInternal(CalendarSearchData searchData, String[] columns)
	{
		return null;
	}
}
