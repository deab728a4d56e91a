/*
 * Feeds a multi-address field's drop-down with recently used addresses plus two search entries.
 * runQueryOnBackgroundThread builds the entry list and a one-column cursor in which each row's _id
 * equals that row's index in the list. It then swaps in the list and the lowercased filter under
 * LOCK_ITEMS. getView, bindView and convertToString map a position or cursor row back to the list.
 * bindInternal fills one of three layouts and highlights filter matches in orange.
 */
package dk.melvania.dme.android.email.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import dk.melvania.dme.G;
import dk.melvania.dme.email.EmailUtil;
import dk.melvania.dme.email.history.EmailHistory;
import dk.melvania.dme.ui.ItemPosition;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EmailAutoCompleteAdapter extends ResourceCursorAdapter {

	/**
	 * Guards items and lastTypedFilter, which the background query replaces while the UI thread
	 * reads them; being static, it is shared by every adapter instance.
	 */
	private static final Object LOCK_ITEMS = new Object();
	private static final Logger logger = Logger.getLogger(EmailAutoCompleteAdapter.class.getSimpleName());

	private LayoutInflater inflater;
	/**
	 * Entries in cursor row order; each query replaces the whole list rather than editing it in
	 * place.
	 */
	private List<EmailHistory> items = new ArrayList<EmailHistory>();
	/**
	 * Trimmed, lowercased text of the last query; when it is empty, getSpannable adds no
	 * highlighting.
	 */
	private String lastTypedFilter = "";
	private Context context;

	public EmailAutoCompleteAdapter(Context context) {
		// Starts with no cursor, so rows appear only after the first filter query.
		super(context, R.layout.recipient_dropdown_item_two_line, null);
		// The cast requires the context to be an Activity.
		inflater = ((Activity) context).getLayoutInflater();
		this.context = context;
	}

	private EmailHistory getItemInternal(Cursor cursor) {
		synchronized (LOCK_ITEMS) {
			try {
				// Column 0 holds the _id written in runQueryOnBackgroundThread, which equals the
				// list index, so cursor row 3 maps to items.get(3).
				return getItemInternal(cursor.getInt(0));
			} catch (Exception e) {
				// A failed lookup yields an empty EmailHistory instead of throwing into the list
				// widget.
				logger.log(Level.SEVERE, e.toString());
				return new EmailHistory();
			}
		}
	}

	private EmailHistory getItemInternal(int position) {
		synchronized (LOCK_ITEMS) {
			try {
				return items.get(position);
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.toString());
				return new EmailHistory();
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EmailHistory item = getItemInternal(position);
		// The tag holds the ui_type the view was inflated for. A missing view gets -1, which
		// forces inflation, and a recycled view of another type is replaced rather than rebound.
		int viewType = convertView == null ? -1 : StringUtil.getInt(convertView.getTag().toString());
		if (viewType != item.ui_type) {
			// 0 = one line, 1 = name and email, 2 = search label
			switch (item.ui_type) {
			case EmailHistory.TYPE_SEARCH:
				convertView = inflater.inflate(R.layout.recipient_dropdown_item_search, parent, false);
				break;
			case EmailHistory.TYPE_ONE_LINE:
				convertView = inflater.inflate(R.layout.recipient_dropdown_item_one_line, parent, false);
				break;
			case EmailHistory.TYPE_TWO_LINE:
				convertView = inflater.inflate(R.layout.recipient_dropdown_item_two_line, parent, false);
				break;
			}
			convertView.setTag(item.ui_type);
		}
		bindInternal(convertView, item);
		return convertView;
	}

	private void bindInternal(View view, EmailHistory item) {
		switch (item.ui_type) {
		case EmailHistory.TYPE_SEARCH:
			((TextView) view.findViewById(R.id.txtSearchLabel)).setText(item.email);
			break;
		case EmailHistory.TYPE_ONE_LINE:
			((TextView) view.findViewById(R.id.txtRecipientEmail)).setText(getSpannable(item.email));
			break;
		case EmailHistory.TYPE_TWO_LINE:
			((TextView) view.findViewById(R.id.txtRecipientName)).setText(getSpannable(item.name));
			((TextView) view.findViewById(R.id.txtRecipientEmail)).setText(getSpannable(item.emailSplitted));
			break;
		}
	}

	/**
	 * Wraps the text and colours every range where EmailUtil finds lastTypedFilter; with an empty
	 * text or filter the text is returned unstyled.
	 */
	private SpannableStringBuilder getSpannable(String html) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(html);
		if (!StringUtil.isNullOrEmpty(html) && !StringUtil.isNullOrEmpty(lastTypedFilter)) {
			List<ItemPosition> itemPositions = EmailUtil.getPositionMatches(html, lastTypedFilter);
			for (ItemPosition pos : itemPositions)
				ssb.setSpan(new ForegroundColorSpan(this.context.getResources().getColor(R.color.orange)),
						pos.index, pos.index + pos.length, 0);
		}
		return ssb;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		EmailHistory item = getItemInternal(cursor);
		bindInternal(view, item);
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		try {
			// query recently used addresses
			String filter = "";
			if (constraint != null)
				filter += constraint;
			filter = filter.trim();
			// Fetches recently used entries for the trimmed filter, passing 5 to the provider.
			List<EmailHistory> dbList = G.instance.getEmailHistoryProvider().getRecentlyUsed(filter, 5);

			// add "search" to list (if needed)
			if (filter.length() > 0 && !StringUtil.right(filter.trim(), 1).equals(",")) {
				EmailHistory search = new EmailHistory();
				search.email = context.getResources().getString(R.string.qtn_LAB_SEARCH);
				search.ui_type = EmailHistory.TYPE_SEARCH;
				dbList.add(search);

				EmailHistory gabSearch = new EmailHistory();
				gabSearch.email = context.getResources().getString(R.string.qtn_GAB_LABEL);
				gabSearch.ui_type = EmailHistory.TYPE_SEARCH;
				dbList.add(gabSearch);
			}

			// generate cursor for all items (+ other text items)
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
			long index = 0;
			for (EmailHistory item : dbList) {
				// Every entry, search rows included, gets a row before the continue, so the row
				// count matches dbList.
				cursor.addRow(new Object[] { index++ });
				if (item.ui_type == EmailHistory.TYPE_SEARCH)
					continue;
				if (item.source != EmailHistory.SOURCE_NATIVE) { // parse email/name from the address string
					item.emailSplitted = EmailUtil.getEmailFromAddressString(item.email);
					item.name = EmailUtil.getNameFromAddressString(item.email);
				}
				if (item.isBetterDisplayEmailOnly()) {
					// display the email only
					item.ui_type = EmailHistory.TYPE_ONE_LINE;
				} else {
					// show both - name and email
					item.ui_type = EmailHistory.TYPE_TWO_LINE;
				}
			}

			// The list and the filter are replaced together, under the same lock that
			// getItemInternal takes.
			synchronized (LOCK_ITEMS) {
				items = dbList;
				lastTypedFilter = filter.toLowerCase();
			}

			return cursor;
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.toString());
			// Errors are logged and rethrown unchecked to the filtering machinery.
			throw new RuntimeException(e);
		}
	}

	/**
	 * EmailSearchActivity reads this to seed the address-book search with the typed text.
	 */
	public String getLastTypedFilter() {
		return lastTypedFilter;
	}

	@Override
	public final String convertToString(Cursor cursor) {
		EmailHistory item = getItemInternal(cursor);
		String address = item.email;
		// Search rows convert to an empty string, so choosing one inserts no label text; they are
		// recognised by comparing their email text with the two label strings.
		if (address.equals(context.getResources().getString(R.string.qtn_LAB_SEARCH))
				|| address.equals(context.getResources().getString(R.string.qtn_GAB_LABEL))) {
			address = "";
		}
		return address;
	}
}
