package dk.melvania.dme.android.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import dk.melvania.dme.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact access through ContactsContract (Android 2.0 and later).
 */
public class ContactAccessorNewApi extends ContactAccessor {

	@Override
	public Intent getContactPickerIntent() {
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}

	@Override
	protected List<String> loadEmailAddresses(Uri contactUri, Context context) {
		List<String> emails = new ArrayList<String>();
		Cursor contact = context.getContentResolver().query(contactUri, new String[] { ContactsContract.Contacts._ID }, null, null, null);
		if (contact == null) {
			return emails;
		}
		String contactId = null;
		try {
			if (contact.moveToFirst()) {
				contactId = contact.getString(0);
			}
		} finally {
			contact.close();
		}
		if (contactId == null) {
			return emails;
		}
		Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Email.DATA }, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
				new String[] { contactId }, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String email = cursor.getString(0);
					if (!StringUtil.isNullOrEmpty(email)) emails.add(email);
				}
			} finally {
				cursor.close();
			}
		}
		return emails;
	}
}
