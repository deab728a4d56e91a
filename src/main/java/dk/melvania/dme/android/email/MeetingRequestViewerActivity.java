/*
 * Shows one meeting request and lets the user answer it. The Email comes from the
 * MeetingRequestViewerFragment declared in the layout, and the actions flags on that Email decide
 * which answer items appear, both on the toolbar and in the options menu. Each chosen item is
 * handed back to the fragment: accept, decline and tentative accept go to onComment when their
 * WithComment flag is set and to the plain handler otherwise, while propose new time, delegate,
 * attachments and delete always go to their own handler. Closing, the calendar view and the
 * toolbar's edit item are handled in the activity itself.
 */
package dk.melvania.dme.android.email;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import dk.melvania.dme.G;
import dk.melvania.dme.android.calendar.CalendarDayViewActivity;
import dk.melvania.dme.android.calendar.ui.MeetingRequestEditorActivity;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.viewer.ui.fragments.MeetingRequestViewerFragment;
import dk.melvania.dme.android.ui.DmeMenu;
import dk.melvania.dmemail.R;

public class MeetingRequestViewerActivity extends FragmentActivity {
    private static final String MEETING_ALARM_VALUE = "AlARM_VALUE";
    private TextView txtAlarmDate;
    /**
     * Options menu ids for the commands; they sit above 8, so they don't clash with the answer ids
     * 0 to 8 set in createActionsMenu.
     */
    private static final int CMD_CLOSE = 102;
    private static final int CMD_ATTACHMENTS = 103;
    private static final int CMD_SHOW_CALENDAR = 104;
    private static final int CMD_DELETE = 105;
    /**
     * Set from viewer.meetingRequest in onCreate and again in onCreateOptionsMenu; both menu
     * handlers read its actions flags.
     */
    private Email meetingRequest;
    private MeetingRequestViewerFragment viewer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated views pick it up.
        setTheme(R.style.AppTheme);
        // When the status check reports it moved to the main screen, creation stops here, before
        // the layout, fragment and menus are set up.
        if (G.instance.getStatus().moveToMainScreenIfCrashed(this))
            return;

        setContentView(R.layout.meeting_request_viewer);
        // The fragment is declared in the layout; everything below reads the request from it.
        viewer = (MeetingRequestViewerFragment) getSupportFragmentManager().findFragmentById(
                R.id.meeting_viewer_fragment);

        ((TextView) findViewById(R.id.title_text)).setText(getResources().getText(R.string
                .invitation_label));
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Registered as the current activity here and again in onResume, so it is current again
        // after returning from another screen.
        GApp.instance.setCurrentActivity(this);

        // The checks below only ever make items visible; none of them hides an item.
        toolbar.inflateMenu(R.menu.meeting_request_view_menu);
        final Menu toolbarMenu = toolbar.getMenu();
        meetingRequest = viewer.meetingRequest;
        if (meetingRequest.hasAttachments())
            toolbarMenu.findItem(R.id.menu_attachments).setVisible(true);

        // Each answer item shows when either its plain or its WithComment flag is set; which of
        // the two is set decides the handler on click.
        if (meetingRequest.actions.accept || meetingRequest.actions.acceptWithComment)
            toolbarMenu.findItem(R.id.menu_accept).setVisible(true);
        if (meetingRequest.actions.decline || meetingRequest.actions.declineWithComment)
            toolbarMenu.findItem(R.id.menu_decline).setVisible(true);
        if (meetingRequest.actions.tentativeAccept || meetingRequest.actions
                .tentativeAcceptWithComment) {
            toolbarMenu.findItem(R.id.menu_txt_tentative_accept).setVisible(true);

        }
        if (meetingRequest.actions.proposeNewTime || meetingRequest.actions
                .proposeNewTimeWithComment) {
            toolbarMenu.findItem(R.id.menu_txt_propose_newtime).setVisible(true);

        }
        if (meetingRequest.actions.delegate || meetingRequest.actions.delegateWithComment) {
            toolbarMenu.findItem(R.id.menu_delegate).setVisible(true);

        }

