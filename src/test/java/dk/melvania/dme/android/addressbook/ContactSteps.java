package dk.melvania.dme.android.addressbook;

import android.widget.ListView;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.addressbook.ui.widget.SecureContactListFragment;
import dk.melvania.dme.android.ui.desktop.DesktopFragmentManager;
import dk.melvania.dmemail.R;

/** Steps the contacts tests share. */
public final class ContactSteps {
	private ContactSteps() {
	}

	/** Taps the desktop's contacts tile and waits until the list holds count contacts */
	public static ListView openList(TestApp app, int count) throws Exception {
		app.current.findViewById(R.id.linear_addressbook).performClick();
		return waitForList(app, count);
	}

	public static ListView waitForList(TestApp app, int count) throws Exception {
		SecureContactListFragment fragment = DesktopFragmentManager.getInstance().getContactFragment();
		return app.waitFor(() -> fragment.getListView().getCount() == count ? fragment.getListView() : null);
	}

	/** Taps the row at that position */
	public static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
	}
}
