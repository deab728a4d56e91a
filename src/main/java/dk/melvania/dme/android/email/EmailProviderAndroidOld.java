/*
 * Defines only the name, columns and creation statements of a second email table named "email",
 * with no code that reads or writes it. Unlike email_v2 in EmailProvider, this table keeps
 * importance, signed, encrypted and verified flags, meeting times, timezone, response and
 * reply/forward/follow-up state in their own columns, next to header, body and meeting BLOBs.
 */
package dk.melvania.dme.android.email;

import dk.melvania.dme.android.data.DatabaseUtilAndroid;

import java.util.ArrayList;

public class EmailProviderAndroidOld
{
	public static final String TABLE_NAME = "email";
	public static final String COLUMN_COMPRESSED = "compressed";
	public static final String COLUMN_IMPORTANCE = "importance";
	public static final String COLUMN_SENT_DATE = "sent_date";
	public static final String COLUMN_SIGNED = "signed";
	public static final String COLUMN_ENCRYPTED = "encrypted";
	public static final String COLUMN_VERIFIED = "verified";
	public static final String COLUMN_FOLDER_ID = "folder_id";
	public static final String COLUMN_READ_MARK = "read_mark";
	public static final String COLUMN_ISMEETINGREQUEST = "is_meeting_request";
	public static final String COLUMN_ACTIONS = "actions";
	public static final String COLUMN_START_DATETIME = "start_datetime";
	public static final String COLUMN_END_DATETIME = "end_datetime";
	public static final String COLUMN_MEETINGDATE = "meeting_date";
	public static final String COLUMN_PUBLICFLAG = "public_flag";
	public static final String COLUMN_ALARMDATETIME = "alarm_datetime";
	public static final String COLUMN_TIMEZONE = "timezone";
	public static final String COLUMN_BODY = "body";
	public static final String COLUMN_HEADER_ATTR = "header_attr";
	public static final String COLUMN_MEETING_ATTR = "meeting_attr";
	public static final String COLUMN_ATTACHMENT_COUNT = "attachment_count";
	public static final String COLUMN_RESPONSE = "response";
	public static final String COLUMN_FORWARDED = "forwarded";
	public static final String COLUMN_REPLIED_TO = "replied_to";
	public static final String COLUMN_FOLLOW_UP = "follow_up";
	public static final String COLUMN_REFERENCE_ID = "referenceemailsyncid";
	public static final String COLUMN_RESPONSE_TYPE = "responsetype";
	

	/**
	 * Projection of the id and sync columns, the header blob, sent date and the flag columns; it
	 * leaves out the body and meeting blobs and the meeting time columns.
	 */
	static final String[] HEADER_COLUMNS = { "dmeid", "sync_state", "hash", COLUMN_HEADER_ATTR, COLUMN_SENT_DATE, COLUMN_READ_MARK, 
											 COLUMN_ISMEETINGREQUEST, COLUMN_IMPORTANCE, COLUMN_FOLDER_ID, COLUMN_SIGNED, COLUMN_ENCRYPTED, 
											 COLUMN_ATTACHMENT_COUNT, COLUMN_FORWARDED, COLUMN_REPLIED_TO, COLUMN_FOLLOW_UP};

	
	/**
	 * Returns CREATE TABLE first, then five CREATE INDEX statements in array order; only the
	 * sent_date index goes through the three-argument getCreateIndex, with false.
	 */
	public static String[] getCreate()
	{
		ArrayList<String> result = new ArrayList<>();

		ArrayList<String> columns = new ArrayList<>();
		columns.add(DatabaseUtilAndroid.getCOLUMN_DMEID_Create());
        columns.add(DatabaseUtilAndroid.getCOLUMN_SYNCSTATE_Create());
        columns.add(DatabaseUtilAndroid.getCOLUMN_HASH_Create());
		// folder_id is NOT NULL here as in email_v2, while sent_date is an INTEGER column here
		// rather than a BLOB.
		columns.add(COLUMN_FOLDER_ID + " TEXT NOT NULL");
		columns.add(COLUMN_SENT_DATE + " INTEGER");
		columns.add(COLUMN_RESPONSE + " INTEGER");
		columns.add(COLUMN_ENCRYPTED + " INTEGER");
		columns.add(COLUMN_SIGNED + " INTEGER");
		columns.add(COLUMN_IMPORTANCE + " INTEGER");
		columns.add(COLUMN_START_DATETIME + " INTEGER");
		columns.add(COLUMN_END_DATETIME + " INTEGER");
		columns.add(COLUMN_ALARMDATETIME + " INTEGER");
		columns.add(COLUMN_MEETINGDATE + " INTEGER");
		columns.add(COLUMN_PUBLICFLAG + " INTEGER");
		columns.add(COLUMN_READ_MARK + " INTEGER");
		columns.add(COLUMN_COMPRESSED + " INTEGER");
		columns.add(COLUMN_VERIFIED + " INTEGER");
		columns.add(COLUMN_ISMEETINGREQUEST + " INTEGER");
		columns.add(COLUMN_TIMEZONE + " TEXT");
		columns.add(COLUMN_ACTIONS + " TEXT");
		// The three serialized BLOB columns sit beside the plain columns above, so some attributes
		// can exist both inside a blob and in their own column.
		columns.add(COLUMN_HEADER_ATTR + " BLOB");
		columns.add(COLUMN_BODY + " BLOB");
		columns.add(COLUMN_MEETING_ATTR + " BLOB");
		columns.add(COLUMN_ATTACHMENT_COUNT + " INTEGER");
		columns.add(COLUMN_FORWARDED + " INTEGER");
		columns.add(COLUMN_REPLIED_TO + " INTEGER");
		columns.add(COLUMN_FOLLOW_UP + " INTEGER");
		columns.add(COLUMN_REFERENCE_ID + " TEXT");
		columns.add(COLUMN_RESPONSE_TYPE + " TEXT");

		result.add(DatabaseUtilAndroid.getCreateTableSql(TABLE_NAME, columns.toArray(new String[0])));
		
		result.add(DatabaseUtilAndroid.getCreateIndex(TABLE_NAME, "sync_state"));
		result.add(DatabaseUtilAndroid.getCreateIndex(TABLE_NAME, COLUMN_FOLDER_ID));
		result.add(DatabaseUtilAndroid.getCreateIndex(TABLE_NAME, COLUMN_SENT_DATE, false));
		result.add(DatabaseUtilAndroid.getCreateIndex(TABLE_NAME, COLUMN_READ_MARK));
		result.add(DatabaseUtilAndroid.getCreateIndex(TABLE_NAME, COLUMN_ATTACHMENT_COUNT));

		return result.toArray(new String[0]);		
	}

}
