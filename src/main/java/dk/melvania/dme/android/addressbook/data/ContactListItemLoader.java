package dk.melvania.dme.android.addressbook.data;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.android.provider.table.DmeContact;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads every contact of the secure store on a background thread, details included, since the
 * list's search also matches the office and home addresses. The result is cached for redelivery,
 * and any change to the store loads the list again.
 */
public class ContactListItemLoader extends AsyncTaskLoader<List<Addressbook>> {

    private List<Addressbook> contacts;
    private ForceLoadContentObserver observer;

    public ContactListItemLoader(Context context) {
        super(context);
    }

    @Override
    public List<Addressbook> loadInBackground() {
        Cursor cursor = getContext().getContentResolver().query(DmeContact.SecureContact.CONTENT_URI, null, null, null, null);
        if (cursor == null) {
            return new ArrayList<Addressbook>();
        }
        return new ContactCursor(cursor, true).load();
    }

    @Override
    public void deliverResult(List<Addressbook> data) {
        if (isReset()) {
            return;
        }
        contacts = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (contacts != null) {
            deliverResult(contacts);
        }
        if (observer == null) {
            observer = new ForceLoadContentObserver();
            getContext().getContentResolver().registerContentObserver(DmeContact.SecureContact.CONTENT_URI, true, observer);
        }
        if (takeContentChanged() || contacts == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        contacts = null;
        if (observer != null) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }
}
