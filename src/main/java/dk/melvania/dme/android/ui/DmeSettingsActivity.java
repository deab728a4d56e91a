/*
 * A base settings screen that subclasses fill in through init, addControls and bindData. onCreate
 * runs those three in order on an emptied preference screen, copying settings into the controls.
 * Saving, through the menu or the back key, validates, copies the controls back, persists the
 * changed settings and closes. Each lifecycle callback registers this activity as the app's
 * current activity.
 */
package dk.melvania.dme.android.ui;

import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.desktop.DesktopActivity;
import dk.melvania.dme.exceptions.DmeNotImplementedException;
import dk.melvania.dmemail.R;

import roboguice.activity.RoboPreferenceActivity;

public abstract class DmeSettingsActivity extends RoboPreferenceActivity {

    protected static final int COMMAND_SAVE = 1;
    protected static final int COMMAND_CLOSE = 2;

    protected abstract void init();

    protected abstract void addControls(PreferenceGroup group);

    /**
     * true copies settings into the controls and false copies the controls back into settings.
     */
    protected abstract void bindData(boolean fromSettingsToControls);

    /**
     * Subclasses can throw here to stop a save. The exception message is then reported through the
     * status and the screen stays open.
     */
    protected void validate() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Without a current activity, return to the main screen immediately
            if (GApp.instance.getCurrentActivity() == null) {
                GApp.instance.setCurrentActivity(this);
                G.instance.getStatus().moveToMainScreen();
                return;
            }

            DmeActivity.disallowScreenshots(this);

            addPreferencesFromResource(R.xml.preference_settings_screen);

            init();
            // The screen loaded from XML is emptied first, so it contains only what addControls
            // adds.
            addControls(getPreferenceScreen(true));
            bindData(true);

            GApp.instance.setCurrentActivity(this);
        } catch (Exception e) {
            G.instance.getStatus().setStatus(e.toString(), true, 5);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GApp.instance.setCurrentActivity(this);
        GApp.instance.onActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GApp.instance.setCurrentActivity(this);
        GApp.instance.onActivityPause();
    }

    protected boolean save() {
        try {
            validate();
            bindData(false);
            G.instance.getSettings().saveChangedSettings();
            close();

            // Set only after a successful save, so the desktop screen reloads only when settings
            // changed.
            DesktopActivity.needsRefresh = true;

            return true;
        } catch (Exception e) {
            G.instance.getStatus().setStatus(e.getMessage(), true, 5);
        }
        return false;
    }

    /**
     * Opens the options menu, either directly or after a delay of one second.
     *
     * @param postDelay
     */
    protected void openOptionsMenu(boolean postDelay) {
        if (postDelay) {
            // Any exception from the delayed call is swallowed.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        openOptionsMenu();
                    } catch (Exception e) {
                    }
                }
            }, 1000);
        } else {
            openOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int groupId = 1;
        menu.add(groupId, COMMAND_SAVE, COMMAND_SAVE, GApp.instance.getString(R.string.qtn_save)).setTitle(R.string.qtn_save);
        menu.add(groupId, COMMAND_CLOSE, COMMAND_SAVE, GApp.instance.getString(R.string.qtn_cancel)).setTitle(R.string.qtn_cancel);
        return true;
    }

    protected void close() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case COMMAND_SAVE:
                if (save()) {
                    close();
                }
                break;
            case COMMAND_CLOSE:
                close();
                break;
            default:
                // Only the two items added in onCreateOptionsMenu are expected. Any other id
                // throws.
                throw new DmeNotImplementedException("Unknown command " + id);
        }

        return true;
    }

    protected PreferenceScreen getPreferenceScreen(boolean remove) {
        PreferenceScreen screen = this.getPreferenceScreen();
        if (remove) {
            screen.removeAll();
        }
        return screen;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                // Back is treated as save. If save fails, the key is still consumed, so the
                // activity stays open with the edits in place.
                case KeyEvent.KEYCODE_BACK:
                    if (save()) {
                        close();
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
