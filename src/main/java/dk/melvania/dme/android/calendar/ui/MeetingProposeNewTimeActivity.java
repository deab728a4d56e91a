/*
 * Lets the user choose a new start and end date and time, a time zone and an optional comment for
 * a meeting, then returns them to the calling activity through setResult. onCreate runs
 * initControls to wire the views, then bindData to fill the two shared Time objects and labels
 * from the intent extras, then populateWhen to format the labels and attach the picker listeners.
 * Those listeners edit the same two Time objects in place and reformat the labels. The
 * availability check runs a free-time search on a background thread and may open
 * FreeTimeCalendarActivity; its FREETIME_ARRIVED result overwrites both times.
 */
package dk.melvania.dme.android.calendar.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import dk.melvania.dme.G;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.android.ui.DmeMenu;
import dk.melvania.dme.calendar.FreeTimeResponse;
import dk.melvania.dme.calendar.FreeTimeSearchData;
import dk.melvania.dme.calendar.FreeTimeSearchService;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dmemail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.joda.time.DateTime;

public class MeetingProposeNewTimeActivity extends Activity {
    private Button btnOkPropose;
    private EditText btnStartDay;
    private EditText btnStartTime;
    private EditText btnEndDay;
    private EditText btnEndTime;
    private EditText edComment;
    private EditText btnTimeZone;
    /**
     * The date and time listeners keep references to these exact objects, so they are only ever
     * changed with set() or field assignment; replacing them with new instances would leave the
     * pickers editing stale values.
     */
    private Time mStartTime;
    private Time mEndTime;
    /**
     * Only read when checking availability, where it makes the free-time calendar cover whole
     * days.
     */
    private boolean mIsAllDay;

    private ProgressDialog progress;
    /**
     * These three hold comma-separated lists from the extras and are split into lists only in
     * loadFreeTimeData.
     */
    private String participants;
    private String rooms;
    private String resources;

