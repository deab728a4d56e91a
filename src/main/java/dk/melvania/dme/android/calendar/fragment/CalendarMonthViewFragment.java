/*
 * Shows a month calendar screen: two grid pages inside a ViewSwitcher that share one cell adapter,
 * an expandable list of the day's events, a sync icon and a booking counter. Every date change (a
 * tapped cell, a swipe, next or previous, goToDate) sets the inherited selectedDateTime and starts
 * background loads. LoadGridItemsTask fetches the month's event headers for the grid, and
 * LoadListItemsTask fetches the chosen day's events and marks that day. Local sync broadcasts
 * start and stop the spinning sync icon. setViews must run before onResume, because it creates the
 * list adapter, the list view and the broadcast manager that onResume uses.
 */
package dk.melvania.dme.android.calendar.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import dk.melvania.dme.G;
import dk.melvania.dme.android.animation.CalendarAnimation;
import dk.melvania.dme.android.calendar.adapter.CalendarCellAdapter;
import dk.melvania.dme.android.calendar.adapter.CalendarExpandableListAdapter;
import dk.melvania.dme.android.calendar.adapter.CalendarListAdapter;
import dk.melvania.dme.android.calendar.ui.MeetingComposerActivity;
import dk.melvania.dme.android.calendar.ui.MeetingViewerActivity;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.desktop.DesktopActivity;
import dk.melvania.dme.calendar.CalendarEvent;
import dk.melvania.dme.calendar.CalendarSearchData;
import dk.melvania.dme.calendar.CalendarSync;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dmemail.R;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class CalendarMonthViewFragment extends CalendarBaseFragment {

	/**
	 * The two month pages. The switcher flips between them for the slide animation, and both
	 * render the same calendarCellAdapter, so only one set of month data exists.
	 */
	private GridView calendarView;

	private GridView calendarView2;

	private CalendarCellAdapter calendarCellAdapter;

	private CalendarListAdapter calendarListAdapter;

	private ListView calendarListView;

	private GestureDetector gestureDetector;

	private View.OnTouchListener gestureListener;

	private CalendarItemClickListener calendarClickListener;

	private CalendarListItemClickListener calendarListItemClickListener;

	private ViewSwitcher viewSwitcher;

	private TextView calendarSelectedDate;

	private TextView txtDateSubject;

	private TextView syncText;

	private DateTime storedDateTime;

	private ImageView imgToday;

	private ImageView imgSync;

	private String[] months;

	private TextView emptyView;

	private RelativeLayout frameBooking;

	private TextView numberOfBooking;

	private ExpandableListView listView;

	/**
	 * Feeds the expandable event list. onResume, the sync-complete receiver and scrollToDate all
	 * read it.
	 */
	public CalendarExpandableListAdapter adapter;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Registered in onResume for both the sync-done and the network-exception actions, so either
	 * outcome stops the spinner and re-enables the sync button.
	 */
	private BroadcastReceiver onSyncComplete = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			imgSync.clearAnimation();
			imgSync.setEnabled(true);

			displaySyncInfo();
			displayBookingInfo();

			// Update calendar events list
			adapter.updateCalendarEventsList();

			// Expand the groups.
			int groupCount = adapter.getGroupCount();

			for (int i = 0; i < groupCount; i++)
			{
				listView.expandGroup(i);
			}
		}
	};

	private BroadcastReceiver onSyncStart = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The icon spins only when a network is present, so a sync that cannot start does not
			// leave it spinning and disabled.
			if (G.instance.isNetworkConnectionAvailable()) {
				imgSync.startAnimation(rotate);
				imgSync.setEnabled(false);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The instance survives activity recreation, so fields such as selectedDateTime keep their
		// values across it.
		setRetainInstance(true);

		activity = (DesktopActivity) getActivity();

		rotate = AnimationUtils.loadAnimation(getActivity(),
				R.anim.rotate_refresh);

		// Rotate endlessly
		rotate.setRepeatCount(RotateAnimation.INFINITE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate the layout for this fragment
		View view = inflater
				.inflate(R.layout.calendar_month, container, false);

		// See if we have been passed a default date to view.
		Bundle args = getArguments();
		// The argument holds epoch milliseconds. When present, it overrides any date the retained
		// instance already holds.
		if (args != null) {
			if (args.containsKey("SelectedDate")) {
				Long st = args.getLong("SelectedDate");
				selectedDateTime = new DateTime(st);
			}
		}

		setViews(view);

		return view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the layout inside the existing root view instead of recreating the fragment.
		// setViews then rebinds every field to the new widgets, and onResume reloads the list into
		// the new ExpandableListView.
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.calendar_month, null);
		ViewGroup viewGroup = (ViewGroup) getView();
		viewGroup.removeAllViews();
		viewGroup.addView(view);
		setViews(view);
		onResume();
	}

	private void setViews(View view) {
		months = getResources().getStringArray(R.array.months_array);

		viewSwitcher = (ViewSwitcher) view
				.findViewById(R.id.calendar_switcher);
		emptyView = (TextView)view.findViewById(R.id.calendar_list_empty);
		calendarSelectedDate = (TextView) view.findViewById(R.id.calendar_selected_date);
		txtDateSubject = (TextView) view.findViewById(R.id.txtDate_Subject);
		syncText = (TextView) view.findViewById(R.id.sync_text);
		calendarView = (GridView) View.inflate(getActivity(),
				R.layout.calendar_month_grid, null);

		// The grid is inflated without a parent, because the switcher, not the layout file, holds
		// it.
		calendarView2 = (GridView) View.inflate(getActivity(),
				R.layout.calendar_month_grid, null);

		// Set adapters
		calendarCellAdapter = new CalendarCellAdapter(getContext());
		calendarListAdapter = new CalendarListAdapter(getContext());
		calendarListItemClickListener = new CalendarListItemClickListener(getContext());

		// Setup listeners
		gestureDetector = new GestureDetector(getContext(),
				new CalendarGestureListener(getContext()));
		gestureListener = new GestureTouchListener();
		calendarClickListener = new CalendarItemClickListener();

		// Set calendar adapter to the calendar grid
		calendarView.setAdapter(calendarCellAdapter);
		calendarView2.setAdapter(calendarCellAdapter);
		viewSwitcher.addView(calendarView);
		viewSwitcher.addView(calendarView2);

		// Set listeners to the calendar grid
		calendarView.setOnTouchListener(gestureListener);
		calendarView2.setOnTouchListener(gestureListener);
		calendarView.setOnItemClickListener(calendarClickListener);
		calendarView2.setOnItemClickListener(calendarClickListener);

		imgToday = (ImageView) view.findViewById(R.id.imgToday);
		imgSync = (ImageView) view.findViewById(R.id.imgSync);

		imgToday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The today button opens the day view in portrait and the week view in landscape,
				// both at the current selection.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					changeView(VIEW_DAY, selectedDateTime);
				}
				else
				{
					changeView(VIEW_WEEK, selectedDateTime);
				}

			}
		});

		imgSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				synchronise();
			}
		});

		// Booking list data
		int number = BookingListFragment.getBooking_cnt();
		frameBooking = (RelativeLayout) view.findViewById(R.id.frameBooking);
		numberOfBooking = (TextView) view.findViewById(R.id.numberOfBooking);

		numberOfBooking.setText(Integer.toString(number));
		int visible;
		// The badge is hidden when the count is zero or negative. displayBookingInfo repeats this
		// on resume and after a sync.
		if (number > 0) {
			visible = View.VISIBLE;
		} else {
			visible = View.GONE;
		}

		frameBooking.setVisibility(visible);

		frameBooking.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				openBookingList();
			}
		});

		FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				actionCreateMeeting(view);
			}
		});

		// The load tasks started here deliver their results on the main thread after setViews
		// returns, so the list adapter created below exists by the time scrollToDate uses it.
		if (selectedDateTime != null) {

			this.goToDate(selectedDateTime);
		} else {

			// if already assigned a date, we keep it, else we take the new
			// today existing in the phone.
			if (selectedDateTime == null)
				goToToday();
		}

		listView = (ExpandableListView) view.findViewById(R.id.list);

		// Create the list adapter.
		adapter = new CalendarExpandableListAdapter(getActivity());

		// Set the adapter to the list view.
		listView.setAdapter(adapter);

		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
		{
			@Override
			public void onGroupExpand(int groupPosition)
			{

			}
		});

		// When clicking on an event.
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
				// The child view's tag is expected to hold the CalendarEvent. Any other tag is
				// ignored by onOpenCalendarEvent.
				onOpenCalendarEvent(v.getTag());
				return false;
			}
		});

		listView.setEmptyView(emptyView);

		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		toolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToToday();
			}
		});

		displaySyncInfo();

		// onResume and onPause register and unregister receivers on this, so it must be set before
		// the first onResume.
		broadcastManager = LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext());
	}

	private void onOpenCalendarEvent(Object calendarEvent)
	{
		if (!(calendarEvent instanceof CalendarEvent))
		{
			return;
		}
		CalendarEvent item = (CalendarEvent) calendarEvent;

		Intent intent;
		// Drafts open in the composer so they can be edited, and other events open in the viewer.
		// Request code 100 leads to onActivityResult, which reloads the current date.
		if (item.syncState.isDraft()) {
			intent = new Intent(getContext(), MeetingComposerActivity.class);
		} else {
			intent = new Intent(getContext(), MeetingViewerActivity.class);
		}
		intent.putExtra("CalendarEvent", item);
		startActivityForResult(intent, 100);
	}

	@Override
	public void onResume() {
		super.onResume();

		//Update calendar events list
		adapter.updateCalendarEventsList();

		//Expand the groups.
		int groupCount = adapter.getGroupCount();

		for (int i = 0; i < groupCount; i++)
		{
			listView.expandGroup(i);
		}

		// The same receiver object serves two actions, and unregisterReceiver in onPause removes
		// both registrations.
		broadcastManager.registerReceiver(onSyncComplete, new IntentFilter("network_connection_exception"));
		broadcastManager.registerReceiver(onSyncComplete, new IntentFilter("command_sync_calendar_done"));
		broadcastManager.registerReceiver(onSyncStart, new IntentFilter("command_sync_calendar_start"));

		// Keep the sync icon rotating while a sync is running
		if (CalendarSync.running_sync) {
			imgSync.startAnimation(rotate);
		} else {
			imgSync.clearAnimation();
		}

		displaySyncInfo();
		displayBookingInfo();
	}

	@Override
	public void onPause() {
		super.onPause();

		imgSync.clearAnimation();

		broadcastManager.unregisterReceiver(onSyncComplete);
		broadcastManager.unregisterReceiver(onSyncStart);
	}

	private class CalendarItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			Log.i("Calendar", "OnItemClickListener");

			DateTime cellDate = ((CalendarCellAdapter) parent.getAdapter()).getSelectedDate();

			// Grid items are LocalDates, so the tapped day becomes midnight of that day.
			DateTime tappedDate = ((LocalDate) parent.getAdapter().getItem(position)).toDateTimeAtStartOfDay();
			selectedDateTime = tappedDate;

			// The grid also shows days from the neighbouring months. A click on a later month
			// first steps back one month, so that goToNext's own one-month step lands in the
			// clicked day's month. An earlier month works the other way round with goToPrevious.
			// Months are counted across years, so a January day in December's grid is later.
			int monthDiff = (selectedDateTime.getYear() - cellDate.getYear()) * 12 + selectedDateTime.getMonthOfYear() - cellDate.getMonthOfYear();
			// Worked case: the grid shows March and the user taps April 2. monthDiff is 1,
			// selection becomes March 2, and goToNext moves it to April 1 and loads April. It is
			// then reset to April 2 below. AsyncTask's default serial executor runs the later list
			// task last, so the tapped day's selection and heading win.
			if (monthDiff > 0) {

				selectedDateTime = selectedDateTime.minusMonths(1);
				goToNext(null);
			} else if (monthDiff < 0) {

				selectedDateTime = selectedDateTime.plusMonths(1);
				goToPrevious(null);
			}

			selectedDateTime = tappedDate;
			new LoadListItemsTask().execute(selectedDateTime);
		}
	}

	private class LoadListItemsTask extends AsyncTask<DateTime, Void, List<CalendarEvent>> {

		private DateTime clickedDateTime;

		@Override
		protected List<CalendarEvent> doInBackground(DateTime... calendarDateTime) {

			clickedDateTime = calendarDateTime[0];

			CalendarSearchData search = new CalendarSearchData();
			if (clickedDateTime != null) {
				// The search covers the whole day, from its first millisecond to its last,
				// whatever time of day clickedDateTime carries.
				search.startTime = clickedDateTime.millisOfDay().withMinimumValue().getMillis();
				search.endTime = clickedDateTime.millisOfDay().withMaximumValue().getMillis();
			}

			List<CalendarEvent> calendarevents = G.instance.getCalendarProvider().load(search);

			return calendarevents;
		}

		@Override
		protected void onPostExecute(List<CalendarEvent> result) {

			// Returns when the fragment is no longer attached, since formatting the date needs a
			// Context.
			if (getContext() == null)
				return;

			long when = clickedDateTime.getMillis();
			String dateString = DateUtils.formatDateTime(getContext(), when, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);

			calendarListAdapter.setCalendarEventsList(result);
			calendarSelectedDate.setText(dateString);
			txtDateSubject.setText(dateString);
			calendarListAdapter.notifyDataSetChanged();

			// Moving the highlight to the loaded day is also what lets a later tap compute its
			// month difference from this date.
			calendarCellAdapter.setSelectedDate(clickedDateTime);
			calendarCellAdapter.notifyDataSetChanged();

			scrollToDate(clickedDateTime);
		}
	}

	private class LoadGridItemsTask extends AsyncTask<DateTime, Void, Void> {

		private DateTime clickedDateTime;

		private List<CalendarEvent> calendarevents;

		@Override
		protected Void doInBackground(DateTime... calendarDateTime)
		{
			clickedDateTime = calendarDateTime[0];

			CalendarSearchData search = new CalendarSearchData();
			if (clickedDateTime != null) {
				// Start is day 1 of the month at the date's own time of day, and end is the last
				// day of the month at 23:59:59.999. For April 1 at midnight the range is April 1
				// 00:00 to April 30 23:59:59.999. Only headers are loaded, which is enough to mark
				// the grid cells.
				search.startTime = clickedDateTime.dayOfMonth().withMinimumValue().getMillis();
				search.endTime = clickedDateTime.dayOfMonth().withMaximumValue().millisOfDay().withMaximumValue().getMillis();
			}

			calendarevents = G.instance.getCalendarProvider().loadHeaders(search);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (clickedDateTime != null) {
				// The month and event list are handed to the adapter before the Context check, so
				// the grid data stays current even when detached. Only the heading text and the
				// redraw are skipped.
				calendarCellAdapter.setMonth(clickedDateTime.getMonthOfYear(), clickedDateTime.getYear());
			}
			calendarCellAdapter.setCalendarEventsList(calendarevents);

			if (getContext() == null)
				return;

			long when = clickedDateTime.getMillis();
			String dateString = DateUtils.formatDateTime(getContext(), when, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);

			txtDateSubject.setText(dateString);
			calendarCellAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void goToDate(DateTime datetime) {

		try {
			selectedDateTime = datetime;

			// Both tasks take the same date, so the grid shows its month while the list shows and
			// selects that day.
			new LoadGridItemsTask().execute(selectedDateTime);
			new LoadListItemsTask().execute(selectedDateTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void goToNext(View view) {

		viewSwitcher.setInAnimation(CalendarAnimation.inFromRightAnimation());
		viewSwitcher.setOutAnimation(CalendarAnimation.outToLeftAnimation());
		// After the flip, the other grid page shows the new month once LoadGridItemsTask refreshes
		// the shared adapter.
		viewSwitcher.showNext();

		// Moves to day 1 of the next month and keeps the time of day. For example, March 15
		// becomes April 1.
		selectedDateTime = selectedDateTime.plusMonths(1).withDayOfMonth(1);

		new LoadGridItemsTask().execute(selectedDateTime);
		new LoadListItemsTask().execute(selectedDateTime);
	}

	@Override
	public void goToPrevious(View view) {

		viewSwitcher.setInAnimation(CalendarAnimation.inFromLeftAnimation());
		viewSwitcher.setOutAnimation(CalendarAnimation.outToRightAnimation());
		viewSwitcher.showPrevious();

		// Moves to day 1 of the previous month, the same as withDayOfMonth(1). For example, March
		// 15 becomes February 1.
		selectedDateTime = selectedDateTime.minusMonths(1).dayOfMonth().withMinimumValue();

		new LoadGridItemsTask().execute(selectedDateTime);
		new LoadListItemsTask().execute(selectedDateTime);
	}

	/**
	 * Scroll the list to the top of the specific date
	 * @param date_time
	 */
	private void scrollToDate(DateTime date_time)
	{
		// -1 means the adapter has no group for that date, and then the list is left where it is.
		int position = adapter.getPositionFromDate(date_time);
		if (position != -1)
		{
			long packed_position = ExpandableListView.getPackedPositionForGroup(position);
			// A group's packed position is not its row index in the list, so it is converted to a
			// flat position before the list scrolls.
			int list_position = listView.getFlatListPosition(packed_position);     //Convert to what position the group is at.
			listView.setSelectionFromTop(list_position, 0);
		}
	}

	public void actionCreateMeeting(View view)
	{
		// Check if it is a future date from today (including today).
		DateTime current_time = new DateTime();
		// Compares midnight of the selected day with now. Today or any past day gives a meeting at
		// midnight today, while a later day gives midnight of that day. A selection of yesterday
		// therefore proposes today.
		if (selectedDateTime.millisOfDay().withMinimumValue().compareTo(current_time) <= 0)
		{
			createMeeting(current_time.withMillisOfDay(0));
		}
		else
			createMeeting(selectedDateTime.withMillisOfDay(0));
	}

	private void displaySyncInfo() {

		// Once the initial calendar sync is flagged done, the stored last-sync time is shown.
		// Until then, an importing message is shown instead.
		if (G.instance.getSettings().getMain().getSyncInitCalendar().getValue()) {
			long time = DmePreferences.getDmePreferences().getLong("LAST_SYNC_CALENDAR", 0);
			String date = GApp.instance.getString(R.string.LastUpdated)
					+ ": "
					+ DateTimeUtil.FORMATTER_FULL_DISPLAY
					.format(time);
			syncText.setText(date);
		} else {
			syncText.setText(GApp.instance.getString(R.string.qtn_importing));
		}
	}

	private void displayBookingInfo() {

		int number = BookingListFragment.getBooking_cnt();

		numberOfBooking.setText(Integer.toString(number));
		int visible;
		if (number > 0) {
			visible = View.VISIBLE;
		} else {
			visible = View.GONE;
		}

		frameBooking.setVisibility(visible);
	}

	private class CalendarListItemClickListener implements AdapterView.OnItemClickListener {

		private Context context = null;

		public CalendarListItemClickListener(Context context) {
			this.context = context;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Grid and list items hold header data only, so the complete event is loaded by its
			// id. When nothing is found, the click does nothing.
			CalendarEvent header = (CalendarEvent) parent.getAdapter().getItem(position);
			String dmeId  = header.getDmeId();
			CalendarEvent full = G.instance.getCalendarProvider().loadById(dmeId);
			if (full == null)
				return;

			full.loadedFromStorage = true;
			Intent intent;
			if (full.syncState.isDraft()) {
				intent = new Intent(context, MeetingComposerActivity.class);
			} else {
				intent = new Intent(context, MeetingViewerActivity.class);
			}
			intent.putExtra("CalendarEvent", full);
			// Started without a result request, unlike onOpenCalendarEvent, so returning from here
			// does not trigger onActivityResult's reload.
			context.startActivity(intent);
		}
	}

	private class GestureTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// performClick on release keeps the view's click handling and accessibility in step
			// with the touch.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.performClick();
			}

			// When the detector reports the event as handled, such as a swipe, the grid's own
			// touch handling is skipped, including item clicks.
			return gestureDetector.onTouchEvent(event);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any result, including a cancel, reloads both the grid and the list for the current
		// selection, so edits made in the opened screen appear.
		super.onActivityResult(requestCode, resultCode, data);

		// Refresh the calendar
		goToDate(selectedDateTime);
	}
}
