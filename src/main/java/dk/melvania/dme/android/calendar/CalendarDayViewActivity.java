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
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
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
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Day calendar screen: the events of selectedDateTime's day on an hour grid, with all-day events
 * in a row above it. Horizontal flings change the day. Opened from the other calendar views with
 * the "SelectedDate" extra, or from a meeting request with "StartTime" (long) and "ViewFromEmail",
 * which scrolls to the meeting's time instead of the current time.
 */
public class CalendarDayViewActivity extends DmeCalendarActivity
{
    private CalendarBlockLayout   calendarDayLayout;
    private LinearLayout          allDayEvents;
    private TextView              txtCalendarDay;
    private TextView              syncText;
    private ScrollView            calendarScroll;

    private String[]              months;

    private GestureDetector       gestureDetector;
    private View.OnTouchListener  gestureListener;

    private LocalBroadcastManager broadcastManager;

    private boolean               isViewedFromEmail = false;

    private AsyncTask<DateTime, CalendarEventView, Void> task;

    /**
     * Refreshes the last-updated label and the day when a calendar sync finishes.
     */
    private BroadcastReceiver onSyncComplete = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            displaySyncInfo();
            updateDays(selectedDateTime);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_day);
        months = getResources().getStringArray(R.array.months_array);

        // A meeting request passes its start time as a long instead of "SelectedDate".
        Intent intent = getIntent();
        if (intent.hasExtra("StartTime")) {
            selectedDateTime = new DateTime(intent.getLongExtra("StartTime", System.currentTimeMillis()));
        }
        isViewedFromEmail = intent.getBooleanExtra("ViewFromEmail", false);

        txtCalendarDay = (TextView) findViewById(R.id.txtCalendarDay);
        calendarScroll = (ScrollView) findViewById(R.id.calendar_scroll);
        calendarDayLayout = (CalendarBlockLayout) findViewById(R.id.layout_calendar_button);
        allDayEvents = (LinearLayout) findViewById(R.id.all_day_events);

        calendarDayLayout.setDrawingCacheEnabled(true);
        calendarDayLayout.setAlwaysDrawnWithCacheEnabled(true);

        gestureDetector = new GestureDetector(this, new CalendarGestureListener(this));
        gestureListener = new GestureTouchListener(gestureDetector);
        calendarScroll.setOnTouchListener(gestureListener);

        // Disabled and drawn as selected to mark the day view as the current one in the top bar.
        findViewById(R.id.btnDays).setEnabled(false);
        findViewById(R.id.btnDays).setBackgroundResource(R.drawable.top_bar_button_selected);

        syncText = (TextView) findViewById(R.id.sync_text);
        displaySyncInfo();

        adjustScrollToTime();
        DmeMenu.showActionBarOverflowMenuBtnIfNeed(this);

        broadcastManager = LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext());
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (G.instance.getStatus().moveToMainScreenIfCrashed(this)) {
            return;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloading on every resume shows changes made in the meeting composer or viewer on
        // return.
        updateDays(selectedDateTime);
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
        updateDays(selectedDateTime);
    }

    private void updateDays(DateTime pickedDate)
    {
        selectedDateTime = pickedDate;
        // A still-running load for an earlier day is cancelled, so its remaining events are not
        // published into the new day's views.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
        task = new LoadScheduledItemsTask(this).execute(pickedDate);
    }

    public void actionCreateMeeting(View view)
    {
        // A new meeting starts at midnight of the selected day if that day is after today;
        // otherwise it starts at midnight today.
        DateTime today = new DateTime().millisOfDay().withMinimumValue();
        if (selectedDateTime.millisOfDay().withMinimumValue().compareTo(today) > 0) {
            createMeeting(selectedDateTime.withMillisOfDay(0));
        }
        else {
            createMeeting(today.withMillisOfDay(0));
        }
    }

    @Override
    protected void goToDate(DateTime moveToDate)
    {
        updateDays(moveToDate);
    }

    @Override
    public void goToNext(View view)
    {
        updateDays(selectedDateTime.plusDays(1).withMillisOfDay(0));
    }

    @Override
    public void goToPrevious(View view)
    {
        updateDays(selectedDateTime.minusDays(1));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
        case R.id.menu_create:
            actionCreateMeeting(null);
            return true;
        case R.id.menu_go_to_date:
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
                    // Joda months run from 1 to 12, the picker's from 0.
                    updateDays(new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0, 0, 0));
                }
            };
            return new DatePickerDialog(this, dateSetListener, selectedDateTime.getYear(),
                                        selectedDateTime.getMonthOfYear() - 1, selectedDateTime.getDayOfMonth());
        case VIEW_DIALOG:
            String[] options = { getString(R.string.qtn_month_view), getString(R.string.qtn_week_view) };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(options, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (which == 0) {
                        onShowMonths(null);
                    }
                    else {
                        onShowWeeks(null);
                    }
                }
            });
            AlertDialog viewDialog = builder.create();
            viewDialog.setTitle(getString(R.string.qtn_view));
            return viewDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Scrolls the hour grid to two hours before the current time, or before the meeting's time
     * when opened from an email.
     */
    private void adjustScrollToTime()
    {
        SideTimeView timeView = new SideTimeView(this);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // getHourHeight() is the medium-density height; scaled here to the screen.
        final int hourHeight = Math.round(timeView.getHourHeight() * metrics.density);

        int time = isViewedFromEmail ? selectedDateTime.getMinuteOfDay() : new DateTime().getMinuteOfDay();
        final int position = Math.max(0, (time / 60) * hourHeight - 2 * hourHeight);

        // Posted so the scroll runs after the first layout.
        calendarScroll.post(new Runnable()
        {
            @Override
            public void run()
            {
                calendarScroll.scrollTo(0, position);
            }
        });
    }

    private class GestureTouchListener implements View.OnTouchListener
    {
        private GestureDetector gestureDetector;

        public GestureTouchListener(GestureDetector gestureDetector)
        {
            this.gestureDetector = gestureDetector;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return gestureDetector.onTouchEvent(event);
        }
    }

    /**
     * Loads the day's events in the background and hands each built view to the UI thread for
     * placement.
     */
    private class LoadScheduledItemsTask extends AsyncTask<DateTime, CalendarEventView, Void>
    {
        private final Context context;
        private String subText;

        public LoadScheduledItemsTask(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            allDayEvents.removeAllViews();
            calendarDayLayout.removeAllBlocks();
        }

        @Override
        protected Void doInBackground(DateTime... params)
        {
            DateTime day = params[0];
            CalendarSearchData searchData = new CalendarSearchData();
            searchData.startTime = day.millisOfDay().withMinimumValue().getMillis();
            searchData.endTime = day.millisOfDay().withMaximumValue().getMillis();

            subText = DateUtils.formatDateTime(context, day.getMillis(), DateUtils.FORMAT_SHOW_WEEKDAY) + ", "
                      + months[day.getMonthOfYear() - 1] + " " + day.getDayOfMonth() + ", " + day.getYear();

            List<CalendarEvent> events;
            try {
                events = G.instance.getCalendarProvider().load(searchData);
                // Device calendar events are shown with the stored ones.
                if (G.instance.getSettings().getCalendar().getLocalCalendarReadEnabled().getValue()) {
                    List<CalendarEvent> localEvents = CalendarLocalEvent.getComGoogleCalendarDays(context, searchData.startTime, searchData.endTime);
                    if (localEvents != null) {
                        events.addAll(localEvents);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            // All-day events and anniversaries go to the row above the grid.
            for (Iterator<CalendarEvent> iterator = events.iterator(); iterator.hasNext();) {
                if (isCancelled()) {
                    return null;
                }
                CalendarEvent event = iterator.next();
                if (event.type.isAllDay() || event.type.isAnniverary()) {
                    iterator.remove();
                    publishProgress(new CalendarEventView(context, event));
                }
            }

            // Sorted events are grouped into bursts: while an event overlaps the next one, the
            // next takes the following sub column. Every view of a burst shares the burst's size
            // as its number of sub columns.
            Collections.sort(events);
            List<List<CalendarEventView>> bursts = new ArrayList<List<CalendarEventView>>();
            List<CalendarEventView> burst = new ArrayList<CalendarEventView>();
            int column = 0;
            for (int i = 0; i < events.size(); i++) {
                if (isCancelled()) {
                    return null;
                }
                CalendarEvent event = events.get(i);
                // Zero means not clipped; otherwise the day bound where the view is cut.
                long clipStart = event.startDateTime < searchData.startTime ? searchData.startTime : 0L;
                long clipEnd = event.endDateTime > searchData.endTime ? searchData.endTime : 0L;
                burst.add(new CalendarEventView(context, event, 0, column, clipStart, clipEnd));

                if (i + 1 < events.size() && event.isOverlapping(events.get(i + 1))) {
                    column++;
                }
                else {
                    bursts.add(burst);
                    burst = new ArrayList<CalendarEventView>();
                    column = 0;
                }
            }

            for (List<CalendarEventView> views : bursts) {
                for (CalendarEventView view : views) {
                    if (isCancelled()) {
                        return null;
                    }
                    view.setNoOfSubColumns(views.size());
                    publishProgress(view);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(CalendarEventView... values)
        {
            if (isCancelled()) {
                return;
            }
            final CalendarEventView eventView = values[0];
            final CalendarEvent event = eventView.getCalendarEvent();
            eventView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Device calendar events are not stored; they open as loaded.
                    CalendarEvent savedEvent = "local_cal".equals(event.getDmeId())
                            ? event : G.instance.getCalendarProvider().loadById(event.getDmeId());
                    if (savedEvent != null) {
                        savedEvent.loadedFromStorage = true;
                        // Drafts open in the composer for editing; anything else in the viewer.
                        Intent intent = new Intent(context, savedEvent.syncState.isDraft()
                                ? MeetingComposerActivity.class : MeetingViewerActivity.class);
                        intent.putExtra("CalendarEvent", savedEvent);
                        context.startActivity(intent);
                    }
                }
            });
            if (event.type.isAllDay() || event.type.isAnniverary()) {
                allDayEvents.addView(eventView);
            }
            else {
                calendarDayLayout.addBlock(eventView);
            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if (subText != null) {
                txtCalendarDay.setText(subText);
            }
        }
    }

    /**
     * After the initial calendar sync, shows the stored last sync time. Before it, shows the
     * importing message.
     */
    private void displaySyncInfo()
    {
        if (G.instance.getSettings().getMain().getSyncInitCalendar().getValue()) {
            long lastTimeStamp = DmePreferences.getDmePreferences().getLong("LAST_SYNC_CALENDAR", 0);
            syncText.setText(GApp.instance.getString(R.string.LastUpdated) + ": "
                             + DateTimeUtil.FORMATTER_FULL_DISPLAY.format(lastTimeStamp));
        }
        else {
            syncText.setText(GApp.instance.getString(R.string.qtn_importing));
        }
    }
}
