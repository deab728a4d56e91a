/*
 * Stores address book contacts in one SQLite table, each row holding a hash, a native id, and the
 * contact's header and details serialized as blobs. The table is exposed both as an Android
 * content provider and through the AddressbookProvider interface. The ContentProvider methods
 * route URIs through uriMatcher to whole-table, single-row or distinct access, and each write
 * notifies observers. The AddressbookProvider methods go through the application's ContentResolver
 * with DmeContact.SecureContact.CONTENT_URI, with ContactSerializer converting between Addressbook
 * objects and the blob columns. Deletes also remove the matching sync table entries.
 */
package dk.melvania.dme.android.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import dk.melvania.dme.G;
import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.addressbook.AddressbookProvider;
import dk.melvania.dme.addressbook.AddressbookSearchData;
import dk.melvania.dme.android.addressbook.data.ContactSerializer;
import dk.melvania.dme.android.addressbook.data.ContactCursor;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.provider.table.DmeContact;
import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.exceptions.DmeNotImplementedException;

import java.util.List;

/**
 * Data Provider for DME Contact data.
 */
public class SecureContactsProvider extends ContentProvider implements AddressbookProvider {

    public static final String TAG = SecureContactsProvider.class.getSimpleName();

    /**
     * Path segment that selects CONTACTS_CATEGORIES, which makes query return distinct rows.
     */
    public static final String DISTINCT = "distinct";

    public static final String AUTHORITY = "dk.melvania.dme.android.provider.SecureContactsProvider";

    private static final String DATABASE_NAME = "secure_contacts.db";
    private static final String DATABASE_TABLE_NAME = "securecontacts_v2";

    /**
     * Match codes from uriMatcher, which uses the table name as the path: authority plus
     * securecontacts_v2 is CONTACTS, securecontacts_v2/42 is CONTACTS_ID and
     * securecontacts_v2/distinct is CONTACTS_CATEGORIES.
     */
    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int CONTACTS_CATEGORIES = 3;
    private static final UriMatcher uriMatcher;

    /**
     * Static, so shared by every instance; it is set and read only through SetStatusUpdate and
     * GetStatusUpdate.
     */
    private static boolean bUpdates = false;

    private DatabaseHelper mDbHelper; // Database helper
    private SQLiteDatabase dmeContactsDB; // SQLite database

    /***
     * Database Helper Class
     * 
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * The app's versionCode serves as the database version, so a higher version code makes
         * SQLiteOpenHelper call onUpgrade with the old and new codes; a failed package lookup
         * throws NameNotFoundException.
         */
        DatabaseHelper(Context context) throws PackageManager.NameNotFoundException {
            super(context, DATABASE_NAME, null, GApp.instance.getPackageManager().getPackageInfo(GApp.instance.getPackageName(),
                    0).versionCode);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + DATABASE_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "nativeid INTEGER, "
                    + "hash TEXT, header"
                    + " BLOB, details BLOB);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading contact database from version " + oldVersion + " to " + newVersion);

