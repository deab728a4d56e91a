package dk.melvania.dme.android.addressbook20;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import dk.melvania.dme.G;
import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.addressbook.AddressbookProvider;
import dk.melvania.dme.addressbook.AddressbookSearchData;
import dk.melvania.dme.android.accounts.DmeAuthenticator;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.exceptions.DmeNotImplementedException;
import dk.melvania.dme.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stores contacts in the device address book through ContactsContract (Android 2.0 and later).
 * Each contact is one raw contact of the DME account (created with the first), and nativeId holds
 * its raw contact id.
 * Only raw contacts of that account are read, changed or deleted.
 */
public class AddressbookProviderAndroid implements AddressbookProvider {

    public static final String ACCOUNT_TYPE = "dk.melvania.dme";
    public static final String ACCOUNT_NAME = "DME";

    private static final String ACCOUNT_SELECTION = RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.ACCOUNT_NAME + "=?";

    /**
     * Phone types and the contact fields they are written from and read into, pairwise. The fields
     * Android has no type for follow, as custom rows labelled with the field's server tag.
     */
    private static final int[] PHONE_TYPES = {
        Phone.TYPE_HOME, Phone.TYPE_MOBILE, Phone.TYPE_WORK, Phone.TYPE_FAX_WORK, Phone.TYPE_FAX_HOME,
        Phone.TYPE_PAGER, Phone.TYPE_OTHER, Phone.TYPE_CAR, Phone.TYPE_RADIO, Phone.TYPE_COMPANY_MAIN,
        Phone.TYPE_ASSISTANT, Phone.TYPE_WORK_MOBILE, Phone.TYPE_OTHER_FAX
    };
    private static final List<String> PHONE_LABELS = Arrays.asList("offphone", "mobile", "homemobile", "homephone2",
        "officephone2", "internetphone", "officeinternetphone", "homeinternetphone", "fax");

    private static boolean bUpdates = false;

    private static String[] phoneValues(Addressbook item) {
        return new String[] {
            item.homePhone, item.mobilePhone, item.officePhone, item.officeFax, item.homeFax,
            item.pager, item.phone, item.carPhone, item.radioPhone, item.companyPhone,
            item.assistantPhone, item.officeMobile, item.faxNo, item.offPhone, item.mobile, item.homeMobile,
            item.homePhone2, item.officePhone2, item.internetPhone, item.officeInternetPhone, item.homeInternetPhone, item.fax
        };
    }

    private static void setPhone(Addressbook item, int type, String label, String value) {
        switch (type) {
            case Phone.TYPE_HOME: item.homePhone = value; break;
            case Phone.TYPE_MOBILE: item.mobilePhone = value; break;
            case Phone.TYPE_WORK: item.officePhone = value; break;
            case Phone.TYPE_FAX_WORK: item.officeFax = value; break;
            case Phone.TYPE_FAX_HOME: item.homeFax = value; break;
            case Phone.TYPE_PAGER: item.pager = value; break;
            case Phone.TYPE_CAR: item.carPhone = value; break;
            case Phone.TYPE_RADIO: item.radioPhone = value; break;
            case Phone.TYPE_COMPANY_MAIN: item.companyPhone = value; break;
            case Phone.TYPE_ASSISTANT: item.assistantPhone = value; break;
            case Phone.TYPE_WORK_MOBILE: item.officeMobile = value; break;
            case Phone.TYPE_OTHER_FAX: item.faxNo = value; break;
            case Phone.TYPE_CUSTOM: if (PHONE_LABELS.contains(label)) { item.readServerResponse(label, value); break; }
            default: item.phone = value; break;
        }
    }

    /**
     * Resolves a contact lookup URI to the contact's id, or 0 when it does not resolve.
     */
    public static long queryForContactId(ContentResolver contentResolver, Uri lookupUri) {
        Uri contactUri = ContactsContract.Contacts.lookupContact(contentResolver, lookupUri);
        return contactUri == null ? 0 : ContentUris.parseId(contactUri);
    }

    /**
     * The id of the first raw contact of the given contact, or 0 when it has none.
     */
    public static long queryForRawContactId(ContentResolver contentResolver, long contactId) {
        Cursor cursor = contentResolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
                RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void add(Addressbook item) {
        DmeAuthenticator.getOrCreateAccount(GApp.instance);
        ContentResolver resolver = GApp.instance.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE);
        values.put(RawContacts.ACCOUNT_NAME, ACCOUNT_NAME);
        Uri result = resolver.insert(RawContacts.CONTENT_URI, values);
        if (result == null) {
            return;
        }
        item.nativeId = ContentUris.parseId(result);
        applyData(resolver, item);
    }

