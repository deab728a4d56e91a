package dk.melvania.dme.addressbook.impl;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.inject.Inject;

import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.addressbook.AddressbookProvider;
import dk.melvania.dme.addressbook.AddressbookRouter;
import dk.melvania.dme.addressbook.DmeAddressbook;
import dk.melvania.dme.addressbook.InvalidContactsModeException;
import dk.melvania.dme.addressbook.NativeAddressbook;
import dk.melvania.dme.android.addressbook.data.AddressbookFieldType;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes contacts by view mode. The secure store always holds every contact: its row id is the
 * contact's id for the screens and the sync. In OPEN and MIXED mode a copy also goes to the
 * device address book, and its id is kept in the contact's nativeId; in SECURE mode the device
 * copy is removed.
 */
public class AddressbookRouterImpl implements AddressbookRouter {

	private final AddressbookProvider secureProvider;
	private final AddressbookProvider nativeProvider;

	@Inject
	public AddressbookRouterImpl(@DmeAddressbook AddressbookProvider secureProvider, @NativeAddressbook AddressbookProvider nativeProvider) {
		this.secureProvider = secureProvider;
		this.nativeProvider = nativeProvider;
	}

	private static void checkMode(int contactsViewMode) {
		if (contactsViewMode != OPEN && contactsViewMode != MIXED && contactsViewMode != SECURE) {
			throw new InvalidContactsModeException();
		}
	}

	@Override
	public int insert(int contactsViewMode, List<Addressbook> contacts) throws InvalidContactsModeException {
		checkMode(contactsViewMode);
		int count = 0;
		for (Addressbook contact : contacts) {
			count += insert(contactsViewMode, contact);
		}
		return count;
	}

	@Override
	public int insert(int contactsViewMode, Addressbook contact) throws InvalidContactsModeException {
		checkMode(contactsViewMode);
		if (contactsViewMode != SECURE) {
			// Sets contact.nativeId, which the secure row then stores.
			nativeProvider.add(contact);
		} else {
			contact.nativeId = 0;
		}
		secureProvider.add(contact);
		return 1;
	}

	@Override
	public int update(int contactsViewMode, List<Addressbook> contacts) throws InvalidContactsModeException {
		checkMode(contactsViewMode);
		int count = 0;
		for (Addressbook contact : contacts) {
			count += update(contactsViewMode, contact);
		}
		return count;
	}

	/**
	 * A contact without a secure row (rowId 0) is inserted.
	 */
	@Override
	public int update(int contactsViewMode, Addressbook contact) throws InvalidContactsModeException {
		checkMode(contactsViewMode);
		if (contact.rowId == 0) {
			return insert(contactsViewMode, contact);
		}
		if (contact.nativeId == 0) {
			Addressbook stored = secureProvider.loadById(contact.rowId);
			if (stored != null) {
				contact.nativeId = stored.nativeId;
			}
		}
		if (contactsViewMode != SECURE) {
			// Inserts the device copy when it is missing, which sets a new nativeId.
			nativeProvider.update(contact);
		} else if (contact.nativeId != 0) {
			nativeProvider.delete(contact, false);
			contact.nativeId = 0;
		}
		secureProvider.update(contact);
		return 1;
	}

	/**
	 * Removes the secure row and its device copy. The sync table entry stays, so the next sync
	 * sends the delete to the server.
	 */
	@Override
	public int delete(long rowId) {
		Addressbook stored = secureProvider.loadById(rowId);
		if (stored != null && stored.nativeId != 0) {
			nativeProvider.delete(stored, false);
		}
		return GApp.instance.getContentResolver().delete(ContentUris.withAppendedId(secureProvider.getContactsUri(), rowId), null, null);
	}

	@Override
	public int delete(List<Long> ids) {
		int count = 0;
		for (Long id : ids) {
			count += delete(id);
		}
		return count;
	}

	/**
	 * Removes every contact of both stores, and with them the contacts' sync table entries.
	 */
	@Override
	public int wipeContacts() {
		int count = secureProvider.getCount();
		nativeProvider.clear();
		secureProvider.clear();
		return count;
	}

	/**
	 * The cursor holds the ids (RawContacts._ID) of device contacts the user deleted; their secure
	 * rows are removed.
	 */
	@Override
	public int purgeContacts(Cursor deletedFromServer) {
		int count = 0;
		if (deletedFromServer == null || !deletedFromServer.moveToFirst()) {
			return count;
		}
		int index = deletedFromServer.getColumnIndex(ContactsContract.RawContacts._ID);
		do {
			String nativeId = deletedFromServer.getString(index);
			count += GApp.instance.getContentResolver().delete(secureProvider.getContactsUri(), "nativeid=?", new String[] { nativeId });
		} while (deletedFromServer.moveToNext());
		return count;
	}

	@Override
	public Cursor getDeletedIds(ContentResolver cr) {
		return nativeProvider.getDeletedIds(cr);
	}

	@Override
	public Uri getAddressbookUri() {
		return nativeProvider.getContactsUri();
	}

	/**
	 * Brings the device address book in line with the mode: SECURE removes the device copies,
	 * OPEN and MIXED write a copy of every secure contact. Returns the number of contacts changed.
	 */
	@Override
	public int exportToNative(int securityMode) {
		checkMode(securityMode);
		int count = 0;
		for (Addressbook contact : secureProvider.load()) {
			if (securityMode == SECURE) {
				if (contact.nativeId == 0) continue;
				nativeProvider.delete(contact, false);
				contact.nativeId = 0;
			} else {
				nativeProvider.update(contact);
			}
			secureProvider.update(contact);
			count++;
		}
		return count;
	}

	/**
	 * The phone and email fields the contact with this secure row id has filled in, by field type
	 * name. An unknown id gives an empty list.
	 */
	@Override
	public List<String> getSupportedFields(final String contactId) {
		List<String> fields = new ArrayList<String>();
		Addressbook contact = secureProvider.loadById(StringUtil.getLong(contactId, 0));
		if (contact != null) {
			for (AddressbookFieldType type : Addressbook.getAvailableFields(contact)) {
				fields.add(type.name());
			}
		}
		return fields;
	}
}
