/*
 * Shows one week of calendar events as seven day columns in a vertical scroll view, with a
 * separate strip for all-day events and header labels for the day-of-month numbers, week number
 * and month/year. Each call to updateWeeks (on resume, on navigation, after a sync broadcast)
 * flags any running event-loading task as cancelled and starts two background tasks. One loads the
 * week's events, splits them per day, groups overlapping ones into subcolumns and hands each block
 * to the UI thread. The other fills the header labels. The selectedDateTime field drives both
 * tasks as well as meeting creation and the initial scroll position. Local broadcast receivers
 * registered in onResume and removed in onPause keep the sync spinner, the last-sync text and the
 * booking badge current.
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
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import dk.melvania.dme.G;
import dk.melvania.dme.android.calendar.CalendarLocalEvent;
import dk.melvania.dme.android.calendar.ui.MeetingComposerActivity;
import dk.melvania.dme.android.calendar.ui.MeetingViewerActivity;
import dk.melvania.dme.android.calendar.ui.view.CalendarBlockLayout;
import dk.melvania.dme.android.calendar.ui.view.CalendarEventView;
import dk.melvania.dme.android.calendar.ui.view.SideTimeView;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.desktop.DesktopActivity;
import dk.melvania.dme.calendar.CalendarEvent;
import dk.melvania.dme.calendar.CalendarSearchData;
import dk.melvania.dme.calendar.CalendarSync;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dmemail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class CalendarWeekViewFragment extends CalendarBaseFragment {

	private CalendarBlockLayout calendarDayLayout;
	private TextView txtCalendarMonday;
	private TextView txtCalendarTuesday;
	private TextView txtCalendarWednesday;
	private TextView txtCalendarThursday;
	private TextView txtCalendarFriday;
	private TextView txtCalendarSaturday;
	private TextView txtCalendarSunday;
	private TextView txtCalendarWeekNumber;
	private TextView txtCalendarSubHeader;

	private CalendarBlockLayout allDayEvents;

	private ScrollView calendarScroll;
	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureListener;

	private ImageView imgToday;
	private ImageView imgSync;
	private TextView syncText;
	private CalendarSearchData calendarSearchData;
	private String[] months;
	private LocalBroadcastManager broadcastManager;
	private RelativeLayout frameBooking;
	private TextView numberOfBooking;
	/**
	 * The most recent event-loading task, kept so that updateWeeks can flag it as cancelled before
	 * it starts a new one.
	 */
	private LoadScheduledItemsTask loadScheduledItemsTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained fragment keeps its fields, including selectedDateTime, when the activity is
		// recreated, so onCreate does not run again in that case.
		setRetainInstance(true);
		activity = (DesktopActivity) getActivity();

		this.rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_refresh);
		// The animation repeats until onSyncComplete or onPause clears it, so the sync icon spins
		// for as long as a sync is running.
		this.rotate.setRepeatCount(Animation.INFINITE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.calendar_week, container, false);

		months = getResources().getStringArray(R.array.months_array);

		calendarDayLayout = (CalendarBlockLayout) view.findViewById(R.id.layout_calendar_button);
		txtCalendarMonday = (TextView) view.findViewById(R.id.txtCalendarMonday);
		txtCalendarTuesday = (TextView) view.findViewById(R.id.txtCalendarTuesday);
		txtCalendarWednesday = (TextView) view.findViewById(R.id.txtCalendarWednesday);
		txtCalendarThursday = (TextView) view.findViewById(R.id.txtCalendarThursday);
		txtCalendarFriday = (TextView) view.findViewById(R.id.txtCalendarFriday);
		txtCalendarSaturday = (TextView) view.findViewById(R.id.txtCalendarSaturday);
		txtCalendarSunday = (TextView) view.findViewById(R.id.txtCalendarSunday);
		txtCalendarSubHeader = (TextView) view.findViewById(R.id.txtCalendarSubHeader);
		txtCalendarWeekNumber = (TextView) view.findViewById(R.id.txtCalendarWeekNumber);
		allDayEvents = (CalendarBlockLayout) view.findViewById(R.id.all_day_events);
		calendarScroll = (ScrollView) view.findViewById(R.id.calendar_scroll);

		calendarDayLayout.setDrawingCacheEnabled(true);
		calendarDayLayout.setAlwaysDrawnWithCacheEnabled(true);
		gestureDetector = new GestureDetector(getContext(), new CalendarGestureListener(getContext()));
		gestureListener = new GestureTouchListener(gestureDetector);
		// Touches on the scroll view pass through GestureTouchListener to the gesture detector
		// before the scroll view handles them.
		calendarScroll.setOnTouchListener(gestureListener);

		imgToday = (ImageView) view.findViewById(R.id.imgToday);
		imgSync = (ImageView) view.findViewById(R.id.imgSync);
		imgToday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeView(VIEW_MONTH, selectedDateTime);
			}
		});

		imgSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				synchronise();
			}
		});

		// The badge uses BookingListFragment's static count and is hidden unless the count is
		// above zero; displayBookingInfo applies the same rule on resume and after a sync.
		int booking_cnt = BookingListFragment.getBooking_cnt();
		frameBooking = (RelativeLayout) view.findViewById(R.id.frameBooking);
		numberOfBooking = (TextView) view.findViewById(R.id.numberOfBooking);
		numberOfBooking.setText(Integer.toString(booking_cnt));
		int visible = booking_cnt > 0 ? View.VISIBLE : View.GONE;
		frameBooking.setVisibility(visible);
		frameBooking.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openBookingList();
			}
		});

		Bundle bundleMemory = getArguments();
		// A "SelectedDate" argument in epoch milliseconds replaces the inherited selectedDateTime;
		// without it the base class value is kept.
		if (bundleMemory != null && bundleMemory.containsKey("SelectedDate")) {
			Long selectedDate = bundleMemory.getLong("SelectedDate");
			selectedDateTime = new DateTime(selectedDate);

		}

		FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionCreateMeeting(v);
			}
		});

		syncText = (TextView) view.findViewById(R.id.sync_text);
		displaySyncInfo();

		Toolbar calendarToolbar = (Toolbar) view.findViewById(R.id.toolbar);
		calendarToolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToToday();
			}
		});


		// Runs before onResume, so it sees the date taken from the arguments; it may also replace
		// that date with the current time.
		adjustScrollToTime();
		broadcastManager = LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext());


		return view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		changeView(VIEW_DAY, selectedDateTime);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateWeeks(selectedDateTime);
		// onSyncComplete is registered for both a network failure and a finished sync, so either
		// one stops the spinner and reloads the week; the single unregister call in onPause
		// removes both registrations.
		broadcastManager.registerReceiver(onSyncComplete, new IntentFilter("network_connection_exception"));
		broadcastManager.registerReceiver(onSyncComplete, new IntentFilter("command_sync_calendar_done"));
		broadcastManager.registerReceiver(onSyncStart, new IntentFilter("command_sync_calendar_start"));

		// Broadcasts are not received while the fragment is paused, so the spinner state is
		// restored here from the shared flag.
		if(CalendarSync.running_sync)imgSync.startAnimation(rotate);
		else imgSync.clearAnimation();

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

	private void updateWeeks(DateTime selectedDateTime) {
		this.selectedDateTime = selectedDateTime;
		if (loadScheduledItemsTask != null) {
			// cancel(false) does not interrupt the old task; its loops and onProgressUpdate check
			// isCancelled, so blocks from the old week are no longer added once the new task has
			// cleared the layouts.
			loadScheduledItemsTask.cancel(false);
		}
		loadScheduledItemsTask = new LoadScheduledItemsTask(getContext());
		loadScheduledItemsTask.execute(this.selectedDateTime);
		// The label task is not tracked, so it always runs to completion.
		new LoadWeekLabelsTask().execute(this.selectedDateTime);
	}

	/**
	 * For a day after today, the date moves to that week's Monday and the meeting starts at its
	 * midnight; otherwise the meeting starts at today's midnight. For example, a selected Thursday
	 * next week gives next week's Monday at 00:00. selectedDateTime is changed as a side effect.
	 */
	public void actionCreateMeeting(View view) {

		DateTime timeNow = new DateTime();
		timeNow = timeNow.millisOfDay().withMinimumValue();

		// Both sides are truncated to the start of their day, so only the calendar day is
		// compared.
		if ((this.selectedDateTime.millisOfDay().withMinimumValue()).compareTo(timeNow) > 0) {

			this.selectedDateTime = this.selectedDateTime.dayOfWeek().withMinimumValue();
			createMeeting(this.selectedDateTime.withMillisOfDay(0));
		} else {
			createMeeting(timeNow.withMillisOfDay(0));
		}
	}

	@Override
	protected void goToDate(DateTime dateTime) {
		updateWeeks(dateTime);
	}

	@Override
	public void goToPrevious(View view) {
		updateWeeks(selectedDateTime.minusWeeks(1));
	}

	@Override
	public void goToNext(View view) {
		// Moving forward resets the time to midnight, while goToPrevious keeps the current time of
		// day.
		updateWeeks(selectedDateTime.plusWeeks(1).withMillisOfDay(0));
	}

	/* Scrolls to the current time when today is selected, otherwise to 8AM */
	private void adjustScrollToTime() {
		SideTimeView stv = new SideTimeView(getActivity());
		int hourHeight = stv.getHourHeight();

		DateTime today = new DateTime();

		final int finalHourHeight;

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// At medium and low density the hour height is scaled down by 1.5 and 2, so the scroll
		// offset uses the smaller height.
		if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
			finalHourHeight = Math.round(stv.getHourHeight() / (float) 1.5);
		} else if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
			finalHourHeight = Math.round(stv.getHourHeight() / 2);
		} else {
			finalHourHeight = hourHeight;
		}

		int currentMinutes;

		// When today is selected, selectedDateTime becomes the current instant, so the view
		// scrolls to the current minute; any other day scrolls to 8:00, which is 480 minutes.
		if (today.getYear() == selectedDateTime.getYear() && today.getDayOfYear() == selectedDateTime.getDayOfYear()) {
			selectedDateTime = today;
			currentMinutes = selectedDateTime.getMinuteOfDay();
		} else {
			currentMinutes = 8 * 60;
		}

		// Adds half an hour to the offset. With an hour height of 60 px at 8:00 this gives 480 *
		// 60 / 60 + 30 = 510 px. The multiplication comes before the division so that integer
		// division loses less.
		final int scrollPosition = (currentMinutes * finalHourHeight / 60) + finalHourHeight / 2;

		// Posting delays the scroll until after layout, when the scroll view has a content height
		// to scroll within.
		calendarScroll.post(new Runnable() {
			@Override
			public void run() {
				calendarScroll.scrollTo(0, scrollPosition);
			}
		});
	}

	/**
	 * Fills the header from a background thread through progress updates. The week number and
	 * month come from the selectedDateTime field, while the day numbers come from the task
	 * argument; updateWeeks passes the same value for both.
	 */
	private class LoadWeekLabelsTask extends AsyncTask<DateTime, Integer, Void> {

		String weekNumber;
		String subText;
		int counter;

		public LoadWeekLabelsTask() {
			counter = 1;
		}

		@Override
		protected Void doInBackground(DateTime... dateTime) {
			weekNumber = String.valueOf(selectedDateTime.getWeekOfWeekyear());
			// The month and year are those of the week's Monday, so a week that spans two months
			// shows the first one; the months array is zero-based, so one is subtracted.
			subText = months[selectedDateTime.dayOfWeek().withMinimumValue().getMonthOfYear() - 1] + " "
					+ selectedDateTime.dayOfWeek().withMinimumValue().getYear();
			for (int i = 0; i < 7; i++) {
				DateTime tempDate = dateTime[0].dayOfWeek().withMinimumValue().plusDays(i);
				// Publishes seven day-of-month numbers, starting from Monday, as Joda's minimum
				// day of week is Monday.
				publishProgress(tempDate.getDayOfMonth());
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... value) {

			// counter maps each published value to the next weekday label in order, starting at
			// Monday; progress values arrive on the UI thread in the order they were published.
			if (counter <= 7) {
				switch (counter) {
					case 1:
						txtCalendarMonday.setText(String.valueOf(value[0]));
						break;
					case 2:
						txtCalendarTuesday.setText(String.valueOf(value[0]));
						break;
					case 3:
						txtCalendarWednesday.setText(String.valueOf(value[0]));
						break;
					case 4:
						txtCalendarThursday.setText(String.valueOf(value[0]));
						break;
					case 5:
						txtCalendarFriday.setText(String.valueOf(value[0]));
						break;
					case 6:
						txtCalendarSaturday.setText(String.valueOf(value[0]));
						break;
					case 7:
						txtCalendarSunday.setText(String.valueOf(value[0]));
						break;
				}
				counter += 1;
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			txtCalendarWeekNumber.setText(weekNumber);
			txtCalendarSubHeader.setText(subText);
		}
	}

	private class LoadScheduledItemsTask extends AsyncTask<DateTime, CalendarEventView, Void> {

		private final Context context;

		public LoadScheduledItemsTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before any background work, so the old week's blocks are gone
			// before new ones arrive.
			allDayEvents.removeAllBlocks();
			calendarDayLayout.removeAllBlocks();
		}

		@Override
		protected Void doInBackground(DateTime... dateTime) {

			// calendarSearchData is first set to the whole week for the single load and is then
			// reused for each day's bounds further down.
			calendarSearchData = new CalendarSearchData();
			int column = 0;
			DateTime firstDayOfTheWeek = dateTime[0].dayOfWeek().withMinimumValue();

			/* first: get the whole week */
			calendarSearchData.startTime = firstDayOfTheWeek.plusDays(0).millisOfDay().withMinimumValue().getMillis();
			// The range covers Monday's first millisecond through Sunday's last millisecond.
			calendarSearchData.endTime = firstDayOfTheWeek.plusDays(6).millisOfDay().withMaximumValue().getMillis();

			// Load events for the whole week at once
			List<CalendarEvent> weekEvents;
			try {
				weekEvents = G.instance.getCalendarProvider().load(calendarSearchData);
				// Device calendar events are added to the same list only when the local calendar
				// setting is on, so the list returned by the provider must accept additions.
				if (G.instance.getSettings().getCalendar().getLocalCalendarReadEnabled().getValue()) {
					List<CalendarEvent> localCalEvents = CalendarLocalEvent.getComGoogleCalendarDays(context, calendarSearchData.startTime, calendarSearchData.endTime);
					// null when the device calendar may not be read
					if (localCalEvents != null) {
						for (CalendarEvent event : localCalEvents) {
							weekEvents.add(event);
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any load failure ends the task with both layouts already emptied, so the week is
				// shown with no events.
				return null;
			}

			for (int i = 0; i < 7; i++) {

				// Groups events into groups
				List<List<CalendarEventView>> groups = new ArrayList<>();
				List<CalendarEventView> group = new ArrayList<>();

				calendarSearchData.startTime = firstDayOfTheWeek.plusDays(i).millisOfDay().withMinimumValue().getMillis();
				calendarSearchData.endTime = firstDayOfTheWeek.plusDays(i).millisOfDay().withMaximumValue().getMillis();

				List<CalendarEvent> calendarEvents = new ArrayList<>();

				for (CalendarEvent calendarEvent : weekEvents) {
					// An event is kept unless it ends at or before the day starts (zero-length
					// events only before) or starts after the day ends. A multi-day event
					// therefore appears in every day it touches.
					if (!((calendarEvent.endDateTime < calendarSearchData.startTime) || (calendarEvent.endDateTime == calendarSearchData.startTime && calendarEvent.endDateTime > calendarEvent.startDateTime) || (calendarEvent.startDateTime > calendarSearchData.endTime))) {
						calendarEvents.add(calendarEvent);
					}
				}

				// Sorts by CalendarEvent's natural ordering; the grouping below compares each
				// event only with the one that follows it in this order.
				Collections.sort(calendarEvents);

				int subColumn = 0;

				// The first day is Monday, so the column always equals i (Monday is 0 and Sunday
				// is 6).
				column = firstDayOfTheWeek.plusDays(i).getDayOfWeek() - 1;

				// The index is advanced inside the body, after the clip bounds are set, so that
				// the current event can be compared with the next one.
				for (int eventIndex = 0; eventIndex < calendarEvents.size(); ) {
					if (isCancelled()) {
						return null;
					}
					CalendarEvent calendarEvent = calendarEvents.get(eventIndex);
					boolean overlapping = false;

					long clipStart = 0;
					long clipEnd = 0;

					// A non-zero clipStart or clipEnd clips the drawn block to this day's
					// bounds; zero means the event's own start or end is used.
					if (calendarEvent.startDateTime < calendarSearchData.startTime) {
						clipStart = calendarSearchData.startTime;
					}

					if (calendarEvent.endDateTime > calendarSearchData.endTime) {
						// For example, an event from 22:00 Monday to 02:00 Tuesday gets clipEnd
						// set to Monday's end on Monday, and clipStart set to Tuesday's start on
						// Tuesday.
						clipEnd = calendarSearchData.endTime;
					}

					// When two events are overlapping they are added to the same group
					++eventIndex;
					// An event stays in the open group only if it overlaps the next event and both
					// have the same type value. For example, A 9:00–10:00, B 9:30–11:00 and C
					// 12:00–13:00 give A subcolumn 0 and B subcolumn 1 in one group, and C
					// subcolumn 0 in a group of its own.
					if (eventIndex < calendarEvents.size() && calendarEvent.isOverlapping((calendarEvents.get(eventIndex))) && calendarEvent.type.value == (calendarEvents.get(eventIndex)).type.value) {
						group.add(new CalendarEventView(context, calendarEvent, column, subColumn, clipStart, clipEnd));
						subColumn += 1;
						overlapping = true;
					} else {
						group.add(new CalendarEventView(context, calendarEvent, column, subColumn, clipStart, clipEnd));
					}

					// The day's last event never counts as overlapping, so the final group is
					// always closed and added to groups.
					if (!overlapping) {
						groups.add(group);
						group = new ArrayList<>();
						subColumn = 0;
					}
				}// End of actual day event layout for loop

				// All created events has to be given the correct number of
				// subcolumns
				int noOfSubColumns;

				for (List<CalendarEventView> list : groups) {

					for (CalendarEventView w : list) {
						if (isCancelled()) {
							return null;
						}
						// Each block is told its group's size, so the members of a group of two
						// split their column width in half.
						noOfSubColumns = list.size();
						w.setNoOfSubColumns(noOfSubColumns);
						publishProgress(w);
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(CalendarEventView... values) {
			// Blocks still queued from a task that has been flagged as cancelled are dropped.
			if (isCancelled()) {
				return;
			}
			CalendarEventView calendarEventView = values[0];
			final CalendarEvent event = calendarEventView.getCalendarEvent();
			calendarEventView.textSize = 7;
			calendarEventView.setOnClickListener(new View.OnClickListener()

			{
				@Override
				public void onClick(View v) {
					// The clicked event is reloaded by its id, except for device calendar events
					// marked "local_cal", which use the in-memory event. Drafts open the composer
					// and other events open the viewer. If no event is found, nothing opens.
					CalendarEvent eventLoadedFromStorage = G.instance.getCalendarProvider().loadById(event.getDmeId());
					if (event.getDmeId().equals("local_cal")) {
						eventLoadedFromStorage = event;
					}
					if (eventLoadedFromStorage != null) {
						eventLoadedFromStorage.loadedFromStorage = true;
						Intent intent;
						if (eventLoadedFromStorage.syncState.isDraft()) {
							intent = new Intent(context, MeetingComposerActivity.class);
						} else {
							intent = new Intent(context, MeetingViewerActivity.class);
						}
						intent.putExtra("CalendarEvent", eventLoadedFromStorage);
						context.startActivity(intent);
					}
				}
			});

			// All-day and anniversary events go to the strip above the hour grid; all others go
			// into the timed grid.
			if (event.type.isAllDay() || event.type.isAnniverary()) {
				allDayEvents.addBlock(calendarEventView);
			} else {
				calendarDayLayout.addBlock(calendarEventView);
			}
		}
	}

	private class GestureTouchListener implements View.OnTouchListener {

		private GestureDetector gestureDetector;

		public GestureTouchListener(GestureDetector gestureDetector) {
			this.gestureDetector = gestureDetector;
		}

		/**
		 * On ACTION_UP the view's click is performed, and the detector's result is returned. The
		 * scroll view therefore handles a touch itself only when the detector does not consume it.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.performClick();
			}
			return this.gestureDetector.onTouchEvent(event);
		}
	}

	/**
	 * Handles both a finished sync and a network failure: it stops and re-enables the sync button,
	 * refreshes the text and badge, and reloads the current week.
	 */
	private BroadcastReceiver onSyncComplete = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			imgSync.clearAnimation();
			imgSync.setEnabled(true);

			displaySyncInfo();
			displayBookingInfo();
			updateWeeks(selectedDateTime);
		}
	};

	private BroadcastReceiver onSyncStart = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Without a network connection the spinner does not start and the button stays
			// enabled.
			if (G.instance.isNetworkConnectionAvailable()) {
				imgSync.startAnimation(rotate);
				imgSync.setEnabled(false);
			}
		}
	};


	/**
	 * Once the initial calendar sync setting is true, the stored last-sync time is shown (0 if it
	 * was never stored); otherwise the importing message is shown.
	 */
	private void displaySyncInfo() {
		if (G.instance.getSettings().getMain().getSyncInitCalendar().getValue()) {
			long lastSync = DmePreferences.getDmePreferences().getLong("LAST_SYNC_CALENDAR", 0);
			String syncTextString = GApp.instance.getString(R.string.LastUpdated) + ": " + DateTimeUtil.FORMATTER_FULL_DISPLAY.format(lastSync);
			syncText.setText(syncTextString);
		} else {
			syncText.setText(GApp.instance.getString(R.string.qtn_importing));
		}
	}

	private void displayBookingInfo() {
		int booking_cnt = BookingListFragment.getBooking_cnt();
		numberOfBooking.setText(Integer.toString(booking_cnt));
		int visibility = booking_cnt > 0 ? View.VISIBLE : View.GONE;
		frameBooking.setVisibility(visibility);
	}
}
