package dk.melvania.dme.android.todo.ui.widget;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.inject.Key;

import dk.melvania.dme.G;
import dk.melvania.dme.android.core.data.provider.database.DatabaseAdapter;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.todo.DmeToDo;
import dk.melvania.dme.android.todo.ToDoItem;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.util.Calendar;

import org.joda.time.DateTime;

/**
 * A fragment for creating a new to-do item or updating an existing one.
 */
public class ToDoCreateFragment extends Fragment implements LoaderManager.LoaderCallbacks<ToDoItem>,
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

	public static final String TAG = "ToDoCreateFragment";
	/**
	 * Derived from the class hash, so initLoader and destroyLoader address the same loader.
	 */
	private static final int LOADER_ID = ToDoCreateFragment.class.hashCode();
	private EditText txtSubject;
	private EditText btnStartDate;
	private EditText btnDueDate;
	private EditText btnAlarmDate;
	private EditText btnAlarmTime;
	private CheckBox chkCompleted;
	private CheckBox chkPrivate;
	private EditText btnPriority;
	private EditText txtDescription;

	/**
	 * Set by the neutral button so that a later onDateSet or onTimeSet call returns without
	 * writing. displayPicker resets it to false for each new dialog.
	 */
	private boolean isDlgCancelled;
	/**
	 * Holds the DIALOG_* constant of the last opened picker. onDateSet uses it to choose which
	 * field receives the picked date.
	 */
	private int dateFieldId;
	private DatabaseAdapter<ToDoItem> databaseAdapter;
	private static final int DIALOG_DATEPICKER_START = 0;
	private static final int DIALOG_DATEPICKER_DUE = 1;
	private static final int DIALOG_DATEPICKER_ALARM = 2;
	private static final int DIALOG_TIMEPICKER_ALARM = 3;
	private String[] priorityStrings;
	/**
	 * The loaded item's dme id, kept so onSaveTodo can copy it onto the rebuilt item when it is
	 * not empty.
	 */
	String updateDmeId;

	public static ToDoCreateFragment newInstance() {
		return new ToDoCreateFragment();
	}

	/**
	 * Manage the update of a Todo.
	 * 
	 * @param todoId the id of the todo to update.
	 */
	public static ToDoCreateFragment newInstance(long todoId) {
		// The presence of the "item_id" key is what onCreateView and onSaveTodo test to switch
		// into update mode.
		ToDoCreateFragment frag = new ToDoCreateFragment();
		Bundle args = new Bundle();
		args.putLong("item_id", todoId);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instanceof test is false for a null result, and then databaseAdapter stays null.
		if (GApp.instance.getInjector().getInstance(Key.get(DatabaseAdapter.class, DmeToDo.class)) instanceof DatabaseAdapter<?>) {
			databaseAdapter = GApp.instance.getInjector().getInstance(Key.get(DatabaseAdapter.class, DmeToDo.class));
		}
		// Loaded here because onCreateView calls setBtnPriorityText, which indexes into this
		// array.
		priorityStrings = getResources().getStringArray(R.array.priority_array);
	}

	/**
	 * Inflate the layout and set up the form fields.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.todo_fragment_create, container, false /* attachToRoot */);
		txtSubject = (EditText) rootView.findViewById(R.id.txtSubject);
		// To forbid \n chars
		txtSubject.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only Enter is consumed; every other key returns false and reaches the EditText
				// as usual.
				return (keyCode == KeyEvent.KEYCODE_ENTER);
			}
		});
		btnStartDate = (EditText) rootView.findViewById(R.id.btnStartDate);
		btnDueDate = (EditText) rootView.findViewById(R.id.btnDueDate);
		btnAlarmDate = (EditText) rootView.findViewById(R.id.btnAlarmDate);
		btnAlarmTime = (EditText) rootView.findViewById(R.id.btnAlarmTime);
		chkCompleted = (CheckBox) rootView.findViewById(R.id.chkCompleted);
		btnPriority = (EditText) rootView.findViewById(R.id.btnPriority);
		chkPrivate = (CheckBox) rootView.findViewById(R.id.chkPrivate);
		txtDescription = (EditText) rootView.findViewById(R.id.txtDescription);

		// Default states
		setBtnPriorityText(2);

		// Dates pickers
		btnStartDate.setFocusable(false);
		// With focus and the key listener removed, the EditText takes no typing, and a click only
		// opens the picker.
		btnStartDate.setClickable(true);
		btnStartDate.setKeyListener(null);
		// The first call finds a null tag, so the start/due check is skipped; it stores 0L. Later
		// readers unbox these tags, so they must be set before any click or load.
		setDateTime(btnStartDate, 0);
		btnStartDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				displayPicker(DIALOG_DATEPICKER_START);
			}
		});

		btnDueDate.setFocusable(false);
		btnDueDate.setClickable(true);
		btnDueDate.setKeyListener(null);
		setDateTime(btnDueDate, 0);
		btnDueDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				displayPicker(DIALOG_DATEPICKER_DUE);
			}
		});

		btnAlarmDate.setFocusable(false);
		btnAlarmDate.setClickable(true);
		btnAlarmDate.setKeyListener(null);
		setDateTime(btnAlarmDate, 0);
		btnAlarmDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				displayPicker(DIALOG_DATEPICKER_ALARM);
			}
		});

		btnAlarmTime.setFocusable(false);
		btnAlarmTime.setClickable(true);
		btnAlarmTime.setKeyListener(null);
		setDateTime(btnAlarmTime, 0);
		btnAlarmTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				displayPicker(DIALOG_TIMEPICKER_ALARM);
			}
		});

		// Selection priority picker
		btnPriority.setFocusable(false);
		btnPriority.setClickable(true);
		btnPriority.setKeyListener(null);
		btnPriority.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PrioritySelectionDialogFragment.newInstance().show(getActivity().getSupportFragmentManager(),
						"PRIORITY_DIALOG_TAG");
			}
		});
		// When copy-paste is disallowed, consuming the long press keeps it from reaching the text
		// fields, where it would start text selection.
		if (!G.instance.getSettings().getSecurity().getAllowCopyPasteFlag().getValue()) {
			txtSubject.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true; // consume the event
				}
			});
			txtDescription.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true; // consume the event
				}
			});
		}
		// If there is an id param, preload the field
		if (getArguments() != null && getArguments().containsKey("item_id")) {
			// The loader runs only in update mode; onCreateLoader reads the id from the fragment
			// arguments, so the args bundle can be null.
			getLoaderManager().initLoader(LOADER_ID, null, this);
		}
		return rootView;
	}

	private void displayPicker(int dlgType) {
		DatePickerDialog datePickerDialog;
		TimePickerDialog timePickerDialog;
		long dateTime = 0;

		isDlgCancelled = false;
		dateFieldId = dlgType;

		// select previously set date (if available)
		switch (dlgType) {
		case DIALOG_DATEPICKER_START:
			// Each tag holds a Long written by setDateWithoutCheck, so the cast and unboxing
			// succeed after onCreateView.
			dateTime = (Long) btnStartDate.getTag();
			break;
		case DIALOG_DATEPICKER_DUE:
			dateTime = (Long) btnDueDate.getTag();
			break;
		case DIALOG_DATEPICKER_ALARM:
			dateTime = (Long) btnAlarmDate.getTag();
			break;
		case DIALOG_TIMEPICKER_ALARM:
			// The time picker reads the alarm date tag, because btnAlarmDate and btnAlarmTime are
			// always given the same millis together.
			dateTime = (Long) btnAlarmDate.getTag();
			break;
		}
		// An unset field (0) opens the picker at the current date and time instead of the epoch.
		if (dateTime <= 0) {
			dateTime = new DateTime().getMillis();
		}
		Calendar dateAndTime = Calendar.getInstance();
		dateAndTime.setTimeInMillis(dateTime);

		// show time picker instead
		if (dlgType == DIALOG_TIMEPICKER_ALARM) {
			timePickerDialog = new TimePickerDialog(getActivity(), this, dateAndTime.get(Calendar.HOUR_OF_DAY),
					dateAndTime.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
			datePickerDialog = null;
		} else {
			datePickerDialog = new DatePickerDialog(getActivity(), this, dateAndTime.get(Calendar.YEAR),
					dateAndTime.get(Calendar.MONTH), dateAndTime.get(Calendar.DAY_OF_MONTH));
			timePickerDialog = null;
		}

		if (datePickerDialog != null) {
			// The neutral Remove button clears the edited field to 0. For an alarm field it clears
			// both alarm fields, since they share one value.
			datePickerDialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, getResources().getString(
					R.string.qtn_G_REMOVE_CBA), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					isDlgCancelled = true;
					if (dlgType == DIALOG_DATEPICKER_START) {
						setDateTime(btnStartDate, 0);
					} else if (dlgType == DIALOG_DATEPICKER_DUE) {
						setDateTime(btnDueDate, 0);
					} else if (dlgType == DIALOG_DATEPICKER_ALARM || dlgType == DIALOG_TIMEPICKER_ALARM) {
						setDateTime(btnAlarmDate, 0);
						setDateTime(btnAlarmTime, 0);
					}
				}
			});
			datePickerDialog.show();

		} else if (timePickerDialog != null) {
			// Same clearing as the date dialog; here dlgType is always DIALOG_TIMEPICKER_ALARM, so
			// both alarm fields go to 0.
			timePickerDialog.setButton(TimePickerDialog.BUTTON_NEUTRAL, getResources().getString(
					R.string.qtn_G_REMOVE_CBA), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					isDlgCancelled = true;
					if (dlgType == DIALOG_DATEPICKER_START) {
						setDateTime(btnStartDate, 0);
					} else if (dlgType == DIALOG_DATEPICKER_DUE) {
						setDateTime(btnDueDate, 0);
					} else if (dlgType == DIALOG_DATEPICKER_ALARM || dlgType == DIALOG_TIMEPICKER_ALARM) {
						setDateTime(btnAlarmDate, 0);
						setDateTime(btnAlarmTime, 0);
					}
				}
			});
			timePickerDialog.show();
		}

	}

	/**
	 * Hook for when the DatePickerDialog is OK-ed.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		if (isDlgCancelled) {
			return;
		}
		Calendar dateAndTime = Calendar.getInstance();
		// For the alarm, the calendar starts from the existing alarm millis so its hour and minute
		// survive. Start and due take today's time of day instead. A tag of 0 gives the time of
		// day of millis 0 in the default zone.
		if (dateFieldId == DIALOG_DATEPICKER_ALARM) {
			dateAndTime.setTimeInMillis((Long) btnAlarmDate.getTag());
		}
		dateAndTime.set(Calendar.YEAR, year);
		dateAndTime.set(Calendar.MONTH, monthOfYear);
		dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		// Only milliseconds are cleared; seconds keep the value of the base instant.
		dateAndTime.set(Calendar.MILLISECOND, 0);
		long newMillis = dateAndTime.getTimeInMillis();
		if (dateFieldId == DIALOG_DATEPICKER_START) {
			setDateTime(btnStartDate, newMillis);
		} else if (dateFieldId == DIALOG_DATEPICKER_DUE) {
			setDateTime(btnDueDate, newMillis);
		} else if (dateFieldId == DIALOG_DATEPICKER_ALARM) {
			setDateTime(btnAlarmDate, newMillis);
			// Both alarm fields get the same millis; btnAlarmTime formats only the time part.
			setDateTime(btnAlarmTime, newMillis);
		}
	}

	/**
	 * Hook for when the TimePickerDialog is OK-ed.
	 */
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		if (isDlgCancelled) {
			return;
		}
		Calendar dateAndTime = Calendar.getInstance();
		// Keeps the alarm's date and replaces only the hour and minute. If the alarm tag is 0, the
		// date is today's.
		if ((Long) btnAlarmDate.getTag() > 0) dateAndTime.setTimeInMillis((Long) btnAlarmDate.getTag());
		dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
		dateAndTime.set(Calendar.MINUTE, minute);
		// Seconds stay as in the base instant, so two alarms set to the same minute can differ by
		// seconds.
		dateAndTime.set(Calendar.MILLISECOND, 0);
		long newMillis = dateAndTime.getTimeInMillis();
		setDateTime(btnAlarmDate, newMillis);
		setDateTime(btnAlarmTime, newMillis);
	}

	/**
	 * Pre-fill fields with Todo object values.
	 */
	private void prepareFieldsForUpdate(ToDoItem todo) {
		txtSubject.setText(todo.getSubject());
		setDateTime(btnStartDate, todo.getStartDateTime());
		setDateTime(btnDueDate, todo.getDueDateTime());
		setDateTime(btnAlarmDate, todo.getAlarmDateTime());
		setDateTime(btnAlarmTime, todo.getAlarmDateTime());
		txtDescription.setText(todo.getDescription());
		// Only status 1 counts as completed; any other value leaves the box unchecked.
		chkCompleted.setChecked(1 == todo.getStatus());
		chkPrivate.setChecked(!todo.getPublicflag()); // android checkbox check mean private item
		setBtnPriorityText(todo.getPriority());
		// Kept only for onSaveTodo; a loaded item without a dme id leaves it null or empty, and
		// save then skips setDmeId.
		updateDmeId = todo.getDmeId();
	}

	/**
	 * Keeps start no later than due whenever both are set. Example: start 10, due 5, setting start
	 * to 20 moves due to 20 as well. Setting due to 5 while start is 10 stores 10 in due and
	 * returns. Setting due to 0 clears it, because the clamp needs a positive value. A due tag of
	 * 0 is never moved by a start change. The check unboxes the other field's tag, which
	 * onCreateView has set by then.
	 */
	private void setDateTime(TextView field, long dateTime) {
		// We prevent start to be greater (or due to lower) (but let start equal due to).
		// The tag is null until the field has been set once.
		if ((field.getTag() != null)) {
			if(R.id.btnStartDate == field.getId()){
				if (dateTime > (Long)btnDueDate.getTag()) {
					if ((Long)btnDueDate.getTag() > 0) setDateWithoutCheck(btnDueDate, dateTime);
				}
			}else if (R.id.btnDueDate == field.getId()) {
				if (dateTime < (Long)btnStartDate.getTag()) {
					if (dateTime > 0) {
						setDateWithoutCheck(btnDueDate, (Long)btnStartDate.getTag());
						return;
					}
				}
			}
		}
		setDateWithoutCheck(field, dateTime);
	}
	
	/**
	 * set a long to a date/time label.
	 */
	private void setDateWithoutCheck(TextView field, long dateTime) {
		int flags = 98326; // DateUtils.FORMAT_SHOW_WEEKDAY | FORMAT_SHOW_YEAR | FORMAT_SHOW_DATE | FORMAT_ABBREV_WEEKDAY | FORMAT_ABBREV_MONTH
		// the alarm time field only shows the time
		if (field.getId() == R.id.btnAlarmTime) {
			flags = DateUtils.FORMAT_SHOW_TIME;
		}
		// A value of 0 or less shows the none text, but the raw value is still stored in the tag.
		if (dateTime <= 0) {
			field.setText(R.string.qtn_none);
		} else {
			field.setText(DateUtils.formatDateTime(getActivity(), dateTime, flags));
		}
		// The tag, not the shown text, is the value that pickers, setDateTime and onSaveTodo read
		// back; the text is never parsed.
		field.setTag(dateTime);
	}

	/**
	 * Add the save item to the options menu.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 1 is what onOptionsItemSelected matches to trigger a save.
		menu.add(0, 1, 0, R.string.qtn_save);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Hook when an options menu item is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			return onSaveTodo();
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void setBtnPriorityText(int priorityValue) {
		// A value outside 1..length (a server's 0) is Normal, as the viewer shows it.
		if (priorityValue < 1 || priorityValue > priorityStrings.length) priorityValue = 2;
		// Stored as a boxed Integer, which onSaveTodo casts back. For example, 0 from the caller
		// becomes 2 before it is stored.
		btnPriority.setTag(priorityValue);
		// Priority is 1-based: 2 shows priorityStrings[1].
		btnPriority.setText(priorityStrings[priorityValue - 1]);
	}

	@Override
	public Loader<ToDoItem> onCreateLoader(int loaderId, Bundle args) {
		// Uses the fragment's arguments, not args, because initLoader passed null.
		return new ToDoItemLoader(getActivity(), getArguments().getLong("item_id"));
	}

	@Override
	public void onLoadFinished(Loader<ToDoItem> loader, ToDoItem data) {
		prepareFieldsForUpdate(data);

	}

	@Override
	public void onLoaderReset(Loader<ToDoItem> loader) {
		getLoaderManager().destroyLoader(LOADER_ID);
	}
	
	/**
	 * Saves the form as a new or updated to-do item and requests a sync.
	 */
	public boolean onSaveTodo() {
		// A fresh item is built from the widgets and tags. In update mode, rowId and the dme id
		// are copied on so the adapter targets the existing row.
		ToDoItem todo = new ToDoItem();
		todo.setSubject(txtSubject.getText().toString());
		todo.setStartDateTime((Long) btnStartDate.getTag());
		todo.setDuedatetime((Long) btnDueDate.getTag());
		todo.setAlarmdatetime((Long) btnAlarmDate.getTag());
		todo.setDescription(txtDescription.getText().toString());
		todo.setStatus(chkCompleted.isChecked() ? 1 : 0);
		todo.setPriority((Integer) btnPriority.getTag());
		todo.setPublicflag(!chkPrivate.isChecked());
		if (getArguments() != null && getArguments().containsKey("item_id")) {
			// Update mode is chosen by the same "item_id" argument that started the loader.
			todo.syncState.setUpdated();
			if (!StringUtil.isNullOrEmpty(updateDmeId)) {
				todo.setDmeId(updateDmeId);
			}
			todo.rowId = getArguments().getLong("item_id");
			// Only a positive return from update or add closes the activity; otherwise the form
			// stays open.
			if (databaseAdapter.update(todo) > 0) {
				getActivity().finish();
			}
		} else {
			todo.syncState.setCreated();
			if (databaseAdapter.add(todo) > 0) {
				getActivity().finish();
			}
		}
		// Alarm update and command 2080 run whether or not the add or update returned a positive
		// count.
		G.instance.getToDoAlarmsManager().updateAlarm();
		G.instance.getCommandHandler().invokeCommandFromUI(2080);
		// Returning true marks the menu selection as handled even if saving did not close the
		// activity.
		return true;
	}
	
	public boolean isFormEmpty(){
		// Only subject and description count; the dates, priority and check boxes are ignored.
		return (txtSubject.getText().toString().length()+ txtDescription.getText().toString().length() == 0);
	}
}
