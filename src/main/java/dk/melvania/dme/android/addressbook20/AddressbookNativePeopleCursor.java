package dk.melvania.dme.android.addressbook20;

import android.database.Cursor;
import android.provider.ContactsContract;

import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.android.data.DmeDbCursor;
import dk.melvania.dme.util.StringUtil;

/**
 * Turns rows of ContactsContract.RawContacts into Addressbook objects: the raw contact id becomes
 * nativeId and the primary display name is split into first and last name. Columns missing from
 * the cursor are skipped; the details come from the data rows afterwards.
 */
public class AddressbookNativePeopleCursor extends DmeDbCursor<Addressbook> {
    private int indexId, indexDisplayName;

    public AddressbookNativePeopleCursor(Cursor cursor) {
        super(cursor);
    }

    @Override
    protected void beforeStartRead(Cursor cursor) {
        indexId = cursor.getColumnIndex(ContactsContract.RawContacts._ID);
        indexDisplayName = cursor.getColumnIndex(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY);
    }

    @Override
    protected Addressbook readCursor(Cursor cursor) {
        Addressbook item = new Addressbook();
        if (indexId != -1) {
            item.nativeId = cursor.getLong(indexId);
        }
        if (indexDisplayName != -1) {
            String name = cursor.getString(indexDisplayName);
            if (!StringUtil.isNullOrEmpty(name)) {
                item.splitToFirstAndLast(name);
            }
        }
        return item;
    }
}
