/*
 * Builds the "more" menu screen: onCreateView inflates a layout of clickable rows, sends every row
 * click through one shared listener that switches on the view id, and hides rows whose feature is
 * unavailable. Most rows pass a fixed command id to the global command handler. The to-do row
 * calls back into the hosting DesktopActivity, the sync row starts AllSyncronizeActivity, and the
 * unlock row opens a dialog built by onUnlockPasswordOptions. The host is cast to DesktopActivity,
 * so the fragment can only be attached to that activity type.
 */
package dk.melvania.dme.android.ui.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import dk.melvania.dme.DmeBuildInfo;
import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.desktop.DesktopActivity;
import dk.melvania.dme.android.ui.view.AllSyncronizeActivity;
import dk.melvania.dme.data.DmeLoginLogic;
import dk.melvania.dmemail.R;

public class MoreFragment extends Fragment {


    /**
     * Row containers looked up in onCreateView; all of them except separator_todo_appbox get the
     * shared click listener, and the separator only has its visibility switched.
     */
    private LinearLayout linear_todo,separator_todo_appbox,linear_appbox,linear_settings,linear_reset,linear_outofoffice,linear_cngpw,linear_log,linear_unlock,linear_lock,linear_close,linear_about,linear_allsync;

    private DesktopActivity activity;
    /**
     * A retained instance keeps this fragment object when the host is recreated, so the activity
     * reference taken here can go stale; onCreateView reads it again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        this.activity = (DesktopActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)

    {
        super.onCreateView(inflater,container,savedInstanceState);
        // Refreshes the host reference each time the view is built, because a retained fragment
        // may now belong to a newly created DesktopActivity.
        this.activity = (DesktopActivity)getActivity();

        View view = inflater.inflate(R.layout.more_fragment,container,false);

        linear_todo = (LinearLayout) view.findViewById(R.id.linear_todo);
        separator_todo_appbox = (LinearLayout) view.findViewById(R.id.separator_todo_appbox);
        linear_appbox = (LinearLayout) view.findViewById(R.id.linear_appbox);
        linear_settings = (LinearLayout) view.findViewById(R.id.settings_container);
        linear_reset = (LinearLayout) view.findViewById(R.id.reset_container);
        linear_outofoffice = (LinearLayout) view.findViewById(R.id.btn_checkoutofoffice);
        linear_cngpw = (LinearLayout) view.findViewById(R.id.change_pw_container);
        linear_log = (LinearLayout) view.findViewById(R.id.log_container);
        linear_unlock = (LinearLayout) view.findViewById(R.id.unlock_container);
        linear_lock = (LinearLayout) view.findViewById(R.id.lock_container);
        linear_close = (LinearLayout) view.findViewById(R.id.close_container);
        linear_about = (LinearLayout) view.findViewById(R.id.about_container);
        linear_allsync = (LinearLayout) view.findViewById(R.id.all_sync_container);



        // One listener serves every row: the clicked row's id picks the action, and ids not listed
        // fall to the default branch and do nothing. Adding a row needs both a case here and a
        // setOnClickListener call below.
        View.OnClickListener onclick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch(view.getId()) {
                    case R.id.linear_todo:
                        activity.onReturnedToDoFragment();
                        break;
                    case R.id.linear_appbox:
                        // Each command row passes a fixed id to invokeCommandFromUI; the handler,
                        // not this fragment, decides what that id does.
                        G.instance.getCommandHandler().invokeCommandFromUI(2066);
                        break;
                    case R.id.settings_container:
                        G.instance.getCommandHandler().invokeCommandFromUI(2015);
                        break;
                    case R.id.reset_container:
                        G.instance.getCommandHandler().invokeCommandFromUI(2003);
                        break;
                    case R.id.btn_checkoutofoffice:
                        G.instance.getCommandHandler().invokeCommandFromUI(2031);
                        break;
                    case R.id.change_pw_container:
                        G.instance.getCommandHandler().invokeCommandFromUI(2060);
                        break;
                    case R.id.log_container:
                        G.instance.getCommandHandler().invokeCommandFromUI(2020);
                        break;
                    case R.id.unlock_container:
                        onUnlockPasswordOptions(view);
                        break;
                    case R.id.lock_container:
                        G.instance.getCommandHandler().invokeCommandFromUI(2064);
                        break;
                    case R.id.close_container:
                        G.instance.getCommandHandler().invokeCommandFromUI(2063);
                        break;
                    case R.id.about_container:
                        G.instance.getCommandHandler().invokeCommandFromUI(2019);
                        break;
                    case R.id.all_sync_container:
                        // Starts the synchronize screen from whatever activity GApp reports as
                        // current, not from this fragment's host.
                        GApp.instance.getCurrentActivity().startActivity(new Intent(GApp.instance.getCurrentActivity(), AllSyncronizeActivity.class));
                        break;


                    default:
                        break;

                }
            }
        };

        linear_todo.setOnClickListener(onclick);
        linear_appbox.setOnClickListener(onclick);
        linear_settings.setOnClickListener(onclick);
        linear_reset.setOnClickListener(onclick);
        linear_outofoffice.setOnClickListener(onclick);
        linear_cngpw.setOnClickListener(onclick);
        linear_log.setOnClickListener(onclick);
        linear_unlock.setOnClickListener(onclick);
        linear_lock.setOnClickListener(onclick);
        linear_close.setOnClickListener(onclick);
        linear_about.setOnClickListener(onclick);
        linear_allsync.setOnClickListener(onclick);

        Toolbar myToolbar = (Toolbar) view.findViewById(R.id.toolbar);

        // The to-do row needs both a to-do sync license and the to-do sync setting switched on; if
        // either is false the row is hidden.
        boolean visibleTodo = G.instance.getLicense().todoSyncHasLicense()
                &&
                G.instance.getSettings().getToDo().getSyncEnabled().getValue();

        if(visibleTodo){
            linear_todo.setVisibility(View.VISIBLE);
        }else{
            linear_todo.setVisibility(View.GONE);
        }

        if(DmeBuildInfo.isCanUseAppBox()){
           linear_appbox.setVisibility(View.VISIBLE);
        }else{
            linear_appbox.setVisibility(View.GONE);
        }

        if(visibleTodo&&DmeBuildInfo.isCanUseAppBox()){
            separator_todo_appbox.setVisibility(View.VISIBLE);
        }else{
            separator_todo_appbox.setVisibility(View.GONE);
        }

        // The change password row follows the security setting; the other rows keep the visibility
        // declared in the layout.
        if (G.instance.getSettings().getSecurity().getAllowChangePassword().getValue()) {
            linear_cngpw.setVisibility(View.VISIBLE);
        } else {
            linear_cngpw.setVisibility(View.GONE);
        }



        return view;
    }



    /**
     * Dialog controls, reassigned on every call to onUnlockPasswordOptions, so they refer to the
     * most recently opened dialog.
     */
    RadioGroup mRadioGUnlock;
    RadioButton mRadioPassword;
    RadioButton mRadioPattern;
    RadioButton mRadioFinger;
    /**
     * Shows a dialog of three radio choices for the unlock method. The current method is
     * preselected, and tapping any choice sends that choice's command id and closes the dialog at
     * once, with no separate confirm button.
     */
    protected void onUnlockPasswordOptions(View view) {
        Log.i("UnlockPW", "trace1");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Unlock);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.unlock_select, (ViewGroup) view.findViewById(R.id.unlocklayout_root));
        builder.setView(dialogView);

        mRadioGUnlock = (RadioGroup) dialogView.findViewById(R.id.UnlockRadioGroup);
        mRadioPassword = (RadioButton) dialogView.findViewById(R.id.radio_password_unlock);
        mRadioPattern = (RadioButton) dialogView.findViewById(R.id.radio_unlock_pattern);
        mRadioFinger = (RadioButton) dialogView.findViewById(R.id.radio_fingerprint_to_unlock);

        // Pattern is checked first, then fingerprint, then password as the fallback, so when both
        // pattern and fingerprint are allowed the pattern radio is the one checked.
        if (DmeLoginLogic.isSwipePatternAllowedInLogin()) {
            mRadioPattern.setChecked(true);
        } else {
            if (DmeLoginLogic.isFingerprintAllowedInLogin()) {
                mRadioFinger.setChecked(true);
            } else {
                mRadioPassword.setChecked(true);
            }
        }

        // Fingerprint is offered only on API level 23 and above; below that its radio is hidden
        // even if it was the one preselected.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mRadioFinger.setVisibility(View.GONE);
        }

       final AlertDialog alertDialog = builder.create();

        // The dialog is created before this listener so each branch can cancel it; tapping the
        // radio that is already checked still fires and resends its command.
        View.OnClickListener listenOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.radio_password_unlock:
                        G.instance.getCommandHandler().invokeCommandFromUI(2070);
                        alertDialog.cancel();
                        break;
                    case R.id.radio_unlock_pattern:
                        G.instance.getCommandHandler().invokeCommandFromUI(2059);
                        alertDialog.cancel();
                        break;
                    case R.id.radio_fingerprint_to_unlock:
                        G.instance.getCommandHandler().invokeCommandFromUI(2068);
                        alertDialog.cancel();
                        break;
                }
            }
        };

        mRadioPassword.setOnClickListener(listenOnClick);
        mRadioPattern.setOnClickListener(listenOnClick);
        mRadioFinger.setOnClickListener(listenOnClick);

        alertDialog.show();
    }


}
