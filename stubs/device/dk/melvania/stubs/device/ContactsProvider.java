/*
 * Stand-in for the phone's contacts provider (ContactsContract, authority "com.android.contacts"),
 * which Robolectric lacks: raw contacts with their accounts and data rows, kept in an in-memory
 * SQLite database. Each raw contact is a contact of its own (contact id = raw contact id, lookup
 * key "lookup<id>"). As on the phone, a delete by an app that is not the account's sync adapter
 * only marks the raw contact deleted, and the phones and emails views list the data rows of the
 * raw contacts not deleted, with their contact id. A change is notified on the URI it was made on.
 */
package dk.melvania.stubs.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public class ContactsProvider extends ContentProvider {
	private static final int RAW_CONTACTS = 1;
	private static final int RAW_CONTACT = 2;
	private static final int DATA = 3;
	private static final int PHONES = 4;
	private static final int EMAILS = 5;
	private static final int CONTACT = 6;
	private static final int LOOKUP = 7;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACT);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*/#", LOOKUP);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type TEXT,"
				+ " account_name TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT");
		for (int i = 1; i <= 15; i++) {
			data.append(", data").append(i).append(" TEXT");
		}
		db.execSQL(data.append(")").toString());
		db.execSQL("CREATE VIEW data_view AS SELECT data.*, raw_contacts.contact_id AS contact_id FROM data"
				+ " JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id WHERE raw_contacts.deleted = 0");
		db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, 'lookup' || contact_id AS lookup FROM raw_contacts WHERE deleted = 0");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		switch (MATCHER.match(uri)) {
			case RAW_CONTACT:
				builder.appendWhere("_id = " + ContentUris.parseId(uri));
			case RAW_CONTACTS:
				builder.setTables("raw_contacts");
				break;
			case DATA:
				builder.setTables("data");
				break;
			case PHONES:
				builder.setTables("data_view");
				builder.appendWhere("mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
				break;
			case EMAILS:
				builder.setTables("data_view");
				builder.appendWhere("mimetype = '" + Email.CONTENT_ITEM_TYPE + "'");
				break;
			case CONTACT:
			case LOOKUP:
				builder.setTables("contacts");
				builder.appendWhere("_id = " + ContentUris.parseId(uri));
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id;
		switch (MATCHER.match(uri)) {
			case RAW_CONTACTS:
				id = db.insert("raw_contacts", null, values);
				ContentValues contact = new ContentValues();
				contact.put(ContactsContract.RawContacts.CONTACT_ID, id);
				db.update("raw_contacts", contact, "_id = " + id, null);
				break;
			case DATA:
				id = db.insert("data", null, values);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		switch (MATCHER.match(uri)) {
			case RAW_CONTACT:
				selection = "_id = " + ContentUris.parseId(uri) + (selection == null ? "" : " AND (" + selection + ")");
			case RAW_CONTACTS:
				if (uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false)) {
					count = db.delete("raw_contacts", selection, selectionArgs);
				} else {
					ContentValues deleted = new ContentValues();
					deleted.put(ContactsContract.RawContacts.DELETED, 1);
					count = db.update("raw_contacts", deleted, selection, selectionArgs);
				}
				break;
			case DATA:
				count = db.delete("data", selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No update of " + uri);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
