/*
 * Composes a new calendar meeting or edits, answers and manages an existing one, copying a
 * CalendarEvent into the form controls and reading the controls back into it whenever current
 * state is needed. Shared Time objects for start, end and alarm are the working schedule: the
 * pickers, the all-day switch, the alarm helpers and onActivityResult change them in place and
 * reformat the labels. Saving and every attendee response go through the calendar provider and
 * then finish the activity. Other activities return rooms, participants, zones, alarms and new
 * times by request code. A serialized snapshot taken in onCreate decides whether leaving must ask
 * first.
 */
package dk.melvania.dme.android.calendar.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import dk.melvania.dme.G;
import dk.melvania.dme.android.addressbook.ui.AddressbookSearchActivity;
import dk.melvania.dme.android.contacts.ContactAccessor;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.ui.EmailAutoCompleteAdapter;
import dk.melvania.dme.android.email.ui.EmailAutoCompleteTextView;
import dk.melvania.dme.android.filebrowser.MultiAttachesActivity;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.android.ui.DmeMenu;
import dk.melvania.dme.android.ui.IActivityStatusNotification;
import dk.melvania.dme.calendar.CalendarCollectionController;
import dk.melvania.dme.calendar.CalendarEvent;
import dk.melvania.dme.ui.DmeOnClickListener;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.DateTime;

/**
 * The View, dialog click and dialog cancel callbacks it implements are left empty; each control
 * gets its own anonymous or inner listener instead. isSupported from IActivityStatusNotification
 * always returns true.
 */
public class MeetingComposerActivity extends DmeActivity implements View.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnClickListener, IActivityStatusNotification {
	
	// Menu Id
	private static final int CMD_SAVE_AS_DRAFT			= 104;
	/**
	 * Option menu item ids 101 to 106 drive onCreateOptionsMenu and onOptionsItemSelected. The
	 * response actions added by createActionsMenu use the even ids 0 to 12, so the two ranges
	 * never collide in the one switch.
	 */
	private static final int CMD_SAVE					= 101;
	private static final int CMD_CANCEL					= 102;
	private static final int CMD_ATTACHMENTS			= 103;
	private static final int CMD_CHECK_FREE_TIME		= 105;
	private static final int CMD_DELETE                 = 106;
	/**
	 * Context menu ids for the three participant fields. Choosing a GAB entry still stores the
	 * matching LAB constant in participantType, so participantType is only ever assigned one of
	 * the three LAB values, and both kinds of result are routed by those.
	 */
	private static final int CMD_GAB_SEARCH_REQUIRED	= 107;
	private static final int CMD_GAB_SEARCH_OPTIONAL	= 108;
	private static final int CMD_GAB_SEARCH_FYI			= 109;
	private static final int CMD_LAB_SEARCH_REQUIRED	= 111;
	private static final int CMD_LAB_SEARCH_OPTIONAL	= 112;
	private static final int CMD_LAB_SEARCH_FYI			= 113;
 
    /**
     * Serves twice: as a boolean extra telling the address book search to run a query, and as the
     * key under which its result string is read back for PARTICIPANTS_ARRIVED.
     * onContextItemSelected writes the same key as the literal "QUERY".
     */
    private final String QUERY_GAB = "QUERY";
    /**
     * Request codes for startActivityForResult. All of them, together with 300 to 302 and
     * FREETIME_ARRIVED, are constant case labels of one switch in onActivityResult, so the
     * compiler rejects any two equal values.
     */
    private static final int PICK_CONTACT = 2;
    private static final int REQUEST_TIMEZONE_CODE = 1;

    /**
     * Direction flags for bindData: true copies the event into the controls, false copies the
     * controls into the event.
     */
    private static final boolean WRITE_TO_CONTROLS = true;
	private static final boolean READ_FROM_CONTROLS = false;
	private static final int PARTICIPANTS_ARRIVED = 5;
	/**
	 * Rooms and resources open the same list activity, and only these two request codes tell their
	 * results apart.
	 */
	private static final int ROOMS_ARRIVED = 201400;
	private static final int RESOURCES_ARRIVED = 201402;
	private static final int OPEN_ATTACHMENTS = 12;
	
	/**
	 * Durations in milliseconds: MINUTES is 60,000, HOURS 3,600,000 and DAYS 86,400,000.
	 */
	private static final  long MINUTES = 1000 * 60;
	private static final  long HOURS = MINUTES * 60;
	private static final  long DAYS = HOURS * 24;
	/**
	 * Offsets before the event start, in milliseconds, that setAlarmLabel can name; for example
	 * ALARM_15_MINS is 900,000. Any other offset makes setAlarmLabel fall back to fifteen minutes.
	 */
	private static final long ALARM_5_MINS = 5 * MINUTES;
	private static final long ALARM_15_MINS = 15 * MINUTES;
	private static final long ALARM_30_MINS = 30 * MINUTES;
	private static final long ALARM_1_HOUR  = HOURS;
	private static final long ALARM_2_HOURS = 2 * HOURS;
	private static final long ALARM_1_DAY   = DAYS;
	private static final long ALARM_2_DAYS  = 2 * DAYS;
	/**
	 * Sentinel offsets: 0 means no alarm and 1 means an alarm at the event start.
	 * getTimeDifference returns the ALARM_ pair and setAlarmLabel tests the other pair. Both pairs
	 * hold the same values, so they compare interchangeably.
	 */
	private static final long NONE = 0;
	private static final long ON_DATE_OF_EVENT = 1;
    private static final long ALARM_NONE = 0;
    private static final long ALARM_ON_DAY = 1;

    /**
     * Repeat types are positions in the meeting_repeats string array, because the repeats dialog
     * stores the chosen row index directly. They are also indexes into REPEAT_TYPE_FIELDS, and the
     * value is saved unchanged as rpt_type.
     */
    private static final int REPEAT_TYPE_NEVER = 0;
	private static final int REPEAT_TYPE_DAILY = 1;
	private static final int REPEAT_TYPE_WEEKLY = 2;
	private static final int REPEAT_TYPE_BIWEEKLY = 3;
	private static final int REPEAT_TYPE_MONTHLY = 4;
	private static final int REPEAT_TYPE_YEARLY = 5;
	/**
	 * Calendar field stepped when the repeats dialog proposes a default repeat end. The ERA entry
	 * at position 0 is never reached, because choosing never returns before the lookup. Biweekly
	 * shares WEEK_OF_YEAR with weekly but is stepped twice.
	 */
	private static final int[] REPEAT_TYPE_FIELDS = 
			new int[] {Calendar.ERA, Calendar.DATE, Calendar.WEEK_OF_YEAR, Calendar.WEEK_OF_YEAR, 
                       Calendar.MONTH, Calendar.YEAR};
	
	/**
	 * Request code for MeetingAlarmsActivity and the key of the long offset it returns, in the
	 * same units and sentinels as the ALARM_ constants.
	 */
	private static final int REQUEST_ALARM_SETTING_CODE = 3;
	private static final String MEETING_ALARM_VALUE = "AlARM_VALUE";
	
	/**
	 * Which participant field the next contact-picker or address-book result belongs to. It is
	 * written before each such activity starts and is read in onActivityResult and
	 * attachExtrasToIntent.
	 */
	private int participantType;
	
	// Layout controls
	private EditText edSubject;
	private EditText edLocation;
	private EmailAutoCompleteTextView edRequiredParticipants;
	private EmailAutoCompleteTextView edOptionalParticipants;
	private EmailAutoCompleteTextView edFYIParticipants;
	private EditText edDescription;
	private CheckBox chbPrivate;
	/**
	 * The date, time, time zone, repeat, alarm, rooms and resources fields are EditTexts made
	 * unfocusable and keyless in the init methods. They act as buttons whose text is only set by
	 * code.
	 */
	private EditText btnStartTime;
	private EditText btnEndTime;
	private EditText btnStartDay;
	private EditText btnEndDay;
	private EditText edRepeatEndDate;
	private Switch swAllDay;
	private EditText btnAlarmDate;
	private EditText btnTimeZone;
	private EditText btnRooms;
	private EditText btnResources;
	private EditText edRepeats;
	
	/**
	 * Captions and separators are held only so that setActionsEditFilter can hide them, together
	 * with their controls, for attendees who are not the chair.
	 */
	private TextView strLocation;
	private TextView strRooms;
	private TextView strStartTime;
	private TextView strEndTime;
	private TextView strTimeZone;
	private TextView strRequiredParticipants;
	private TextView strOptionalParticipants;
	private TextView strFyiParticpants;
	private TextView strResources;
	private TextView strDescription;
	
	/**
	 * Holds the time zone row. The all-day switch hides it because all-day events are saved with
	 * the device zone.
	 */
	private LinearLayout timezoneContainer;

	private View separator1;
	private View separator2;
	private View separator3;
	private View separator4;
	private View separator5;
	private View separator6;
	
	// Menu buttons
	private ImageView btnSave;
	/**
	 * Image buttons in the layout: btnPrev leaves with the same unsaved-change check as the back
	 * key, and btnSave saves.
	 */
	private ImageView btnPrev;
	// Atachments button
	private ImageView attachments;
	/**
	 * Badge with the attachment count; updateAttachmentBadge shows it and the attachments icon
	 * only when the count is above zero.
	 */
	private TextView attachmentsNumber;
	
	// Logic
	private Time mStartTime;
	/**
	 * Working copies of start, end and alarm as shown in the controls. The picker listeners hold
	 * references to these objects, so they are only ever changed by set or field writes and never
	 * replaced. mAlarmTime at 0 millis means no alarm.
	 */
	private Time mEndTime;
	private Time mAlarmTime;
    /**
     * Repeat end shown by edRepeatEndDate. Its DateClickListener holds this object, so it is
     * created in initDetailsControls before that listener and before the event is bound.
     */
    private Time repeatEndDate;
    /**
     * Selected row of the repeats dialog, one of the REPEAT_TYPE_ values.
     */
    private int repeatType = REPEAT_TYPE_NEVER;
    /**
     * Mirrors the all-day switch and is passed to the availability check and to the propose and
     * reschedule screens.
     */
    private boolean mIsAllDay;
	
	/**
	 * startTime is set only when the intent carries a SelectedDate. Besides seeding the default
	 * times, a non-null startTime makes getTimeDifference treat an alarm equal to the start as no
	 * alarm.
	 */
	private DateTime startTime;
	private DateTime timeNow;
	
	/**
	 * The event being edited. It is the same object the providers receive on save, and the
	 * attachments result replaces it with the returned copy.
	 */
	private CalendarEvent calendarEvent;
	private final ContactAccessor mContactAccessor = ContactAccessor.getInstance();

	/**
	 * Progress dialog shown while free-time data loads; it is handed to loadFreeTimeData.
	 */
	private ProgressDialog progress;
	