    @Override
    public void add(List<Addressbook> items) {
        throw new DmeNotImplementedException(AddressbookProviderAndroid.class.getSimpleName() + ".add(items)");
    }

    /**
     * A contact whose raw contact is gone (or never existed) is inserted as new. Otherwise its
     * data rows are replaced.
     */
    @Override
    public void update(Addressbook item) {
        if (item.nativeId == 0 || !exists(item.nativeId)) {
            item.nativeId = 0;
            add(item);
            return;
        }
        ContentResolver resolver = GApp.instance.getContentResolver();
        resolver.delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + "=?", new String[] { String.valueOf(item.nativeId) });
        applyData(resolver, item);
    }

    private boolean exists(long rawId) {
        Cursor cursor = GApp.instance.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
                RawContacts._ID + "=? AND " + RawContacts.DELETED + "=0", new String[] { String.valueOf(rawId) }, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Writes the data rows of the contact under its raw contact id in one batch. Empty fields get
     * no row.
     */
    private void applyData(ContentResolver resolver, Addressbook item) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        long rawId = item.nativeId;

        ops.add(dataRow(rawId, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.GIVEN_NAME, item.firstName)
                .withValue(StructuredName.FAMILY_NAME, item.lastName)
                .withValue(StructuredName.MIDDLE_NAME, item.middleName)
                .withValue(StructuredName.PREFIX, item.honorPrefix)
                .withValue(StructuredName.SUFFIX, item.honorSuffix)
                .withValue(StructuredName.PHONETIC_GIVEN_NAME, item.furiganaYomiFirstName)
                .withValue(StructuredName.PHONETIC_FAMILY_NAME, item.furiganaYomiLastName)
                .build());

        String[] phones = phoneValues(item);
        for (int i = 0; i < phones.length; i++) {
            if (StringUtil.isNullOrEmpty(phones[i])) continue;
            boolean typed = i < PHONE_TYPES.length;
            ops.add(dataRow(rawId, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phones[i]).withValue(Phone.TYPE, typed ? PHONE_TYPES[i] : Phone.TYPE_CUSTOM)
                    .withValue(Phone.LABEL, typed ? null : PHONE_LABELS.get(i - PHONE_TYPES.length)).build());
        }

        addEmail(ops, rawId, item.emailAddr, Email.TYPE_OTHER);
        addEmail(ops, rawId, item.officeEmail, Email.TYPE_WORK);
        addEmail(ops, rawId, item.homeEmail, Email.TYPE_HOME);

        addPostal(ops, rawId, StructuredPostal.TYPE_HOME, item.homeStreet, item.homeZip, item.homeCity, item.homeState, item.homeCountry, item.homePo);
        addPostal(ops, rawId, StructuredPostal.TYPE_WORK, item.offStreet, item.offZip, item.offCity, item.offState, item.offCountry, item.offPo);

        if (!StringUtil.isNullOrEmpty(item.companyName) || !StringUtil.isNullOrEmpty(item.title) || !StringUtil.isNullOrEmpty(item.department)) {
            ops.add(dataRow(rawId, Organization.CONTENT_ITEM_TYPE)
                    .withValue(Organization.COMPANY, item.companyName)
                    .withValue(Organization.TITLE, item.title)
                    .withValue(Organization.DEPARTMENT, item.department)
                    .withValue(Organization.PHONETIC_NAME, item.furiganaYomiCompanyName)
                    .withValue(Organization.TYPE, Organization.TYPE_WORK)
                    .build());
        }

        if (!StringUtil.isNullOrEmpty(item.description)) {
            ops.add(dataRow(rawId, Note.CONTENT_ITEM_TYPE).withValue(Note.NOTE, item.description).build());
        }

        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            throw new RuntimeException("Unable to write contact " + rawId + " to the device address book", e);
        }
    }

    private static ContentProviderOperation.Builder dataRow(long rawId, String mimeType) {
        return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValue(Data.RAW_CONTACT_ID, rawId).withValue(Data.MIMETYPE, mimeType);
    }

    private static void addEmail(List<ContentProviderOperation> ops, long rawId, String email, int type) {
        if (StringUtil.isNullOrEmpty(email)) return;
        ops.add(dataRow(rawId, Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email).withValue(Email.TYPE, type).build());
    }

    private static void addPostal(List<ContentProviderOperation> ops, long rawId, int type, String street, String zip, String city,
            String region, String country, String pobox) {
        if (StringUtil.isNullOrEmpty(street) && StringUtil.isNullOrEmpty(zip) && StringUtil.isNullOrEmpty(city)
                && StringUtil.isNullOrEmpty(region) && StringUtil.isNullOrEmpty(country) && StringUtil.isNullOrEmpty(pobox)) {
            return;
        }
        ops.add(dataRow(rawId, StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(StructuredPostal.TYPE, type)
                .withValue(StructuredPostal.STREET, street)
                .withValue(StructuredPostal.POSTCODE, zip)
                .withValue(StructuredPostal.CITY, city)
                .withValue(StructuredPostal.REGION, region)
                .withValue(StructuredPostal.COUNTRY, country)
                .withValue(StructuredPostal.POBOX, pobox)
                .build());
    }

    /**
     * Reads the data rows of the contact's raw contact into its fields.
     */
    private void loadDetails(Addressbook item) {
        Cursor cursor = GApp.instance.getContentResolver().query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=?",
                new String[] { String.valueOf(item.nativeId) }, null);
        if (cursor == null) {
            return;
        }
        try {
            int indexMime = cursor.getColumnIndex(Data.MIMETYPE);
            while (cursor.moveToNext()) {
                String mime = cursor.getString(indexMime);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                    item.firstName = text(cursor, StructuredName.GIVEN_NAME);
                    item.lastName = text(cursor, StructuredName.FAMILY_NAME);
                    item.middleName = text(cursor, StructuredName.MIDDLE_NAME);
                    item.honorPrefix = text(cursor, StructuredName.PREFIX);
                    item.honorSuffix = text(cursor, StructuredName.SUFFIX);
                    item.furiganaYomiFirstName = text(cursor, StructuredName.PHONETIC_GIVEN_NAME);
                    item.furiganaYomiLastName = text(cursor, StructuredName.PHONETIC_FAMILY_NAME);
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                    setPhone(item, cursor.getInt(cursor.getColumnIndex(Phone.TYPE)), text(cursor, Phone.LABEL), text(cursor, Phone.NUMBER));
                } else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
                    int type = cursor.getInt(cursor.getColumnIndex(Email.TYPE));
                    String email = text(cursor, Email.ADDRESS);
                    if (type == Email.TYPE_WORK) item.officeEmail = email;
                    else if (type == Email.TYPE_HOME) item.homeEmail = email;
                    else item.emailAddr = email;
                } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
                    if (cursor.getInt(cursor.getColumnIndex(StructuredPostal.TYPE)) == StructuredPostal.TYPE_WORK) {
                        item.offStreet = text(cursor, StructuredPostal.STREET);
                        item.offZip = text(cursor, StructuredPostal.POSTCODE);
                        item.offCity = text(cursor, StructuredPostal.CITY);
                        item.offState = text(cursor, StructuredPostal.REGION);
                        item.offCountry = text(cursor, StructuredPostal.COUNTRY);
                        item.offPo = text(cursor, StructuredPostal.POBOX);
                    } else {
                        item.homeStreet = text(cursor, StructuredPostal.STREET);
                        item.homeZip = text(cursor, StructuredPostal.POSTCODE);
                        item.homeCity = text(cursor, StructuredPostal.CITY);
                        item.homeState = text(cursor, StructuredPostal.REGION);
                        item.homeCountry = text(cursor, StructuredPostal.COUNTRY);
                        item.homePo = text(cursor, StructuredPostal.POBOX);
                    }
                } else if (Organization.CONTENT_ITEM_TYPE.equals(mime)) {
                    item.companyName = text(cursor, Organization.COMPANY);
                    item.title = text(cursor, Organization.TITLE);
                    item.department = text(cursor, Organization.DEPARTMENT);
                    item.furiganaYomiCompanyName = text(cursor, Organization.PHONETIC_NAME);
                } else if (Note.CONTENT_ITEM_TYPE.equals(mime)) {
                    item.description = text(cursor, Note.NOTE);
                }
            }
        } finally {
            cursor.close();
        }
    }

    private static String text(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index == -1 ? "" : StringUtil.nullToEmpty(cursor.getString(index));
    }

    @Override
    public void delete(String idRemote, boolean deleteSyncTables) {
        deleteInternal(StringUtil.getLong(idRemote, 0));
    }

    @Override
    public void delete(Addressbook item, boolean deleteSyncTables) {
        deleteInternal(item.nativeId);
    }

    private void deleteInternal(long rawId) {
        if (rawId == 0) {
            return;
        }
        GApp.instance.getContentResolver().delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId),
                ACCOUNT_SELECTION, new String[] { ACCOUNT_TYPE, ACCOUNT_NAME });
    }

    @Override
    public List<Addressbook> load() {
        return load(new AddressbookSearchData());
    }

    /**
     * A rowId of 0 loads every contact of the DME account; otherwise the raw contact with that id.
     */
    @Override
    public List<Addressbook> load(AddressbookSearchData searchData) {
        String selection = ACCOUNT_SELECTION + " AND " + RawContacts.DELETED + "=0";
        String[] args = new String[] { ACCOUNT_TYPE, ACCOUNT_NAME };
        if (searchData.rowId != 0) {
            selection += " AND " + RawContacts._ID + "=?";
            args = new String[] { ACCOUNT_TYPE, ACCOUNT_NAME, String.valueOf(searchData.rowId) };
        }
        Cursor cursor = GApp.instance.getContentResolver().query(RawContacts.CONTENT_URI, null, selection, args, null);
        List<Addressbook> list = new AddressbookNativePeopleCursor(cursor).load();
        for (Addressbook item : list) {
            loadDetails(item);
        }
        return list;
    }

    @Override
    public Addressbook loadById(long rowId) {
        List<Addressbook> list = load(new AddressbookSearchData(rowId));
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public List<Addressbook> loadSync(StringBuffer result, int interval, int currentSegment, int totalSegments) {
        throw new DmeNotImplementedException("AddressbookProviderAndroid.loadSync");
    }

    /**
     * The device address book keeps no sync state of its own.
     */
    @Override
    public void updateSyncState(String idClient, int syncState) {
        throw new DmeNotImplementedException("AddressbookProviderAndroid.updateSyncState");
    }

    /**
     * Deletes every contact of the DME account, then clears the sync table entries of contacts.
     */
    @Override
    public void clear() {
        GApp.instance.getContentResolver().delete(RawContacts.CONTENT_URI, ACCOUNT_SELECTION, new String[] { ACCOUNT_TYPE, ACCOUNT_NAME });
        G.instance.getSyncTableProvider().clearByParentType(DmeItem.TYPE_ADDRESSBOOK);
    }

    @Override
    public int getCount() {
        Cursor cursor = loadContacts();
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Override
    public Uri getContactsUri() {
        return RawContacts.CONTENT_URI;
    }

    /**
     * The raw contacts of the DME account that the user deleted in the device address book. The
     * cursor holds their RawContacts._ID; the caller closes it.
     */
    @Override
    public Cursor getDeletedIds(ContentResolver resolver) {
        return resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
                ACCOUNT_SELECTION + " AND " + RawContacts.DELETED + "=1", new String[] { ACCOUNT_TYPE, ACCOUNT_NAME }, null);
    }

    @Override
    public Cursor loadContacts() {
        return GApp.instance.getContentResolver().query(RawContacts.CONTENT_URI, null,
                ACCOUNT_SELECTION + " AND " + RawContacts.DELETED + "=0", new String[] { ACCOUNT_TYPE, ACCOUNT_NAME }, null);
    }

    /**
     * Email addresses of the first contact that has this phone number, or null when none has it.
     */
    @Override
    public List<String> getEmailAddr(String number) {
        return loadValuesOfFirstContact(Phone.CONTENT_URI, Phone.CONTACT_ID, Phone.NUMBER, number,
                Email.CONTENT_URI, Email.ADDRESS, Email.CONTACT_ID);
    }

    /**
     * Phone numbers of the first contact that has this email address, or null when none has it.
     */
    @Override
    public List<String> getPhoneNumber(String email) {
        return loadValuesOfFirstContact(Email.CONTENT_URI, Email.CONTACT_ID, Email.ADDRESS, email,
                Phone.CONTENT_URI, Phone.NUMBER, Phone.CONTACT_ID);
    }

    /**
     * The values in column of uri for the first contact whose keyColumn in keyUri equals key, or
     * null when no contact has it.
     */
    private static List<String> loadValuesOfFirstContact(Uri keyUri, String keyContactColumn, String keyColumn, String key,
            Uri uri, String column, String contactColumn) {
        ContentResolver resolver = GApp.instance.getContentResolver();
        Cursor cursor = resolver.query(keyUri, new String[] { keyContactColumn }, keyColumn + "=?", new String[] { key }, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return loadValues(resolver, uri, column, contactColumn, cursor.getString(0));
        } finally {
            cursor.close();
        }
    }

    private static List<String> loadValues(ContentResolver resolver, Uri uri, String column, String contactColumn, String contactId) {
        List<String> result = new ArrayList<String>();
        Cursor cursor = resolver.query(uri, new String[] { column }, contactColumn + "=?", new String[] { contactId }, null);
        if (cursor == null) {
            return result;
        }
        try {
            while (cursor.moveToNext()) {
                String value = cursor.getString(0);
                if (!StringUtil.isNullOrEmpty(value)) result.add(value);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    @Override
    public void SetStatusUpdate(boolean updateinprogress) {
        // The flag is static, so it is shared by every instance.
        bUpdates = updateinprogress;
    }

    @Override
    public boolean GetStatusUpdate() {
        return bUpdates;
    }
}
