/*
 * Turns rows of a room-and-resource query into RoomAndResource objects for the DmeDbCursor base
 * class. beforeStartRead looks up the three column indexes, which readCursor then uses for each
 * row. For each row, the "details" blob is decoded into the object by RoomAndResourceSerializer,
 * and the capacity and type columns are copied into plain fields.
 */
package dk.melvania.dme.android.calendar;

import android.database.Cursor;

import dk.melvania.dme.android.data.DmeDbCursor;
import dk.melvania.dme.calendar.RoomAndResource;
import dk.melvania.dme.calendar.RoomAndResourceSerializer;

public class RoomAndResourceCursor extends DmeDbCursor<RoomAndResource>{

    private int indexDetails;
    private int indexCapacity;;
    private int indexType;

    public RoomAndResourceCursor(Cursor cursor)
    {
        super(cursor);
    }

    @Override
    protected void beforeStartRead(Cursor cursor)
    {
        // getColumnIndex returns -1 for a column the query does not contain.
        indexDetails = cursor.getColumnIndex("details");
        indexCapacity = cursor.getColumnIndex("capacity");
        indexType = cursor.getColumnIndex("type");

    }

    @Override
    protected RoomAndResource readCursor(Cursor cursor)
    {
        RoomAndResource roomOrResource = new RoomAndResource();
        
        byte[] blob = cursor.getBlob(indexDetails);
        RoomAndResourceSerializer.readDetails(roomOrResource, blob);
                
        roomOrResource.capacity = cursor.getInt(indexCapacity);
        // The row's "type" column is stored as parentType.
        roomOrResource.parentType = cursor.getInt(indexType);
        
        return roomOrResource;
    }
}
