/*
 * Shows one Monday-to-Sunday week of calendar events and keeps its header, week number and sync
 * status up to date. Every navigation path (resume, new intent, next, previous, date picker, go to
 * date) ends in updateWeeks, which stores the date in the inherited selectedDateTime and starts
 * two background tasks. LoadScheduledItemsTask loads the whole week once, cuts it into days,
 * groups overlapping events into side-by-side columns and hands each view to the UI thread, which
 * puts it in the timed grid or the all-day strip. LoadWeekLabelsTask fills the seven day-of-month
 * labels, the week number and the month and year header. A local sync-done broadcast, received
 * only between onResume and onPause, refreshes the "last updated" text.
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
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ScrollView;
import android.widget.TextView;

import dk.melvania.dme.G;
import dk.melvania.dme.android.calendar.ui.MeetingComposerActivity;
import dk.melvania.dme.android.calendar.ui.MeetingViewerActivity;
import dk.melvania.dme.android.calendar.ui.view.CalendarBlockLayout;
import dk.melvania.dme.android.calendar.ui.view.CalendarEventView;
import dk.melvania.dme.android.calendar.ui.view.SideTimeView;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.DmeMenu;
import dk.melvania.dme.calendar.CalendarEvent;
import dk.melvania.dme.calendar.CalendarSearchData;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dmemail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class CalendarWeekViewActivity extends DmeCalendarActivity
{

    /**
     * Grid for timed events; all-day and anniversary events go to allDayEvents instead.
     */
    private CalendarBlockLayout  calendarDayLayout;
    private TextView             txtCalendarWeekNumber;

    /**
     * Month names from resources, indexed by month-of-year minus one in LoadWeekLabelsTask.
     */
    private String[]             months;

    private TextView             txtCalendarMonday;
    private TextView             txtCalendarTuesday;
    private TextView             txtCalendarWednesday;
    private TextView             txtCalendarThursday;
    private TextView             txtCalendarFriday;
    private TextView             txtCalendarSaturday;
    private TextView             txtCalendarSunday;
    private TextView             txtCalendarSubHeader;
    private TextView             syncText;

    private ScrollView           calendarScroll;
    private CalendarBlockLayout  allDayEvents;
    private GestureDetector      gestureDetector;
    private View.OnTouchListener gestureListener;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written only by LoadScheduledItemsTask on its background thread, which overwrites it with
     * the week's bounds and then with each day's bounds.
     */
    private CalendarSearchData        calendarSearchData;
    /**
     * The latest load task, kept so that updateWeeks can cancel it before starting the next one.
     */
    private LoadScheduledItemsTask    loadScheduledItemsTask;

    /**
     * Redraws the sync line when a "command_sync_calendar_done" local broadcast arrives.
     */
    private BroadcastReceiver onSyncComplete = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            displaySyncInfo();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_week);
        months = getResources().getStringArray(R.array.months_array);

        calendarDayLayout = (CalendarBlockLayout) findViewById(R.id.layout_calendar_button);
        txtCalendarMonday = (TextView) findViewById(R.id.txtCalendarMonday);
        txtCalendarTuesday = (TextView) findViewById(R.id.txtCalendarTuesday);
        txtCalendarWednesday = (TextView) findViewById(R.id.txtCalendarWednesday);
        txtCalendarThursday = (TextView) findViewById(R.id.txtCalendarThursday);
        txtCalendarFriday = (TextView) findViewById(R.id.txtCalendarFriday);
        txtCalendarSaturday = (TextView) findViewById(R.id.txtCalendarSaturday);
        txtCalendarSunday = (TextView) findViewById(R.id.txtCalendarSunday);
        txtCalendarSubHeader = (TextView) findViewById(R.id.txtCalendarSubHeader);
        txtCalendarWeekNumber = (TextView) findViewById(R.id.txtCalendarWeekNumber);
        allDayEvents = (CalendarBlockLayout) findViewById(R.id.all_day_events);
        calendarScroll = (ScrollView) findViewById(R.id.calendar_scroll);
        
        calendarDayLayout.setDrawingCacheEnabled(true);
        calendarDayLayout.setAlwaysDrawnWithCacheEnabled(true);

        // Flings on the scroll view reach CalendarGestureListener, which steps one week forward or
        // back through goToNext and goToPrevious.
        gestureDetector = new GestureDetector(this, new CalendarGestureListener(this));
        gestureListener = new GestureTouchListener(gestureDetector);
        calendarScroll.setOnTouchListener(gestureListener);

        // This is the week screen, so its own view button is disabled and drawn as selected.
        findViewById(R.id.btnWeeks).setEnabled(false);
        findViewById(R.id.btnWeeks).setBackgroundResource(R.drawable.top_bar_button_selected);

        syncText = (TextView) findViewById(R.id.sync_text);
        displaySyncInfo();

        // Runs before the first updateWeeks in onResume; when the selected day is today it also
        // replaces selectedDateTime with the current time.
        adjustScrollToTime();
        DmeMenu.showActionBarOverflowMenuBtnIfNeed(this);

        broadcastManager = LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext());
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        if (G.instance.getStatus().moveToMainScreenIfCrashed(this)){
            return;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloading on every resume shows changes made in screens opened from here, such as the
        // meeting composer.
        updateWeeks(selectedDateTime);
        // Registered here and unregistered in onPause, so sync updates only refresh the text while
        // the screen is in front.
        broadcastManager.registerReceiver(onSyncComplete, new IntentFilter("command_sync_calendar_done"));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        broadcastManager.unregisterReceiver(onSyncComplete);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // The new intent's extras are not read; the week reloaded is the one already held in
        // selectedDateTime.
        updateWeeks(selectedDateTime);
    }

    /**
     * Update the screen with appointments.
     */
    private void updateWeeks(DateTime withDateTime)
    {
        selectedDateTime = withDateTime;
        // cancel(false) does not interrupt the thread. The old task stops at its next isCancelled
        // check, and its onProgressUpdate drops any views already published, so nothing from the
        // old week is added after the new task's onPreExecute has cleared the layouts.
        if (loadScheduledItemsTask != null) {
            loadScheduledItemsTask.cancel(false);
        }
        loadScheduledItemsTask = new LoadScheduledItemsTask(this);
        loadScheduledItemsTask.execute(selectedDateTime);
        // Labels are not cancelled. A newer label task simply overwrites the texts, because each
        // task starts its own counter at 1.
        new LoadWeekLabelsTask().execute(selectedDateTime);
    }

    public void actionSync(View view) {
        synchronise();
    }
    
    /**
     * If the selected day is after today, the meeting starts at midnight on the Monday of the
     * selected week, and selectedDateTime is moved to that Monday. Otherwise it starts at midnight
     * today. For example, with today a Wednesday and Friday of the same week selected, the start
     * is that week's Monday.
     */
    public void actionCreateMeeting(View view)
    {
        DateTime curTime = new DateTime().millisOfDay().withMinimumValue();
        if(selectedDateTime.millisOfDay().withMinimumValue().compareTo(curTime) > 0) {
            selectedDateTime = selectedDateTime.dayOfWeek().withMinimumValue();
            createMeeting(selectedDateTime.withMillisOfDay(0));
        } else {
            createMeeting(curTime.withMillisOfDay(0));
        }
    }


    @Override
    protected void goToDate(DateTime moveToDate)
    {
        updateWeeks(moveToDate);
    }

    @Override
    public void goToNext(View view)
    {
        // Only this step resets the time to midnight; goToPrevious keeps the time of day.
        updateWeeks(selectedDateTime.plusWeeks(1).withMillisOfDay(0));
    }

    @Override
    public void goToPrevious(View view)
    {
        updateWeeks(selectedDateTime.minusWeeks(1));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
        case R.id.menu_create:
            actionCreateMeeting(null);
            return true;
        case R.id.menu_go_to_date:
            // A managed dialog: onCreateDialog builds it on the first request for this id.
            showDialog(SHOW_DATE_PICKER);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
        case SHOW_DATE_PICKER:
            DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
            {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                {
                    CalendarSearchData searchData = new CalendarSearchData();
                    // The picker reports a zero-based month, so one is added back for Joda's
                    // one-based month.
                    DateTime dateSet = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0, 0, 0);

                    searchData.startTime = dateSet.millisOfDay().withMinimumValue().getMillis();
                    searchData.endTime = dateSet.millisOfDay().withMaximumValue().getMillis();

                    selectedDateTime = dateSet;
                    updateWeeks(selectedDateTime);
                }
            };
            // The picker's month is zero-based
            DatePickerDialog dialog = new DatePickerDialog(this, dateSetListener, selectedDateTime.getYear(), selectedDateTime.getMonthOfYear() - 1, selectedDateTime.getDayOfMonth());
            return dialog;
        // Item 0 switches to the month view; any other item switches to the day view.
        case VIEW_DIALOG:
            String qtn_view = getString(R.string.qtn_view);
            String[] options_array =
            { getString(R.string.qtn_month_view), getString(R.string.qtn_day_view) };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(options_array, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (which == 0) {
                        onShowMonths(null);
                    }
                    else {
                        onShowDays(null);
                    }
                }
            });
            AlertDialog viewDialog = builder.create();
            viewDialog.setTitle(qtn_view);
            return viewDialog;

        }
        return super.onCreateDialog(id);
    }

    /**
     * Method to jump ScrollView to the hour in state.
     */
    private void adjustScrollToTime()
    {
        // A throwaway SideTimeView supplies the pixel height of one hour. It is halved on
        // low-density screens and divided by 1.5 on medium ones, so 120 becomes 60 or 80.
        SideTimeView stv = new SideTimeView(this);
        int hourHeight = stv.getHourHeight();

        DateTime currentTime = new DateTime();
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
            hourHeight = Math.round(stv.getHourHeight() / 2);
        }
        else if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            hourHeight = Math.round(stv.getHourHeight() / 1.5f);
        }
        // The default target is 08:00, given in minutes of the day.
        int time = 8 * 60;
        if (currentTime.getDayOfYear() == selectedDateTime.getDayOfYear()
            && currentTime.getYear() == selectedDateTime.getYear()) {
            // When the selected day is today, selectedDateTime also moves to the current time.
            selectedDateTime = currentTime;
            time = selectedDateTime.getMinuteOfDay();
        }
        // The target is the top of the given minute plus half an hour. With 60-pixel hours at
        // 08:00, y = 60*480/60 + 30 = 510. At 14:45 with 80-pixel hours, y = 80*885/60 + 40 =
        // 1220.
        int y = hourHeight * time / 60 + hourHeight / 2;

        final int position = y;

        // Posted so that the scroll happens after the ScrollView has been laid out and its content
        // has a height.
        calendarScroll.post(new Runnable()
        {
            @Override
            public void run()
            {
                calendarScroll.scrollTo(0, position);
            }
        });

    }

    /**
     * Feeds every touch on the scroll view to the gesture detector. When the detector reports the
     * event as handled, the scroll view's own scrolling does not get it.
     */
    private class GestureTouchListener implements View.OnTouchListener
    {

        private android.view.GestureDetector gestureDetector;

        public GestureTouchListener(GestureDetector gestureDetector)
        {
            super();
            this.gestureDetector = gestureDetector;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Calls performClick on each finger lift so that click handling and accessibility
                // still see a click.
                v.performClick();
            }
            return gestureDetector.onTouchEvent(event);
        }

    }

    /**
     * Week labels. Each day's day-of-month is published in Monday-to-Sunday order, and
     * onProgressUpdate maps publish number 1..7 to the matching TextView.
     */
    private class LoadWeekLabelsTask extends AsyncTask<DateTime, Integer, Void>
    {
        String subText;
        String weekNumber;
        int counter = 1;

        public LoadWeekLabelsTask()
        {

        }

        @Override
        protected Void doInBackground(DateTime... dateTimes)
        {
            // The week number and header come from the field selectedDateTime, while the day
            // numbers come from the task's argument. updateWeeks sets the field to that same value
            // just before execute. The header takes the Monday's month and year, so a week that
            // crosses into a new month or year is headed by the month it starts in.
            weekNumber = String.valueOf(selectedDateTime.getWeekOfWeekyear());
            subText = months[selectedDateTime.dayOfWeek().withMinimumValue().getMonthOfYear() -1] + " "
                    + selectedDateTime.dayOfWeek().withMinimumValue().getYear();

            for (int i = 0; i < 7; i++) {
                DateTime dayTime = dateTimes[0].dayOfWeek().withMinimumValue().plusDays(i);
                publishProgress(dayTime.getDayOfMonth());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            // counter advances once per published day and never exceeds 8, so extra updates are
            // ignored.
            if (counter <= 7) {
                switch (counter) {
                case 1:
                    txtCalendarMonday.setText(String.valueOf(values[0]));
                    break;
                case 2:
                    txtCalendarTuesday.setText(String.valueOf(values[0]));
                    break;
                case 3:
                    txtCalendarWednesday.setText(String.valueOf(values[0]));
                    break;
                case 4:
                    txtCalendarThursday.setText(String.valueOf(values[0]));
                    break;
                case 5:
                    txtCalendarFriday.setText(String.valueOf(values[0]));
                    break;
                case 6:
                    txtCalendarSaturday.setText(String.valueOf(values[0]));
                    break;
                case 7:
                    txtCalendarSunday.setText(String.valueOf(values[0]));
                    break;
                default:
                    break;
                }

                counter++;
            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // All done! Set the week number and heading
            txtCalendarWeekNumber.setText(weekNumber);
            txtCalendarSubHeader.setText(subText);
        }

    }

    /**
     * Loads and lays out the week's events. Views are built on the background thread and added to
     * the layouts one at a time on the UI thread.
     */
    private class LoadScheduledItemsTask extends AsyncTask<DateTime, CalendarEventView, Void>
    {
        private final Context context;
        


        public LoadScheduledItemsTask(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            // Remove any existing buttons
            allDayEvents.removeAllBlocks();
            // Runs on the UI thread before doInBackground, so an empty week, a failed load or a
            // cancelled task leaves both layouts empty.
            calendarDayLayout.removeAllBlocks();
        }

        @Override
        protected Void doInBackground(DateTime... dateTimes)
        {
            calendarSearchData = new CalendarSearchData();
            // Monday of the selected week. The query spans from Monday's first millisecond to the
            // last millisecond of Sunday, six days later.
            DateTime firstDay = dateTimes[0].dayOfWeek().withMinimumValue();

            calendarSearchData.startTime = firstDay.plusDays(0)
                                            .millisOfDay()
                                            .withMinimumValue()
                                            .getMillis();
            calendarSearchData.endTime = firstDay.plusDays(6)
                                            .millisOfDay()
                                            .withMaximumValue()
                                            .getMillis();
            List<CalendarEvent> allData = null;
            try {
                allData = G.instance.getCalendarProvider().load(calendarSearchData);
            }
            catch (Exception e) {
                e.printStackTrace();
                // On a failed load the task ends with no events published.
                return null;
            }

            // Each day is cut from the single week-wide load above. An event is kept for a day
            // when it overlaps that day's bounds inclusively, except one ending exactly at the
            // day's start (zero-length events only), so an event spanning midnight is
            // drawn in every day it touches. calendarSearchData is overwritten here with the day's
            // bounds and keeps the last day's values afterwards.
            for (int j = 0; j < 7; j++) {
                // Fresh lists for each day. Column numbers and groups never carry over from one
                // day to the next.
                List<List<CalendarEventView>> columnsList = new ArrayList<List<CalendarEventView>>();
                List<CalendarEventView> calendarEventViewList = new ArrayList<CalendarEventView>();

                calendarSearchData.startTime = firstDay.plusDays(j)
                                                       .millisOfDay()
                                                       .withMinimumValue()
                                                       .getMillis();
                calendarSearchData.endTime = firstDay.plusDays(j)
                                                     .millisOfDay()
                                                     .withMaximumValue()
                                                     .getMillis();

                List<CalendarEvent> calendarEventList = new ArrayList<CalendarEvent>();
                for (CalendarEvent event : allData) {
                    if((event.endDateTime > calendarSearchData.startTime
                        || event.endDateTime == calendarSearchData.startTime && event.endDateTime <= event.startDateTime) &&
                        event.startDateTime <= calendarSearchData.endTime) {
                        calendarEventList.add(event);
                    }
                }

                // Sorted by CalendarEvent's own ordering; the grouping below compares each event
                // only with the one after it in this order.
                Collections.sort(calendarEventList);

                // Joda numbers Monday as 1 and Sunday as 7, so this gives a column index from 0 to
                // 6.
                int day = firstDay.plusDays(j).getDayOfWeek() - 1;
                int column = 0;

                for (int i = 0; i < calendarEventList.size(); i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    CalendarEvent currentEvent = calendarEventList.get(i);

                    // Zero means the event starts inside this day. Otherwise the day's start is
                    // passed so the view is clipped there; clipEnd below does the same for
                    // the day's end.
                    long clipStart = 0L;
                    if (currentEvent.startDateTime < calendarSearchData.startTime) {
                        clipStart = calendarSearchData.startTime;
                    }

                    long clipEnd = 0L;
                    if (currentEvent.endDateTime > calendarSearchData.endTime) {
                        // Some buttons last more than one day
                        clipEnd = calendarSearchData.endTime;
                    }

                    // An event that overlaps the next one and has the same type value takes the
                    // current column, and the group stays open. Otherwise the event closes the
                    // group. For A 9–10, B 9:30–11 and C 12–13 of one type, A gets column 0 and B
                    // column 1, closing group [A,B]. C then gets column 0 in group [C]. Events of
                    // different types never share a group, even if they overlap.
                    int nextEventPosition = i + 1;
                    if (nextEventPosition < calendarEventList.size()) {
                        if (currentEvent.isOverlapping(calendarEventList.get(nextEventPosition))
                            && currentEvent.type.value == calendarEventList.get(nextEventPosition).type.value) {
                            // They are overlapping and we're not in the final span
                            calendarEventViewList.add(new CalendarEventView(context,
                                                                            currentEvent,
                                                                            day,
                                                                            column,
                                                                            clipStart,
                                                                            clipEnd));
                            column++;
                            continue; // Jump to the next interval
                        }
                    }

                    // Either there is overlap with the previous event... or
                    // we're at the end of a visual span of time.
                    calendarEventViewList.add(new CalendarEventView(context,
                                                                    currentEvent,
                                                                    day,
                                                                    column,
                                                                    clipStart,
                                                                    clipEnd));

                    // Whether we add the event to a new span, or an existing one, it gets
                    // put into a list.
                    columnsList.add(calendarEventViewList);

                    // Prepare for when the next button in the list is found.
                    calendarEventViewList = new ArrayList<CalendarEventView>();
                    column = 0;

                } // End of looping through each Appointment for the day.

                // Each column list holds a number of calendarEventViews that are intersecting.
                // There is a list every time there is a burst of overlapping events.
                for (List<CalendarEventView> columnViews : columnsList) {
                    for (CalendarEventView calendarEventView : columnViews) {
                        if (isCancelled()) {
                            return null;
                        }
                        // The number of sub columns is the number of views in this
                        // burst of overlapping events.
                        calendarEventView.setNoOfSubColumns(columnViews.size());
                        // Hands each finished view to onProgressUpdate on the UI thread.
                        publishProgress(calendarEventView);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(CalendarEventView... values)
        {
            // Drops views from a task that updateWeeks has replaced, since the new task has
            // already cleared the layouts.
            if (isCancelled()) {
                return;
            }
            final CalendarEventView eventView = values[0];
            final CalendarEvent event = eventView.getCalendarEvent();
            eventView.textSize = 7;
            eventView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Clicking reloads the event by its id, so the stored copy is opened rather
                    // than the one loaded for drawing. If no stored event is found, nothing
                    // happens. Drafts open in the composer and other events open in the viewer,
                    // both under the "CalendarEvent" extra.
                    CalendarEvent savedEvent = G.instance.getCalendarProvider().loadById(event.getDmeId());
                    if(savedEvent != null) {
                        savedEvent.loadedFromStorage = true;
                        Intent intent;
                        if (savedEvent.syncState.isDraft()) {
                            intent = new Intent(CalendarWeekViewActivity.LoadScheduledItemsTask.this.context,
                                MeetingComposerActivity.class);
                        }
                        else {
                            intent = new Intent(CalendarWeekViewActivity.LoadScheduledItemsTask.this.context,
                                MeetingViewerActivity.class);
                        }
                        intent.putExtra("CalendarEvent", savedEvent);
                        CalendarWeekViewActivity.LoadScheduledItemsTask.this.context.startActivity(intent);
                    }
                }
            });
            // Timed events go to the hour grid; all-day and anniversary events go to the strip
            // above it.
            if (!event.type.isAllDay() && !event.type.isAnniverary()) {
                calendarDayLayout.addBlock(eventView);
            }
            else {
                allDayEvents.addBlock(eventView);
            }
        }

    }

    /**
     * When the SyncInitCalendar setting is true, shows "last updated" with the time stored under
     * "LAST_SYNC_CALENDAR" (0 if none is stored). Otherwise shows the importing text.
     */
    private void displaySyncInfo(){
        if (G.instance.getSettings().getMain().getSyncInitCalendar().getValue()) {
            long lastTimeStamp = DmePreferences.getDmePreferences().getLong("LAST_SYNC_CALENDAR", 0);
            String lastSyncString = GApp.instance.getString(R.string.LastUpdated) + ": " + DateTimeUtil.FORMATTER_FULL_DISPLAY.format(lastTimeStamp);
            syncText.setText(lastSyncString);
        }
        else {
            syncText.setText(GApp.instance.getString(R.string.qtn_importing));
        }
    }
    
}
