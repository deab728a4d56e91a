/*
 * Defines how the device contact store is read for sync and search, typed to Addressbook and
 * AddressbookSearchData. AddressbookSync relies on load() for the full contact list and on
 * SetStatusUpdate to clear the pending-change flag.
 */
package dk.melvania.dme.addressbook;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import dk.melvania.dme.data.DmeItemProvider;

import java.util.List;

public interface AddressbookProvider extends DmeItemProvider<Addressbook, AddressbookSearchData>{

	public boolean GetStatusUpdate();
	public void SetStatusUpdate(boolean new_status);

	public Cursor loadContacts();

	List<Addressbook> load();
	
	public Addressbook loadById(long rowId);
	
	public List<String> getEmailAddr(final String contactId);

	public List<String> getPhoneNumber(final String contactId);
	
	public Uri getContactsUri();	
	
	public Cursor getDeletedIds(ContentResolver cr);
	
}
