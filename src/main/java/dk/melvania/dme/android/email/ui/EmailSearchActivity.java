/*
 * Screen where the user sets email search criteria (text and the field it applies to, people, a
 * folder and an optional date range) and starts a search on the phone or the server. onCreate
 * wires each control through a createControl method, and the checkboxes and date picker keep
 * startTimeInMilliseconds and endTimeInMilliseconds, where 0 means unset. The person field's
 * search rows open the contact picker or the address-book search, and onActivityResult appends
 * their results. onSearch validates the input, fills an EmailSearchData and may ask about
 * subfolders. invokeSearch then closes the screen and hands the data to the command handler.
 */
package dk.melvania.dme.android.email.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import dk.melvania.dme.G;
import dk.melvania.dme.android.addressbook.ui.AddressbookSearchActivity;
import dk.melvania.dme.android.contacts.ContactAccessor;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.EmailController;
import dk.melvania.dme.android.email.EmailSearchData;
import dk.melvania.dme.android.email.folders.EmailFolderListAdapter;
import dk.melvania.dme.android.email.folders.EmailFolderTreeItem;
import dk.melvania.dme.android.email.folders.EmailFolderType;
import dk.melvania.dme.android.email.folders.ui.EmailFolderViewHolder;
import dk.melvania.dme.android.ui.ControlsWrapper;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.data.EntryItem;
import dk.melvania.dme.ui.DmeOnClickListener;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.util.Calendar;
import java.util.LinkedHashMap;

public class EmailSearchActivity extends DmeActivity implements DatePickerDialog.OnDateSetListener {
	public EmailSearchActivity() {
	}

	protected void close() {
		finish();
	}

	/**
	 * Request codes matched in onActivityResult.
	 */
	private static final int PICK_CONTACT = 1;
	private static final int ADD_FROM_GAB = 5;
	/**
	 * Used both as the extra that asks AddressbookSearchActivity for a query and as the key its
	 * result text comes back under.
	 */
	private final String QUERY_GAB = "QUERY";
	private final String FILTER = "FILTER";
	/**
	 * Passed to displayTimePicker and kept in currect_date_selected, so onDateSet knows which
	 * bound of the range was picked.
	 */
	private static final int DIALOG_TIMEPICKER_START = 1;
	private static final int DIALOG_TIMEPICKER_END = 2;

	public static final String PARAM_SEARCH_ON_SERVER = "search_on_server";
	private boolean searchOnServer;

	/**
	 * The map's insertion order is the spinner order, so a spinner position maps back to its entry
	 * through getItemByIndex.
	 */
	private LinkedHashMap<String, EntryItem> searchFieldItems = EmailSearchData.getSearchFieldItems();
	/**
	 * "0" means no folder is chosen; the field then shows the entire mailbox, and validateInputs
	 * counts it as no criterion.
	 */
	private String folderSelected = "0";
	private EditText edSearchText;
	private Spinner spSearchField;
	private MultiAutoCompleteTextView edSearchPerson;
	private EditText edSearchFolder;
	private Button btnStart;
	private Button btnEnd;
	private CheckBox chkStart;
	private CheckBox chkEnd;
	/**
	 * Range bounds in milliseconds; 0 means the bound is not set.
	 */
	private long endTimeInMilliseconds;
	private long startTimeInMilliseconds;
	private int currect_date_selected;

	private AlertDialog dlg;
	private final ContactAccessor mContactAccessor = ContactAccessor.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Returns before any layout exists when the status helper has moved to the main screen.
		if (G.instance.getStatus().moveToMainScreenIfCrashed(this))
			return;

		setContentView(R.layout.email_search);

		Bundle extras = getIntent().getExtras();
		// Requires the starting intent to carry extras.
		searchOnServer = extras.getBoolean(PARAM_SEARCH_ON_SERVER);
		((TextView) findViewById(R.id.title_text)).setText(searchOnServer ? R.string.qtn_G_TXT_EMAIL_ON_SERVER
				: R.string.qtn_G_TXT_EMAIL_ON_PHONE);

		edSearchText = createControlSearchText();
		spSearchField = createControlSearchField();
		edSearchPerson = createControlPerson();
		edSearchFolder = createControlSearchFolder();
		// The buttons are created before the checkboxes because the checkbox listeners use
		// btnStart and btnEnd.
		btnStart = createControlStart();
		btnEnd = createControlEnd();
		chkStart = createControlChkStart();
		chkEnd = createControlChkEnd();
		// Setting a listener does not fire it, so the buttons are synced here with the checkboxes'
		// initial state.
		btnStart.setEnabled(chkStart.isChecked());
		btnEnd.setEnabled(chkEnd.isChecked());