            // The table is created here only when the old version code is below 3610, with the
            // same columns as onCreate; upgrades from 3610 or higher leave the schema as it is.
            if (oldVersion < 3610) {
                db.execSQL("CREATE TABLE " + DATABASE_TABLE_NAME + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "nativeid INTEGER, "
                        + "hash TEXT, "
                        + "header BLOB, "
                        + "details BLOB);");

            }
        }
    }

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, DATABASE_TABLE_NAME, CONTACTS);
        // # matches only a numeric segment, so the distinct path is never taken for a row id.
        uriMatcher.addURI(AUTHORITY, DATABASE_TABLE_NAME + "/#", CONTACTS_ID);
        uriMatcher.addURI(AUTHORITY, DATABASE_TABLE_NAME + "/" + DISTINCT, CONTACTS_CATEGORIES);
    }

    /**
     * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String,
     *      java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {

        int count = 0;

        switch (uriMatcher.match(uri)) {
            case CONTACTS:
                count = dmeContactsDB.delete(DATABASE_TABLE_NAME, where, selectionArgs);
                break;

            case CONTACTS_ID:
                // Segment 0 is the table name and segment 1 the id. A caller's where clause is
                // ANDed with the id match, so securecontacts_v2/7 with where "hash=?" deletes row
                // 7 only if its hash matches.
                String contactId = uri.getPathSegments().get(1);
                count = dmeContactsDB.delete(
                        DATABASE_TABLE_NAME,
                        "_id"
                                + " = "
                                + contactId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where
                                        + ')'
                                        : ""), selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are notified with the request URI even when count is zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri) {
        // The distinct path has no MIME type here and falls through to the exception.
        switch (uriMatcher.match(uri)) {
            case CONTACTS:
                return "vnd.android.cursor.dir/vnd.dmemail." + DATABASE_TABLE_NAME;
            case CONTACTS_ID:
                return "vnd.android.cursor.item/vnd.dmemail." + DATABASE_TABLE_NAME;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insert does not route on the URI and always writes to this one table.
        // SQLiteDatabase.insert returns -1 on failure, which the 0 < rowID test turns into an
        // SQLException. The returned URI is built from CONTENT_URI, not from the request URI.
        long rowID = dmeContactsDB.insert(DATABASE_TABLE_NAME, "", values);

        // If record is added successfully
        if (0 < rowID) {
            Uri res = ContentUris.withAppendedId(DmeContact.SecureContact.CONTENT_URI, rowID);
            getContext().getContentResolver().notifyChange(res, null);
            return res;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {

        // If opening for writing throws SQLiteException, the database is opened read-only instead.
        // If the package lookup fails, the helper and database stay null and onCreate returns
        // false.
        try {
            mDbHelper = new DatabaseHelper(getContext());
            dmeContactsDB = mDbHelper.getWritableDatabase();

        } catch (SQLiteException sle) {
            dmeContactsDB = mDbHelper.getReadableDatabase();
        } catch (PackageManager.NameNotFoundException e) {
            // Package name fetching exception
        }

        return (dmeContactsDB == null) ? false : true;
    }

    /**
     * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[],
     *      java.lang.String, java.lang.String[], java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] selectionArgs,
            String orderBy) {
        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        sqlBuilder.setTables(DATABASE_TABLE_NAME);

        // For CONTACTS_ID the path id becomes a where condition that SQLiteQueryBuilder combines
        // with the caller's where. Any other URI, matched or not, queries the whole table.
        if (uriMatcher.match(uri) == CONTACTS_ID) {
            // If URI is for single contact record.
            sqlBuilder.appendWhere("_id" + " = "
                    + uri.getPathSegments().get(1));

        } else if (uriMatcher.match(uri) == CONTACTS_CATEGORIES) {
        	sqlBuilder.setDistinct(true);
        }

        Cursor cursor = sqlBuilder.query(dmeContactsDB, projection, where, selectionArgs, null,
                null, orderBy);

        // Register to watch if changes are made to the specified content
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues,
     *      java.lang.String, java.lang.String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        int count = 0;
        // Routes like delete: the whole table for CONTACTS, the path id ANDed with any where
        // clause for CONTACTS_ID, and IllegalArgumentException for anything else.
        switch (uriMatcher.match(uri)) {
            case CONTACTS:
                count = dmeContactsDB.update(DATABASE_TABLE_NAME, values, where, selectionArgs);
                break;

            case CONTACTS_ID:
                String contactId = uri.getPathSegments().get(1);
                count = dmeContactsDB.update(
                        DATABASE_TABLE_NAME,
                        values,
                        "_id"
                                + " = "
                                + contactId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where
                                        + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Add a new address book entry, stores data as blobs.
     */
    public void add(Addressbook addressbook) {
        ContentValues values = bindToContentValues(addressbook);
        // The id parsed from the URI that insert returns becomes rowId, which update and
        // deleteInternal later use to address the row.
        addressbook.rowId = ContentUris.parseId(GApp.instance.getContentResolver().insert(
                DmeContact.SecureContact.CONTENT_URI, values));
    }

    /**
     * Batch insert is not implemented.
     */
    public void add(List<Addressbook> addressbook) {
        throw new DmeNotImplementedException(SecureContactsProvider.class.getSimpleName()
                + ".add(items)");
    }

    /**
     * Update existing entry in database.
     */
    public void update(Addressbook addressbook) {

        ContentResolver contentResolver = GApp.instance.getContentResolver();

        // Backfill native id
        if (addressbook.nativeId == 0) {
            // When nativeId is 0 it is read back from the stored row before writing, so an update
            // built without a native id keeps the one already saved; if no row matches, it stays
            // 0.
            Cursor nativecursor = contentResolver.query(DmeContact.SecureContact.CONTENT_URI,
                    new String[] {
                        "nativeid"
                    },
                    "_id" + "=" + addressbook.rowId, null, null);
            if (nativecursor.moveToFirst()) {
                addressbook.nativeId = nativecursor.getLong(nativecursor
                        .getColumnIndex("nativeid"));
            }
            nativecursor.close();
        }

        ContentValues values = bindToContentValues(addressbook);
        contentResolver.update(ContentUris.withAppendedId(DmeContact.SecureContact.CONTENT_URI,
                addressbook.rowId), values, null, null);
    }

    /**
     * Delete all entries.
     */
    @Override
    public void clear() {
        GApp.instance.getContentResolver().delete(DmeContact.SecureContact.CONTENT_URI, null, null);
        // After the rows are removed, the sync table entries of addressbook type are cleared as
        // well.
        G.instance.getSyncTableProvider().clearByParentType(DmeItem.TYPE_ADDRESSBOOK);
    }

    /** Delete entries with given dmeid. */
    @Override
    public void delete(String dmeId, boolean simulateSync) {
        // simulateSync is not used; a null lookup result is ignored by deleteInternal.
        DmeItem existing = G.instance.getSyncTableProvider().loadByDmeId(dmeId);
        deleteInternal(existing);
    }

    /** Delete the given entry. */
    @Override
    public void delete(Addressbook addressbook, boolean simulateSync) {
        deleteInternal(addressbook);
    }

    /**
     * Delete entry.
     */
    private void deleteInternal(DmeItem existing) {
        if (existing == null) {
            return;
        }

        // An item whose rowId is 0 is skipped entirely, including its sync table entry; otherwise
        // the row is deleted first and then the sync entry by dme id.
        if (existing.rowId != 0L) {
            GApp.instance.getContentResolver().delete(DmeContact.SecureContact.CONTENT_URI,
                    "_id" + "=" + existing.rowId, null);
            G.instance.getSyncTableProvider().delete(existing.getDmeId());
        }
    }

    /**
     * Not implemented for this provider.
     */
    @Override
    public List<Addressbook> loadSync(StringBuffer osVersionString, int nuberofThreads,
            int currentThread, int lastSyncDate) {
        throw new DmeNotImplementedException("AddressbookProviderAndroid.loadSync");
    }

    /**
     * Return count of contacts.
     */
    @Override
    public int getCount() {
        Cursor c = GApp.instance.getContentResolver().query(
                DmeContact.SecureContact.CONTENT_URI, null, null, null, null);
        try {
            // A null cursor counts as zero contacts; finally closes the cursor even if getCount
            // throws.
            return c != null ? c.getCount() : 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Get contacts from this provider, all of them or the one with the given row id.
     * 
     * @param data the search data
     * @return contacts list.
     */
    @Override
    public List<Addressbook> load(AddressbookSearchData data) {
        // Get all contact and load each details reference

        Uri personUri = null;
        // A nonzero rowId narrows the query to that one row through the CONTACTS_ID path; 0
        // queries every contact.
        if (data.rowId != 0) {
            personUri = ContentUris.withAppendedId(DmeContact.SecureContact.CONTENT_URI,
                    data.rowId);
        } else {
            personUri = DmeContact.SecureContact.CONTENT_URI;
        }
        Cursor peoplecur = GApp.instance.getContentResolver().query(personUri, null, null, null,
                null);

        ContactCursor cur = new ContactCursor(peoplecur, true);
        List<Addressbook> result = cur.load();

        // Load details
        for (Addressbook item : result) {
            loadDetails(item);
        }

        return result;
    }

    private void loadDetails(Addressbook ab) {

        Uri personUri = ContentUris.withAppendedId(DmeContact.SecureContact.CONTENT_URI, ab.rowId);
        Cursor peopleCur = GApp.instance.getContentResolver().query(personUri, null, null, null,
                null);

        if (peopleCur.moveToFirst()) {
            do {
                @SuppressWarnings("unused")
				Addressbook tempItem = bindToAddressbook(peopleCur);
            } while (peopleCur.moveToNext());
        }
        peopleCur.close();
    }

    /**
     * Overloaded method, calls the original load method with empty search data.
     */
    @Override
    public List<Addressbook> load() {
        return load(new AddressbookSearchData());
    }

    /**
     * The cursor must include the _id, hash, nativeid, header and details columns.
     */
    public Addressbook bindToAddressbook(Cursor c) {
        // Reads the cursor's current row, so the caller must have moved it to a valid position
        // first.
        Addressbook ab = new Addressbook();
        ab.rowId = c.getLong(c.getColumnIndex("_id"));

        ab.hash = c.getString(c.getColumnIndex("hash"));
        ab.nativeId = c.getLong(c.getColumnIndex("nativeid"));
        ContactSerializer.readHeader(ab,
                c.getBlob(c.getColumnIndex("header")));
        ContactSerializer.readDetails(ab,
                c.getBlob(c.getColumnIndex("details")));
        return ab;
    }

    /**
     * _id is not written, so the database assigns it on insert and update keeps the row's existing
     * id; the other four columns match what bindToAddressbook reads.
     */
    private ContentValues bindToContentValues(Addressbook addressbook) {

        ContentValues values = new ContentValues();

        values.put("hash", addressbook.hash);
        values.put("nativeid", addressbook.nativeId);
        values.put("header", ContactSerializer.writeHeader(addressbook));
        values.put("details", ContactSerializer.writeDetails(addressbook));

        return values;
    }

    public Uri getContactsUri() {
        return DmeContact.SecureContact.CONTENT_URI;
    }

    @Override
    public Cursor getDeletedIds(ContentResolver contentResolver) {
        // Returns an open cursor with only the _id column of every stored contact; the caller must
        // close it.
        Cursor c = contentResolver.query(DmeContact.SecureContact.CONTENT_URI,
                new String[] {
                    "_id"
                }, null, null, null);
        return c;
    }

    @Override
    public void updateSyncState(String dmeId, int state) {
    	
    }    
    
    @Override
    public Addressbook loadById(long rowid) {
        // The row id is passed as a bound argument; the cursor is closed on both paths, and null
        // is returned when no row matches.
        Cursor c = GApp.instance.getContentResolver().query(DmeContact.SecureContact.CONTENT_URI,
                null, "_id" + "=?", new String[] {
                    String.valueOf(rowid)
                }, null);
        if (c.moveToFirst()) {
            Addressbook tmpItem = bindToAddressbook(c);
            c.close();
            return tmpItem;
        }
        c.close();
        return null;
    }

    @Override
    public Cursor loadContacts() {
        // Returns every stored contact as an open cursor that the caller must close.
        Cursor c = GApp.instance.getContentResolver().query(DmeContact.SecureContact.CONTENT_URI,
                null, null, null, null);
        return c;
    }

    public SQLiteDatabase getDb() {

        // Opens the database lazily when it is not yet open, using the application context. If
        // opening throws, the exception is caught and whatever dmeContactsDB then holds, possibly
        // null, is returned.
        if (dmeContactsDB == null) {
            try {
                mDbHelper = new DatabaseHelper(GApp.instance.getApplicationContext());
                dmeContactsDB = mDbHelper.getWritableDatabase();
            } catch (Exception e) {
            }
        }

        return dmeContactsDB;

    }

    @Override
    public List<String> getPhoneNumber(String name) {
        return null;
    }

    @Override
    public void SetStatusUpdate(boolean bFlag) {
        bUpdates = bFlag;
    }

    @Override
    public boolean GetStatusUpdate() {
        return bUpdates;
    }

    @Override
    public List<String> getEmailAddr(String name) {
        return null;
    }

}
