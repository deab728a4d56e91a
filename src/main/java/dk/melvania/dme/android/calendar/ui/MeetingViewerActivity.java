package dk.melvania.dme.android.calendar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import dk.melvania.dme.G;
import dk.melvania.dme.android.calendar.CalendarLocalEvent;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.calendar.CalendarAction;
import dk.melvania.dme.calendar.CalendarEvent;
import dk.melvania.dme.ui.DmeOnClickListener;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

/**
 * Shows a stored calendar event (extra "CalendarEvent") read-only, with the responses its
 * CalendarAction flags allow: accept, decline, tentative accept and cancel (each optionally with a
 * comment), delegate and propose a new time. Edit opens the event in MeetingComposerActivity. A
 * response is stored with the event and sent to the server with the next calendar sync.
 */
public class MeetingViewerActivity extends DmeActivity
{
    /**
     * Response commands, the same numbers the composer's action menu uses.
     */
    public static final int CMD_ACCEPT = 0;
    public static final int CMD_DECLINE = 2;
    public static final int CMD_TENTATIVE_ACCEPT = 4;
    public static final int CMD_CANCEL = 12;

    private static final int REQUEST_DELEGATE = 300;
    private static final int REQUEST_PROPOSE_NEW_TIME = 301;
    private static final int REQUEST_EDIT = 100;

    private CalendarEvent calendarEvent;

    /**
     * Title of the comment dialog for a response command, e.g. "Accept: Weekly meeting".
     */
    public static String getCommentTitle(int cmd, String subject)
    {
        int titleId;
        switch (cmd) {
        case CMD_ACCEPT:
            titleId = R.string.qtn_accept;
            break;
        case CMD_DECLINE:
            titleId = R.string.qtn_decline;
            break;
        case CMD_TENTATIVE_ACCEPT:
            titleId = R.string.qtn_G_TXT_TENTATIVE_ACCEPT;
            break;
        case CMD_CANCEL:
            titleId = R.string.qtn_G_TXT_CANCEL_MEETING;
            break;
        default:
            titleId = R.string.qtn_comments;
            break;
        }
        String title = GApp.instance.getString(titleId);
        return StringUtil.isNullOrEmpty(subject) ? title : title + ": " + subject;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        if (G.instance.getStatus().moveToMainScreenIfCrashed(this)) {
            return;
        }
        setContentView(R.layout.meeting_viewer);

        calendarEvent = (CalendarEvent) getIntent().getSerializableExtra("CalendarEvent");
        if (calendarEvent == null) {
            finish();
            return;
        }
        fillControls();
        initToolbar();
    }

    private void setRow(int viewId, int labelId, String value)
    {
        TextView view = (TextView) findViewById(viewId);
        if (StringUtil.isNullOrEmpty(value)) {
            view.setVisibility(View.GONE);
        }
        else {
            view.setVisibility(View.VISIBLE);
            view.setText(labelId == 0 ? value : getString(labelId) + ": " + value);
        }
    }

    private void fillControls()
    {
        setRow(R.id.txtSubject, 0, calendarEvent.subject);
        setRow(R.id.txtWhen, R.string.qtn_when, getPeriodText());
        setRow(R.id.txtTimeZone, R.string.qtn_time_zone, calendarEvent.timezone);
        setRow(R.id.txtLocation, R.string.qtn_location, calendarEvent.location);
        setRow(R.id.txtRooms, R.string.qtn_rooms, calendarEvent.rooms);
        setRow(R.id.txtResources, R.string.qtn_txt_resources, calendarEvent.resources);
        setRow(R.id.txtChair, R.string.qtn_chair, calendarEvent.chair);
        setRow(R.id.txtRequiredParticipants, R.string.qtn_required_participants, calendarEvent.requiredParticipants);
        setRow(R.id.txtOptionalParticipants, R.string.qtn_optional_participants, calendarEvent.optionalParticipants);
        setRow(R.id.txtFyiParticipants, R.string.qtn_fyi_participants, calendarEvent.fyiParticipants);
        setRow(R.id.txtAlarm, R.string.qtn_alarm, calendarEvent.alarmDateTime == 0 ? ""
                : DateTimeUtil.getFriendlyDate(this, calendarEvent.alarmDateTime, true, false));
        setRow(R.id.txtRepeats, R.string.Repeats, getRepeatText());
        setRow(R.id.txtResponse, R.string.qtn_response, getResponseText());
        setRow(R.id.txtAttachments, R.string.qtn_attachments,
                calendarEvent.hasAttachments() ? String.valueOf(calendarEvent.getAttachments().size()) : "");
        setRow(R.id.txtDescription, 0, calendarEvent.description);
    }

