package dk.melvania.dme.android.email;

import android.os.Parcel;
import android.os.Parcelable;

import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.data.EntryItem;
import dk.melvania.dme.email.SearchData;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Search criteria that travel between screens as a Parcelable. The parcel holds the ordered array
 * from toArray.
 */
public class EmailSearchData extends SearchData
        implements Parcelable {
    public static final String PARAM_SEARCH_DATA = "search_data";
    public static final int SEARCH_FIELD_ANY = 0;
    public static final int SEARCH_FIELD_SUBJECT = 1;
    public static final int SEARCH_FIELD_SUBJECT_OR_BODY = 2;
    public boolean invokedFromSearchDialog;
    public long before;

    public long after;
    public String email = "";
    public String text = "";
    public String folderId = "";
    public int searchField = SEARCH_FIELD_ANY;
    public boolean searchOnServer;
    public boolean recursiveSearch = true;
    public boolean bFlagedmail = false;
    public boolean bMeetingBooking = false;

    public EmailSearchData() {
    }

    private EmailSearchData(Parcel in) {
        // Restoring depends on the element order written by toArray, because readArray reads each
        // value by its position.
        readArray(in.readArray(ClassLoader.getSystemClassLoader()));
    }

    public EmailSearchData(String folderId) {
        this.folderId = folderId;
        // "6" is the flagged mail folder, "8" the meeting booking folder
        if ("6".equals(folderId)) {
            // The special folder is searched as folder "0", with a flag marking which special
            // folder it was.
            this.folderId = "0";
            bFlagedmail = true;
        } else if ("8".equals(folderId)) {
            this.folderId = "0";
            bMeetingBooking = true;
        }
    }

    /**
     * Writes twelve values in a fixed order. readArray reads them back by index, so any new field
     * must go in at the same position in both methods. String fields pass through nullToEmpty
     * before being added.
     */
    public Object[] toArray() {
        ArrayList<Object> a = new ArrayList<Object>();
        a.add(StringUtil.nullToEmpty(id));
        a.add(StringUtil.nullToEmpty(folderId));
        a.add(before);
        a.add(after);
        a.add(StringUtil.nullToEmpty(text));
        a.add(StringUtil.nullToEmpty(email));
        a.add(searchField);
        a.add(searchOnServer);
        a.add(recursiveSearch);
        a.add(invokedFromSearchDialog);
        a.add(bFlagedmail);
        a.add(bMeetingBooking);
        return a.toArray();
    }

    /**
     * Positional counterpart of toArray. It needs at least twelve entries with matching boxed types.
     * A wrong type throws ClassCastException, a short array throws ArrayIndexOutOfBoundsException,
     * and a null in a Long, Integer or Boolean slot throws NullPointerException on unboxing.
     */
    public void readArray(Object[] array) {
        int i = 0;
        id = (String) array[i++];
        folderId = (String) array[i++];
        before = (Long) array[i++];
        after = (Long) array[i++];
        text = (String) array[i++];
        email = (String) array[i++];
        searchField = (Integer) array[i++];
        searchOnServer = (Boolean) array[i++];
        recursiveSearch = (Boolean) array[i++];
        invokedFromSearchDialog = (Boolean) array[i++];
        bFlagedmail = (Boolean) array[i++];
        bMeetingBooking = (Boolean) array[i++];
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Keys are the searchField values as strings and must match the SEARCH_FIELD_* constants.
     * LinkedHashMap keeps the entries in the order 0, 1, 2.
     */
    public static LinkedHashMap<String, EntryItem> getSearchFieldItems() {
        LinkedHashMap<String, EntryItem> map = new LinkedHashMap<String, EntryItem>();
        map.put("0", new EntryItem(SEARCH_FIELD_ANY, GApp.instance.getString(R.string.qtn_txt_search_field_any)));
        map.put("1", new EntryItem(SEARCH_FIELD_SUBJECT, GApp.instance.getString(R.string.qtn_G_TXT_SUBJECT)));
        map.put("2", new EntryItem(SEARCH_FIELD_SUBJECT_OR_BODY, GApp.instance.getString(R.string.qtn_txt_search_field_subject_body)));
        return map;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeArray(toArray());
    }

    /**
     * Android uses this field to recreate the object from a parcel.
     */
    public static final Parcelable.Creator<EmailSearchData> CREATOR = new Parcelable.Creator<EmailSearchData>() {
        public EmailSearchData createFromParcel(Parcel in) {
            return new EmailSearchData(in);
        }

        public EmailSearchData[] newArray(int size) {
            return new EmailSearchData[size];
        }
    };
}
