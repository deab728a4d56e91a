/*
 * Stores RoomAndResource items in the SQLite table room_and_resource, one row per item. Each row
 * holds a serialized details column plus capacity and type as integers. getCreate supplies the
 * table's create statement, and add turns an item into column values through getValues and inserts
 * them. clear empties the table, and load reads every row back through RoomAndResourceCursor.
 */
package dk.melvania.dme.android.calendar;

import android.content.ContentValues;
import android.database.Cursor;

import dk.melvania.dme.android.data.DatabaseUtilAndroid;
import dk.melvania.dme.android.data.DmeItemProviderAndroid;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.calendar.RoomAndResource;
import dk.melvania.dme.calendar.RoomAndResourceProvider;
import dk.melvania.dme.calendar.RoomAndResourceSearchData;
import dk.melvania.dme.calendar.RoomAndResourceSerializer;

import java.util.List;

public class RoomAndResourceProviderAndroid extends DmeItemProviderAndroid<RoomAndResource,RoomAndResourceSearchData> implements RoomAndResourceProvider
{
	private static final String TABLE_NAME="room_and_resource";
	static final String COLUMN_CAPACITY="capacity";
	static final String COLUMN_TYPE="type";
	
	public static String[] getCreate()
	{
		// Capacity and type get their own INTEGER columns next to the details column; getValues
		// fills exactly these three columns.
		String sql=DatabaseUtilAndroid.getCreateTableSql(TABLE_NAME,
				new String[]{
				DatabaseUtilAndroid.getCOLUMN_Details_Create(),
				COLUMN_CAPACITY+" INTEGER",
				COLUMN_TYPE+" INTEGER"
				});
		
		// Returned as an array holding just this one statement.
		return new String[]{sql};
	}
	
	public RoomAndResourceProviderAndroid()
	{
		super(TABLE_NAME);
	}
	
	
	@Override
	protected RoomAndResource createItem()
	{
		return new RoomAndResource();
	}
	
	@Override
	protected ContentValues getValues(RoomAndResource object)
	{
		ContentValues contentValues = new ContentValues();
		// The literal key has to name the same column that getCreate builds through
		// getCOLUMN_Details_Create.
		contentValues.put("details", RoomAndResourceSerializer.writeDetails(object));
		contentValues.put(RoomAndResourceProviderAndroid.COLUMN_CAPACITY,Integer.valueOf(object.capacity));
		// The type column is filled from parentType.
		contentValues.put(RoomAndResourceProviderAndroid.COLUMN_TYPE,Integer.valueOf(object.parentType));
		return contentValues;
	}
	

	@Override
	public List<RoomAndResource> load(RoomAndResourceSearchData request)
	{
		// The request is not used: with no selection, every row of the table comes back, in no set
		// order, whatever the search data holds.
		Cursor dbCursor = GApp.instance.getDb().query(
				TABLE_NAME, // From the table table
				null, // all columns
				null,
				null,
				null, // don't group the rows
				null, // don't filter by row groups
				null
				);
		
		// Converts the raw rows into RoomAndResource objects; the returned list is what the caller
		// receives.
		RoomAndResourceCursor columnarCursor=new RoomAndResourceCursor(dbCursor);
		List<RoomAndResource> objects=columnarCursor.load();
		return objects;
		
	}

	@Override
	public void clear()
	{
		DatabaseUtilAndroid.clear(tableName);
	}

	@Override
	public void add(RoomAndResource roomAndResource)
	{
		DatabaseUtilAndroid.insert(tableName, getValues(roomAndResource));
	}
	
	
}