    private String getPeriodText()
    {
        if (calendarEvent.type.isAllDay() || calendarEvent.type.isAnniverary()) {
            int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
            String text = DateUtils.formatDateRange(this, calendarEvent.startDateTime, calendarEvent.endDateTime, flags);
            return text + " (" + getString(R.string.AllDay) + ")";
        }
        int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                    | DateUtils.FORMAT_SHOW_TIME;
        return DateUtils.formatDateRange(this, calendarEvent.startDateTime, calendarEvent.endDateTime, flags);
    }

    private String getRepeatText()
    {
        String[] repeats = getResources().getStringArray(R.array.meeting_repeats);
        if (calendarEvent.rpt_type <= 0 || calendarEvent.rpt_type >= repeats.length) {
            return "";
        }
        return repeats[calendarEvent.rpt_type];
    }

    private String getResponseText()
    {
        int textId;
        if (calendarEvent.response.isAccepted()) {
            textId = R.string.qtn_accept;
        }
        else if (calendarEvent.response.isDeclined()) {
            textId = R.string.qtn_decline;
        }
        else if (calendarEvent.response.isTentativelyAccepted()) {
            textId = R.string.qtn_G_TXT_TENTATIVE_ACCEPT;
        }
        else if (calendarEvent.response.isDelegated()) {
            textId = R.string.qtn_G_TXT_DELEGATE;
        }
        else if (calendarEvent.response.isProposeNewTime()) {
            textId = R.string.qtn_G_TXT_PROPOSE_NEW_TIME;
        }
        else if (calendarEvent.response.isRescheduled()) {
            textId = R.string.qtn_G_TXT_RESCHEDULE;
        }
        else if (calendarEvent.response.isCanceled()) {
            textId = R.string.qtn_G_TXT_CANCEL_MEETING;
        }
        else {
            return "";
        }
        return getString(textId);
    }

