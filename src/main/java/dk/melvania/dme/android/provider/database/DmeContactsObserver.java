/*
 * Reacts to changes in the contacts provider by asking the address book router for deleted raw
 * contact ids. It then purges them at once or, while the user is locked and not logged in, writes
 * them to a queue file instead. The router is the only state held, and the cursor is closed after
 * either path.
 */
package dk.melvania.dme.android.provider.database;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract;

import com.google.inject.Inject;

import dk.melvania.dme.G;
import dk.melvania.dme.addressbook.AddressbookRouter;
import dk.melvania.dme.android.data.GApp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DmeContactsObserver extends ContentObserver {
	
	private final AddressbookRouter addressbookRouter;
	
	public DmeContactsObserver(Handler handler, AddressbookRouter router) {
		super(handler);
		this.addressbookRouter = router;
	}

	@Inject
	public DmeContactsObserver(AddressbookRouter router) {
		// A null Handler tells ContentObserver to call onChange on the thread that delivers the
		// notification rather than posting it to a looper.
		this(null, router);
	}	
	
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
    	Cursor cursor = this.addressbookRouter.getDeletedIds(GApp.instance.getContentResolver());
    	if(cursor != null) {
	        // An empty cursor skips both branches, so nothing is purged and the queue file is left
	        // untouched.
	        if (cursor.moveToFirst()) {
	    		//Contacts are purged immediately unless the user is locked and not logged in
	    		//In that case the deleted contact ids are written to queue.txt
	        	if(G.instance.getUser().isLocked() && !G.instance.getUser().isLoggedIn()) {
	        		StringBuffer sb = new StringBuffer();
	        		do {
	        			// Writes each raw contact id on its own line, so ids 7 and 12 give
	        			// "7\n12\n".
	        			sb = sb.append(String.valueOf(cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts._ID))) + "\n");
	        		} 
	        		while(cursor.moveToNext());
	        		try {
	        			File f = new File(G.instance.getDevice().dmePath, "queue.txt");		            	
		                // FileWriter without the append flag replaces any earlier queue.txt, so
		                // only the ids from the latest change are kept.
		                BufferedWriter out = new BufferedWriter(new FileWriter(f));		                
		                out.write(sb.toString());
		                out.flush();
		                out.close();
	        		} catch (IOException e) {
		                e.printStackTrace();
		            }
	        	} else {
	        		// The cursor reaches purgeContacts already positioned on its first row.
	        		this.addressbookRouter.purgeContacts(cursor);
	        	}
	        }        	
	        // Closed here for both branches, after purgeContacts has returned.
	        cursor.close();
    	}
    }
}
