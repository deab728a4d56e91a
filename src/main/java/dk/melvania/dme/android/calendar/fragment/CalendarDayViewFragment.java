/*
 * Shows one calendar day: each load runs on a background task that fetches the day's events, sends
 * all-day items to a strip at the top, and places timed items on a block grid, grouping
 * overlapping events into sub-columns. Navigation, resume and sync completion all reload through
 * updateDays, which cancels any unfinished load before starting the next, so only one task
 * publishes at a time. Local broadcasts for sync start and end spin or stop the sync icon.
 * onCreateView must run before onResume, because onResume and onPause use the views and the
 * broadcast manager assigned there.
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
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

public class CalendarDayViewFragment extends CalendarBaseFragment {

    /**
     * Assigned in onCreateView and used to register receivers in onResume and unregister them in
     * onPause.
     */
    private LocalBroadcastManager broadcastManager;

    private LinearLayout allDayEvents;

    private RelativeLayout frameBooking;

    private CalendarBlockLayout calendarDayLayout;

    private TextView txtCalendarDay;

    private ScrollView calendarScroll;

    /**
     * Replaced on every load by the background task; all-day items are removed from it before the
     * timed events are grouped.
     */
    private List<CalendarEvent> dailyEventsList;

    private GestureDetector gestureDetector;

    private View.OnTouchListener gestureListener;

    private ImageView imgToday, imgSync;

    /**
     * Month names indexed 0 to 11, so the load task reads them with the Joda month minus one.
     */
    private String[] months;

    /**
     * Holds the first and last millisecond of the day being loaded; the grouping loop also
     * compares event times with these bounds.
     */
    private CalendarSearchData calendarSearchData;

    private TextView syncText;

    private boolean isViewedFromEmail = false;

    private TextView numberOfBooking;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance, with its selected date and running task, across activity
        // re-creation.
        setRetainInstance(true);

        activity = (DesktopActivity) getActivity();
        rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_refresh);
        // Repeats without end, so the sync icon keeps spinning until clearAnimation is called on
        // sync completion or in onPause.
        rotate.setRepeatCount(Animation.INFINITE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.calendar_day, container, false);

        months = getResources().getStringArray(R.array.months_array);
        txtCalendarDay = (TextView) view.findViewById(R.id.txtCalendarDay);

        calendarScroll = (ScrollView) view.findViewById(R.id.calendar_scroll);

        calendarDayLayout = (CalendarBlockLayout) view.findViewById(R.id.layout_calendar_button);

        allDayEvents = (LinearLayout) view.findViewById(R.id.all_day_events);

        syncText = (TextView) view.findViewById(R.id.sync_text);
        // Must follow the syncText lookup, since displaySyncInfo writes to that view.
        displaySyncInfo();

        calendarDayLayout.setDrawingCacheEnabled(true);
        calendarDayLayout.setAlwaysDrawnWithCacheEnabled(true);

        gestureDetector = new GestureDetector(getContext(), new CalendarGestureListener(getContext()));
        gestureListener = new GestureTouchListener(gestureDetector);
        // Touches on the scroll view reach the gesture detector first; whatever it does not
        // consume is left to the ScrollView for normal scrolling.
        calendarScroll.setOnTouchListener(gestureListener);

        imgToday = (ImageView) view.findViewById(R.id.imgToday);
        imgSync = (ImageView) view.findViewById(R.id.imgSync);
        imgToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Despite the icon's name, this switches to the month view at the selected date.
                changeView(VIEW_MONTH, selectedDateTime);
            }
        });
        imgSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronise();
            }
        });



        // The same badge logic is repeated in displayBookingInfo, which refreshes it on resume and
        // after a sync.
        int booking_cnt = BookingListFragment.getBooking_cnt();



        frameBooking = (RelativeLayout) view.findViewById(R.id.frameBooking);
        numberOfBooking = (TextView) view.findViewById(R.id.numberOfBooking);

        numberOfBooking.setText(Integer.toString(booking_cnt));
        // The badge is hidden unless at least one booking is counted, so a count of 0 shows
        // nothing.
        int vis=(booking_cnt>0)?View.VISIBLE:View.GONE;
        frameBooking.setVisibility(vis);

        frameBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBookingList();
            }
        });

        // Open on the date passed in the arguments, if any
        Bundle bundle = getArguments();
        // The date arrives as epoch milliseconds under "SelectedDate"; without it, the
        // selectedDateTime already held by the base fragment is kept.
        if(bundle != null && bundle.containsKey("SelectedDate")) {
            Long selectedDate = bundle.getLong("SelectedDate");
            selectedDateTime = new DateTime(selectedDate);

        }


        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionCreateMeeting(view);
            }
        });

        // On toolbar click we want to switch to "today".
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToToday();
            }
        });

        // Runs after the argument date is applied, because it compares selectedDateTime with
        // today.
        adjustScrollToTime();

        broadcastManager = LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext());

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change, such as a rotation, switches this screen to the week view at
        // the selected date.
        changeView(VIEW_WEEK, selectedDateTime);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the day on every resume, so events changed while the fragment was paused show
        // up.
        updateDays(selectedDateTime);
        // The same receiver is registered for both the network error and the sync-done action, so
        // either one stops the spinner and reloads.
        broadcastManager.registerReceiver(onSyncComplete, new IntentFilter("network_connection_exception"));
        broadcastManager.registerReceiver(onSyncComplete, new IntentFilter("command_sync_calendar_done"));

        broadcastManager.registerReceiver(onSyncStart, new IntentFilter("command_sync_calendar_start"));

        // onPause clears the animation, so a sync that is still running when the fragment returns
        // has to be restarted here.
        if (CalendarSync.running_sync) {
            imgSync.startAnimation(rotate);
        }
        else {
            imgSync.clearAnimation();
        }

        displaySyncInfo();
        displayBookingInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        imgSync.clearAnimation();
        // unregisterReceiver removes onSyncComplete for both of the filters it was registered
        // with.
        broadcastManager.unregisterReceiver(onSyncComplete);
        broadcastManager.unregisterReceiver(onSyncStart);
    }

    private class GestureTouchListener implements View.OnTouchListener {

        private GestureDetector gestureDetector;

        public GestureTouchListener(GestureDetector gestureDetector) {
            this.gestureDetector = gestureDetector;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Reports the click on finger-up so the view's click handling and accessibility see
            // the tap.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                view.performClick();
            }
            // Returning the detector's result lets an unconsumed event fall through to the
            // ScrollView's own scrolling.
            return gestureDetector.onTouchEvent(motionEvent);
        }
    }

    public void actionCreateMeeting(View view) {

        // Meetings are never created in the past: a later selected day is used, otherwise today at
        // midnight. For example, with today the 10th, selecting the 12th gives the 12th, while
        // selecting the 8th or the 10th gives the 10th.
        DateTime TODAY = new DateTime();
        TODAY = TODAY.millisOfDay().withMinimumValue();
        if (selectedDateTime.millisOfDay().withMinimumValue().compareTo(TODAY) > 0) {
            createMeeting(selectedDateTime.withMillisOfDay(0));
        } else {
            createMeeting(TODAY.withMillisOfDay(0));
        }
    }

    @Override
    protected void goToDate(DateTime date) {
        updateDays(date);
    }

    @Override
    public void goToPrevious(View view) {
        // Steps back one day and keeps the current time of day, while goToNext also resets the
        // time to midnight.
        updateDays(selectedDateTime.minusDays(1));
    }

    @Override
    public void goToNext(View view) {
        updateDays(selectedDateTime.plusDays(1).withMillisOfDay(0));
    }

    /**
     * The most recent load task; updateDays cancels it if it has not finished.
     */
    AsyncTask<DateTime, CalendarEventView, Void> task;

    private void updateDays(DateTime pickedDate) {
        // Must be set before the task runs, because doInBackground builds the heading from
        // selectedDateTime rather than from its parameter.
        this.selectedDateTime = pickedDate;
        // Cancels with interruption; the old task checks isCancelled between steps and
        // onProgressUpdate drops its views, so results from a previous day never reach the grid.
        if (task!=null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
        task = new LoadScheduledItemsTask(getActivity()).execute(pickedDate);
    }

    private void adjustScrollToTime() {

        //Total height needed so to provide proper scalling according to screen density
        int totalHeightNeeded;

        //SideTimeView object simply provide the calendar with the default hour height
        SideTimeView timeView = new SideTimeView(getActivity());

        totalHeightNeeded = timeView.getHourHeight();

        // The scroll view is positioned at the current time of day; when viewed
        // from an email it is positioned at the selected time instead.
        DateTime today = new DateTime();

        int time;

        //Getting the display metrics of the current device
        WindowManager wm = getActivity().getWindow().getWindowManager();
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // getHourHeight() is taken as the medium-density height and scaled to the screen density,
        // e.g. 60 becomes 90 on high density. Densities not listed are scaled by the display density.
        if(metrics.densityDpi == DisplayMetrics.DENSITY_LOW){
            // Low density divides the base height by 1.5, so 60 becomes 40.
            totalHeightNeeded = Math.round(timeView.getHourHeight() /1.5f);
        }
        else if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            // Medium density uses the default hour height
        }
        else if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
            totalHeightNeeded = Math.round(timeView.getHourHeight() *1.5f);
        }
        else if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            totalHeightNeeded = Math.round(timeView.getHourHeight() *2f);
        }
        else if (metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH) {
            totalHeightNeeded = Math.round(timeView.getHourHeight() *3f);
        }
        else {
            // For example, a density of 4.0 turns 60 into 240.
            totalHeightNeeded = Math.round(timeView.getHourHeight() * metrics.density);
        }

        // Both branches use the current minute of day; when the selected day is today,
        // selectedDateTime itself is also replaced by the current time.
        if (today.toLocalDate().equals(selectedDateTime.toLocalDate())) {
            selectedDateTime = today;
            time = selectedDateTime.getMinuteOfDay();
        } else {
            time = today.getMinuteOfDay();
        }
        if (selectedDateTime!=null && isViewedFromEmail)
            time = selectedDateTime.getMinuteOfDay();
        // Only whole hours count, and the view scrolls two hours above the target. For example,
        // 14:35 with a 90-pixel hour gives 14 * 90 - 180 = 1080. Before 02:00 the value is
        // negative, and the ScrollView clamps it to the top.
        final int adj_time = (time / 60) * totalHeightNeeded - (2 * totalHeightNeeded);
        // Posted so the scroll runs after layout, when the scroll view knows its content height.
        calendarScroll.post(new Runnable() {
            @Override
            public void run() {
                calendarScroll.smoothScrollTo(0, adj_time);
            }
        });
    }

    /**
     * Load the scheduled items from the storage and add them as views on the calendar grid.
     */
    private class LoadScheduledItemsTask extends AsyncTask<DateTime, CalendarEventView, Void> {

        private final Context context;
        private String subText;

        public LoadScheduledItemsTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before any publish, so both containers are empty when the new
            // day's views start arriving.
            allDayEvents.removeAllViews();
            calendarDayLayout.removeAllBlocks();
        }

        @Override
        protected Void doInBackground(DateTime... params) {

            // To find the start and end of the date
            calendarSearchData = new CalendarSearchData();
            // For any time on the picked day, such as 14:00, this gives 00:00:00.000 to
            // 23:59:59.999 of that day.
            calendarSearchData.startTime = params[0].millisOfDay().withMinimumValue().getMillis();
            calendarSearchData.endTime = params[0].millisOfDay().withMaximumValue().getMillis();

            // Current selected date
            subText = months[selectedDateTime.getMonthOfYear() - 1]
                    + " " + selectedDateTime.getDayOfMonth() + ", "
                    + selectedDateTime.getYear();
            // The weekday is prefixed, giving weekday, month name, day and year; this is only
            // shown in onPostExecute, which a cancelled task does not reach.
            subText =  DateUtils.formatDateTime(context, selectedDateTime.getMillis(), DateUtils.FORMAT_SHOW_WEEKDAY) + ", " + subText;

            try {

                //Fetch the schedule data for date
                dailyEventsList = G.instance.getCalendarProvider().load(calendarSearchData);
                // Device calendar events are merged into the stored ones only when reading the
                // local calendar is enabled in settings.
                if (G.instance.getSettings().getCalendar().getLocalCalendarReadEnabled().getValue()) {
                    List<CalendarEvent> docs = CalendarLocalEvent.getComGoogleCalendarDays(context, calendarSearchData.startTime, calendarSearchData.endTime);
                    // null when the device calendar may not be read
                    if (docs != null) {
                        for (CalendarEvent e : docs) {
                            dailyEventsList.add(e);
                        }
                    }
                }

            } catch (Exception ex) {
                // On a load failure nothing is published, but onPostExecute still sets the
                // heading, because subText was built before the try.
                ex.printStackTrace();
                return null;
            }

            // All day events
            for (Iterator<CalendarEvent> iterator = dailyEventsList.iterator(); iterator.hasNext(); ) {
                // Checked on each item so a superseded task stops early.
                if (isCancelled()) { return null; }
                CalendarEvent event = iterator.next();
                if (event.type.isAllDay()) {
                    CalendarEventView sce = new CalendarEventView(context, event);
                    // Removing through the iterator avoids a concurrent modification error and
                    // leaves only timed events for sorting and grouping.
                    iterator.remove();
                    publishProgress(sce);
                }
            }

            // Appointments
            Collections.sort(dailyEventsList);
            // col is the sub-column given to the next event in the open group, and groupEnd is the
            // latest end time seen in that group.
            int col = 0;
            List<List<CalendarEventView>> onBoard = new ArrayList<>();
            List<CalendarEventView> openGroup = new ArrayList<>();
            long groupEnd = 0;

            // Groups overlapping events into shared columns. Each event is compared with the next
            // one in start order and with the end of the open group. While the next starts inside
            // the group, the event joins the open group and col advances. Otherwise the event
            // closes the group and col resets to 0. For A overlapping B and both clear of C, this
            // gives [A col 0, B col 1] and [C col 0].
            for (int i = 0; i < dailyEventsList.size(); i++) {
                // For an empty list the loop does nothing and no grid views are published.
                final CalendarEvent event = dailyEventsList.get(i);
                long beforeMidNight = 0;
                long afterMidNight = 0;
                // beforeMidNight carries the day start when the event began on an earlier day, and
                // afterMidNight carries the day end when it runs past this day; both stay 0
                // otherwise.
                if (event.startDateTime < calendarSearchData.startTime) {
                    beforeMidNight = calendarSearchData.startTime;
                }
                if (event.endDateTime > calendarSearchData.endTime) {
                    afterMidNight=calendarSearchData.endTime;
                }
                boolean isOverlapping = false;
                // Tracking the latest end keeps an event in the group when it overlaps an earlier
                // long event rather than its direct neighbour. For example, with A 9–12, B 9–10
                // and C 11–12, B does not overlap C, but C starts before 12, so A, B and C take
                // columns 0, 1 and 2.
                groupEnd = Math.max(groupEnd, event.endDateTime);
                if ((i + 1 < dailyEventsList.size())) {

                    if (isCancelled()) { return null; }
                    // Both tests use the next event, so the open group closes once the following
                    // event starts at or after both this event's overlap range and groupEnd.
                    if (event.isOverlapping(dailyEventsList.get(i + 1))
                            || dailyEventsList.get(i + 1).startDateTime < groupEnd) {
                        isOverlapping = true;
                        openGroup.add(new CalendarEventView(context, event, 0, col,beforeMidNight, afterMidNight));
                        col++;

                    } else {
                        openGroup.add(new CalendarEventView(context, event, 0, col,beforeMidNight, afterMidNight));
                    }

                }
                // The last event has no next one, so it is added here with the current column, and
                // because isOverlapping stays false the final group is closed.
                if (i == dailyEventsList.size() - 1) {
                    openGroup.add(new CalendarEventView(context, event, 0, col,beforeMidNight, afterMidNight));

                }

                // Closing resets col and groupEnd, so the next group starts again at column 0.
                if (!isOverlapping) {
                    onBoard.add(openGroup);
                    openGroup = new ArrayList<CalendarEventView>();
                    col = 0;
                    groupEnd = 0;
                }
            }

            // Give each event of an overlapping group its sub-column count and publish it
            for (final List<CalendarEventView> group : onBoard) {
                for (final CalendarEventView item : group) {
                    if (isCancelled()) { return null; }
                    // Every member of a group gets the group's size; for the A, B, C example
                    // above, each of the three gets 3.
                    final int noOfSubCol = group.size();
                    item.setNoOfSubColumns(noOfSubCol);
                    publishProgress(item);
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(CalendarEventView... progress) {
            // A task cancelled after publishing may still have updates queued; these are dropped
            // so they do not mix with the new day's views.
            if (isCancelled()) {
                return;
            }
            CalendarEventView sce = progress[0];
            final CalendarEvent event = sce.getCalendarEvent();

            sce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opens the stored copy of the event; device calendar events use the id
                    // "local_cal" and are not stored, so the event object itself is used for them.
                    CalendarEvent ce = G.instance.getCalendarProvider().loadById(event.getDmeId());
                    if(event.getDmeId().equals("local_cal")) {
                        ce=event;
                    }


                    // If a stored event cannot be found, the tap does nothing.
                    if (ce != null) {
                        //Indicate that the meeting info was loaded from the app storage.
                        ce.loadedFromStorage = true;

                        Intent intent = null;
                        // Drafts open in the composer so they can be edited; all other events open
                        // in the viewer.
                        if (event.syncState.isDraft()) {
                            intent = new Intent(context, MeetingComposerActivity.class);
                        } else {
                            intent = new Intent(context, MeetingViewerActivity.class);
                        }
                        intent.putExtra("CalendarEvent", ce);
                        context.startActivity(intent);
                    }
                }
            });
            // Anniversaries go to the all-day strip even though the background loop only split out
            // all-day events, so an anniversary can still pass through the grid grouping before
            // arriving here.
            if (event.type.isAllDay() || event.type.isAnniverary()) {
                allDayEvents.addView(sce);
            } else {

                calendarDayLayout.addBlock(sce);
            }
        }

        /**
         * Called only when the task was not cancelled, so the heading always matches the last load
         * that ran to the end.
         */
        @Override
        protected void onPostExecute(Void result) {
            // Displaying the current date
            txtCalendarDay.setText(subText);
        }
    }

    ///////////////////////////
    // Sync functionality

    private BroadcastReceiver onSyncComplete = new BroadcastReceiver() {
        // Registered for both sync completion and network errors: it stops the spinner, re-enables
        // the button, refreshes the labels and reloads the day so synced events appear.
        @Override
        public void onReceive(Context context, Intent intent) {
            imgSync.clearAnimation();
            imgSync.setEnabled(true);
            displaySyncInfo();
            displayBookingInfo();
            updateDays(selectedDateTime);
        }
    };

    private BroadcastReceiver onSyncStart = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without a network connection the icon neither spins nor is disabled, since no
            // completion broadcast may follow to reset it.
            if (G.instance.isNetworkConnectionAvailable()) {
                imgSync.startAnimation(rotate);
                imgSync.setEnabled(false);
            }
        }
    };

    /**
     * Shows the last calendar sync time once the initial calendar sync setting is on, and shows
     * the importing message otherwise.
     */
    private void displaySyncInfo() {
        if (G.instance.getSettings().getMain().getSyncInitCalendar().getValue()) {
            // Reads 0 when no sync time has been stored yet.
            long l = DmePreferences.getDmePreferences().getLong("LAST_SYNC_CALENDAR", 0);
            String lastUpdated = GApp.instance.getString(R.string.LastUpdated)
                    + ": " + DateTimeUtil.FORMATTER_FULL_DISPLAY.format(l);
            syncText.setText(lastUpdated);
        } else {
            syncText.setText(GApp.instance.getString(R.string.qtn_importing));
        }
    }

    /**
     * Applies the same count and visibility rule as onCreateView, so the badge disappears when the
     * count drops to 0.
     */
    private void displayBookingInfo(){
        int booking_cnt = BookingListFragment.getBooking_cnt();

        numberOfBooking.setText(Integer.toString(booking_cnt));
        int vis = (booking_cnt>0)?View.VISIBLE:View.GONE;
        frameBooking.setVisibility(vis);
    }



}
