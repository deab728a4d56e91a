package dk.melvania.dme.android.addressbook15;

import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.android.data.GApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the contact's three email fields to email rows (kind 1) of the legacy "contact_methods"
 * table and back: the main address as "other", the office one as "work" and the home one as
 * "home".
 */
@SuppressWarnings("deprecation")
public class AddressbookWrapperEmails {

    public static List<AddressbookNativeMapper> mapItem(Addressbook item) {
        List<AddressbookNativeMapper> list = new ArrayList<>();
        list.add(new AddressbookNativeMapper(Contacts.ContactMethods.TYPE_OTHER, Contacts.KIND_EMAIL, item.emailAddr));
        list.add(new AddressbookNativeMapper(Contacts.ContactMethods.TYPE_WORK, Contacts.KIND_EMAIL, item.officeEmail));
        list.add(new AddressbookNativeMapper(Contacts.ContactMethods.TYPE_HOME, Contacts.KIND_EMAIL, item.homeEmail));
        return list;
    }

    /**
     * Reads the email rows of the person into the matching fields. Without a type column on this
     * device, the first address goes to the main field.
     */
    public static void loadItems(Addressbook item, Uri personUri, long nativeId) {
        boolean hasType = AddressbookProviderAndroid.contactMethodsEmailHashTypeColumn;
        String[] projection = hasType ? new String[] { "data", "type" } : new String[] { "data" };
        Cursor cursor = GApp.instance.getContentResolver().query(Uri.withAppendedPath(personUri, "contact_methods"),
                projection, "kind=? AND person=?", new String[] { String.valueOf(Contacts.KIND_EMAIL), String.valueOf(nativeId) }, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String email = cursor.getString(0);
                if (email == null) continue;
                int type = hasType ? cursor.getInt(1) : Contacts.ContactMethods.TYPE_OTHER;
                if (type == Contacts.ContactMethods.TYPE_WORK) {
                    item.officeEmail = email;
                } else if (type == Contacts.ContactMethods.TYPE_HOME) {
                    item.homeEmail = email;
                } else {
                    item.emailAddr = email;
                    if (!hasType) break;
                }
            }
        } finally {
            cursor.close();
        }
    }
}
