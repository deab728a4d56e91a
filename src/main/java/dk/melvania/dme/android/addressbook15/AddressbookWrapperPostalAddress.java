package dk.melvania.dme.android.addressbook15;

import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the home and office addresses to postal rows (kind 2) of the legacy "contact_methods"
 * table. The legacy table keeps an address as one text, so reading it back puts that text in the
 * street field.
 */
@SuppressWarnings("deprecation")
public class AddressbookWrapperPostalAddress {

    public static List<AddressbookNativeMapper> mapItem(Addressbook item) {
        List<AddressbookNativeMapper> list = new ArrayList<>();
        list.add(new AddressbookNativeMapper(Contacts.ContactMethods.TYPE_HOME, Contacts.KIND_POSTAL,
                join(item.homeStreet, item.homeZip, item.homeCity, item.homeState, item.homeCountry)));
        list.add(new AddressbookNativeMapper(Contacts.ContactMethods.TYPE_WORK, Contacts.KIND_POSTAL,
                join(item.offStreet, item.offZip, item.offCity, item.offState, item.offCountry)));
        return list;
    }

    /**
     * Street on the first line, then "zip city", then state and country, leaving out empty parts.
     */
    private static String join(String street, String zip, String city, String state, String country) {
        StringBuilder sb = new StringBuilder();
        String zipCity = (StringUtil.nullToEmpty(zip) + " " + StringUtil.nullToEmpty(city)).trim();
        for (String part : new String[] { street, zipCity, state, country }) {
            if (StringUtil.isNullOrEmpty(part)) continue;
            if (sb.length() > 0) sb.append("\n");
            sb.append(part);
        }
        return sb.toString();
    }

    public static void loadItems(Addressbook item, Uri personUri) {
        Cursor cursor = GApp.instance.getContentResolver().query(Uri.withAppendedPath(personUri, "contact_methods"),
                new String[] { "data", "type" }, "kind=?", new String[] { String.valueOf(Contacts.KIND_POSTAL) }, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String address = cursor.getString(0);
                if (address == null) continue;
                if (cursor.getInt(1) == Contacts.ContactMethods.TYPE_WORK) {
                    item.offStreet = address;
                } else {
                    item.homeStreet = address;
                }
            }
        } finally {
            cursor.close();
        }
    }
}
