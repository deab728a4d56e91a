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
 * Maps company and title to one work row of the legacy "organizations" table and back. A contact
 * with neither gets no row.
 */
@SuppressWarnings("deprecation")
public class AddressbookWrapperOrganizations {

    public static List<AddressbookNativeMapper> mapItem(Addressbook item) {
        List<AddressbookNativeMapper> list = new ArrayList<>();
        if (!StringUtil.isNullOrEmpty(item.companyName) || !StringUtil.isNullOrEmpty(item.title)) {
            list.add(new AddressbookNativeMapper(Contacts.Organizations.TYPE_WORK, item));
        }
        return list;
    }

    public static void loadItems(Addressbook item, Uri personUri) {
        Cursor cursor = GApp.instance.getContentResolver().query(Uri.withAppendedPath(personUri, "organizations"),
                new String[] { "company", "title" }, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                item.companyName = StringUtil.nullToEmpty(cursor.getString(0));
                item.title = StringUtil.nullToEmpty(cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
    }
}
