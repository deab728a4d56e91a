/*
 * Shows one month of calendar events as a grid, with the events of the selected day listed below
 * it. The user can swipe or tap between months, jump to a date, open a meeting or start a new one.
 * The shared state is the inherited selectedDateTime. Lifecycle callbacks, navigation methods,
 * listeners and dialogs set it, then start LoadGridItemsTask, which puts the month's event headers
 * into the cell adapter, and LoadListItemsTask, which puts the day's full events into the list
 * adapter. Both grids share one cell adapter inside a ViewSwitcher so month changes can animate.
 * While the activity is resumed, a local broadcast for the end of calendar sync refreshes the
 * last-updated line.
 */
package dk.melvania.dme.android.calendar;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import dk.melvania.dme.G;
import dk.melvania.dme.android.animation.CalendarAnimation;
import dk.melvania.dme.android.calendar.adapter.CalendarCellAdapter;
import dk.melvania.dme.android.calendar.adapter.CalendarListAdapter;
import dk.melvania.dme.android.calendar.ui.MeetingComposerActivity;
import dk.melvania.dme.android.calendar.ui.MeetingViewerActivity;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.android.ui.DmeMenu;
import dk.melvania.dme.calendar.CalendarEvent;
import dk.melvania.dme.calendar.CalendarSearchData;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dmemail.R;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

//==============================================================================
public class CalendarMonthViewActivity extends DmeCalendarActivity {

	/**
	 * Copy of the selection taken in onPause. onStart lets it win over the retained instance and
	 * the intent extra, so coming back to this screen keeps the day the user left.
	 */
	private DateTime storedDateTime;
	/**
	 * Month display names, indexed by month-of-year minus one when the selected-date label is
	 * built.
	 */
	private String[] months;
	private ViewSwitcher viewSwitcher;
	private GridView calendarView;
	/**
	 * Second grid with the same adapter. The switcher flips between the two grids so the incoming
	 * and outgoing month can animate side by side, and whichever grid is showing reflects the
	 * latest load.
	 */
	private GridView calendarView2;
	private CalendarCellAdapter calendarCellAdapter;
	private CalendarListAdapter calendarListAdapter;
	private CalendarListItemClickListener calendarListItemClickListener;
	private TextView emptyView;
	private TextView calendarSelectedDate;
	private TextView syncText;
	private View.OnTouchListener gestureListener;
	private CalendarItemClickListener calendarClickListener;

