package dk.melvania.dme.android.addressbook;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.addressbook.ui.widget.SecureContactListFragment;
import dk.melvania.dme.android.email.ui.EmailAutoCompleteTextView;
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

	/**
	 * Types into an address field of the mail composer and taps the suggestion row with that label
	 * (the address book search or the server's)
	 */
	public static void suggestion(TestApp app, EmailAutoCompleteTextView field, String typed, int label) throws Exception {
		((ShadowViewRootImpl) Shadow.extract(field.getViewRootImpl())).callWindowFocusChanged(true);
		field.requestFocus();
		field.getText().insert(0, typed);
		app.waitFor(() -> field.isPopupShowing());
		ListAdapter suggestions = field.getAdapter();
		String text = app.context.getString(label);
		int row = app.waitFor(() -> {
			for (int i = 0; i < suggestions.getCount(); i++) {
				View view = suggestions.getView(i, null, null);
				if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() == 2
						&& text.equals(((TextView) ((ViewGroup) view).getChildAt(1)).getText().toString())) return i;
			}
			return null;
		});
		((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).performItemClick(row);
	}
}