        // Every branch returns true, and so does an item that matches none of them.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                if (itemId == R.id.menu_show_calendar) {
                    onShowCalendar();
                    return true;
                } else if (itemId == R.id.menu_close) {
                    onClose();
                    return true;
                } else if (itemId == R.id.menu_delete) {
                    viewer.onDelete();
                    return true;
                } else if (itemId == R.id.menu_accept) {
                    // onComment receives the toolbar item's resource id here, whereas the options
                    // menu path passes 0, 2 or 4.
                    if (meetingRequest.actions.acceptWithComment)
                        viewer.onComment(menuItem.getItemId());
                    else
                        viewer.onAccept();
                    return true;
                } else if (itemId == R.id.menu_decline) {
                    if (meetingRequest.actions.declineWithComment)
                        viewer.onComment(menuItem.getItemId());
                    else
                        viewer.onDecline();
                    return true;
                } else if (itemId == R.id.menu_txt_tentative_accept) {
                    if (meetingRequest.actions.tentativeAcceptWithComment)
                        viewer.onComment(menuItem.getItemId());
                    else
                        viewer.onTentativeAccept();
                    return true;
                } else if (itemId == R.id.menu_txt_propose_newtime) {
                    // Propose new time and delegate don't check their WithComment flags here and
                    // always call the plain handler.
                    viewer.onProposeNewTime();
                    return true;
                } else if (itemId == R.id.menu_delegate) {
                    viewer.onDelegate();
                    return true;
                } else if (itemId == R.id.menu_attachments) {
                    viewer.onAttachments(null);
                    return true;
                } else if (itemId == R.id.menu_edit) {
                    // The privacy and reminder of the request, the mail selected in the list
                    startActivity(new Intent(MeetingRequestViewerActivity.this, MeetingRequestEditorActivity.class));
                    return true;
                }
                return true;
            }
        });

        DmeMenu.showActionBarOverflowMenuBtnIfNeed(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        GApp.instance.setCurrentActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        meetingRequest = viewer.meetingRequest;
        createActionsMenu(menu, Menu.FIRST);
        if (meetingRequest.hasAttachments())
            menu.add(Menu.FIRST, CMD_ATTACHMENTS, Menu.FIRST, R.string.qtn_attachments);
        menu.add(Menu.FIRST, CMD_SHOW_CALENDAR, Menu.FIRST, R.string.qtn_show_calendar);
        menu.add(Menu.FIRST, CMD_DELETE, Menu.FIRST, R.string.qtn_delete);
        menu.add(Menu.FIRST, CMD_CLOSE, Menu.FIRST, R.string.close);
        return true;
    }

    // Item ids: 0 accept, 2 decline, 4 tentative accept, 6 propose new time, 8 delegate
    private void createActionsMenu(Menu menu, int group) {
        if (meetingRequest.actions.accept || meetingRequest.actions.acceptWithComment)
            menu.add(group, 0, Menu.FIRST, R.string.qtn_accept);
        if (meetingRequest.actions.decline || meetingRequest.actions.declineWithComment)
            menu.add(group, 2, Menu.FIRST, R.string.qtn_decline);
        if (meetingRequest.actions.tentativeAccept || meetingRequest.actions
                .tentativeAcceptWithComment) {
            menu.add(group, 4, Menu.FIRST, R.string
                    .qtn_G_TXT_TENTATIVE_ACCEPT);

        }
        if (meetingRequest.actions.proposeNewTime || meetingRequest.actions
                .proposeNewTimeWithComment) {
            menu.add(group, 6, Menu.FIRST, R.string
                    .qtn_G_TXT_PROPOSE_NEW_TIME);

        }
        if (meetingRequest.actions.delegate || meetingRequest.actions.delegateWithComment) {
            menu.add(group, 8, Menu.FIRST, R.string.qtn_G_TXT_DELEGATE);

        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Matches the numeric ids from createActionsMenu and the CMD_ constants. The answer cases
        // break and end in false, the command cases return true, and an unknown id returns false.
        switch (item.getItemId()) {
            case 0:
                if (meetingRequest.actions.acceptWithComment)
                    viewer.onComment(item.getItemId());
                else
                    viewer.onAccept();
                break;
            case 4:
                if (meetingRequest.actions.tentativeAcceptWithComment)
                    viewer.onComment(item.getItemId());
                else
                    viewer.onTentativeAccept();
                break;
            case 2:
                if (meetingRequest.actions.declineWithComment)
                    viewer.onComment(item.getItemId());
                else
                    viewer.onDecline();
                break;
            case 6:
                viewer.onProposeNewTime();
                break;
            case 8:
                viewer.onDelegate();
                break;
            case CMD_SHOW_CALENDAR:
                onShowCalendar();
                return true;
            case CMD_CLOSE:
                onClose();
                return true;
            case CMD_ATTACHMENTS:
                viewer.onAttachments(null);
                return true;
            case CMD_DELETE:
                viewer.onDelete();
                return true;

        }
        return false;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Opens the options menu built in onCreateOptionsMenu, whose items then go to
     * onOptionsItemSelected.
     */
    public void onActionBarOverflowMenuBtnClick(View view) {
        openOptionsMenu();
    }

    /**
     * Opens the calendar day view at the meeting, passing the long startDateTime as StartTime and
     * ViewFromEmail as true.
     */
    public void onShowCalendar() {
        Intent intent = new Intent(this, CalendarDayViewActivity.class);
        intent.putExtra("StartTime", meetingRequest.startDateTime);
        intent.putExtra("ViewFromEmail", true);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Used by both the toolbar and the options menu close items; it only finishes the activity.
     */
    public void onClose() {
        finish();
    }
}