	/**
	 * Registered only between onResume and onPause, so sync completions are shown only while this
	 * screen is in front.
	 */
	private BroadcastReceiver onSyncComplete = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			displaySyncInfo();
		}
	};

	private GestureDetector gestureDetector;
	private LocalBroadcastManager broadcastManager;

	// ------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DmeActivity.requestWindowFeature(this);
		setContentView(R.layout.calendar_month);

		months = getResources().getStringArray(R.array.months_array);
		viewSwitcher = (ViewSwitcher) findViewById(R.id.calendar_switcher);
		emptyView = (TextView) findViewById(R.id.calendar_list_empty);
		calendarSelectedDate = (TextView) findViewById(R.id.calendar_selected_date);
		syncText = (TextView) findViewById(R.id.sync_text);
		// Filled here so the sync line has text before any sync-done broadcast arrives.
		displaySyncInfo();

		// Inflated without a parent; the grids get their parent when they are added to the
		// switcher below.
		calendarView = (GridView) View.inflate(this, R.layout.calendar_month_grid, null);
		calendarView2 = (GridView) View.inflate(this, R.layout.calendar_month_grid, null);

		calendarCellAdapter = new CalendarCellAdapter(this);
		calendarListAdapter = new CalendarListAdapter(this);
		calendarListItemClickListener = new CalendarListItemClickListener(this);

		gestureDetector = new GestureDetector(this, new CalendarGestureListener(this));
		gestureListener = new GestureTouchListener();
		calendarClickListener = new CalendarItemClickListener();

		calendarView.setAdapter(calendarCellAdapter);
		calendarView2.setAdapter(calendarCellAdapter);

		// Add Calendar View to the ViewSwitcher so user can navigate through
		// months
		viewSwitcher.addView(calendarView);
		viewSwitcher.addView(calendarView2);

		// Set Gesture Listener to the month grids
		calendarView.setOnTouchListener(gestureListener);
		calendarView2.setOnTouchListener(gestureListener);

		calendarView.setOnItemClickListener(calendarClickListener);
		calendarView2.setOnItemClickListener(calendarClickListener);

		// The selected day's events are listed in place of the desktop's list of all events
		ListView calendarListView = (ListView) findViewById(R.id.calendar_list);
		calendarListView.setAdapter(calendarListAdapter);
		calendarListView.setOnItemClickListener(calendarListItemClickListener);
		calendarListView.setEmptyView(emptyView);
		findViewById(R.id.list).setVisibility(View.GONE);

		// Disabling and highlighting the Months button marks this as the current view in the top
		// bar.
		findViewById(R.id.btnMonths).setEnabled(false);
		findViewById(R.id.btnMonths).setBackgroundResource(R.drawable.top_bar_button_selected);
		DmeMenu.showActionBarOverflowMenuBtnIfNeed(this);

		// Uses the application context, so the manager does not depend on this activity instance.
		broadcastManager = LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext());
	}

	// ------------------------------------------------------------------------

	@Override
	protected void onStart() {
		super.onStart();

		// When this returns true, the rest of onStart is skipped and the selection is not restored
		// here.
		if (G.instance.getStatus().moveToMainScreenIfCrashed(this)) return;

		// Retrieve selected date
		selectedDateTime = (DateTime) getLastNonConfigurationInstance();

		// Sources are applied in order, and each later one overrides the earlier ones: the value
		// retained across a configuration change, then the "SelectedDate" extra, then
		// storedDateTime. goToToday runs only when none of them gives a date.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null && bundle.containsKey("SelectedDate")) {
			selectedDateTime = (DateTime) bundle.get("SelectedDate");
		}

		if (storedDateTime != null) {
			selectedDateTime = storedDateTime;
		}
		else if (selectedDateTime == null) {
			goToToday();
		}
	}

	// ------------------------------------------------------------------------

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads both grid and list on every resume, so changes made in other screens appear when
		// the user comes back.
		goToDate(selectedDateTime);

		broadcastManager.registerReceiver(onSyncComplete, new IntentFilter("command_sync_calendar_done"));
	};

	// ------------------------------------------------------------------------

	@Override
	protected void onPause() {
		super.onPause();

		// Saved so that the next onStart restores this selection.
		storedDateTime = selectedDateTime;

		broadcastManager.unregisterReceiver(onSyncComplete);
	};

	// ------------------------------------------------------------------------

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reloads the current selection only. The new intent's extras are not read here.
		goToDate(selectedDateTime);
	};

	// ------------------------------------------------------------------------

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Read back through getLastNonConfigurationInstance in onStart after a configuration
		// change such as rotation.
		return selectedDateTime;
	}

	// ------------------------------------------------------------------------

	// Initialize the calendar
	@Override
	protected void goToDate(DateTime dateTime) {
		// Starts both loads for the given date. An exception from starting the tasks is printed
		// and swallowed, and the selection is already updated at that point.
		try {
			selectedDateTime = dateTime;
			// The two tasks run independently, and neither waits for the other to finish.
			new LoadGridItemsTask().execute(selectedDateTime);
			new LoadListItemsTask().execute(selectedDateTime);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ------------------------------------------------------------------------

	@Override
	public void goToNext(View view) {
		viewSwitcher.setInAnimation(CalendarAnimation.inFromRightAnimation());
		viewSwitcher.setOutAnimation(CalendarAnimation.outToLeftAnimation());
		// The switcher is flipped first so the animation starts right away, while the data for the
		// new month loads in the background.
		viewSwitcher.showNext();

		// Moves to day 1 of the following month. Example: 31 January goes through plusMonths(1),
		// which Joda clamps to the last day of February, and then withDayOfMonth(1) gives 1
		// February.
		selectedDateTime = selectedDateTime.plusMonths(1).withDayOfMonth(1);

		new LoadGridItemsTask().execute(selectedDateTime);
		new LoadListItemsTask().execute(selectedDateTime);
	}

	// ------------------------------------------------------------------------

	@Override
	public void goToPrevious(View view) {
		viewSwitcher.setInAnimation(CalendarAnimation.inFromLeftAnimation());
		viewSwitcher.setOutAnimation(CalendarAnimation.outToRightAnimation());
		viewSwitcher.showPrevious();

		// Moves to day 1 of the previous month. Example: 31 March becomes the last day of
		// February, and withMinimumValue gives 1 February.
		selectedDateTime = selectedDateTime.minusMonths(1).dayOfMonth().withMinimumValue();

		new LoadGridItemsTask().execute(selectedDateTime);
		new LoadListItemsTask().execute(selectedDateTime);
	}

	// ------------------------------------------------------------------------

	public void actionSync(View view) {
		synchronise();
	}

	// ------------------------------------------------------------------------

	public void actionCreateMeeting(View view) {
		DateTime todayDate = new DateTime();

		// Compares the start of the selected day with now. If the selected day is today or
		// earlier, the new meeting gets today at midnight; a later day gets its own midnight. So a
		// new meeting is never proposed on a past day.
		if (selectedDateTime.millisOfDay().withMinimumValue().compareTo(todayDate) <= 0) {
			createMeeting(todayDate.withMillisOfDay(0));
		}
		else {
			createMeeting(selectedDateTime.withMillisOfDay(0));
		}
	}

	// ------------------------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_create:
			// Called with a null view because actionCreateMeeting does not use its argument.
			actionCreateMeeting(null);
			return true;

		case R.id.menu_go_to_date:
			// A managed dialog: onCreateDialog builds it once, and onPrepareDialog refreshes it on
			// every later show.
			showDialog(SHOW_DATE_PICKER);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ------------------------------------------------------------------------

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case SHOW_DATE_PICKER:
			DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int day) {
					CalendarSearchData searchData = new CalendarSearchData();
					// The picker's months count from 0 and Joda's from 1, so 0 (January) becomes 1
					// here.
					DateTime dateTime = new DateTime(year, month + 1, day, 0, 0, 0, 0);

					searchData.startTime = dateTime.millisOfDay().withMinimumValue().getMillis();
					searchData.endTime = dateTime.millisOfDay().withMaximumValue().getMillis();

					// The picked day at midnight becomes the selection. The grid loads that day's
					// month, and the list loads that day.
					selectedDateTime = dateTime;
					new LoadGridItemsTask().execute(selectedDateTime);
					new LoadListItemsTask().execute(selectedDateTime);
				}
			}, selectedDateTime.getYear(), selectedDateTime.getMonthOfYear() - 1, selectedDateTime.getDayOfMonth());
			return dialog;

		case VIEW_DIALOG:
			final String viewString = getString(R.string.qtn_view);
			final String[] viewItems = { getString(R.string.qtn_week_view), getString(R.string.qtn_day_view) };

			AlertDialog.Builder viewBuilder = new AlertDialog.Builder(this);
			viewBuilder.setItems(viewItems, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// Item 0 is the week view. Any other item opens the day view with the selected
					// date under the same "SelectedDate" key that onStart reads, and then finishes
					// this activity.
					if (item == 0) {
						onShowWeeks(null);
					}
					else {
						Intent intent = new Intent(CalendarMonthViewActivity.this, CalendarDayViewActivity.class);
						intent.putExtra("SelectedDate", selectedDateTime);
						startActivity(intent);
						finish();
					}
				}
			});

			AlertDialog viewAlert = viewBuilder.create();
			viewAlert.setTitle(viewString);
			return viewAlert;
		}
		return super.onCreateDialog(id);
	}

	// ------------------------------------------------------------------------

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The managed dialog is cached after first creation. Without this update it would keep
		// showing the date it was created with.
		if (id == SHOW_DATE_PICKER) {
			((DatePickerDialog) dialog).updateDate(selectedDateTime.getYear(), selectedDateTime.getMonthOfYear() - 1, selectedDateTime.getDayOfMonth());
		}
	}

	// ------------------------------------------------------------------------

	// Gesture listener is called when the user moves their finger over the calendar (swipes to change months)
	private class GestureTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// A click is reported on each finger lift, and then every event goes to the gesture
			// detector. When the detector returns true, the touch listener consumes the event and
			// the grid's own touch handling is skipped.
			if (event.getAction() == MotionEvent.ACTION_UP) view.performClick();
			return gestureDetector.onTouchEvent(event);
		}
	}

	// ------------------------------------------------------------------------

	private class LoadListItemsTask extends AsyncTask<DateTime, Void, List<CalendarEvent>> {
		private DateTime clickedDateTime;

		@Override
		protected List<CalendarEvent> doInBackground(DateTime... params) {
			// Stored in the background step and read in onPostExecute, which AsyncTask runs
			// afterwards on the UI thread.
			clickedDateTime = params[0];

			CalendarSearchData searchData = new CalendarSearchData();

			if (clickedDateTime != null) {
				// Covers the whole selected day, from 00:00:00.000 to 23:59:59.999. When the date
				// is null, no time bounds are set.
				searchData.startTime = clickedDateTime.millisOfDay().withMinimumValue().getMillis();
				searchData.endTime = clickedDateTime.millisOfDay().withMaximumValue().getMillis();
			}

			// load returns full records, unlike the header-only query the grid uses.
			List<CalendarEvent> list = G.instance.getCalendarProvider().load(searchData);
			return list;
		}

		@Override
		protected void onPostExecute(List<CalendarEvent> result) {
			calendarListAdapter.setCalendarEventsList(result);
			// The label reads as the month name, the day, a comma and the year.
			calendarSelectedDate.setText(months[clickedDateTime.getMonthOfYear() - 1] + " " + clickedDateTime.getDayOfMonth() + ", " + clickedDateTime.getYear());
			calendarListAdapter.notifyDataSetChanged();
			// The grid's selected date is also what CalendarItemClickListener reads as the
			// currently shown month.
			calendarCellAdapter.setSelectedDate(clickedDateTime);
			calendarCellAdapter.notifyDataSetChanged();
		}
	}

	// ------------------------------------------------------------------------

	// This class is calling an asynchronous task to retrieve meeting appointments
	private class LoadGridItemsTask extends AsyncTask<DateTime, Void, Void> {
		private DateTime clickedDateTime;
		private List<CalendarEvent> events;

		@Override
		protected Void doInBackground(DateTime... params) {
			clickedDateTime = params[0];
			// Search range covering the whole month
			CalendarSearchData searchData = new CalendarSearchData();

			if (clickedDateTime != null) {
				// The range starts on day 1, keeping the selection's time of day, and ends at the
				// last millisecond of the month's last day. The provider then keeps the events
				// that overlap this range.
				searchData.startTime = clickedDateTime.dayOfMonth().withMinimumValue().getMillis();
				searchData.endTime = clickedDateTime.dayOfMonth().withMaximumValue().millisOfDay().withMaximumValue().getMillis();
			}

			// Header columns only, which is enough to mark the days that have events.
			events = G.instance.getCalendarProvider().loadHeaders(searchData);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (clickedDateTime != null) {
				// The month is changed only for a non-null date, but the event list is replaced in
				// every case.
				calendarCellAdapter.setMonth(clickedDateTime.getMonthOfYear(), clickedDateTime.getYear());
			}
			calendarCellAdapter.setCalendarEventsList(events);
			calendarCellAdapter.notifyDataSetChanged();
		}
	}

	// ------------------------------------------------------------------------

	// Listener class for when user clicks date in month calendar
	private class CalendarItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			DateTime oldDate = ((CalendarCellAdapter) adapterView.getAdapter()).getSelectedDate();
			// Each grid cell's item is a LocalDate, which becomes midnight in the default time
			// zone. Cells can belong to the neighbouring months.
			selectedDateTime = (((LocalDate) adapterView.getAdapter().getItem(position))).toDateTimeAtStartOfDay();

			// Months between the clicked date and the shown month, counting across years
			int monthDiff = (selectedDateTime.getYear() - oldDate.getYear()) * 12 + selectedDateTime.getMonthOfYear() - oldDate.getMonthOfYear();
			DateTime clickedDate = selectedDateTime;

			// Example: with December shown and 2 January clicked, (1 × 12) + 1 − 12 = 1, so move
			// forward. The date is shifted back a month first because goToNext adds one again.
			// goToNext resets the selection to day 1, so the clicked date is restored afterwards.
			if (monthDiff > 0) { // User clicked a date of the next month
				selectedDateTime = selectedDateTime.minusMonths(1);
				goToNext(null);
			}
			else if (monthDiff < 0) { // User clicked a date of the previous month
				selectedDateTime = selectedDateTime.plusMonths(1);
				goToPrevious(null);
			}

			selectedDateTime = clickedDate;
			// Only the list is reloaded here. When the month changes, goToNext or goToPrevious has
			// already started the grid load.
			new LoadListItemsTask().execute(selectedDateTime);
		}
	}

	// ------------------------------------------------------------------------

	// Listener class for when user clicks an appointment in the agenda calendar
	private class CalendarListItemClickListener implements AdapterView.OnItemClickListener {
		private Context context;

		public CalendarListItemClickListener(Context ctx) {
			context = ctx;
		}

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			// The row holds a list entry, so the event is reloaded by id to get the full record,
			// including attachments when it has any.
			String meetingId = ((CalendarEvent) adapter.getAdapter().getItem(position)).getDmeId();
			CalendarEvent calendarEvent = G.instance.getCalendarProvider().loadById(meetingId);

			if (calendarEvent != null) {
				calendarEvent.loadedFromStorage = true;
				Intent intent = null;
				// Drafts open in the composer for editing, and all other events open in the
				// viewer.
				if (calendarEvent.syncState.isDraft()) {
					intent = new Intent(context, MeetingComposerActivity.class);
				}
				else {
					intent = new Intent(context, MeetingViewerActivity.class);
				}
				intent.putExtra("CalendarEvent", calendarEvent);
				context.startActivity(intent);
			}
		}
	}

	// ------------------------------------------------------------------------

	private void displaySyncInfo() {
		// When the initial calendar sync setting is on, the line shows the last-sync time (0 when
		// none is stored). Otherwise it shows the importing message.
		if (G.instance.getSettings().getMain().getSyncInitCalendar().getValue()) {
			long lastUpdated = DmePreferences.getDmePreferences().getLong("LAST_SYNC_CALENDAR", 0);
			String text = GApp.instance.getString(R.string.LastUpdated) + ": " + DateTimeUtil.FORMATTER_FULL_DISPLAY.format(lastUpdated);
			syncText.setText(text);
		}
		else {
			syncText.setText(GApp.instance.getString(R.string.qtn_importing));
		}
	}
}