    private void initToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.qtn_meeting);
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.meeting_viewer_menu);
        Menu menu = toolbar.getMenu();
        // Events read from the device calendar are not stored by the app: they are only shown.
        boolean stored = !CalendarLocalEvent.local_calendar_id.equals(calendarEvent.getDmeId());
        CalendarAction actions = calendarEvent.actions;
        menu.findItem(R.id.menu_edit).setVisible(stored);
        menu.findItem(R.id.menu_accept).setVisible(stored && (actions.accept || actions.acceptWithComment));
        menu.findItem(R.id.menu_decline).setVisible(stored && (actions.decline || actions.declineWithComment));
        menu.findItem(R.id.menu_txt_tentative_accept).setVisible(
                stored && (actions.tentativeAccept || actions.tentativeAcceptWithComment));
        menu.findItem(R.id.menu_txt_propose_newtime).setVisible(
                stored && (actions.proposeNewTime || actions.proposeNewTimeWithComment));
        menu.findItem(R.id.menu_delegate).setVisible(stored && (actions.delegate || actions.delegateWithComment));
        menu.findItem(R.id.menu_cansel_meeting).setVisible(stored && (actions.cancel || actions.cancelWithComment));
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                return onMenuItem(item.getItemId());
            }
        });
    }

    private boolean onMenuItem(int menuId)
    {
        if (menuId == R.id.menu_edit) {
            onEdit();
        }
        else if (menuId == R.id.menu_accept) {
            respond(CMD_ACCEPT, calendarEvent.actions.acceptWithComment);
        }
        else if (menuId == R.id.menu_decline) {
            respond(CMD_DECLINE, calendarEvent.actions.declineWithComment);
        }
        else if (menuId == R.id.menu_txt_tentative_accept) {
            respond(CMD_TENTATIVE_ACCEPT, calendarEvent.actions.tentativeAcceptWithComment);
        }
        else if (menuId == R.id.menu_cansel_meeting) {
            respond(CMD_CANCEL, calendarEvent.actions.cancelWithComment);
        }
        else if (menuId == R.id.menu_txt_propose_newtime) {
            onProposeNewTime();
        }
        else if (menuId == R.id.menu_delegate) {
            Intent intent = new Intent(this, MeetingDelegateActivity.class);
            intent.putExtra(MeetingDelegateActivity.COMMENT, calendarEvent.actions.delegateWithComment);
            startActivityForResult(intent, REQUEST_DELEGATE);
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Opens the event in the composer, which edits it and offers the remaining actions.
     */
    private void onEdit()
    {
        Intent intent = new Intent(this, MeetingComposerActivity.class);
        intent.putExtra("CalendarEvent", calendarEvent);
        startActivityForResult(intent, REQUEST_EDIT);
    }

    private void respond(final int cmd, boolean withComment)
    {
        if (!withComment) {
            applyResponse(cmd);
            return;
        }
        G.instance.getUserNotification().displayEditDlg(this, getCommentTitle(cmd, calendarEvent.subject), "",
                getString(R.string.qtn_comments), new DmeOnClickListener()
                {
                    @Override
                    public void onClick(Object object, int buttonId)
                    {
                        calendarEvent.comment = ((EditText) object).getText().toString();
                        applyResponse(cmd);
                    }
                });
    }

    private void applyResponse(int cmd)
    {
        switch (cmd) {
        case CMD_ACCEPT:
            calendarEvent.response.setAccepted();
            break;
        case CMD_DECLINE:
            calendarEvent.response.setDeclined();
            break;
        case CMD_TENTATIVE_ACCEPT:
            calendarEvent.response.setTentativelyAccepted();
            break;
        case CMD_CANCEL:
            // A cancelled meeting is deleted; the delete is remembered and sent with the response.
            G.instance.getCalendarProvider().SetStatusUpdate(true);
            G.instance.getStatus().updateDesktopActivity();
            calendarEvent.response.setCanceled();
            G.instance.getCalendarProvider().delete(calendarEvent, true);
            G.instance.getCalendarAlarmsManager().updateAlarm();
            setResult(RESULT_OK);
            finish();
            return;
        default:
            return;
        }
        saveResponse();
    }

    private void onProposeNewTime()
    {
        // Times are passed in the event's own zone, as the composer does; the result is converted
        // back to the device zone.
        Intent intent = new Intent(this, MeetingProposeNewTimeActivity.class);
        intent.putExtra(MeetingProposeNewTimeActivity.PARAM_START,
                DateTimeUtil.timeToServer(calendarEvent.startDateTime, calendarEvent.timezone));
        intent.putExtra(MeetingProposeNewTimeActivity.PARAM_END,
                DateTimeUtil.timeToServer(calendarEvent.endDateTime, calendarEvent.timezone));
        intent.putExtra(MeetingProposeNewTimeActivity.PARAM_ISALLDAY, calendarEvent.type.isAllDay());
        intent.putExtra(MeetingProposeNewTimeActivity.PARAM_TIMEZONE, calendarEvent.timezone);
        intent.putExtra(MeetingProposeNewTimeActivity.PARAM_COMMENT, calendarEvent.actions.proposeNewTimeWithComment);
        intent.putExtra(MeetingProposeNewTimeActivity.PARAM_PROPOSE, true);
        intent.putExtra(MeetingProposeNewTimeActivity.PARAM_PARTICIPANTS,
                calendarEvent.requiredParticipants + "," + calendarEvent.optionalParticipants);
        intent.putExtra(MeetingProposeNewTimeActivity.PARAM_ROOMS, calendarEvent.rooms);
        intent.putExtra(MeetingProposeNewTimeActivity.PARAM_RESOURCES, calendarEvent.resources);
        startActivityForResult(intent, REQUEST_PROPOSE_NEW_TIME);
    }

    /**
     * Stores the event with its new response and closes the viewer. A synced event becomes
     * updated, so the response goes to the server with the next sync.
     */
    private void saveResponse()
    {
        G.instance.getCalendarProvider().SetStatusUpdate(true);
        G.instance.getStatus().updateDesktopActivity();
        if (!calendarEvent.syncState.isDraft() && !calendarEvent.syncState.isCreated()) {
            calendarEvent.syncState.setUpdated();
        }
        G.instance.getCalendarProvider().update(calendarEvent);
        G.instance.getCalendarAlarmsManager().updateAlarm();

        if (G.instance.getSettings().getEmail().getSendImmediately().getValue() != 0) {
            G.instance.getCommandHandler().invokeCommandFromUI(2034);
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_EDIT) {
            // The composer may have saved, deleted or left the event; show the stored state.
            CalendarEvent stored = G.instance.getCalendarProvider().loadById(calendarEvent.getDmeId());
            if (stored == null) {
                setResult(RESULT_OK);
                finish();
                return;
            }
            stored.loadedFromStorage = true;
            calendarEvent = stored;
            fillControls();
            initToolbar();
            setResult(RESULT_OK);
            return;
        }
        if (resultCode != RESULT_OK || intent == null || intent.getExtras() == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        switch (requestCode) {
        case REQUEST_DELEGATE:
            calendarEvent.delegee = extras.getString(MeetingDelegateActivity.DELEGEE);
            calendarEvent.comment = extras.getString(MeetingDelegateActivity.COMMENT);
            calendarEvent.response.setDelegated();
            saveResponse();
            break;
        case REQUEST_PROPOSE_NEW_TIME:
            calendarEvent.proposedTimeZone = extras.getString(MeetingProposeNewTimeActivity.PARAM_TIMEZONE);
            calendarEvent.proposedStartTime = DateTimeUtil.timeToDeviceTimeZone(
                    extras.getLong(MeetingProposeNewTimeActivity.PARAM_START), calendarEvent.proposedTimeZone);
            calendarEvent.proposedEndTime = DateTimeUtil.timeToDeviceTimeZone(
                    extras.getLong(MeetingProposeNewTimeActivity.PARAM_END), calendarEvent.proposedTimeZone);
            calendarEvent.comment = extras.getString(MeetingProposeNewTimeActivity.PARAM_COMMENT);
            calendarEvent.response.setProposeNewTime();
            saveResponse();
            break;
        }
    }
}
