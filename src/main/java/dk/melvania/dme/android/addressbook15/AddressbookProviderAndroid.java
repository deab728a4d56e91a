/*
 * Stores and reads contacts through the legacy Android Contacts provider. A static block checks
 * which optional columns the device's People and email tables have and builds phoneFilter, which
 * filtered queries and deletes use to limit rows to the extra group when that column exists.
 * addInternal handles writes: it writes the People row, then inserts phone, email, postal address
 * and, when supported, organization rows from mapper lists. Reads load People rows through
 * AddressbookNativePeopleCursor, then fill each item's details through the wrapper classes. One
 * static update-in-progress flag is shared by all instances.
 */
package dk.melvania.dme.android.addressbook15;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import dk.melvania.dme.G;
import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.addressbook.AddressbookProvider;
import dk.melvania.dme.addressbook.AddressbookSearchData;
import dk.melvania.dme.android.data.DatabaseUtilAndroid;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.exceptions.DmeNotImplementedException;
import dk.melvania.dme.supportedfields.SupportedFieldAddressBook;
import dk.melvania.dme.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@SuppressWarnings("deprecation")
public class AddressbookProviderAndroid implements AddressbookProvider {

    /**
     * When the device has the extra group column, new contacts get this value and filtered queries
     * match on it.
     */
    private static final String COLUMN_EXTRA_GROUP = "extra_group";
    private static final String COLUMN_EXTRA_GROUP_VALUE = "2";
    static final String COLUMN_FIRSTNAME = "firstName";
    static final String COLUMN_LASTNAME = "lastName";

    // Filter queries using columns that may not be available on every device.
    private static boolean supportsColumnExtraGroup = false;
    /**
     * Either a selection on the extra group column or an always-true selection, so callers can
     * always pass it as a where clause.
     */
    private static String phoneFilter;
    private static final boolean supportFirstName;
    private static final boolean supportLastName;
    /**
     * Static, so every instance of the provider shares this update-in-progress flag.
     */
    private static boolean bUpdates = false;
    /**
     * True when the email contact methods table has a type column.
     */
    public static final boolean contactMethodsEmailHashTypeColumn;

    /**
     * Runs when the class is first used and queries the content resolver, so GApp.instance must
     * already be set. Each cursor is closed as soon as its column names are read.
     */
    static
    {
        Cursor c = GApp.instance.getContentResolver().query(Contacts.People.CONTENT_URI, null, null, null, null);
        HashSet<String> names = DatabaseUtilAndroid.getColumnNamesHash(c);
        if (c != null) {
            c.close();
        }
        if (names.contains(COLUMN_EXTRA_GROUP)) {
            phoneFilter = COLUMN_EXTRA_GROUP + "=" + COLUMN_EXTRA_GROUP_VALUE;
            supportsColumnExtraGroup = true;
        } else {
            phoneFilter = "1=1";
            supportsColumnExtraGroup = false;
        }

        supportFirstName = names.contains(COLUMN_FIRSTNAME);
        supportLastName = names.contains(COLUMN_LASTNAME);
        c = GApp.instance.getContentResolver().query(Uri.parse("content://contacts/contact_methods/email"), null, null, null, null);
        names = DatabaseUtilAndroid.getColumnNamesHash(c);
        if (c != null) {
            c.close();
        }
        contactMethodsEmailHashTypeColumn = names.contains("type");
    }

    /**
     * Organizations are written, deleted and loaded only when the server's supported fields allow
     * creating a company name.
     */
    private static boolean supportsOrganization() {
        SupportedFieldAddressBook.CreateUpdateDeleteList list = G.instance.getSupportedField().addressBook.create;
        return list.companyName;
    }

    @Override
    public void add(Addressbook item) {
        this.addInternal(item, true, false);
    }

    @Override
    public void add(List<Addressbook> items) {
        throw new DmeNotImplementedException(AddressbookProviderAndroid.class.getSimpleName() + ".add(items)");
    }