    /**
     * These keys are shared with the caller. PARAM_COMMENT is read as a boolean on input, to show
     * or hide the comment field, but written as the comment text on output.
     */
    public static String PARAM_START = "PARAM_PROPOSE_START";
    public static String PARAM_END = "PARAM_PROPOSE_END";
    public static String PARAM_TIMEZONE = "PARAM_PROPOSE_TIMEZONE";
    public static String PARAM_PARTICIPANTS = "PARAM_PROPOSE_PARTICIPANTS";
    public static String PARAM_RESOURCES = "PARAM_PROPOSE_RESOURCES";
    public static String PARAM_ROOMS = "PARAM_PROPOSE_ROOMS";
    public static String PARAM_COMMENT = "PARAM_PROPOSE_COMMENT";
    public static String PARAM_ISALLDAY = "PARAM_PROPOSE_ISALLDAY";
    public static String PARAM_PROPOSE = "PARAM_PROPOSE_RESCHEDULE";
    private static final int REQUEST_TIMEZONE_CODE = 1;
    /**
     * Request code that loadFreeTimeData uses to start FreeTimeCalendarActivity; the result goes
     * to whichever activity was passed in, and this class handles it in onActivityResult.
     */
    public static final int FREETIME_ARRIVED = 201404;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated layout picks it up.
        setTheme(R.style.AppTheme);
        DmeActivity.disallowScreenshots(this);
        setContentView(R.layout.meeting_propose_new_time);
        // initControls must run before bindData, because bindData writes into btnTimeZone and
        // edComment.
        initControls();
        // The Time objects exist before bindData fills them and before populateWhen hands these
        // same references to the click listeners.
        mStartTime = new Time();
        mEndTime = new Time();
        mIsAllDay = false;
        bindData();
        populateWhen();
        DmeMenu.showActionBarOverflowMenuBtnIfNeed(this);
    }

    private void bindData() {
        Intent intent = getIntent();
        Bundle bundle;
        if (intent != null) {
            bundle = intent.getExtras();
        } else {
            bundle = null;
        }

        if (bundle != null) {
            // A missing key makes Bundle.getLong return 0, which puts the time at the epoch.
            mStartTime.set(bundle.getLong(PARAM_START));
            mEndTime.set(bundle.getLong(PARAM_END));
            btnTimeZone.setText(bundle.getString(PARAM_TIMEZONE));
            // A missing flag reads as false, so the comment field is hidden unless the caller asks
            // for it.
            if (!bundle.getBoolean(PARAM_COMMENT)) {
                edComment.setVisibility(View.GONE);
            } else {
                edComment.setVisibility(View.VISIBLE);
            }
            mIsAllDay = bundle.getBoolean(PARAM_ISALLDAY);

            // Set title
            if (bundle.getBoolean(PARAM_PROPOSE)) {
                this.setTitle(R.string.qtn_G_TXT_PROPOSE_NEW_TIME);
            }
            else {
                this.setTitle(R.string.qtn_G_TXT_RESCHEDULE);
            }

            // Kept for the check availability function
            participants = bundle.getString(PARAM_PARTICIPANTS);
            rooms = bundle.getString(PARAM_ROOMS);
            resources = bundle.getString(PARAM_RESOURCES);
        } else {
            // With no extras, the default is now to one hour later (3600000 ms).
            mStartTime.set(Calendar.getInstance().getTimeInMillis());
            mEndTime.set(Calendar.getInstance().getTimeInMillis() + 3600000);
            mIsAllDay = false;
        }
    }

    private void initControls() {
        btnStartDay = (EditText) findViewById(R.id.btnStartDatePropose);
        // Not focusable and no key listener makes each field display-only, so a tap only reaches
        // the click listener that opens a picker and the keyboard never edits the text.
        btnStartDay.setFocusable(false);
        btnStartDay.setClickable(true);
        btnStartDay.setKeyListener(null);

        btnStartTime = (EditText) findViewById(R.id.btnStartTimePropose);
        btnStartTime.setFocusable(false);
        btnStartTime.setClickable(true);
        btnStartTime.setKeyListener(null);

        btnEndDay = (EditText) findViewById(R.id.btnEndDatePropose);
        btnEndDay.setFocusable(false);
        btnEndDay.setClickable(true);
        btnEndDay.setKeyListener(null);

        btnEndTime = (EditText) findViewById(R.id.btnEndTimePropose);
        btnEndTime.setFocusable(false);
        btnEndTime.setClickable(true);
        btnEndTime.setKeyListener(null);

        btnTimeZone = (EditText) findViewById(R.id.btnTimeZonePropose);
        btnTimeZone.setFocusable(false);
        btnTimeZone.setClickable(true);
        btnTimeZone.setKeyListener(null);
        btnTimeZone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The chosen zone comes back through onActivityResult under REQUEST_TIMEZONE_CODE.
                Intent intent = new Intent(MeetingProposeNewTimeActivity.this, TimeZonesActivity.class);
                MeetingProposeNewTimeActivity.this.startActivityForResult(intent, REQUEST_TIMEZONE_CODE);
            }
        });

        edComment = (EditText) findViewById(R.id.edCommentPropose);
        btnOkPropose = (Button) findViewById(R.id.btnOkProposeNewTime);

        btnStartTime.setSelected(true);
        btnStartTime.setPressed(true);
        // Keeps the soft keyboard hidden on open, since the comment is the only typed field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        btnOkPropose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks a calendar status update and refreshes the desktop activity first.
                // onOkPropose then calls setResult before finish, so the caller receives the
                // extras.
                G.instance.getCalendarProvider().SetStatusUpdate(true);
                G.instance.getStatus().updateDesktopActivity();
                onOkPropose();
                finish();
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.meeting_propose_newtime_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The progress dialog is created here and handed to loadFreeTimeData, which
                // dismisses it when the search ends or fails. Any other item is consumed with no
                // action.
                if (item.getItemId() == R.id.menu_availability) {
                    progress = ProgressDialog.show(MeetingProposeNewTimeActivity.this, null, getString(R.string.qtn_G_TXT_INFO_DOWNLOADING));
                    loadFreeTimeData(MeetingProposeNewTimeActivity.this, progress, btnTimeZone.getText().toString(), mStartTime, mEndTime, mIsAllDay, participants, rooms, resources);
                    return true;
                }
                return true;
            }
        });
    }

    /**
     * Both times are stored as millis via toMillis(false), which follows each Time's own DST flag.
     * The time zone is the label text as shown, and PARAM_COMMENT now carries the typed text.
     */
    private void onOkPropose() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putLong(PARAM_START, mStartTime.toMillis(false));
        bundle.putLong(PARAM_END, mEndTime.toMillis(false));
        bundle.putString(PARAM_TIMEZONE, btnTimeZone.getText().toString());

        bundle.putString(PARAM_COMMENT, edComment.getText().toString());
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
    }

    /**
     * Start day and start time both edit mStartTime, and end day and end time both edit mEndTime,
     * so a pick in either field of a pair changes the same object.
     */
    private void populateWhen() {
        long mStartMillis = mStartTime.toMillis(false);
        long mEndMillis = mEndTime.toMillis(false);
        setDate(btnStartDay, mStartMillis);
        setDate(btnEndDay, mEndMillis);
        setTime(btnStartTime, mStartMillis);
        setTime(btnEndTime, mEndMillis);
        btnStartDay.setOnClickListener(new DateClickListener(mStartTime));
        btnEndDay.setOnClickListener(new DateClickListener(mEndTime));
        btnStartTime.setOnClickListener(new TimeClickListener(mStartTime));
        btnEndTime.setOnClickListener(new TimeClickListener(mEndTime));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle bundle;
        if (data != null) {
            bundle = data.getExtras();
        } else {
            bundle = null;
        }
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_TIMEZONE_CODE) {
                btnTimeZone.setText(bundle.getString(TimeZonesActivity.TIMEZONE));
            }

            if (requestCode == FREETIME_ARRIVED) {
                mStartTime.set(bundle.getLong("start"));
                mEndTime.set(bundle.getLong("end"));

                long mStartMillis = mStartTime.toMillis(false);
                long mEndMillis = mEndTime.toMillis(false);
                setDate(btnStartDay, mStartMillis);
                setDate(btnEndDay, mEndMillis);
                setTime(btnStartTime, mStartMillis);
                setTime(btnEndTime, mEndMillis);
            }
        }
    }

    /**
     * Opens a time picker preset to its Time's hour and minute, using the device 12/24-hour
     * setting. The clicked view is passed on so TimeListener can tell which field changed.
     */
    private class TimeClickListener implements View.OnClickListener {
        private Time mTime;

        public TimeClickListener(Time time) {
            mTime = time;
        }

        @Override
        public void onClick(View v) {
            new TimePickerDialog(MeetingProposeNewTimeActivity.this, new TimeListener(v), mTime.hour, mTime.minute,
                    DateFormat.is24HourFormat(MeetingProposeNewTimeActivity.this)).show();
        }
    }

    private class TimeListener implements TimePickerDialog.OnTimeSetListener {
        private View mView;

        public TimeListener(View view) {
            mView = view;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // These locals shadow the activity fields but refer to the same objects, so every edit
            // below changes the activity's state.
            Time mStartTime = MeetingProposeNewTimeActivity.this.mStartTime;
            Time mEndTime = MeetingProposeNewTimeActivity.this.mEndTime;

            long startMillis;
            long endMillis;
            if (mView == btnStartTime) {
                // The start time was changed.
                int hourDuration = mEndTime.hour - mStartTime.hour;
                int minuteDuration = mEndTime.minute - mStartTime.minute;

                mStartTime.hour = hourOfDay;
                mStartTime.minute = minute;
                startMillis = mStartTime.normalize(true);

                // Also update the end time to keep the duration constant.
                mEndTime.hour = hourOfDay + hourDuration;
                mEndTime.minute = minute + minuteDuration;
                endMillis = mEndTime.normalize(true);
            } else {
                // The end time was changed.
                startMillis = mStartTime.toMillis(true);
                mEndTime.hour = hourOfDay;
                mEndTime.minute = minute;
                endMillis = mEndTime.normalize(true);
                // Do not allow an event to have an end time before the start
                // time.
                if (mEndTime.before(mStartTime)) {
                    endMillis = startMillis + DateUtils.HOUR_IN_MILLIS;
                    mEndTime.set(endMillis);
                }
            }

            // The end day label is refreshed because shifting the end can cross midnight: start
            // 22:00 and end 23:30, with the start moved to 23:00, gives an end of 00:30 the next
            // day. The start day cannot change here, because the picked hour stays within 0 to 23.
            setDate(btnEndDay, endMillis);
            setTime(btnStartTime, startMillis);
            setTime(btnEndTime, endMillis);
        }
    }

    /**
     * Opens a date picker at its Time's year, month and day. Time.month and the picker both count
     * months from 0.
     */
    private class DateClickListener implements View.OnClickListener {
        private Time mTime;

        public DateClickListener(Time time) {
            mTime = time;
        }

        @Override
        public void onClick(View v) {
            new DatePickerDialog(MeetingProposeNewTimeActivity.this, new DateListener(v), mTime.year, mTime.month,
                    mTime.monthDay).show();
        }
    }

    private class DateListener implements DatePickerDialog.OnDateSetListener {
        View mView;

        public DateListener(View view) {
            mView = view;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int monthDay) {
            Time mStartTime = MeetingProposeNewTimeActivity.this.mStartTime;
            Time mEndTime = MeetingProposeNewTimeActivity.this.mEndTime;
            long startMillis;
            long endMillis;
            if (mView == btnStartDay) {
                // The start date was changed.
                long duration = mEndTime.toMillis(true) - mStartTime.toMillis(true);

                mStartTime.year = year;
                mStartTime.month = month;
                mStartTime.monthDay = monthDay;
                startMillis = mStartTime.normalize(true);

                // Also update the end date to keep the duration constant.
                endMillis = startMillis + duration;
                mEndTime.set(endMillis);
            } else {
                // The end date was changed.
                startMillis = mStartTime.toMillis(true);
                mEndTime.year = year;
                mEndTime.month = month;
                mEndTime.monthDay = monthDay;
                endMillis = mEndTime.normalize(true);

                // Do not allow an event to have an end time before the start
                // time.
                if (mEndTime.before(mStartTime)) {
                    endMillis = startMillis + DateUtils.HOUR_IN_MILLIS;
                    mEndTime.set(endMillis);
                }
            }

            // The start time label is left as it is, since only the start date fields change. The
            // end time label is refreshed because the duration shift or the one-hour fallback can
            // move it.
            setDate(btnStartDay, startMillis);
            setDate(btnEndDay, endMillis);
            setTime(btnEndTime, endMillis);
        }
    }

    private void setDate(TextView view, long millis) {
        // Shows an abbreviated weekday and month together with the day and year.
        int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH;
        view.setText(DateUtils.formatDateTime(this, millis, flags));
    }

    private void setTime(TextView view, long millis) {
        // Adds FORMAT_24HOUR only when the device uses 24-hour time; otherwise the default time
        // format is used.
        int flags = DateFormat.is24HourFormat(this) ? DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR : DateUtils.FORMAT_SHOW_TIME;
        view.setText(DateUtils.formatDateTime(this, millis, flags));
    }

    /**
     * Menu id of the options-menu entry, which runs the same availability check as the toolbar
     * item.
     */
    private static final int MENU_CHECK_FREETIME = 2005;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(1, MENU_CHECK_FREETIME, 5, R.string.qtn_txt_check_availability);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CHECK_FREETIME) {
            progress = ProgressDialog.show(this, null, getString(R.string.qtn_G_TXT_INFO_DOWNLOADING));
            loadFreeTimeData(this, progress, btnTimeZone.getText().toString(), mStartTime, mEndTime, mIsAllDay, participants, rooms, resources);
        }
        return true;
    }

    /**
     * The blocking service.sync call runs on a new thread, and the dialogs are shown only through
     * runOnUiThread. Start and end are sent as millis, with the same zone name used for both ends.
     */
    public static void loadFreeTimeData(final Activity activity, final ProgressDialog progress, final String timezone, final Time start,
            final Time end, final boolean isAllDay, final String participantsString, final String roomsString, final String resourcesString) {
        
        Thread loader = new Thread(new Runnable() {
            public void run() {
                FreeTimeSearchService service = new FreeTimeSearchService();
                FreeTimeSearchData request = new FreeTimeSearchData();
                request.startDate = start.toMillis(false);
                request.endDate = end.toMillis(false);
                request.startTimeZone = timezone;
                request.endTimeZone = request.startTimeZone;
                request.includeSelf = true;
                request.returnTimeSlots = true;
                // A null list becomes "", and "".split(",") yields one empty string, so each list
                // always has at least one element.
                request.participants = Arrays.asList((participantsString == null ? "" : participantsString).split(","));
                request.rooms = Arrays.asList((roomsString == null ? "" : roomsString).split(","));
                request.resources = Arrays.asList((resourcesString == null ? "" : resourcesString).split(","));
                final FreeTimeResponse freeTimeResponse;
                try {
                    DmeLogger.userlogTime("Freetime search");
                    freeTimeResponse = service.sync(request);
                }
                catch (Exception e) {
                    // On any failure the exception message goes to the app status, the progress
                    // dialog is dismissed and no result dialog appears.
                    G.instance.getStatus().setStatus(e.getMessage(), true, 60);
                    progress.dismiss();
                    return;
                }
                final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle(R.string.qtn_txt_check_availability);

                // With no alternative slots, the dialog only reports busy or free with an OK
                // button. With slots, it asks whether to view the alternatives, and Yes opens
                // FreeTimeCalendarActivity.
                boolean isAvailabilitySlotsExist = !freeTimeResponse.timeSlot.isEmpty();
                if (!isAvailabilitySlotsExist) {
                    alert.setMessage(freeTimeResponse.busyStatus ? R.string.qtn_txt_meeting_unavailable : R.string.qtn_txt_meeting_available);
                    alert.setNeutralButton(R.string.qtn_G_TXT_OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }
                else {
                    alert.setMessage(freeTimeResponse.busyStatus ? R.string.qtn_txt_meeting_unavailable_alternatives : R.string.qtn_txt_meeting_available_alternatives);
                    alert.setPositiveButton(R.string.qtn_G_TXT_YES, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Intent intent = new Intent(activity, FreeTimeCalendarActivity.class);
                                    // The cast selects putExtra's Serializable overload, so the
                                    // slot list has to be an ArrayList at runtime.
                                    intent.putExtra("slots", (ArrayList) freeTimeResponse.timeSlot);
                                    Bundle bundle = new Bundle();
                                    // All-day meetings send a window from midnight of the start
                                    // day to the next midnight, in the default zone; a start at
                                    // 14:00 gives 00:00 that day to 00:00 the next day.
                                    if (!isAllDay) {
                                        bundle.putLong("start", start.toMillis(false));
                                        bundle.putLong("end", end.toMillis(false));
                                    } else {
                                        DateTime date = new DateTime(start.toMillis(false));
                                        bundle.putLong("start", date.withMillisOfDay(0).getMillis());
                                        bundle.putLong("end", date.plusDays(1).withMillisOfDay(0).getMillis());
                                    }
                                    intent.putExtras(bundle);
                                    // The chosen slot comes back to activity.onActivityResult
                                    // under FREETIME_ARRIVED.
                                    activity.startActivityForResult(intent, FREETIME_ARRIVED);
                                }
                            });
                        }
                    });
                    alert.setNegativeButton(R.string.qtn_G_TXT_NO, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                        }
                    });
                }

                // The builder is filled on the loader thread, but the dialog is dismissed and
                // shown on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        alert.show();
                    }
                });
            }
        });
        loader.start();
    }

    /**
     * Click handler for the overflow button; it opens the options menu through the override below.
     */
    public void onActionBarOverflowMenuBtnClick(View view) {
        openOptionsMenu();
    }

    @Override
    public void openOptionsMenu() {
        // On screens larger than "large", temporarily report a large layout while opening the menu
        try {
            Configuration config = getResources().getConfiguration();
            // When the reported screen size is larger than "large", the whole screenLayout value
            // is swapped for SIZE_LARGE while the menu opens, then restored, because this
            // Configuration object belongs to the app's shared Resources.
            if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
                int originalScreenLayout = config.screenLayout;
                config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
                super.openOptionsMenu();
                config.screenLayout = originalScreenLayout;
            } else {
                super.openOptionsMenu();
            }
        } 
        catch (Exception x) {
            // On an exception the trace is printed and the menu is opened without changing the
            // configuration.
            x.printStackTrace();
            super.openOptionsMenu();
        }
    }
}
