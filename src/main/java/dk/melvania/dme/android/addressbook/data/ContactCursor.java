/*
 * Turns each database row into an Addressbook contact. Column positions are looked up once in
 * beforeStartRead, then readCursor fills only the fields whose columns exist. It always decodes
 * the header blob when that column is present, but the details blob only when loadDetails was set.
 */
package dk.melvania.dme.android.addressbook.data;

import android.database.Cursor;

import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.android.data.DmeDbCursor;

public class ContactCursor extends DmeDbCursor<Addressbook> {

    /**
     * getColumnIndex returns -1 for a column the query did not select, so the matching contact
     * field keeps its default.
     */
    private final static int NONE = -1;
    private int indexId;
    private int indexHash;
    private int indexNativeId;
    private int indexHeader;
    private int indexDetails;

    private boolean isLoadDetails;

    public ContactCursor(Cursor cursor, boolean loadDetails) {
        super(cursor);
        isLoadDetails = loadDetails;
    }

    @Override
    protected void beforeStartRead(Cursor cursor) {
        indexId = cursor.getColumnIndex("_id");
        indexHash = cursor.getColumnIndex("hash");
        indexNativeId = cursor.getColumnIndex("nativeid");
        indexHeader = cursor.getColumnIndex("header");
        indexDetails = cursor.getColumnIndex("details");
    }

    @Override
    protected Addressbook readCursor(Cursor cursor) {
        Addressbook contact = new Addressbook();
        if (NONE != indexId) contact.rowId = cursor.getLong(indexId);
        if (NONE != indexHash) contact.hash = cursor.getString(indexHash);
        if (NONE != indexNativeId) contact.nativeId = cursor.getLong(indexNativeId);
        if (NONE != indexHeader) ContactSerializer.readHeader(contact, cursor.getBlob(indexHeader));
        // Details are decoded only on request, so a reader that needs only header fields skips
        // that blob.
        if (isLoadDetails && NONE != indexDetails) ContactSerializer.readDetails(contact, cursor.getBlob(indexDetails));
        return contact;
    }
}