	/**
	 * Serialized form of the event right after onCreate bound it. Comparing it with a fresh
	 * serialization tells whether the user changed anything.
	 */
	private StringBuffer initValues;
	
	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);

        // When the app status reports a crash, moveToMainScreenIfCrashed returns true and onCreate
        // stops before any layout is set or any control is found.
        if (G.instance.getStatus().moveToMainScreenIfCrashed(this))
            return;
        setContentView(R.layout.meeting_composer);

        // Controls must be found first, because setCalendarEvent calls setActionsEditFilter and
        // bindData writes into them; both would fail on unset fields.
        initDetailsControls();
        initParticipantsControls();
        initRoomsAndRsourcesControls();

        // The Time objects are created before the SelectedDate branch and setCalendarEvent, which
        // both read them.
        mStartTime = new Time();
        mEndTime = new Time();
        mIsAllDay= false;
        mAlarmTime= new Time();

        // A Joda DateTime picked in the calendar view, if any. Without it, the times come from the
        // event or from getNextComposedEventTime in fillControlsFromCalendarEvent.
        startTime = (DateTime) getIntent().getSerializableExtra("SelectedDate");
		if (startTime != null){
            timeNow = new DateTime();
            startTime = startTime.withMillisOfDay(0);

            // The default start is the selected day at the hour after the current one, lasting one
            // hour. Opened at 14:20, the meeting runs from 15:00 to 16:00 on the selected day.
            // Opened at 23:20, the next hour is 0, so it starts at midnight of that day.
            int closestHour = timeNow.plusHours(1).getHourOfDay();

            mStartTime.set(startTime.plusHours(closestHour).getMillis());
            mEndTime.set(startTime.plusHours(closestHour + 1).getMillis());

            // The alarm starts equal to the start. getTimeDifference is then given equal start and
            // alarm with startTime non-null, so it reports no alarm unless the alarm label already
            // shows the on-date text; mAlarmTime ends at 0.
            mAlarmTime.set(startTime.plusHours(closestHour).getMillis());
        }
        // Runs after the times are seeded because a new event copies them. It also applies the
        // edit filter, which needs the controls.
        setCalendarEvent();

        // Fills the controls from the event, then formats the date and time labels and attaches
        // the pickers to the shared Time objects.
        bindData(WRITE_TO_CONTROLS);
        populateWhen();

        // Reading the controls back also writes into calendarEvent. The snapshot therefore goes
        // through the same read path that the later comparisons use.
        initValues = new StringBuffer();
        bindData(READ_FROM_CONTROLS).toServerXmlCreate(initValues);
        updateAttachmentBadge();
        DmeMenu.showActionBarOverflowMenuBtnIfNeed(this);
        // When copy and paste is not allowed, long-click listeners that return true consume the
        // long press on subject and description, so the text selection menu is not opened.
        if(!G.instance.getSettings().getSecurity().getAllowCopyPasteFlag().getValue()){
            edSubject.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            edDescription.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    return true;
                }
            });
        }
        // Built last because it reads the syncState and actions of the bound event.
        initToolbar();
	}

    private void initToolbar() {
        // Inflates the compose menu and shows optional items according to settings and the event.
        // Attachments appear when uploads are allowed, delete appears for drafts, and each
        // response action appears when its plain or with-comment flag is set.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.inflateMenu(R.menu.calendar_compose_menu);
        Menu menu = toolbar.getMenu();
        if(G.instance.getSettings().getEmail().getAllowAttachmentUpload().getValue())
            menu.findItem(R.id.menu_attachments).setVisible(true);
        if (calendarEvent.syncState.isDraft()) {
            menu.findItem(R.id.menu_delete).setVisible(true);
        }
        if (calendarEvent.actions.accept || calendarEvent.actions.acceptWithComment)  {
            menu.findItem(R.id.menu_accept).setVisible(true);
        }
        if (calendarEvent.actions.decline || calendarEvent.actions.declineWithComment)  {
            menu.findItem(R.id.menu_decline).setVisible(true);
        }
        if (calendarEvent.actions.tentativeAccept || calendarEvent.actions.tentativeAcceptWithComment)  {
            menu.findItem(R.id.menu_txt_tentative_accept).setVisible(true);
        }
        if (calendarEvent.actions.proposeNewTime || calendarEvent.actions.proposeNewTimeWithComment)  {
            menu.findItem(R.id.menu_txt_propose_newtime).setVisible(true);
        }
        if (calendarEvent.actions.delegate || calendarEvent.actions.delegateWithComment)  {
            menu.findItem(R.id.menu_delegate).setVisible(true);
        }
        if (calendarEvent.actions.reschedule || calendarEvent.actions.rescheduleWithComment)  {
            menu.findItem(R.id.menu_reschedule).setVisible(true);
        }
        if (calendarEvent.actions.cancel || calendarEvent.actions.cancelWithComment)  {
            menu.findItem(R.id.menu_cansel_meeting).setVisible(true);
        }
        // Dispatches toolbar items the same way onOptionsItemSelected dispatches the legacy menu,
        // but passes MeetingViewerActivity command constants to onComment.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int menuId = menuItem.getItemId();
                if (menuId == R.id.menu_save) {
                    onSaveEvent();
                } else if (menuId == R.id.menu_cansel) {
                    onDiscard();
                } else if (menuId == R.id.menu_save_as_draft) {
                    onSaveDraft();
                } else if (menuId == R.id.menu_attachments) {
                    onAttachments(null);
                } else if (menuId == R.id.menu_availability) {
                    // The availability check sends required and optional participants joined by a
                    // comma, without FYI participants. A picked slot is applied by the
                    // FREETIME_ARRIVED case of onActivityResult.
                    progress = ProgressDialog.show(MeetingComposerActivity.this, null, getString(R.string.qtn_G_TXT_INFO_DOWNLOADING));
                    MeetingProposeNewTimeActivity.loadFreeTimeData(MeetingComposerActivity.this, progress, btnTimeZone.getText().toString(), mStartTime, mEndTime, mIsAllDay,
                            edRequiredParticipants.getText().toString() + "," + edOptionalParticipants.getText().toString(),
                            btnRooms.getText().toString(), btnResources.getText().toString());
                } else if (menuId == R.id.menu_delete) {
                    onDelete();
                } else if (menuId == R.id.menu_accept) {
                    // Actions allowed only with a comment go through onComment, which asks for
                    // text first and then runs the same handler as the plain path.
                    if (calendarEvent.actions.acceptWithComment)
                        onComment(MeetingViewerActivity.CMD_ACCEPT);
                    else
                        onAccept();
                } else if (menuId == R.id.menu_decline) {
                    if (calendarEvent.actions.declineWithComment)
                        onComment(MeetingViewerActivity.CMD_DECLINE);
                    else
                        onDecline();
                } else if (menuId == R.id.menu_txt_tentative_accept) {
                    if (calendarEvent.actions.tentativeAcceptWithComment)
                        onComment(MeetingViewerActivity.CMD_TENTATIVE_ACCEPT);
                    else
                        onTentativeAccept();
                } else if (menuId == R.id.menu_txt_propose_newtime) {
                    onProposeNewTime();
                } else if (menuId == R.id.menu_delegate) {
                    onDelegate();
                } else if (menuId == R.id.menu_reschedule) {
                    onReschedule();
                } else if (menuId == R.id.menu_cansel_meeting) {
                    if (calendarEvent.actions.cancelWithComment)
                        onComment(MeetingViewerActivity.CMD_CANCEL);
                    else
                        onCancel();
                }
                // Reports every item as handled, including ids that match no branch.
                return true;
            }
        });
    }
	
    @Override
	protected void onResume() {
        super.onResume();
        // Registers this activity as the current one in GApp and refreshes the attachment badge,
        // which may have changed while another screen was open.
        GApp.instance.setCurrentActivity(this);
        updateAttachmentBadge();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Places the caret at the end of each participant field so that typed or appended
        // addresses follow the existing text.
        edRequiredParticipants.setSelection(edRequiredParticipants.getText().toString().length());
        edOptionalParticipants.setSelection(edOptionalParticipants.getText().toString().length());
        edFYIParticipants.setSelection(edFYIParticipants.getText().toString().length());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Copies the control values into calendarEvent without saving them, so the event object
        // keeps the edits while the activity is stopped. This read also runs checkRescheduling and
        // may set the response state.
        bindData(READ_FROM_CONTROLS);
    }

    private void initDetailsControls() {
        // Details Section
		edSubject = (EditText) findViewById(R.id.edSubject);
        // Consumes the Enter key so the subject stays a single line; location and the participant
        // fields use the same listener.
        edSubject.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_ENTER);
            }
        });

		btnPrev = (ImageView) findViewById(R.id.btnPrev);
		btnSave = (ImageView) findViewById(R.id.btnSave);

		// Leaves at once when the form serializes the same as the onCreate snapshot. Otherwise it
		// asks a question. For a stored event, the first answer discards the edits and finishes,
		// and the second stays. For a new event, the first saves a draft and the second finishes
		// without saving.
		btnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StringBuffer currentValues = new StringBuffer();
                bindData(READ_FROM_CONTROLS).toServerXmlCreate(currentValues);

                if (StringUtil.stringEquals(currentValues.toString(), initValues.toString())) {
                    finish();
                } else {
                    String message = (calendarEvent.loadedFromStorage)
                            ? GApp.instance.getString(R.string.qtn_discard_changes) + "?"
                            : GApp.instance.getString(R.string.qtn_G_SAVE_AS_DRAFT);
                    G.instance.getUserNotification().displayQuestion(MeetingComposerActivity.this, GApp.instance.getString(R.string.close), message,
                            new DmeOnClickListener() {
                                @Override
                                public void onClick(Object object, int buttonId) {
                                    if (calendarEvent.loadedFromStorage) {
                                        finish();
                                    } else {
                                        onSaveDraft();
                                    }
                                }
                            },
                            new DmeOnClickListener() {
                                @Override
                                public void onClick(Object object, int buttonId) {
                                    if (!calendarEvent.loadedFromStorage) {
                                        finish();
                                    }
                                }
                            });
                }
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSaveEvent();
            }
        });
		
		// Attachments
		attachments = (ImageView) findViewById(R.id.attachments);
		attachments.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				onAttachments(view);
			}
		});
		
		attachmentsNumber = (TextView) findViewById(R.id.attachmentsNumber);
		
		// Time and date
        btnStartDay = (EditText) findViewById(R.id.btnStartDate);
        // Unfocusable and keyless but clickable, so a tap opens the picker that populateWhen
        // attaches instead of a keyboard.
        btnStartDay.setFocusable(false);
        btnStartDay.setClickable(true);
        btnStartDay.setKeyListener(null);
        btnStartTime = (EditText) findViewById(R.id.btnStartTime);
        btnStartTime.setFocusable(false);
        btnStartTime.setClickable(true);
        btnStartTime.setKeyListener(null);
        btnEndDay = (EditText) findViewById(R.id.btnEndDate);
        btnEndDay.setFocusable(false);
        btnEndDay.setClickable(true);
        btnEndDay.setKeyListener(null);
        btnEndTime = (EditText) findViewById(R.id.btnEndTime);
        btnEndTime.setFocusable(false);
        btnEndTime.setClickable(true);
        btnEndTime.setKeyListener(null);

        swAllDay = (Switch) findViewById(R.id.switchAllDay);
        timezoneContainer = (LinearLayout)findViewById(R.id.timezoneContainer);

        // Both branches reformat the dates from the unchanged start and end. Checked hides the
        // time fields and time zone row and reapplies the alarm offset; unchecked shows them
        // again. The start moves to the all-day start only when the controls are read.
        swAllDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mIsAllDay = isChecked;
                if (isChecked) {
                    long startMillis = mStartTime.toMillis(false);
                    long endMillis = mEndTime.toMillis(false);

                    setDate(btnStartDay, startMillis);
                    setDate(btnEndDay, endMillis);

                    btnStartTime.setVisibility(View.GONE);
                    btnEndTime.setVisibility(View.GONE);
                    timezoneContainer.setVisibility(View.GONE);

                    setAlarmForAllDayEvent();

                } else {
                    long startMillis = mStartTime.toMillis(false);
                    long endMillis = mEndTime.toMillis(false);

                    setDate(btnStartDay, startMillis);
                    setDate(btnEndDay, endMillis);

                    btnStartTime.setVisibility(View.VISIBLE);
                    btnEndTime.setVisibility(View.VISIBLE);
                    timezoneContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        btnTimeZone = (EditText) findViewById(R.id.btnTimeZone);
        btnTimeZone.setFocusable(false);
        btnTimeZone.setClickable(true);
        btnTimeZone.setKeyListener(null);
		// Opens the time zone list; onActivityResult writes the chosen zone ID into this field.
		btnTimeZone.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                Intent intent = new Intent(MeetingComposerActivity.this, TimeZonesActivity.class);
                startActivityForResult(intent, REQUEST_TIMEZONE_CODE);
            }
        });
		
		// Set description
		edDescription = (EditText) findViewById(R.id.edDescription);

        edRepeats = (EditText) findViewById(R.id.edRepeats);
        edRepeats.setFocusable(false);
        edRepeats.setClickable(true);
        edRepeats.setKeyListener(null);
		// Shows the repeat choices; the selected row index becomes repeatType and the row text
		// becomes the field label.
		edRepeats.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                new AlertDialog.Builder(v.getContext()).setTitle(R.string.Repeats)
                        .setItems(R.array.meeting_repeats, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                repeatType = which;
                                // Choosing never hides the repeat end row and clears its label.
                                // repeatEndDate keeps its value, but rpt_enddate is saved as 0 for
                                // this type.
                                if (which == REPEAT_TYPE_NEVER) {
                                    findViewById(R.id.repeat_end).setVisibility(View.GONE);
                                    edRepeatEndDate.setText("");
                                } else {
                                    findViewById(R.id.repeat_end).setVisibility(View.VISIBLE);

                                    // default repeat-end: five repeat periods after the event end...
                                    Calendar c = Calendar.getInstance();
                                    // A weekly meeting ending on a Tuesday at 11:00 gets a repeat
                                    // end on the Tuesday five weeks later at 11:00, and a biweekly
                                    // one gets a repeat end ten weeks later. The Calendar works in
                                    // the device default zone.
                                    c.setTimeInMillis(mEndTime.toMillis(false));
                                    c.add(REPEAT_TYPE_FIELDS[which], 5);
                                    if (which == REPEAT_TYPE_BIWEEKLY) {
                                        // ...twice as many weeks for biweekly
                                        c.add(REPEAT_TYPE_FIELDS[which], 5);
                                    }
                                    // Both the label and repeatEndDate take the default, so a save
                                    // without opening the date picker still has a repeat end.
                                    setDate(edRepeatEndDate, c.getTimeInMillis());
                                    repeatEndDate.set(c.getTimeInMillis());
                                }
                                edRepeats.setText(getResources().getStringArray(R.array.meeting_repeats)[which]);
                            }
                        }).show();
            }
        });

        // Created here because the DateClickListener below keeps this reference and the date
        // listener edits it in place.
        repeatEndDate = new Time();
        edRepeatEndDate = (EditText) findViewById(R.id.edRepeatEnd);
        edRepeatEndDate.setFocusable(false);
        edRepeatEndDate.setClickable(true);
        edRepeatEndDate.setKeyListener(null);
        edRepeatEndDate.setOnClickListener(new DateClickListener(repeatEndDate));

        // Alarm time
        btnAlarmDate = (EditText) findViewById(R.id.btnAlarmDate);
        btnAlarmDate.setFocusable(false);
        btnAlarmDate.setClickable(true);
        btnAlarmDate.setKeyListener(null);
        // Opens the alarm choices; onActivityResult applies the returned offset to the current
        // start.
        btnAlarmDate.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				Intent intent = new Intent(MeetingComposerActivity.this, MeetingAlarmsActivity.class);
				startActivityForResult(intent,REQUEST_ALARM_SETTING_CODE);
			}
		});
		// Private
        chbPrivate = (CheckBox)findViewById(R.id.chbPrivacy);

        // Find captions and separators
		strLocation = (TextView)findViewById(R.id.strLocation);
		strRooms = (TextView)findViewById(R.id.strRooms);
		strStartTime = (TextView)findViewById(R.id.strStartTime);
		strEndTime = (TextView)findViewById(R.id.strEndTime);
		strTimeZone = (TextView)findViewById(R.id.strTimeZone);
		strRequiredParticipants = (TextView)findViewById(R.id.strRequiredParticipants);
		strOptionalParticipants = (TextView)findViewById(R.id.strOptionalParticipants);
		strFyiParticpants = (TextView)findViewById(R.id.strFyiParticpants);
		strResources = (TextView)findViewById(R.id.strResources);
		strDescription = (TextView)findViewById(R.id.strDescription);
		
		separator1 = findViewById(R.id.separator1);
		separator2 = findViewById(R.id.separator2);
		separator3 = findViewById(R.id.separator3);
		separator4 = findViewById(R.id.separator4);
		separator5 = findViewById(R.id.separator5);
		separator6 = findViewById(R.id.separator6);
	}

    /**
     * Applies only to events whose stored alarmDateTime is non-zero. The offset between start and
     * alarm is measured and applied again, which also refreshes the label. For example, start
     * 09:00 with alarm 08:45 gives 15 minutes, and the alarm stays at 08:45. An offset that
     * setAlarmLabel cannot name becomes 15 minutes.
     */
    private void setAlarmForAllDayEvent() {
        if(!isNewCalendarEntry()) {
            // Keep the alarm offset relative to the event start when switching to an all-day event
            long timeDiff = getTimeDifference(mStartTime.toMillis(true), mAlarmTime.toMillis(true));
            setAlarmTime(timeDiff);
            setAlarmLabel(btnAlarmDate,timeDiff);
        }
    }

    /**
     * The three participant fields get identical wiring that differs only in the field and its
     * constants: suggestions from the first typed character, a context menu with GAB and LAB
     * search, an item handler for search rows, and a key listener that swallows Enter.
     */
    private void initParticipantsControls() {
		edRequiredParticipants = (EmailAutoCompleteTextView)findViewById(R.id.edReqParticipants);
		edRequiredParticipants.setThreshold(1);
		edRequiredParticipants.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				menu.add(Menu.FIRST, CMD_GAB_SEARCH_REQUIRED, Menu.FIRST, R.string.qtn_GAB_SEARCH);
				menu.add(Menu.FIRST, CMD_LAB_SEARCH_REQUIRED, Menu.FIRST, R.string.qtn_LAB_SEARCH);
			}
		});
		
		// A suggestion row that is a RelativeLayout with two children counts as a search row when
		// its second child's text equals the LAB search or GAB label. The LAB row opens the
		// contact picker and the GAB row opens the address book search. Each then removes the last
		// two characters of the field text. Any exception in the handler, such as a row of another
		// type or text shorter than two characters, is caught and ignored.
		edRequiredParticipants.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				
				try
				{
					if(((RelativeLayout)view).getChildCount()==2)
					{
						if (((TextView)((RelativeLayout)view).getChildAt(1)).getText().toString().equals(view.getContext().getString(R.string.qtn_LAB_SEARCH)))
						{
							startActivityForResult(mContactAccessor.getContactPickerIntent(), PICK_CONTACT);
							MeetingComposerActivity.this.participantType = CMD_LAB_SEARCH_REQUIRED;
							String temp = edRequiredParticipants.getText().toString();
							edRequiredParticipants.setText((temp.substring(0,temp.length()-2)));
						}
						else if(((TextView)((RelativeLayout)view).getChildAt(1)).getText().toString().equals(view.getContext().getString(R.string.qtn_GAB_LABEL)))
						{
							// participantType is set before attachExtrasToIntent because that
							// method reads it to choose which field's adapter supplies the FILTER
							// extra.
							MeetingComposerActivity.this.participantType =CMD_LAB_SEARCH_REQUIRED;
							Intent intent = new Intent(getApplication(), AddressbookSearchActivity.class);
							attachExtrasToIntent(intent);
							startActivityForResult(intent, PARTICIPANTS_ARRIVED);
							String temp = edRequiredParticipants.getText().toString();
							edRequiredParticipants.setText(temp.substring(0,temp.length()-2));
							edRequiredParticipants.setSelection(edRequiredParticipants.getText().toString().length());
						}
					}
				}
				catch (Exception e) {}
			}
		});
		edRequiredParticipants.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return (keyCode == KeyEvent.KEYCODE_ENTER);
			}
			});
		
		// Optional participants get the same wiring as the required field, with the OPTIONAL
		// constants.
		edOptionalParticipants = (EmailAutoCompleteTextView)findViewById(R.id.edOptParticipants);
		edOptionalParticipants.setThreshold(1);
		edOptionalParticipants.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				menu.add(Menu.FIRST, CMD_GAB_SEARCH_OPTIONAL, Menu.FIRST, R.string.qtn_GAB_SEARCH);
				menu.add(Menu.FIRST, CMD_LAB_SEARCH_OPTIONAL, Menu.FIRST, R.string.qtn_LAB_SEARCH);
			}
		});
		
		edOptionalParticipants.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				
				try
				{
					if(((RelativeLayout)view).getChildCount()==2)
					{
						if (((TextView)((RelativeLayout)view).getChildAt(1)).getText().toString().equals(view.getContext().getString(R.string.qtn_LAB_SEARCH)))
						{
							startActivityForResult(mContactAccessor.getContactPickerIntent(), PICK_CONTACT);
							MeetingComposerActivity.this.participantType = CMD_LAB_SEARCH_OPTIONAL;
							String temp = edOptionalParticipants.getText().toString();
							edOptionalParticipants.setText(temp.substring(0,temp.length()-2));
						}
						else if(((TextView)((RelativeLayout)view).getChildAt(1)).getText().toString().equals(view.getContext().getString(R.string.qtn_GAB_LABEL)))
						{
							MeetingComposerActivity.this.participantType = CMD_LAB_SEARCH_OPTIONAL;
							Intent intent = new Intent(getApplication(), AddressbookSearchActivity.class);
							attachExtrasToIntent(intent);
							startActivityForResult(intent, PARTICIPANTS_ARRIVED);
							String temp = edOptionalParticipants.getText().toString();
							edOptionalParticipants.setText(temp.substring(0,temp.length()-2));
							edOptionalParticipants.setSelection(edOptionalParticipants.getText().length());
						}
					}
				}
				catch (Exception e) {}
			}
		});
		edOptionalParticipants.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return (keyCode == KeyEvent.KEYCODE_ENTER);
			}
			});
		
		// FYI participants get the same wiring as the required field, with the FYI constants.
		edFYIParticipants = (EmailAutoCompleteTextView)findViewById(R.id.edFYIParticipants);
		edFYIParticipants.setThreshold(1);
		edFYIParticipants.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				menu.add(Menu.FIRST, CMD_GAB_SEARCH_FYI, Menu.FIRST, R.string.qtn_GAB_SEARCH);
				menu.add(Menu.FIRST, CMD_LAB_SEARCH_FYI, Menu.FIRST, R.string.qtn_LAB_SEARCH);
			}
		});
		
		edFYIParticipants.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				try
				{
					if(((RelativeLayout)view).getChildCount()==2)
					{
						if (((TextView)((RelativeLayout)view).getChildAt(1)).getText().toString().equals(view.getContext().getString(R.string.qtn_LAB_SEARCH)))
						{
							startActivityForResult(mContactAccessor.getContactPickerIntent(), PICK_CONTACT);
							MeetingComposerActivity.this.participantType = CMD_LAB_SEARCH_FYI;
							String temp = edFYIParticipants.getText().toString();
							edFYIParticipants.setText((temp.substring(0,temp.length()-2)));
						}
						else if(((TextView)((RelativeLayout)view).getChildAt(1)).getText().toString().equals(view.getContext().getString(R.string.qtn_GAB_LABEL)))
						{
							MeetingComposerActivity.this.participantType = CMD_LAB_SEARCH_FYI;
							Intent intent = new Intent(getApplication(), AddressbookSearchActivity.class);
							attachExtrasToIntent(intent);
							startActivityForResult(intent, PARTICIPANTS_ARRIVED);
							String temp = edFYIParticipants.getText().toString();
							edFYIParticipants.setText(temp.substring(0,temp.length()-2));
							edFYIParticipants.setSelection(edFYIParticipants.getText().length());
						}
					}
				}
				catch (Exception e) {}
			}
		});
		edFYIParticipants.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return (keyCode == KeyEvent.KEYCODE_ENTER);
			}
			});
	}

    /**
     * GAB entries open the address book search with the query flag but, unlike the suggestion row
     * path, without a FILTER extra. LAB entries open the device contact picker. Each stores the
     * target field in participantType first, and any other id goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId()==CMD_GAB_SEARCH_REQUIRED)
		{
			Intent intent = new Intent(this, AddressbookSearchActivity.class);
			intent.putExtra("QUERY", true);
			participantType = CMD_LAB_SEARCH_REQUIRED;
			startActivityForResult(intent,PARTICIPANTS_ARRIVED);
			return true;
		}
		else if (item.getItemId()==CMD_GAB_SEARCH_OPTIONAL)
		{
			Intent intent = new Intent(this, AddressbookSearchActivity.class);
			intent.putExtra("QUERY", true);
			participantType = CMD_LAB_SEARCH_OPTIONAL;
			startActivityForResult(intent,PARTICIPANTS_ARRIVED);
			return true;
		}
		else if (item.getItemId()==CMD_GAB_SEARCH_FYI)
		{
			Intent intent = new Intent(this, AddressbookSearchActivity.class);
			intent.putExtra("QUERY", true);
			participantType = CMD_LAB_SEARCH_FYI;
			startActivityForResult(intent,PARTICIPANTS_ARRIVED);
			return true;
		}
		switch (item.getItemId()) {
		case CMD_LAB_SEARCH_REQUIRED:
			participantType = CMD_LAB_SEARCH_REQUIRED;
			startActivityForResult(mContactAccessor.getContactPickerIntent(),PICK_CONTACT);
			return true;
		case CMD_LAB_SEARCH_OPTIONAL:
			participantType = CMD_LAB_SEARCH_OPTIONAL;
			startActivityForResult(mContactAccessor.getContactPickerIntent(),PICK_CONTACT);
			return true;
		case CMD_LAB_SEARCH_FYI:	
			participantType = CMD_LAB_SEARCH_FYI;
			startActivityForResult(mContactAccessor.getContactPickerIntent(),PICK_CONTACT);
			return true;
		}
		return super.onContextItemSelected(item);
    }
    
	/**
	 * Location gets the Enter-swallowing key listener. Rooms and resources open the same list
	 * activity, told apart by the IS_ROOMS flag, with the current field text passed as
	 * R&R_INIT_DATA.
	 */
	private void initRoomsAndRsourcesControls() {
		edLocation = (EditText)findViewById(R.id.edLocation);
        edLocation.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_ENTER);
            }
            });
		
		btnRooms = (EditText)findViewById(R.id.btnRooms);
        btnRooms.setFocusable(false);
        btnRooms.setClickable(true);
        btnRooms.setKeyListener(null);
		btnRooms.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(MeetingComposerActivity.this, RoomsAndResourcesListActivity.class);
				intent.putExtra("IS_ROOMS", true);
				intent.putExtra("R&R_INIT_DATA", btnRooms.getText().toString());
				startActivityForResult(intent,ROOMS_ARRIVED);
		}});
		
		btnResources = (EditText)findViewById(R.id.btnResources);
        btnResources.setFocusable(false);
        btnResources.setClickable(true);
        btnResources.setKeyListener(null);
		btnResources.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(MeetingComposerActivity.this, RoomsAndResourcesListActivity.class);
				intent.putExtra("IS_ROOMS", false);
				intent.putExtra("R&R_INIT_DATA", btnResources.getText().toString());
				startActivityForResult(intent,RESOURCES_ARRIVED);
	    }});
	}

    // Runtime data
    private void setCalendarEvent() {
		// Takes the event passed as the CalendarEvent extra. Without one, it creates a draft and,
		// when a SelectedDate was given, copies the seeded start, end and alarm millis into it.
		calendarEvent = (CalendarEvent)getIntent().getSerializableExtra("CalendarEvent");
		if (calendarEvent == null){
			calendarEvent = new CalendarEvent();
			calendarEvent.syncState.setDraft();

            if (startTime != null) {
                calendarEvent.startDateTime = mStartTime.toMillis(false);
                calendarEvent.endDateTime = mEndTime.toMillis(false);
                calendarEvent.alarmDateTime = mAlarmTime.toMillis(false);
            }
		}
			
		// Runs for both stored and new events, so visibility and enabled state always follow the
		// event's chair flag and actions.
		setActionsEditFilter();
		
	}
    /**
     * Returns the calendarEvent field itself, so callers such as saveEvent hand the live object to
     * the providers.
     */
    private CalendarEvent bindData(boolean isDirectBind) {
		
    	if (isDirectBind){
			fillControlsFromCalendarEvent();
		}
		else{
			fillCalendarEventFromControls();
		}
		return calendarEvent;
	}
	
	/**
	 * Reads every control into calendarEvent. Besides copying text, it converts the control times
	 * with the chosen zone, may switch the response through checkRescheduling, moves an all-day
	 * start and its alarm, and derives the repeat fields.
	 */
	private void fillCalendarEventFromControls() {
		
		calendarEvent.subject = edSubject.getText().toString();

        // A changed synced event that the user may not reschedule gets proposeNewTime from
        // checkRescheduling. Its control times then go to the proposed fields and the stored times
        // stay. A rescheduled or unchanged event has its own zone and times overwritten.
        if (checkRescheduling() && !calendarEvent.response.isRescheduled() ) {
            calendarEvent.proposedTimeZone = btnTimeZone.getText().toString();
            calendarEvent.proposedStartTime = DateTimeUtil.timeToDeviceTimeZone(mStartTime.toMillis(false), calendarEvent.proposedTimeZone);
            calendarEvent.proposedEndTime = DateTimeUtil.timeToDeviceTimeZone(mEndTime.toMillis(false), calendarEvent.proposedTimeZone);
        } else {
            calendarEvent.timezone = btnTimeZone.getText().toString();
            calendarEvent.startDateTime = DateTimeUtil.timeToDeviceTimeZone(mStartTime.toMillis(false), calendarEvent.timezone);
            calendarEvent.endDateTime = DateTimeUtil.timeToDeviceTimeZone(mEndTime.toMillis(false),calendarEvent.timezone);
        }

		// All-day events are saved with the device zone, replacing the value taken from the time
		// zone field just above.
		if (swAllDay.isChecked()){
			calendarEvent.type.setAllDay();
            TimeZone tz = Calendar.getInstance().getTimeZone();
            calendarEvent.timezone = tz.getID();
        } else {
			calendarEvent.type.setMeeting();
		}
		// For an all-day event, the alarm offset is taken before setAllDayTime changes the event
		// start. alarmtime_ref is the same object as mStartTime, so setting it moves the control
		// start to the new event start. setAlarmTime then places the alarm at the same offset from
		// it.
		if (!calendarEvent.type.isMeeting()){
			Time alarmtime_ref = mStartTime;
            long timeDiff =  getTimeDifference(alarmtime_ref.toMillis(true), mAlarmTime.toMillis(true));

            calendarEvent.setAllDayTime();
            alarmtime_ref.set(calendarEvent.startDateTime);

			setAlarmTime(timeDiff);
			setAlarmLabel(btnAlarmDate,timeDiff);

		}
		
		// rpt_enddate is converted with the event zone and then set to 0 for never; rpt_interval
		// is always 1. rpt_occur holds the start weekday for weekly (0 is Sunday in Time.weekDay)
		// and the start day of month for monthly, so a start on Wednesday the 15th gives 3 or 15.
		// The never case leaves rpt_occur as it was.
		calendarEvent.rpt_type = repeatType;
		calendarEvent.rpt_exceptions = "";
        calendarEvent.rpt_enddate = DateTimeUtil.timeToDeviceTimeZone(repeatEndDate.toMillis(false), calendarEvent.timezone);
        calendarEvent.rpt_interval = 1;
		switch (repeatType) {
        case REPEAT_TYPE_NEVER:
            calendarEvent.rpt_enddate = 0;
            break;
        case REPEAT_TYPE_DAILY:
            calendarEvent.rpt_occur = "";
            break;
        case REPEAT_TYPE_WEEKLY:
            calendarEvent.rpt_occur = "" + mStartTime.weekDay;
            break;
        case REPEAT_TYPE_BIWEEKLY:
            calendarEvent.rpt_occur = "";
            break;
        case REPEAT_TYPE_MONTHLY:
            calendarEvent.rpt_occur = "" + mStartTime.monthDay;
            break;
        case REPEAT_TYPE_YEARLY:
        default:
            calendarEvent.rpt_occur = "";
            break;
		}
		
		calendarEvent.description = edDescription.getText().toString();

        // A positive alarm is converted with the event zone; 0, meaning no alarm, is stored as 0.
        if (mAlarmTime.toMillis(true) > 0)
            calendarEvent.alarmDateTime = DateTimeUtil.timeToDeviceTimeZone(mAlarmTime.toMillis(false), calendarEvent.timezone);
        else
            calendarEvent.alarmDateTime = 0;

        // The checkbox means private, so it is stored as the inverse of publicflag and read back
        // the same way.
        calendarEvent.publicflag = !chbPrivate.isChecked();
		
		// Participant fields are stored as raw text, including the trailing spaces the setField
		// methods append.
		calendarEvent.requiredParticipants = edRequiredParticipants.getText().toString();
		calendarEvent.optionalParticipants = edOptionalParticipants.getText().toString();
		calendarEvent.fyiParticipants = edFYIParticipants.getText().toString();

		calendarEvent.location = edLocation.getText().toString();
		calendarEvent.rooms = btnRooms.getText().toString();
		calendarEvent.resources = btnResources.getText().toString();
	}

	/**
	 * Only synced events (stored, and neither draft nor created) can be rescheduled. A change is
	 * any of these: a start or end that differs from the stored value after the same conversion
	 * saving uses, a different time zone (an empty stored zone matches the device zone), or a
	 * meeting switched to all-day. A change sets rescheduled for chairs or when reschedule is
	 * allowed, and proposeNewTime otherwise; both return true. Every read of the controls calls
	 * this, so the back-key comparison and onStop can set the response too.
	 */
	private boolean checkRescheduling() {
		if (calendarEvent.loadedFromStorage && !calendarEvent.syncState.isDraft() && !calendarEvent.syncState.isCreated()) {
			// The controls show the times in the event's zone; the stored times are the device's
			boolean isEventTimeChanged = (calendarEvent.startDateTime != DateTimeUtil.timeToDeviceTimeZone(mStartTime.toMillis(false), calendarEvent.timezone) ||
					                      calendarEvent.endDateTime != DateTimeUtil.timeToDeviceTimeZone(mEndTime.toMillis(false), calendarEvent.timezone))?
					                      true : false;

			boolean isEventTimeZoneUnchnged = (StringUtil.isNullOrEmpty(calendarEvent.timezone) && btnTimeZone.getText().toString().equals(getDeviceTimezone()))
					|| calendarEvent.timezone.equals(btnTimeZone.getText().toString())? true : false;

			boolean isEventIsMeetingNowAllDay = calendarEvent.type.isMeeting() && swAllDay.isChecked()?
					                                                                                   true : false;
			if (isEventTimeChanged || !isEventTimeZoneUnchnged || isEventIsMeetingNowAllDay) {
				if (calendarEvent.actions.reschedule || calendarEvent.isChair)
					calendarEvent.response.setRescheduled();
				else
					calendarEvent.response.setProposeNewTime();
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the event into the controls. Stored times go through timeToServer with the event
	 * zone. A zero start uses getNextComposedEventTime, and a zero end uses that time plus one
	 * hour. Only a stored event with a positive alarm keeps its alarm; otherwise the alarm is
	 * first set 15 minutes before the start, for example 09:45 for a 10:00 start.
	 */
	private void fillControlsFromCalendarEvent() {
		edSubject.setText(calendarEvent.subject);
		
		if (calendarEvent.startDateTime != 0)
			mStartTime.set(DateTimeUtil.timeToServer(calendarEvent.startDateTime,calendarEvent.timezone));
		else {
			long time = CalendarCollectionController.getNextComposedEventTime();
			mStartTime.set(time);
		}
		if (calendarEvent.endDateTime != 0)
			mEndTime.set(DateTimeUtil.timeToServer(calendarEvent.endDateTime, calendarEvent.timezone));
		else {
			long time = CalendarCollectionController.getNextComposedEventTime() + HOURS;
			mEndTime.set(time);
		}

        if (calendarEvent.loadedFromStorage && calendarEvent.alarmDateTime > 0)
			mAlarmTime.set(DateTimeUtil.timeToServer(calendarEvent.alarmDateTime, calendarEvent.timezone));
		else
			mAlarmTime.set(mStartTime.toMillis(false) - ALARM_15_MINS);
	
		// setChecked calls the switch listener when the state changes. That updates mIsAllDay and
		// the time field visibility and, when checked, reapplies a stored alarm offset.
		swAllDay.setChecked(calendarEvent.type.isAllDay());
        // Shows the event zone, or the device zone ID when the event has none.
        btnTimeZone.setText(calendarEvent.timezone);
        if (StringUtil.isNullOrEmpty(calendarEvent.timezone)) {
            btnTimeZone.setText(getDeviceTimezone());
        }

        // Saving writes these back, so an edit keeps the repeat it does not change
        repeatType = calendarEvent.rpt_type;
        repeatEndDate.set(DateTimeUtil.timeToServer(calendarEvent.rpt_enddate, calendarEvent.timezone));
        // Repeat settings are only shown for drafts and newly created events
        if ( calendarEvent.syncState.isDraft() || calendarEvent.syncState.isCreated() ) {
            // rpt_type indexes the repeat names directly, so it must lie within that array. The
            // repeat end row is shown only for types other than never.
            edRepeats.setText(getResources().getStringArray(R.array.meeting_repeats)[calendarEvent.rpt_type]);
            setDate(edRepeatEndDate, calendarEvent.rpt_enddate);

            if (calendarEvent.rpt_type != REPEAT_TYPE_NEVER) {
                findViewById(R.id.repeat_end).setVisibility(View.VISIBLE);
            }
        } else {
            // Synced events hide the repeat rows and their separator, so their repeat cannot be
            // edited here.
            findViewById(R.id.repeats).setVisibility(View.GONE);
            findViewById(R.id.repeat_end).setVisibility(View.GONE);
            separator6.setVisibility(View.GONE);
        }
		
		// The alarm offset comes from the stored event values, not from mAlarmTime above, and
		// setAlarmTime then replaces mAlarmTime with start minus that offset. A stored start of
		// 10:00 with an alarm of 09:30 gives 30 minutes and the 30-minute label. An event with
		// alarmDateTime 0 gives no alarm. A 20-minute offset is not listed and becomes 15 minutes.
		long timeDiff = getTimeDifference(calendarEvent.startDateTime, calendarEvent.alarmDateTime);
		setAlarmTime(timeDiff);
		setAlarmLabel(btnAlarmDate,timeDiff);
		
		edDescription.setText(calendarEvent.description);
		chbPrivate.setChecked(!calendarEvent.publicflag);
		
		edRequiredParticipants.setText(calendarEvent.requiredParticipants);
		edOptionalParticipants.setText(calendarEvent.optionalParticipants);
		edFYIParticipants.setText(calendarEvent.fyiParticipants);

		edLocation.setText(calendarEvent.location);
		btnRooms.setText(calendarEvent.rooms);
		btnResources.setText(calendarEvent.resources);
		
	}
	
	/**
	 * Returns the ID of the default time zone, such as Europe/Copenhagen, which is also the zone
	 * the all-day branch saves.
	 */
	private String getDeviceTimezone() {
		Calendar cal = Calendar.getInstance();
		return cal.getTimeZone().getID();
	}

	/*
	 * True when the event has no alarm time set yet.
	 */
	private boolean isNewCalendarEntry() {
		// Reads the stored event, not mAlarmTime, so edits in the form do not change the answer
		// until the controls are read back.
		return calendarEvent.alarmDateTime == 0;
	}
	// Start Time
	// End Time
	private void populateWhen() {
	    // Formats the four date and time labels and attaches pickers. The listeners keep
	    // references to mStartTime and mEndTime, which is why those objects are only set, never
	    // replaced.
	    long startMillis = mStartTime.toMillis(false);
	    long endMillis = mEndTime.toMillis(false);

	    setDate(btnStartDay, startMillis);
	    setDate(btnEndDay, endMillis);
	    setTime(btnStartTime, startMillis);
	    setTime(btnEndTime, endMillis);

        btnStartDay.setOnClickListener(new DateClickListener(mStartTime));
        btnEndDay.setOnClickListener(new DateClickListener(mEndTime));
        btnStartTime.setOnClickListener(new TimeClickListener(mStartTime));
        btnEndTime.setOnClickListener(new TimeClickListener(mEndTime));
	}
	
	/**
	 * Hides the editing controls for attendees who are not the chair and
	 * enables the controls according to the allowed actions.
	 */
	private void setActionsEditFilter() {

		// Non-chairs lose subject, location, rooms, times, time zone, all-day, repeats,
		// participants, resources and description. The privacy box and alarm field are not hidden
		// here.
		if (!calendarEvent.isChair) {
			edSubject.setVisibility(View.GONE);
			strLocation.setVisibility(View.GONE);
			edLocation.setVisibility(View.GONE);
			strRooms.setVisibility(View.GONE);
			btnRooms.setVisibility(View.GONE);
			
			separator1.setVisibility(View.GONE);
			strStartTime.setVisibility(View.GONE);
			btnStartDay.setVisibility(View.GONE);
			btnStartTime.setVisibility(View.GONE);
			strEndTime.setVisibility(View.GONE);
			btnEndDay.setVisibility(View.GONE);
			btnEndTime.setVisibility(View.GONE);
			strTimeZone.setVisibility(View.GONE);
			btnTimeZone.setVisibility(View.GONE);
			swAllDay.setVisibility(View.GONE);

            separator2.setVisibility(View.GONE);
            findViewById(R.id.repeats).setVisibility(View.GONE);
            findViewById(R.id.repeat_end).setVisibility(View.GONE);
            separator6.setVisibility(View.GONE);

            separator3.setVisibility(View.GONE);
			strRequiredParticipants.setVisibility(View.GONE);
			edRequiredParticipants.setVisibility(View.GONE);
			strOptionalParticipants.setVisibility(View.GONE);
			edOptionalParticipants.setVisibility(View.GONE);
			strFyiParticpants.setVisibility(View.GONE);
			edFYIParticipants.setVisibility(View.GONE);
			
			separator4.setVisibility(View.GONE);
			strResources.setVisibility(View.GONE);
			btnResources.setVisibility(View.GONE);
			
			separator5.setVisibility(View.GONE);
			strDescription.setVisibility(View.GONE);
			edDescription.setVisibility(View.GONE);
		}
		
		// Enabled state follows the action flags for chairs too. Being chair only enables subject
		// and location; participants, description, all-day, and rooms and resources each need
		// their own flag.
		edSubject.setEnabled(calendarEvent.isChair);
		edLocation.setEnabled(calendarEvent.isChair);
		edRequiredParticipants.setEnabled(calendarEvent.actions.modifyParticipants);
		edOptionalParticipants.setEnabled(calendarEvent.actions.modifyParticipants);
		edFYIParticipants.setEnabled(calendarEvent.actions.modifyParticipants);
		edDescription.setEnabled(calendarEvent.actions.modifyDescription);
		swAllDay.setEnabled(calendarEvent.actions.convertMeetingAllDayEvent);
		btnResources.setEnabled(calendarEvent.actions.modifyRoomsAndResources);
		btnRooms.setEnabled(calendarEvent.actions.modifyRoomsAndResources);

	}

	
	////////////////////////////////////////////////////
	// 		Logic Button methods
	////////////////////////////////////////////////////

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Mirrors the btnPrev handler. Returning true in the changed case consumes the back key,
		// so the activity stays open until the question is answered.
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			StringBuffer currentValues = new StringBuffer();
			bindData(READ_FROM_CONTROLS).toServerXmlCreate(currentValues);
			
			if (StringUtil.stringEquals(currentValues.toString(), initValues.toString()))
			{
				return super.onKeyDown(keyCode, event);
			}
			String message = (calendarEvent.loadedFromStorage) ? GApp.instance.getString(R.string.qtn_discard_changes) + "?" : GApp.instance.getString(R.string.qtn_G_SAVE_AS_DRAFT);
		    G.instance.getUserNotification().displayQuestion(this, GApp.instance.getString(R.string.close), message,
		    		new DmeOnClickListener(){
		    			@Override
		    			public void onClick(Object object, int buttonId) {
		    				if(calendarEvent.loadedFromStorage)
		    					finish();
		    				else 
	                            onSaveDraft();
		    			}
		    },new DmeOnClickListener(){
	                @Override
	                public void onClick(Object object, int buttonId) {
	                    if(!calendarEvent.loadedFromStorage)
	                        finish();

	                }
	        });
            return true;
		}
		return super.onKeyDown(keyCode, event);	
	}
	
	// new Action menu support
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Legacy options menu with the same choices as the toolbar. Delete is offered only for
		// drafts, and attachments only when uploads are allowed.
		menu.add(Menu.FIRST, CMD_SAVE, Menu.FIRST, R.string.qtn_save);
		menu.add(Menu.FIRST, CMD_CANCEL, Menu.FIRST, R.string.qtn_cancel);
		menu.add(Menu.FIRST, CMD_SAVE_AS_DRAFT, Menu.FIRST, R.string.qtn_G_TXT_SAVE_AS_DRAFT);
		if(G.instance.getSettings().getEmail().getAllowAttachmentUpload().getValue())
		    menu.add(Menu.FIRST, CMD_ATTACHMENTS, Menu.FIRST, R.string.qtn_attachments);
		menu.add(Menu.FIRST, CMD_CHECK_FREE_TIME, Menu.FIRST, R.string.qtn_txt_check_availability);
		if (calendarEvent.syncState.isDraft()) {
            menu.add(Menu.FIRST, CMD_DELETE, Menu.FIRST, R.string.qtn_delete);
        }
		
		createActionsMenu(menu, Menu.FIRST);
		return true;
	}	
		
	/**
	 * Adds response actions with ids 0 to 12 in steps of two, each when its plain or with-comment
	 * flag is set; onOptionsItemSelected maps the ids back.
	 */
	private void createActionsMenu(Menu menu, int groupID) {

		if (calendarEvent.actions.accept || calendarEvent.actions.acceptWithComment) 
			menu.add(groupID, 0, Menu.FIRST, R.string.qtn_accept);
		
		if (calendarEvent.actions.decline || calendarEvent.actions.declineWithComment) 
			menu.add(groupID, 2, Menu.FIRST, R.string.qtn_decline);

		if (calendarEvent.actions.tentativeAccept || calendarEvent.actions.tentativeAcceptWithComment) 
			menu.add(groupID, 4, Menu.FIRST, R.string.qtn_G_TXT_TENTATIVE_ACCEPT);
		
		if (calendarEvent.actions.proposeNewTime || calendarEvent.actions.proposeNewTimeWithComment) 
			menu.add(groupID, 6, Menu.FIRST, R.string.qtn_G_TXT_PROPOSE_NEW_TIME);
			
		if (calendarEvent.actions.delegate || calendarEvent.actions.delegateWithComment) 
			menu.add(groupID, 8, Menu.FIRST, R.string.qtn_G_TXT_DELEGATE);

		if (calendarEvent.actions.reschedule || calendarEvent.actions.rescheduleWithComment) 
			menu.add(groupID, 10, Menu.FIRST, R.string.qtn_G_TXT_RESCHEDULE);

        if (calendarEvent.actions.cancel || calendarEvent.actions.cancelWithComment)
            menu.add(groupID, 12, Menu.FIRST, R.string.qtn_G_TXT_CANCEL_MEETING);

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Save, cancel, attachments and delete return true; the other handled items break and
		// reach the final return false. Items allowed only with a comment pass their own menu id
		// to onComment, which compares it with MeetingViewerActivity constants.
		switch (item.getItemId()) {
    	case CMD_SAVE:
	   		 onSaveEvent();
	   		 return true;
    	case CMD_CANCEL:
    		 onDiscard();
    		 return true;
        case CMD_SAVE_AS_DRAFT:
            onSaveDraft();
        	 break;
        case CMD_ATTACHMENTS:
        	onAttachments(null);
	   		 return true;
        case CMD_CHECK_FREE_TIME:
        	// Same availability check as the toolbar item, with the same participant string.
        	progress = ProgressDialog.show(this, null, getString(R.string.qtn_G_TXT_INFO_DOWNLOADING));
			MeetingProposeNewTimeActivity.loadFreeTimeData(this, progress, btnTimeZone.getText().toString(), mStartTime, mEndTime, mIsAllDay,
					edRequiredParticipants.getText().toString()+","+edOptionalParticipants.getText().toString(),
					btnRooms.getText().toString(), btnResources.getText().toString());
			break;
        case CMD_DELETE:
        	onDelete();
        	return true;

		case 0:
			if (calendarEvent.actions.acceptWithComment)
				onComment(item.getItemId());
			else
				onAccept();	
			break;
			
		case 2:
			if (calendarEvent.actions.declineWithComment)
				onComment(item.getItemId());
			else
				onDecline();	
			break;
			
		case 4:
			if (calendarEvent.actions.tentativeAcceptWithComment)
				onComment(item.getItemId());
			else
				onTentativeAccept();	
			break;
			
		case 6:
			onProposeNewTime();
			break;
			
		case 8:
			onDelegate();
			break;

		case 10:			
			onReschedule();
			break;

        case 12:			
            if (calendarEvent.actions.cancelWithComment)
                onComment(item.getItemId());
            else
                onCancel();
            break;

		}
		return false;
	}

    /**
     * Deletes the event by its DME id without reading the controls, after flagging a status update
     * and refreshing desktop activity.
     */
    private void onDelete() {
        G.instance.getCalendarProvider().SetStatusUpdate(true);
        G.instance.getStatus().updateDesktopActivity();
        G.instance.getCalendarProvider().delete(calendarEvent.getDmeId(), false);
        finish();
    }

    /**
     * Drops save-as-draft for events that are not drafts. Titles the save item send when any
     * participant field has text, and save otherwise.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        if(!calendarEvent.syncState.isDraft()) menu.removeItem(CMD_SAVE_AS_DRAFT);
		menu.findItem(CMD_SAVE).setTitle(hasParticipants()? R.string.qtn_send : R.string.qtn_save);
		
		return true;
	}
	

	/////////////////////////////////////////////////////////////////////
	//	Buttons handling
	/////////////////////////////////////////////////////////////////////

	public void onSaveEvent() {
		// updateSyncState runs first, so the event handed to the providers already carries its
		// updated or created state. After saving, alarms are refreshed and, when the
		// send-immediately setting is non-zero, a command is invoked through the command handler
		// before finishing.
		updateSyncState();
		saveEvent();

        G.instance.getCalendarAlarmsManager().updateAlarm();

        if (G.instance.getSettings().getEmail().getSendImmediately().getValue() != 0) {
            G.instance.getCommandHandler().invokeCommandFromUI(2034);
        }

        finish();
	}
	
	public void onSaveDraft() {
	    // Skips updateSyncState, so the sync state stays as it was; a new event therefore keeps
	    // the draft state set in setCalendarEvent.
	    saveEvent();
	    finish();
	}

    private void saveEvent() {
        // Reads the controls into the live event and records it in the email history with the
        // current time. It then updates the stored event or adds a new one, depending on
        // loadedFromStorage.
        CalendarEvent storedCopy = bindData(READ_FROM_CONTROLS);
        G.instance.getEmailHistoryProvider().addAndSaveCalendar(storedCopy, System.currentTimeMillis(), true);
        if (calendarEvent.loadedFromStorage)
            G.instance.getCalendarProvider().update(storedCopy);
        else
            G.instance.getCalendarProvider().add(storedCopy);
    }

    private void updateSyncState() {
		G.instance.getCalendarProvider().SetStatusUpdate(true);
		G.instance.getStatus().updateDesktopActivity();
		
		// Synced stored events become updated; new events, drafts and created events become
		// created.
		if (calendarEvent.loadedFromStorage && !calendarEvent.syncState.isDraft() && !calendarEvent.syncState.isCreated() )
			calendarEvent.syncState.setUpdated();
		else
			calendarEvent.syncState.setCreated();
		
	}
	
	/**
	 * Each response sets its state on the event and then saves through onSaveEvent, so the
	 * controls are read and the sync state is updated as for a normal save.
	 */
	private void onAccept() {
		// performe accept logic
		calendarEvent.response.setAccepted();
        onSaveEvent();
	}
	
	private void onDecline() {
		// performe decline logic
		calendarEvent.response.setDeclined();
        onSaveEvent();
	}

	private void onTentativeAccept() {
		// performe tentative accept logic
		calendarEvent.response.setTentativelyAccepted();
        onSaveEvent();
	}

	/**
	 * Cancels without reading the controls: the response is set to canceled and the event is
	 * deleted with the flag set to true.
	 */
	private void onCancel() {
		G.instance.getCalendarProvider().SetStatusUpdate(true);
		G.instance.getStatus().updateDesktopActivity();
		calendarEvent.response.setCanceled();
		G.instance.getCalendarProvider().delete(calendarEvent, true);
        finish();
	}

    /**
     * Asks for a comment in an edit dialog that starts empty. The listener receives the EditText,
     * stores its text as the event comment and runs the matching action. Commands other than
     * accept, decline, tentative accept and cancel do nothing.
     */
    private void onComment(final int cmd) {
		String title = MeetingViewerActivity.getCommentTitle(cmd, calendarEvent.subject);
        G.instance.getUserNotification().displayEditDlg(this, title, "", getResources().getString(R.string.qtn_comments),
        		new DmeOnClickListener(){

					@Override
					public void onClick(Object object, int buttonId) {
	    				EditText ed = (EditText)object;
	    				calendarEvent.comment = ed.getText().toString();
	    				switch (cmd) {	
	    				case MeetingViewerActivity.CMD_ACCEPT:
	    					onAccept();
	    					break;
	    					
	    				case MeetingViewerActivity.CMD_DECLINE:
	    					onDecline();
	    					break;
	    					
	    				case MeetingViewerActivity.CMD_TENTATIVE_ACCEPT:
	    					onTentativeAccept();
	    					break;

	    				case MeetingViewerActivity.CMD_CANCEL:
	    					onCancel();
	    					break;
	    				} // switch
					}
	        	
	    });
	}
	
	/**
	 * Opens the delegate screen, telling it whether a comment is allowed; the result arrives under
	 * request code 300.
	 */
	private void onDelegate() {
		Intent intent = new Intent(this, MeetingDelegateActivity.class);
		intent.putExtra(MeetingDelegateActivity.COMMENT, calendarEvent.actions.delegateWithComment);
		startActivityForResult(intent, 300);
	}
	
	/**
	 * Sends the current control times, all-day flag, zone, participants, rooms and resources to
	 * the new-time screen in propose mode; the result arrives under request code 301.
	 */
	private void onProposeNewTime() {
		Intent intent = new Intent(this, MeetingProposeNewTimeActivity.class);
		intent.putExtra(MeetingProposeNewTimeActivity.PARAM_START, mStartTime.toMillis(false));
		intent.putExtra(MeetingProposeNewTimeActivity.PARAM_END, mEndTime.toMillis(false));
		intent.putExtra(MeetingProposeNewTimeActivity.PARAM_ISALLDAY, mIsAllDay);
		intent.putExtra(MeetingProposeNewTimeActivity.PARAM_TIMEZONE, btnTimeZone.getText().toString());
		intent.putExtra(MeetingProposeNewTimeActivity.PARAM_COMMENT, calendarEvent.actions.proposeNewTimeWithComment);
		// Kept for the availability check of the new time
		intent.putExtra(MeetingProposeNewTimeActivity.PARAM_PARTICIPANTS, edRequiredParticipants.getText().toString() + "," + edOptionalParticipants.getText().toString());
		intent.putExtra(MeetingProposeNewTimeActivity.PARAM_ROOMS, btnRooms.getText().toString());
		intent.putExtra(MeetingProposeNewTimeActivity.PARAM_RESOURCES, btnResources.getText().toString());
		intent.putExtra(MeetingProposeNewTimeActivity.PARAM_PROPOSE, true);
		startActivityForResult(intent, 301);
	}

	/**
	 * Same extras as onProposeNewTime, but with PARAM_PROPOSE false and whether rescheduling takes
	 * a comment; the result arrives under request code 302.
	 */
	private void onReschedule() {
		Intent intent = new Intent(this, MeetingProposeNewTimeActivity.class);
		intent.putExtra(MeetingProposeNewTimeActivity.PARAM_START, mStartTime.toMillis(false));
		intent.putExtra(MeetingProposeNewTimeActivity.PARAM_END, mEndTime.toMillis(false));
		intent.putExtra(MeetingProposeNewTimeActivity.PARAM_ISALLDAY, mIsAllDay);
		intent.putExtra(MeetingProposeNewTimeActivity.PARAM_TIMEZONE, btnTimeZone.getText().toString());
		intent.putExtra(MeetingProposeNewTimeActivity.PARAM_COMMENT, calendarEvent.actions.rescheduleWithComment);
		// Kept for the availability check of the new time
		intent.putExtra(MeetingProposeNewTimeActivity.PARAM_PARTICIPANTS, edRequiredParticipants.getText().toString() + "," + edOptionalParticipants.getText().toString());
		intent.putExtra(MeetingProposeNewTimeActivity.PARAM_ROOMS, btnRooms.getText().toString());
		intent.putExtra(MeetingProposeNewTimeActivity.PARAM_RESOURCES, btnResources.getText().toString());
		intent.putExtra(MeetingProposeNewTimeActivity.PARAM_PROPOSE, false);
		startActivityForResult(intent, 302);
	}

    /**
     * Leaves without saving and without the unsaved-change question.
     */
    public void onDiscard() {
    	finish();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// extras is null when no intent came back. Any result other than RESULT_OK returns here,
		// so the later RESULT_OK checks inside the cases always hold.
		Bundle extras = (intent!= null)?intent.getExtras():null;
		if (resultCode != RESULT_OK ) {
			return;
		}
		
		switch (requestCode) {
		// Records the delegate and comment, marks the response delegated and saves the whole form.
		case 300:
				calendarEvent.delegee = extras.getString(MeetingDelegateActivity.DELEGEE);
				calendarEvent.comment = extras.getString(MeetingDelegateActivity.COMMENT);
				calendarEvent.response.setDelegated();
                onSaveEvent();
            break;

		case 301:
				// The proposed times are converted with the proposed zone. onSaveEvent then reads
				// the controls again. When checkRescheduling finds the controls changed and the
				// response not rescheduled, it writes the control times into the proposed fields
				// instead.
				calendarEvent.proposedTimeZone = extras.getString(MeetingProposeNewTimeActivity.PARAM_TIMEZONE);
			    calendarEvent.proposedStartTime = DateTimeUtil.timeToDeviceTimeZone(extras.getLong(MeetingProposeNewTimeActivity.PARAM_START), calendarEvent.proposedTimeZone);
			    calendarEvent.proposedEndTime = DateTimeUtil.timeToDeviceTimeZone(extras.getLong(MeetingProposeNewTimeActivity.PARAM_END), calendarEvent.proposedTimeZone);
				calendarEvent.comment = extras.getString(MeetingProposeNewTimeActivity.PARAM_COMMENT);
				calendarEvent.response.setProposeNewTime();
                onSaveEvent();
            break;

		case 302:
				// Takes the new zone and times into the controls unconverted, and the save
				// converts them. If checkRescheduling leaves the response rescheduled, they go to
				// the event's own start and end; if it switches to proposeNewTime, they go to the
				// proposed fields.
				calendarEvent.timezone = extras.getString(MeetingProposeNewTimeActivity.PARAM_TIMEZONE);
				btnTimeZone.setText(calendarEvent.timezone);
				mStartTime.set(extras.getLong(MeetingProposeNewTimeActivity.PARAM_START));
				mEndTime.set(extras.getLong(MeetingProposeNewTimeActivity.PARAM_END));
				calendarEvent.comment = extras.getString(MeetingProposeNewTimeActivity.PARAM_COMMENT);
			    calendarEvent.response.setRescheduled();
                onSaveEvent();
            break;
		case REQUEST_ALARM_SETTING_CODE:
			if (resultCode == RESULT_OK) {
                // Applies the returned offset to the current start and refreshes the alarm label.
                long timeDiff = intent.getLongExtra(MEETING_ALARM_VALUE, 0);
                setAlarmTime(timeDiff);
				setAlarmLabel(btnAlarmDate,timeDiff);
			}
			break;
		case REQUEST_TIMEZONE_CODE:
			btnTimeZone.setText(extras.getString(TimeZonesActivity.TIMEZONE));
			break;
		
		case PARTICIPANTS_ARRIVED:
			// Appends the returned string to the field chosen by participantType; any other value
			// of participantType drops it.
			final String query = extras.getString(QUERY_GAB);
			if (participantType == CMD_LAB_SEARCH_REQUIRED)
				setFieldReqParticipants(query);

			else if(participantType == CMD_LAB_SEARCH_OPTIONAL)
				setFieldOptionalParticipants(query);

			else if(participantType == CMD_LAB_SEARCH_FYI)
				setFieldFyiParticipants(query);

			break;
		case ROOMS_ARRIVED:
			// Both rooms and resources read their text from the IS_ROOMS extra of the result.
			btnRooms.setText(extras.getString("IS_ROOMS"));
			break;
		case RESOURCES_ARRIVED:
			btnResources.setText(extras.getString("IS_ROOMS"));
			break;

            case MeetingProposeNewTimeActivity.FREETIME_ARRIVED:
                // New start and end time picked for the event
                long currentAlarmTimeMillis = mAlarmTime.toMillis(false);
                // The offset is measured before start and end change, then reapplied when an alarm
                // existed. For example, start 10:00 with alarm 09:45 moved to a 13:00 start puts
                // the alarm at 12:45.
                long currentTimeDiff = getTimeDifference(mStartTime.toMillis(false), mAlarmTime.toMillis(false));

                mStartTime.set(extras.getLong("start"));
                mEndTime.set(extras.getLong("end"));

                setDate(btnStartDay, mStartTime.toMillis(false));
                setDate(btnEndDay, mEndTime.toMillis(false));
                setTime(btnStartTime, mStartTime.toMillis(false));
                setTime(btnEndTime, mEndTime.toMillis(false));

                if (currentAlarmTimeMillis != 0) {
                    setAlarmTime(currentTimeDiff);
                    setAlarmLabel(btnAlarmDate, currentTimeDiff);
                }
                break;

            case PICK_CONTACT:
                if (resultCode == RESULT_OK) {
                    // The picked contact URI goes to ContactAccessor together with
                    // participantType.
                    Uri contactData = intent.getData();
                    mContactAccessor.getContactsApi(contactData, getApplicationContext(), participantType);
                }
                break;
            case OPEN_ATTACHMENTS:
                if (resultCode == RESULT_OK) {
                    // Replaces the event with the copy the attachments screen returned. Unsaved
                    // control edits remain in the controls and are read into the new object on the
                    // next read.
                    calendarEvent = (CalendarEvent)extras.getSerializable("CalendarEvent");
                    updateAttachmentBadge();
                }
                break;
        }
    }

	////////////////////////////////////////////////////////
	//			Set field data methods
	////////////////////////////////////////////////////////

    private void setDate(TextView view, long millis) {
        // Formats a date with abbreviated weekday and month plus the year, in the device locale
        // and zone.
        view.setText(DateUtils.formatDateTime(this, millis,
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_WEEKDAY
                        | DateUtils.FORMAT_ABBREV_MONTH));
    }

    private void setTime(TextView view, long millis) {
        // Formats only the time, in 24-hour form when the device uses it.
        view.setText(DateUtils.formatDateTime(this, millis,
                DateFormat.is24HourFormat(this) ? DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR : DateUtils.FORMAT_SHOW_TIME));
    }

    /**
     * Handles a picked date for whichever of the start date, end date or repeat end fields opened
     * the picker, identified by reference in mView.
     */
    private class DateListener implements DatePickerDialog.OnDateSetListener {
        View mView;

        public DateListener(View view) {
            mView = view;
        }

        public void onDateSet(DatePicker view, int year, int month, int monthDay) {
            Time startTime = mStartTime;
            Time endTime = mEndTime;
            Time alarmTime = mAlarmTime;

            // Millis are taken before any field changes, so the alarm offset can be measured
            // against the old start.
            long timeStart = startTime.toMillis(true);
            long alarmTimeStart = alarmTime.toMillis(true);

            if (mView == btnStartDay){

                // Keep the distance between start and end when the start date moves
                int yearDiff = 0;
                int monthDiff = 0;
                // The start-to-end distance in whole days, from Julian day numbers using each
                // Time's own UTC offset; yearDiff and monthDiff stay 0.
                int monthDayDiff = Time.getJulianDay(endTime.toMillis(true), endTime.gmtoff)
                        - Time.getJulianDay(timeStart, startTime.gmtoff);

                long timeDiff = getTimeDifference(timeStart, alarmTimeStart);

                startTime.year = year;
                startTime.month = month;
                startTime.monthDay = monthDay;
                // normalize(true) rolls out-of-range fields over and returns the new millis.
                long newTimeStart = startTime.normalize(true);

                // The distance is counted in whole days and added to the day of the month;
                // normalize() resolves the overflow. For example, start 30 Jan and end 2 Feb are 3
                // days apart; moving the start to 30 Mar yields day 33 of March, that is 2 April.
                endTime.year = year + yearDiff;
                endTime.month = month + monthDiff;
                endTime.monthDay = monthDay + monthDayDiff;

                long newTimeEnd = endTime.normalize(true);
                setDate(btnStartDay,newTimeStart);
                setDate(btnEndDay, newTimeEnd);
                // The start time label is not refreshed because only the date moved, while both
                // end labels follow the normalized end.
                setTime(btnEndTime, newTimeEnd);

                /*
                 * Since All-Day events internal time starts from Zero hours we should
                 * Update alarm time if it already has already set by user.
                 */
                if (alarmTimeStart != 0) {
                    // A non-zero alarm is moved to keep its offset from the moved start.
                    setAlarmTime(timeDiff);
                    setAlarmLabel(btnAlarmDate, timeDiff);
                }
            } else if (mView == btnEndDay){

                // An end before the start is replaced by the original start plus one hour, with a
                // toast. A 14:00 start with the end moved to the previous day gets a 15:00 end on
                // the start day.
                long orignalStartTime = startTime.toMillis(true);
                endTime.year = year;
                endTime.month = month;
                endTime.monthDay = monthDay;
                long newTime = endTime.normalize(true);
                long timeDiff = getTimeDifference(timeStart, alarmTimeStart);
                if (endTime.before(startTime)){
                    newTime = orignalStartTime + HOURS;
                    endTime.set(newTime);
                    G.instance.getUserNotification().toast((GApp.instance.getString(R.string.qtn_STARTTIME_LESS_ENDTIME)), true);

                }

                setDate(btnStartDay,orignalStartTime);
                setDate(btnEndDay, newTime);
                setTime(btnEndTime,newTime);

            /*
                 * Since All-Day events internal time starts from Zero hours we should
                 * Update alarm time if it already has already set by user.
                 */
                if (alarmTimeStart != 0) {
                    setAlarmTime(timeDiff);
                    setAlarmLabel(btnAlarmDate, timeDiff);
                }

            } else if (mView == edRepeatEndDate) {
                // A repeat end before the event end is rejected: the previous value is restored
                // from the copy and a toast reuses the start/end message.
                Time old = new Time(repeatEndDate);
                repeatEndDate.year = year;
                repeatEndDate.month = month;
                repeatEndDate.monthDay = monthDay;
                long newTime = repeatEndDate.normalize(true);

                if (newTime < endTime.toMillis(true)) {
                    repeatEndDate.set(old);
                    newTime = repeatEndDate.toMillis(true);
                    G.instance.getUserNotification().toast((GApp.instance.getString(R.string.qtn_STARTTIME_LESS_ENDTIME)), true);
                }

                setDate(edRepeatEndDate, newTime);
            }
        }
    }

	/**
	 * Handles a picked time for the start or end time field, identified by reference in mView; the
	 * date fields of the Time objects stay as they are.
	 */
	private class TimeListener implements TimePickerDialog.OnTimeSetListener {
		private View mView;

        public TimeListener(View view) {
            mView = view;
        }

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Time startTime = mStartTime;
            Time endTime = mEndTime;
            Time alarmTime = mAlarmTime;
            long time_ref = startTime.toMillis(true);
            long time_ref1 = alarmTime.toMillis(true);

            if (mView == btnStartTime) {
                int endHour = endTime.hour;
                int endMin = endTime.minute;

                // Hour and minute differences are kept separately, and normalize resolves negative
                // minutes. Start 09:30 and end 10:15 give 1 and -15. A new 14:00 start sets the
                // end to 15:-15, which normalizes to 14:45 and keeps the 45 minutes.
                int startHourDiff = endHour - startTime.hour;
                int startMinDiff  = endMin  - startTime.minute;

                long timeDiff = getTimeDifference(time_ref, time_ref1);
                startTime.hour = hourOfDay;
                startTime.minute = minute;
                long newTimeStart = startTime.normalize(true);

                // 	Calculate the new end time by keeping the duration the same.

                endTime.hour = hourOfDay + startHourDiff;
                endTime.minute = minute  + startMinDiff;
                long newTimeEnd = endTime.normalize(true);

                setTime(btnStartTime, newTimeStart);
                // The end date label is refreshed because the end can cross midnight. Start 23:00
                // and end 23:30, moved to a 23:50 start, give an end of 00:20 the next day.
                setDate(btnEndDay,newTimeEnd);
                setTime(btnEndTime, newTimeEnd);
                if (time_ref1 != 0) {
                    setAlarmTime(timeDiff);
                    setAlarmLabel(btnAlarmDate, timeDiff);
                }
            } else if (mView == btnEndTime) {
                long orignalStartTime = startTime.toMillis(true);
                endTime.hour = hourOfDay;
                endTime.minute = minute;
                long newTime = endTime.normalize(true);

                long timeDiff = getTimeDifference(time_ref, time_ref1);
                // An end before the start gets the start hour plus one with the picked minutes,
                // and a toast. A 14:30 start with 13:10 picked gives 15:10.
                if (endTime.before(startTime)){
                    endTime.hour = startTime.hour + 1;
                    newTime = endTime.normalize(true);
                    G.instance.getUserNotification().toast((GApp.instance.getString(R.string.qtn_STARTTIME_LESS_ENDTIME)), true);
                }

                setDate(btnEndDay,newTime);
                setTime(btnEndTime, newTime);
                setTime(btnStartTime,orignalStartTime);

                if (time_ref1 != 0) {
                    setAlarmTime(timeDiff);
                    setAlarmLabel(btnAlarmDate, timeDiff);
                }
            }

        }
    }

    /**
     * Opens a time picker at the held Time's hour and minute and passes the clicked view, so
     * TimeListener knows which field changed.
     */
    private class TimeClickListener implements View.OnClickListener {
        private Time mTime;

        public TimeClickListener(Time time) {
            mTime = time;
        }

        @Override
        public void onClick(View v) {
            new TimePickerDialog(MeetingComposerActivity.this, new TimeListener(v),
                    mTime.hour, mTime.minute,
                    DateFormat.is24HourFormat(getApplicationContext())).show();
        }
    }

    /**
     * Opens a date picker at the held Time's date; the clicked view tells DateListener which of
     * the three date fields it serves.
     */
    private class DateClickListener implements View.OnClickListener {
        private Time mTime;

        public DateClickListener(Time time) {
            mTime = time;
        }

        @Override
        public void onClick(View v) {
            new DatePickerDialog(MeetingComposerActivity.this,
                    new DateListener(v), mTime.year, mTime.month,mTime.monthDay).show();
        }
    }

    /**
     * Turns an offset from getTimeDifference or the alarm screen into an absolute alarm.
     * ALARM_ON_DAY puts the alarm at the start, ALARM_NONE sets it to 0, and anything else
     * subtracts the offset from the start; a 10:00 start with one hour gives 09:00.
     */
    private void setAlarmTime(long timeDiff) {
		Time startTime = mStartTime;
		Time alarmTime = mAlarmTime;
		
		long timeRef = startTime.toMillis(false);
    	long timeRef1 = alarmTime.toMillis(true);
        long newTimeStart = 0;
				
		if (timeDiff == ALARM_ON_DAY){
            newTimeStart = timeRef;
        }else if (timeDiff == ALARM_NONE){
            newTimeStart = 0;
        }else{
            newTimeStart = timeRef - timeDiff;
        }
        alarmTime.set(newTimeStart);
    }
	 
	/**
	 * Turns start and alarm millis into an offset or sentinel, checking in order. Equal values
	 * with the alarm label showing the on-date text give ALARM_ON_DAY. A zero alarm, or equal
	 * values when a SelectedDate was given, gives ALARM_NONE. Equal values for an event with a
	 * stored alarm give ALARM_ON_DAY. Otherwise it returns the plain difference, such as 900,000
	 * for a 10:00 start and a 09:45 alarm.
	 */
	private long getTimeDifference(long start, long alarm){
		long timeDiff = start - alarm;
		
		if((start == alarm) && (btnAlarmDate.getText().toString().equals(getString(R.string.OnDateOfEvent)))){
            return ALARM_ON_DAY;
		} else if ((alarm == 0) || ((start == alarm) && (startTime != null))){
            return ALARM_NONE;
		}else if ((start == alarm) && (!isNewCalendarEntry())){
            return ALARM_ON_DAY;		
		}
        return timeDiff;
	}
	/**
	 * Names the offset from the listed values. Any other offset, such as 20 minutes or an alarm
	 * after the start, resets the alarm to 15 minutes before the start and recurses once, which
	 * then matches ALARM_15_MINS.
	 */
	private void setAlarmLabel(TextView alarmLabel, long timeDiff) {
		
		String NoneText = getString(R.string.qtn_none);
		String OnDateOfEventText = getString(R.string.OnDateOfEvent);
		String BeforeText = getResources().getString(R.string.Before);
		String MinutesText = getResources().getString(R.string.Minutes);
		String MinutesTextLabel5 = "5"+" "+MinutesText+" "+BeforeText;
		String MinutesTextLabel15 = "15"+" "+MinutesText+" "+BeforeText;
		String MinutesTextLabel30 = "30"+" "+MinutesText+" "+BeforeText;
		String OneHourText = "1" + " "+ getResources().getString(R.string.Hour)+" "+BeforeText;
		String HoursText = "2" + " " + getResources().getString(R.string.Hours)+" "+BeforeText;
		String OneDayText = "1" + " " + getResources().getString(R.string.Day)+" "+BeforeText;
		String DaysText = "2" + " " + getResources().getString(R.string.Days)+" "+BeforeText;
		
		if (timeDiff == NONE){
            alarmLabel.setText(NoneText);
        } else if (timeDiff == ON_DATE_OF_EVENT){
            alarmLabel.setText(OnDateOfEventText);
        } else if (timeDiff == ALARM_5_MINS){
            alarmLabel.setText(MinutesTextLabel5);
        } else if (timeDiff == ALARM_15_MINS){
            alarmLabel.setText(MinutesTextLabel15);
        } else if (timeDiff == ALARM_30_MINS){
            alarmLabel.setText(MinutesTextLabel30);
        } else if (timeDiff == ALARM_1_HOUR){
            alarmLabel.setText(OneHourText);
        } else if (timeDiff == ALARM_2_HOURS){
            alarmLabel.setText(HoursText);
        } else if (timeDiff == ALARM_1_DAY){
            alarmLabel.setText(OneDayText);
        } else if (timeDiff == ALARM_2_DAYS){
            alarmLabel.setText(DaysText);
        } else {
			// Default value on new calendar entry
			long timediff = ALARM_15_MINS;
			setAlarmTime(timediff);
			setAlarmLabel(alarmLabel,timediff);
		}
	}
	
	public void setFieldReqParticipants(final String result)
	{
		// Appends the result with a trailing space as separator and puts the caret after it.
		edRequiredParticipants.append(result+" ");
		edRequiredParticipants.setSelection(edRequiredParticipants.getText().toString().length());
	}
	
	public void setFieldOptionalParticipants(final String result)
	{
		edOptionalParticipants.append(result+" ");
		edOptionalParticipants.setSelection(edOptionalParticipants.getText().toString().length());
	}
	
	public void setFieldFyiParticipants(final String result)
	{
		edFYIParticipants.append(result+" ");
		edFYIParticipants.setSelection(edFYIParticipants.getText().toString().length());
	}
    private void attachExtrasToIntent(Intent intent) {
        // Always flags a query, and adds the text last typed in the target field's adapter as
        // FILTER. If participantType names no participant field, adapter stays null and no FILTER
        // is sent.
        intent.putExtra(QUERY_GAB, true);
        EmailAutoCompleteAdapter adapter = null;
        switch (participantType) {
        case CMD_LAB_SEARCH_REQUIRED:
            adapter = (EmailAutoCompleteAdapter) edRequiredParticipants.getAdapter();
            break;

        case CMD_LAB_SEARCH_OPTIONAL:
            adapter = (EmailAutoCompleteAdapter) edOptionalParticipants.getAdapter();
            break;

        case CMD_LAB_SEARCH_FYI:
            adapter = (EmailAutoCompleteAdapter) edFYIParticipants.getAdapter();
            break;
        }
        if (adapter != null) {
            intent.putExtra("FILTER", adapter.getLastTypedFilter());
        }
    }
	
	private boolean hasParticipants(){
		// True when any of the three participant fields has text, even if it is only spaces.
		return edRequiredParticipants.getText().length() > 0 || edOptionalParticipants.length()>0 || edFYIParticipants.length()>0;
	}
	
	
	/**
	 * Takes a View so it can serve as a click handler; the view is ignored and the form is saved
	 * as by the save button.
	 */
	public void onSaveMeeting(View view) {
		// perform save meeting form
		onSaveEvent();
	}
	
    /**
     * Hides both the icon and the count when the event has no attachments or is not yet set.
     */
    private void updateAttachmentBadge() {
        final int count;
        final int visibility;

        if (calendarEvent != null) {
            count = calendarEvent.getNumberOfAttachments();
            visibility = (count > 0) ? View.VISIBLE : View.GONE;
        } else {
            count = 0;
            visibility = View.GONE;
        }

        attachments.setVisibility(visibility);
        attachmentsNumber.setVisibility(visibility);
        attachmentsNumber.setText("" + count);
    }

	public void onAttachments(View view) {
        // Sends the event, and whether attachments may be changed, to the attachments screen; an
        // OK result replaces calendarEvent with the returned copy.
        Intent intent = new Intent(this, MultiAttachesActivity.class);

        intent.putExtra("item_type", 2);
        intent.putExtra("editable", calendarEvent.actions.modifyAttachemts);
        intent.putExtra("CalendarEvent", calendarEvent);

        startActivityForResult(intent, OPEN_ATTACHMENTS);

	}

    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * Left empty, like the two dialog callbacks below; every control and dialog here registers its
     * own listener.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

}
