package dk.melvania.dme.addressbook;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

/**
 * Writes contacts into the device address book. The contactsViewMode argument takes OPEN, MIXED or
 * SECURE. AddressbookSync passes the contact security mode setting.
 */
public interface AddressbookRouter {
	/**
	 * The number of contacts sent to the Native API Addressbook.
	 */
	public static final int BATCH_SIZE = 50;
	/**
	 * Contacts view mode: open.
	 */
	public static final int OPEN = 0;	
	/**
	 * Contacts view mode: mixed.
	 */
	public static final int MIXED = 1;
	/**
	 * Contacts view mode: secure.
	 */
	public static final int SECURE = 2;
	/**
	 * Inserts multiple contacts into the Native API Addressbook
	 */
	public int insert(int contactsViewMode, List<Addressbook> contacts) 
			throws InvalidContactsModeException;
	/**
	 * Inserts a single contact into the Native API Addressbook
	 */
	public int insert(int contactsViewMode, Addressbook contact)
			throws InvalidContactsModeException;
	/**
	 * Updates a batch of contacts into the Native API Addressbook
	 */
	public int update(int contactsViewMode, List<Addressbook> contacts)
			throws InvalidContactsModeException;
	/**
	 * Updates a single contact into the Native API Addressbook
	 */
	public int update(int contactsViewMode, Addressbook contact)
			throws InvalidContactsModeException;
	/**
	 * Removes a single contact the Native API Addressbook
	 */
	public int delete(long rowId);
	/**
	 * Removes a batch of contacts into the Native API Addressbook
	 */
	public int delete(List<Long> ids);
	/**
	 * Removes all contacts created by the application from the Native API 
	 * Addressbook
	 */
	public int wipeContacts();
	/**
	 * Removes all contacts with Ids specified in a cursor given as parameter
	 * from the Native Addressbook
	 */
	public int purgeContacts(Cursor deletedFromServer);	
	/**
	 * Returns a readonly, forward only cursor
	 */
	public Cursor getDeletedIds(ContentResolver cr);
	
	public Uri getAddressbookUri();
	
	/**
	 * securityMode takes the same values as contactsViewMode.
	 */
	public int exportToNative(int securityMode);
	
	public List<String> getSupportedFields(final String contactId);
}