    private void addInternal(Addressbook item, boolean isNew, boolean clearNestedTables) {
        // A nativeId of 0 forces an insert even when isNew is false.
        boolean insert = isNew || item.nativeId == 0;
        ContentValues values = new ContentValues();
        Uri addressbookUri;
        values.clear();
        {
            // The People row gets the display name and notes, plus the first name, last name and
            // extra group columns only where the class's first use found them.
            String displayName = item.getFirstAndLastName(false);
            values.put(Contacts.People.NAME, displayName);
            if (supportFirstName) {
                values.put(COLUMN_FIRSTNAME, item.firstName);
            }
            if (supportLastName) {
                values.put(COLUMN_LASTNAME, item.lastName);
            }
            if (supportsColumnExtraGroup) {
                values.put(COLUMN_EXTRA_GROUP, COLUMN_EXTRA_GROUP_VALUE);
            }
            values.put(Contacts.People.NOTES, item.description);
        }

        if (insert) {
            ContentResolver resolver = GApp.instance.getContentResolver();
            Uri result = resolver.insert(Contacts.People.CONTENT_URI, values);
            // The new row id is parsed from the returned URI and stored on the item, so the child
            // inserts below and the caller use it.
            item.nativeId = ContentUris.parseId(result);
            Contacts.People.addToGroup(resolver, item.nativeId, "DME");

            // No need for deleting sub-elements when using insert
            clearNestedTables = false;
            addressbookUri = result;
        } else {
            addressbookUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, item.nativeId);
            GApp.instance.getContentResolver().update(addressbookUri, values, null, null);
        }

        Uri phones = Uri.withAppendedPath(addressbookUri, "phones");
        Uri contactMethods = Uri.withAppendedPath(addressbookUri, "contact_methods");
        Uri organizations = Uri.withAppendedPath(addressbookUri, "organizations");

        // On update, the existing phones, contact methods and organizations are deleted first, so
        // the inserts below replace them instead of adding to them.
        if (clearNestedTables == true) {
            DatabaseUtilAndroid.deleteChild(phones, item.nativeId);
            DatabaseUtilAndroid.deleteChild(contactMethods, item.nativeId);
            if (supportsOrganization()) {
                DatabaseUtilAndroid.deleteChild(organizations, item.nativeId);
            }
        }