		GApp.instance.setCurrentActivity(this);
	}

	private CheckBox createControlChkStart() {
		final CheckBox chkStart = (CheckBox) findViewById(R.id.chkStart);
		chkStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				btnStart.setEnabled(isChecked);
				// Unchecking clears the bound and shows the empty label; checking sets the bound
				// to today's midnight.
				if (!isChecked) {
					startTimeInMilliseconds = 0;
					btnStart.setText(GApp.instance.getString(R.string.qtn_txt_start_datetime) + ":"
							+ ControlsWrapper.emptyToNone(""));
				} else {
					Calendar currentTime = getCurrentCalendarYYYMMDD();
					startTimeInMilliseconds = currentTime.getTimeInMillis();
					btnStart.setText(GApp.instance.getString(R.string.qtn_txt_start_datetime) + ":"
							+ DateTimeUtil.FORMATTER_DDMMYY.format(currentTime));
				}
			}
		});
		return chkStart;
	}

	private CheckBox createControlChkEnd() {
		final CheckBox chkEnd = (CheckBox) findViewById(R.id.chkEnd);
		chkEnd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				btnEnd.setEnabled(isChecked);
				if (!isChecked) {
					endTimeInMilliseconds = 0;
					btnEnd.setText(GApp.instance.getString(R.string.qtn_txt_end_datetime) + ":"
							+ ControlsWrapper.emptyToNone(""));
				} else {
					Calendar currentTime = getCurrentCalendarYYYMMDD();
					// Uses the same end-of-day offset as onDateSet: today's midnight plus 86340 s.
					endTimeInMilliseconds = (currentTime.getTimeInMillis() / 1000L + 86340L) * 1000L;
					btnEnd.setText(GApp.instance.getString(R.string.qtn_txt_end_datetime) + ":"
							+ DateTimeUtil.FORMATTER_DDMMYY.format(currentTime));
				}
			}
		});
		return chkEnd;
	}

	private Calendar getCurrentCalendarYYYMMDD() {
		Calendar currentTime = Calendar.getInstance();
		// Hours, minutes and seconds are zeroed, but milliseconds keep their current value;
		// validateInputs strips them later.
		currentTime.set(currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH),
				currentTime.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		return currentTime;
	}

	private Button createControlStart() {
		Button btnStart = (Button) findViewById(R.id.btnStart);
		btnStart.setText(GApp.instance.getString(R.string.qtn_txt_start_datetime) + ":"
				+ ControlsWrapper.emptyToNone(""));
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				displayTimePicker(DIALOG_TIMEPICKER_START);
			}
		});
		return btnStart;
	}

	private Button createControlEnd() {
		Button btnEnd = (Button) findViewById(R.id.btnEnd);
		btnEnd.setText(GApp.instance.getString(R.string.qtn_txt_end_datetime) + ":"
				+ ControlsWrapper.emptyToNone(""));
		btnEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				displayTimePicker(DIALOG_TIMEPICKER_END);
			}
		});
		return btnEnd;
	}

	private MultiAutoCompleteTextView createControlPerson() {
		final MultiAutoCompleteTextView control = (MultiAutoCompleteTextView) findViewById(R.id.edSearchPerson);
		// Suggestions start after one typed character.
		control.setThreshold(1);
		control.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Search rows are recognised as a two-child RelativeLayout whose second child
					// shows one of the two labels; other rows do nothing here. Any exception, such
					// as a failed cast on another row layout, ends the handler with no effect.
					if (((RelativeLayout) view).getChildCount() == 2) {
						if (((TextView) ((RelativeLayout) view).getChildAt(1)).getText().toString()
								.equals(view.getContext().getString(R.string.qtn_LAB_SEARCH))) {
							startActivityForResult(mContactAccessor.getContactPickerIntent(), PICK_CONTACT);
							String currentText = control.getText().toString();
							// The adapter turns the chosen search row into an empty string, which
							// Rfc822Tokenizer terminates with ", "; dropping the last two
							// characters removes that separator.
							control.setText(currentText.substring(0, currentText.length() - 2));
						} else if (((TextView) ((RelativeLayout) view).getChildAt(1)).getText().toString()
								.equals(view.getContext().getString(R.string.qtn_GAB_LABEL))) {

							Intent addContact = new Intent(getApplication(), AddressbookSearchActivity.class);
							addContact.putExtra(QUERY_GAB, true);
							// The cast assumes the field's adapter is EmailAutoCompleteAdapter,
							// whose last filter seeds the address-book search.
							EmailAutoCompleteAdapter adapter = (EmailAutoCompleteAdapter) control.getAdapter();
							if (adapter != null)
								addContact.putExtra(FILTER, adapter.getLastTypedFilter());

							startActivityForResult(addContact, ADD_FROM_GAB);
							String currentText = control.getText().toString();
							control.setText(currentText.substring(0, currentText.length() - 2));
							control.setSelection(control.getText().length());
						}
					}
				} catch (Exception e) {
				}
			}
		});
		return control;
	}

	private EditText createControlSearchFolder() {
		final EditText edSearchFolder = (EditText) findViewById(R.id.edSearchFolder);
		edSearchFolder.setText(GApp.instance.getString(R.string.qtn_entire_mailbox));

		// Without focus or a key listener the field cannot be typed into, so it acts as a button
		// that opens the folder dialog.
		edSearchFolder.setFocusable(false);
		edSearchFolder.setClickable(true);
		edSearchFolder.setKeyListener(null);

		edSearchFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				showFoldersDlg();
			}
		});
		return edSearchFolder;
	}

	private EditText createControlSearchText() {
		return (EditText) findViewById(R.id.edSearchText);
	}

	private Spinner createControlSearchField() {
		Spinner spSearchField = (Spinner) findViewById(R.id.spSearchField);
		spSearchField.setPromptId(R.string.qtn_txt_search_field);
		ArrayAdapter<?> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
				EntryItem.getItemsText(searchFieldItems));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spSearchField.setAdapter(adapter);
		spSearchField.setSelection(0);
		return spSearchField;
	}

	@Override
	public boolean isSupported() {
		return false;
	}

	private void displayTimePicker(final int dialogId) {
		currect_date_selected = dialogId;
		// Opens on the stored bound, or on today when the bound is 0; the activity itself receives
		// the result in onDateSet.
		long dateOutput = dialogId == DIALOG_TIMEPICKER_START ? this.startTimeInMilliseconds : endTimeInMilliseconds;
		Calendar cal = Calendar.getInstance();
		if (dateOutput != 0)
			cal.setTimeInMillis(dateOutput);
		DatePickerDialog datePicker = new DatePickerDialog(this, this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE));

		datePicker.show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		// Midnight of the chosen day with milliseconds cleared, so the start bound is an exact
		// second.
		cal.set(year, month, day, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);

		long currentDateInMilliseconds = cal.getTimeInMillis();
		String dateToShow = DateTimeUtil.FORMATTER_DDMMYY.format(cal);

		if (currect_date_selected == DIALOG_TIMEPICKER_START) {
			this.startTimeInMilliseconds = (currentDateInMilliseconds / 1000L) * 1000L;
			btnStart.setText(GApp.instance.getString(R.string.qtn_txt_start_datetime) + ":" + dateToShow);
		} else {
			// End lies 86340 s (23 h 59 min) after midnight, e.g. a chosen day ends at 23:59:00.
			this.endTimeInMilliseconds = (currentDateInMilliseconds / 1000L + 86340L) * 1000L;
			btnEnd.setText(GApp.instance.getString(R.string.qtn_txt_end_datetime) + ":" + dateToShow);
		}
	}

	public void appendField(final String field, int from) {
		// Only a from value of 0 is handled: the field is appended with ", " and the cursor moves
		// to the end; any other value does nothing.
		if (from == 0) {
			edSearchPerson.append(field + ", ");
			edSearchPerson.setSelection(edSearchPerson.getText().toString().length());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case EmailSearchActivity.PICK_CONTACT:
				Uri result = data.getData();
				// The contact URI goes to ContactAccessor together with the same 0 that
				// appendField accepts.
				mContactAccessor.getContactsApi(result, getApplicationContext(), 0);
				break;
			case EmailSearchActivity.ADD_FROM_GAB:
				String query = data.getExtras().getString(QUERY_GAB);
				MultiAutoCompleteTextView edSearchTo = (MultiAutoCompleteTextView) findViewById(R.id.edSearchPerson);
				edSearchTo.append(query.substring(0, query.length() - 2) + ", ");
				edSearchTo.setSelection(edSearchTo.getText().toString().length());
				break;
			}
		} else {
			// When the request does not return OK, only the cursor moves to the end of the person
			// field.
			MultiAutoCompleteTextView edSearchTo = (MultiAutoCompleteTextView) findViewById(R.id.edSearchPerson);
			edSearchTo.setSelection(edSearchTo.getText().length());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean validateInputs() {
		// Input is valid when at least one criterion is set: text, a person, a chosen folder or
		// either date bound.
		boolean res = false;
		res |= !StringUtil.isNullOrEmpty(edSearchText.getText().toString());
		res |= !StringUtil.isNullOrEmpty(edSearchPerson.getText().toString());
		res |= !folderSelected.equals("0");
		res |= (startTimeInMilliseconds != 0 || endTimeInMilliseconds != 0);

		if (!res)
			G.instance.getStatus().setStatus(getString(R.string.qtn_search_fields_empty), true, 5);

		// Truncating to whole seconds removes the milliseconds left by getCurrentCalendarYYYMMDD
		// before the order check.
		startTimeInMilliseconds -= startTimeInMilliseconds % 1000;
		endTimeInMilliseconds -= endTimeInMilliseconds % 1000;
		// With both bounds set, a start later than the end fails, for example a start at a day's
		// midnight and an end at 23:59:00 on the previous day.
		if (startTimeInMilliseconds > 0 && endTimeInMilliseconds > 0
				&& startTimeInMilliseconds > endTimeInMilliseconds) {
			res = false;
			G.instance.getStatus().setStatus(getString(R.string.qtn_STARTTIME_LESS_ENDTIME), true, 5);
		}
		return res;
	}

	public void onSearch(final View view) {
		if (!validateInputs())
			return;
		final EmailSearchData searchData = new EmailSearchData();
		searchData.invokedFromSearchDialog = true;
		searchData.searchOnServer = searchOnServer;
		searchData.text = edSearchText.getText().toString();
		// The spinner position selects the map entry, and its key is parsed as the numeric search
		// field.
		searchData.searchField = Integer.parseInt(EntryItem.getItemByIndex(searchFieldItems,
				spSearchField.getSelectedItemPosition()).key);
		searchData.email = edSearchPerson.getText().toString();
		// Drops the ", " left after the last address.
		if (searchData.email.endsWith(", "))
			searchData.email = searchData.email.substring(0, searchData.email.length() - 2);
		searchData.folderId = folderSelected;
		searchData.after = startTimeInMilliseconds;
		searchData.before = endTimeInMilliseconds;
		// Recursion is offered only for a non-general folder when the server setting allows
		// recursive search. In that case the user is asked and either answer sets the flag before
		// searching; otherwise the search runs with false.
		searchData.recursiveSearch = EmailFolderType.isGeneralFolder(searchData.folderId)
				|| !G.instance.getSettings().getEmailFolder().getServerAllowsRecursiveSearch().getValue() ? false
				: true;

		if (searchData.recursiveSearch)
			G.instance.getUserNotification()
					.displayQuestion(this, "", GApp.instance.getString(R.string.qtn_G_TXT_INCLUDE_SEARCH_SUBFOLDERS), new DmeOnClickListener() {
						@Override
						public void onClick(Object selected, int action) {
							searchData.recursiveSearch = true;
							invokeSearch(searchData);
						}
					}, new DmeOnClickListener() {
						@Override
						public void onClick(Object selected2, int action2) {
							searchData.recursiveSearch = false;
							invokeSearch(searchData);
						}
					});
		else
			invokeSearch(searchData);
	}

	private void invokeSearch(final EmailSearchData searchData) {
		// Closes this screen first; a server search then clears the cached search results before
		// the folder view opens with searchData.
		finish();
		if (searchData.searchOnServer)
			EmailController.resetSearchCache();

		G.instance.getCommandHandler().onOpenFolder(searchData);
	}

	public void onFolderClick(View view) {
		// The clicked view's parent LinearLayout holds the EmailFolderViewHolder as its tag, and
		// dlg must already have been created by showFoldersDlg.
		EmailFolderViewHolder holder = (EmailFolderViewHolder) ((LinearLayout) view.getParent()).getTag();
		EmailFolderTreeItem item = holder.item;
		edSearchFolder.setText(item.item.name);
		folderSelected = item.item.getDmeId();
		dlg.dismiss();
	}

	public void showFoldersDlg() {
		// The dialog is built on the activity registered as current, which onCreate sets to this
		// screen.
		Activity mainActivity = GApp.instance.getCurrentActivity();
		final ExpandableListView elv = (ExpandableListView) mainActivity.getLayoutInflater().inflate(
				R.layout.message_folder_list_dialog, null);
		elv.setGroupIndicator(null);

		elv.setAdapter(new EmailFolderListAdapter(mainActivity, true));
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		builder.setView(elv);
		dlg = builder.create();

		elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView listView, android.view.View view, int groupPosition,
					int childPosition, long id) {
				EmailFolderTreeItem item = ((EmailFolderViewHolder) view.getTag()).item;
				// A folder with subfolders replaces the list with a new adapter rooted at them and
				// expands its first group. A leaf returns true, marking the click handled; the
				// folder is chosen in onFolderClick.
				if (!item.items.isEmpty()) {
					EmailFolderListAdapter adapter = new EmailFolderListAdapter(EmailSearchActivity.this, item.items,
							false);
					elv.setAdapter(adapter);
					elv.expandGroup(0);
					return false;
				} else
					return true;
			}
		});
		dlg.show();
	}
}
