package dk.melvania.dme.android.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import dk.melvania.dme.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact access through the legacy Contacts.People provider (before Android 2.0), which is why
 * deprecation warnings are suppressed.
 */
@SuppressWarnings("deprecation")
public class ContactAccessorOldApi extends ContactAccessor {

	@Override
	public Intent getContactPickerIntent() {
		return new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
	}

	@Override
	protected List<String> loadEmailAddresses(Uri contactUri, Context context) {
		List<String> emails = new ArrayList<String>();
		long personId = ContentUris.parseId(contactUri);
		Cursor cursor = context.getContentResolver().query(Contacts.ContactMethods.CONTENT_EMAIL_URI,
				new String[] { Contacts.ContactMethods.DATA }, Contacts.ContactMethods.PERSON_ID + "=?",
				new String[] { String.valueOf(personId) }, null);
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
