package dk.melvania.dme.android.addressbook15;

import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.android.data.GApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the contact's phone fields to rows of the legacy "phones" table and back. Each field has
 * its own phone type, so a number comes back in the field it was written from.
 */
@SuppressWarnings("deprecation")
public class AddressbookWrapperPhone {

    public static List<AddressbookNativeMapper> loadPhoneMapper(Addressbook item) {
        List<AddressbookNativeMapper> list = new ArrayList<>();
        list.add(new AddressbookNativeMapper(Contacts.Phones.TYPE_HOME, item.homePhone));
        list.add(new AddressbookNativeMapper(Contacts.Phones.TYPE_MOBILE, item.mobilePhone));
        list.add(new AddressbookNativeMapper(Contacts.Phones.TYPE_WORK, item.officePhone));
        list.add(new AddressbookNativeMapper(Contacts.Phones.TYPE_FAX_WORK, item.officeFax));
        list.add(new AddressbookNativeMapper(Contacts.Phones.TYPE_FAX_HOME, item.homeFax));
        list.add(new AddressbookNativeMapper(Contacts.Phones.TYPE_PAGER, item.pager));
        list.add(new AddressbookNativeMapper(Contacts.Phones.TYPE_OTHER, item.phone));
        return list;
    }

    /**
     * Reads the rows under personUri/phones into the matching fields.
     */
    public static void loadItems(Addressbook item, Uri personUri) {
        Cursor cursor = GApp.instance.getContentResolver().query(Uri.withAppendedPath(personUri, "phones"),
                new String[] { "type", "number" }, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String number = cursor.getString(1);
                if (number == null) continue;
                switch (cursor.getInt(0)) {
                    case Contacts.Phones.TYPE_HOME: item.homePhone = number; break;
                    case Contacts.Phones.TYPE_MOBILE: item.mobilePhone = number; break;
                    case Contacts.Phones.TYPE_WORK: item.officePhone = number; break;
                    case Contacts.Phones.TYPE_FAX_WORK: item.officeFax = number; break;
                    case Contacts.Phones.TYPE_FAX_HOME: item.homeFax = number; break;
                    case Contacts.Phones.TYPE_PAGER: item.pager = number; break;
                    default: item.phone = number; break;
                }
            }
        } finally {
            cursor.close();
        }
    }
}