        // Emails and postal addresses both go to the contact methods table; values is reused as
        // scratch space and cleared for each row.
        insertValues(AddressbookWrapperPhone.loadPhoneMapper(item), "type", "number", phones, values);
        insertValues(AddressbookWrapperEmails.mapItem(item), "type", "data", contactMethods, values);
        insertValues(AddressbookWrapperPostalAddress.mapItem(item), "type", "data", contactMethods, values);
        if (supportsOrganization()) {
            insertValues(AddressbookWrapperOrganizations.mapItem(item), organizations, values);
        }
    }

    /**
     * Takes type from the mapper and company and title from the mapper's Addressbook; empty values
     * are not skipped here.
     */
    private void insertValues(List<AddressbookNativeMapper> values, Uri uri, ContentValues contentValues) {
        for (AddressbookNativeMapper mapper : values) {
            contentValues.clear();

            Addressbook item = mapper.getAddressBook();

            contentValues.put(Contacts.Phones.TYPE, mapper.type);
            contentValues.put("company", item.companyName);
            contentValues.put("title", item.title);
            GApp.instance.getContentResolver().insert(uri, contentValues);
        }
    }

    /**
     * Writes one child row per mapper. Mappers with an empty value are skipped, kind is written
     * only when non-zero, and the extra column only when its name is non-empty. Clearing first
     * drops the People columns left in the shared ContentValues.
     */
    private static void insertValues(List<AddressbookNativeMapper> values, String columnName, String columnValue, Uri uri, ContentValues contentValues) {
        for (AddressbookNativeMapper mapper : values) {
            if (StringUtil.isNullOrEmpty(mapper.value)) {
                continue;
            }

            contentValues.clear();
            contentValues.put(columnName, mapper.type);
            if (mapper.kind != 0) {
                contentValues.put("kind", mapper.kind);
            }
            contentValues.put(columnValue, mapper.value);

            if (!StringUtil.isNullOrEmpty(mapper.columnNameAux)) {
                contentValues.put(mapper.columnNameAux, mapper.valueAux);
            }

            GApp.instance.getContentResolver().insert(uri, contentValues);
        }
    }

    /**
     * Loads the People rows at the given URI that pass phoneFilter, fills in each one's details,
     * and returns the first.
     */
    public Addressbook loadContactsDefault(Uri lastLoadedContactsUri) {
        ContentResolver resolver = GApp.instance.getContentResolver();
        Cursor cursor = resolver.query(lastLoadedContactsUri, null, phoneFilter, null, null);
        AddressbookNativePeopleCursor wrapper = new AddressbookNativePeopleCursor(cursor);
        List<Addressbook> list = wrapper.load();
        for (Addressbook item : list) {
            this.loadDetails(item);
        }
        return list.get(0);
    }

    @Override
    public void update(Addressbook item) {
        // An item counts as existing only when its nativeId is non-zero and a filtered load by
        // that id finds a row. For example, with nativeId 42 whose row was deleted on the device,
        // the load returns an empty list, so the id is reset to 0 and the item is inserted as new.
        boolean exists = item.nativeId != 0;
        if (exists) {
            AddressbookSearchData searchData = new AddressbookSearchData(item.nativeId);
            List<Addressbook> list = this.load(searchData);
            exists = !list.isEmpty();
        }

        if (exists) {
            this.addInternal(item, false, true);
        } else {
            // Insert as new
            item.nativeId = 0;
            this.addInternal(item, true, false);
        }
    }

    /**
     * Each wrapper queries its own child table under the contact's URI, so every loaded contact
     * costs several extra queries.
     */
    private void loadDetails(Addressbook item) {
        Uri uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, item.nativeId);

        AddressbookWrapperPhone.loadItems(item, uri);
        AddressbookWrapperEmails.loadItems(item, uri, item.nativeId);
        AddressbookWrapperPostalAddress.loadItems(item, uri);

        if (supportsOrganization()) {
            AddressbookWrapperOrganizations.loadItems(item, uri);
        }
    }

    @Override
    public void delete(String idRemote, boolean deleteSyncTables) {
        this.deleteInternal(idRemote);
    }

    @Override
    public void delete(Addressbook item, boolean deleteSyncTables) {
        this.deleteInternal(String.valueOf(item.nativeId));
    }

    /**
     * A null id does nothing, and a non-numeric one becomes 0. phoneFilter limits the delete to
     * rows in the extra group when that column exists.
     */
    private void deleteInternal(String idRemote) {
        if (idRemote != null) {
            Uri uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, StringUtil.getLong(idRemote, 0));
            GApp.instance.getContentResolver().delete(uri, phoneFilter, null);
        }
    }

    @Override
    public List<Addressbook> load() {
        AddressbookSearchData searchData = new AddressbookSearchData();
        return this.load(searchData);
    }

    @Override
    public List<Addressbook> load(AddressbookSearchData searchData) {
        // A rowId of 0 means all filtered contacts; any other value queries just that row.
        Uri uri = (searchData.rowId != 0) ? ContentUris.withAppendedId(Contacts.People.CONTENT_URI, searchData.rowId) : Contacts.People.CONTENT_URI;
        Cursor cursor = GApp.instance.getContentResolver().query(uri, null, phoneFilter, null, null);
        AddressbookNativePeopleCursor wrapper = new AddressbookNativePeopleCursor(cursor);
        List<Addressbook> list = wrapper.load();

        for (Addressbook addressBook : list) {
            this.loadDetails(addressBook);
        }

        return list;
    }

    @Override
    public List<Addressbook> loadSync(StringBuffer result, int interval, int currentSegment, int totalSegments) {
        throw new DmeNotImplementedException("AddressbookProviderAndroid.loadSync");
    }

    @Override
    public void clear() {

        // Deletes the filtered contacts one by one, then clears the sync table entries for the
        // addressbook parent type.
        Cursor cursor = GApp.instance.getContentResolver().query(Contacts.People.CONTENT_URI, new String[] { Contacts.People._ID }, phoneFilter, null, null);
        // Column 0 is _ID, the only column in the projection.
        List<String> ids = DatabaseUtilAndroid.loadItems(cursor, 0);
        for (String id : ids) {
            GApp.instance.getContentResolver().delete(Contacts.People.CONTENT_URI, "_id=?", new String[] { id });
        }

        G.instance.getSyncTableProvider().clearByParentType(DmeItem.TYPE_ADDRESSBOOK);
    }

    @Override
    public int getCount() {
        // The finally block closes the cursor after the count is read; a null cursor counts as 0.
        Cursor cursor = GApp.instance.getContentResolver().query(Contacts.People.CONTENT_URI, null, phoneFilter, null, null);
        if (cursor != null) {
            try {
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        } else {
            return 0;
        }
    }

    @Override
    public Uri getContactsUri() {
        return Contacts.People.CONTENT_URI;
    }

    @Override
    public Cursor getDeletedIds(ContentResolver resolver) {
        // Returned open; the caller must close it.
        return resolver.query(Contacts.People.DELETED_CONTENT_URI, null, null, null, null);
    }

    @Override
    public Cursor loadContacts() {
        // Unfiltered, and returned open for the caller to close.
        Cursor cursor = GApp.instance.getContentResolver().query(Contacts.People.CONTENT_URI, null, null, null, null);
        return cursor;
    }

    @Override
    public Addressbook loadById(long id) {
        // Selects by id without phoneFilter, so a contact outside the extra group is still found.
        Cursor cursor = GApp.instance.getContentResolver().query(Contacts.People.CONTENT_URI, null, "people._id=" + String.valueOf(id), null, null);
        AddressbookNativePeopleCursor wrapper = new AddressbookNativePeopleCursor(cursor);
        List<Addressbook> loaded = wrapper.load();

        for (Addressbook item : loaded) {
            this.loadDetails(item);
        }

        return loaded.get(0);
    }

    @Override
    public void updateSyncState(String idClient, int syncState) {
    }

    /**
     * Takes the person of the first phone row equal to number, then collects that person's
     * non-empty contact method data whose kind matches the selection. Returns null when no phone
     * matches, and an empty list when the person has no such rows.
     */
    @Override
    public List<String> getEmailAddr(String number) {
        List<String> list = new ArrayList<>();
        ContentResolver resolver = GApp.instance.getContentResolver();
        Cursor cursor = resolver.query(Contacts.Phones.CONTENT_URI, new String[] { "person" }, "number=?", new String[] { number }, null);
        if (cursor.moveToFirst()) {

            Cursor ccursor = resolver.query(Contacts.ContactMethods.CONTENT_URI, new String[] { "data" }, "kind=1 and person=?", new String[] { cursor.getString(cursor.getColumnIndex("person")) }, null);
            if (ccursor.moveToFirst()) {
                do {
                    String value = ccursor.getString(ccursor.getColumnIndex("data"));
                    if (!StringUtil.isNullOrEmpty(value))
                        list.add(value);
                } while (ccursor.moveToNext());
            }
            ccursor.close();
            cursor.close();
            return list;
        }
        cursor.close();
        return null;
    }

    @Override
    public List<String> getPhoneNumber(String email) {

        // Reverse lookup: the first email contact method equal to email gives the person, and that
        // person's phone numbers are collected, skipping empty ones. Returns null when no email
        // matches.
        List<String> result = new ArrayList<>();

        ContentResolver resolver = GApp.instance.getContentResolver();

        Cursor cursor = resolver.query(Contacts.ContactMethods.CONTENT_EMAIL_URI, new String[] { "person as person" }, "data=?", new String[] { email }, null);

        if (cursor.moveToFirst()) {
            Cursor ccursor;

            ccursor = resolver.query(Contacts.Phones.CONTENT_URI, new String[] { "number" }, "person=?", new String[] { cursor.getString(cursor.getColumnIndex("person")) }, null);

            if (ccursor.moveToFirst()) {
                do {
                    String value = ccursor.getString(ccursor.getColumnIndex("number"));
                    if (!value.equals(""))
                        result.add(value);
                } while (ccursor.moveToNext());
            }
            ccursor.close();
            cursor.close();
            return result;
        }
        cursor.close();
        return null;

    }

    @Override
    public void SetStatusUpdate(boolean updateinprogress)
    {
        bUpdates = updateinprogress;
        return;
    }

    @Override
    public boolean GetStatusUpdate()
    {
        return bUpdates;
    }
}
