/*
 * Turns rows of the native People table into Addressbook items with id, notes and names.
 * beforeStartRead looks up the column indexes once, and readCursor reuses them for every row. A
 * column the device lacks has index -1 and is skipped.
 */
package dk.melvania.dme.android.addressbook15;

import android.database.Cursor;

import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.android.data.DmeDbCursor;
import dk.melvania.dme.util.StringUtil;

public class AddressbookNativePeopleCursor extends DmeDbCursor<Addressbook> {
    private int indexId, indexNotes, indexFirstName, indexLastName, indexName;

    public AddressbookNativePeopleCursor(Cursor cursor) {
        super(cursor);
    }

    @Override
    protected void beforeStartRead(Cursor cursor) {
        indexId = cursor.getColumnIndex("_id");
        indexName = cursor.getColumnIndex("name");
        indexNotes = cursor.getColumnIndex("notes");
        indexFirstName = cursor.getColumnIndex("firstName");
        indexLastName = cursor.getColumnIndex("lastName");
    }

    @Override
    protected Addressbook readCursor(Cursor cursor) {
        Addressbook item = new Addressbook();
        if (indexId != -1) {
            item.nativeId = cursor.getLong(indexId);
        }
        if (indexNotes != -1) {
            item.description = cursor.getString(indexNotes);
        }
        // The first and last name columns come first. The combined name column is split only when
        // both names are still empty, for example on a device that has neither column.
        if (indexFirstName != -1 && StringUtil.isNullOrEmpty(item.firstName)) {
            item.firstName = cursor.getString(indexFirstName);
        }
        if (indexLastName != -1 && StringUtil.isNullOrEmpty(item.lastName)) {
            item.lastName = cursor.getString(indexLastName);
        }
        if (indexName != -1 && StringUtil.isNullOrEmpty(item.firstName) && StringUtil.isNullOrEmpty(item.lastName)) {
            item.splitToFirstAndLast(cursor.getString(indexName));
        }
        return item;
    }
}
