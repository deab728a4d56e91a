/*
 * Shows the secure contacts list screen, keeps a line of text about the last contact sync up to
 * date, and routes its options menu to contact creation or to numbered commands on the shared
 * command handler. onCreate inflates the layout and fills the sync line. onResume registers a
 * local receiver for the sync-done action and onPause unregisters it, so the text refreshes only
 * while the screen is in the foreground. The menu shows or hides the specific-import item by
 * server version, and openOptionsMenu treats screens larger than large specially.
 */
package dk.melvania.dme.android.addressbook.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.android.ui.DmeMenu;
import dk.melvania.dme.android.ui.IActivityStatusNotification;
import dk.melvania.dme.settings.GeneralSettings;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dmemail.R;

public class SecureContactsActivity extends FragmentActivity implements IActivityStatusNotification
{
    /**
     * Filled once in onCreate and rewritten by displaySyncInfo on each sync-done broadcast.
     */
    private TextView syncText;

    /**
     * Taken from the application context; onResume and onPause use it to pair the register and
     * unregister calls for onSyncComplete.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // See if we crashed last time
        if (G.instance.getStatus().moveToMainScreenIfCrashed(this))
        {
            // When the status check has already sent the user to the main screen, the rest of the
            // setup is skipped.
            return;
        }

        DmeActivity.disallowScreenshots(this);
        doSetContentView();
        syncText = (TextView)findViewById(R.id.sync_text);
        displaySyncInfo();
        DmeMenu.showActionBarOverflowMenuBtnIfNeed(this);
        broadcastManager = LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext());
    }

    private void doSetContentView()
    {
        setContentView(R.layout.secure_contacts_list);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        GApp.instance.setCurrentActivity(this);
        GApp.instance.onActivityResume();

        // The action string must match the one broadcast when a contact sync finishes; each
        // registration here is balanced by the unregister in onPause.
        broadcastManager.registerReceiver(onSyncComplete, new IntentFilter("command_sync_contact_done"));
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        GApp.instance.setCurrentActivity(this);
        GApp.instance.onActivityPause();

        broadcastManager.unregisterReceiver(onSyncComplete);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contact_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SharedPreferences pref = DmePreferences.getDmePreferences();
        String key = "SERVER_VERSION";
        String serverVersion = pref.getString(key, "");

        // The version is compared part by part as numbers. A missing version reads as "", which
        // counts as older than "3.6", so the import item stays visible.
        if (GeneralSettings.isVersionAtLeast(serverVersion, 3, 6))
        {
            MenuItem menuSyncSpecific = menu.findItem(R.id.menu_import_specific);
            menuSyncSpecific.setVisible(false);
        }
        else
        {
            MenuItem menuSyncSpecific = menu.findItem(R.id.menu_import_specific);
            menuSyncSpecific.setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_create:
                // Reuses the click handler and passes null, since onNewContact never reads its
                // View argument.
                onNewContact(null);
                return true;
            case R.id.menu_gab_search:
                // The remaining items pass a fixed command number to the command handler, which
                // runs the action from the UI.
                G.instance.getCommandHandler().invokeCommandFromUI(2009);
                return true;
            case R.id.menu_import_specific:
                G.instance.getCommandHandler().invokeCommandFromUI(2039);
                return true;
            case R.id.menu_sync_specific:
                G.instance.getCommandHandler().invokeCommandFromUI(2035);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onNewContact(View v)
    {
        // Opens the add/edit screen in insert mode, copies every extra of the intent that opened
        // this screen, and marks the new contact as secure with the secureFlag extra.
        Intent intent = new Intent(this, AddEditContactActivity.class);
        intent.putExtras(getIntent());
        intent.setAction(Intent.ACTION_INSERT);
        intent.putExtra("secureFlag", true);

        startActivity(intent);
    }

    /**
     * Click handler for an overflow button; it goes through the openOptionsMenu override below.
     */
    public void onActionBarOverflowMenuBtnClick(View v)
    {
        this.openOptionsMenu();
    }

    @Override
    public void openOptionsMenu()
    {
        try
        {
            // After masking, only the size bits remain, and a value greater than large means
            // extra-large. For that case the size is set to large only while super.openOptionsMenu
            // runs, and the full original screenLayout is put back afterwards.
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE)
            {
                // Bypass to force showing as "large" layout so the options menu opens
                Configuration configuration = getResources().getConfiguration();
                int originalScreenLayout = configuration.screenLayout;
                configuration.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
                super.openOptionsMenu();
                configuration.screenLayout = originalScreenLayout;
            }
            else
            {
                super.openOptionsMenu();
            }
        }
        catch (Exception e)
        {
            // If anything in the workaround throws, the menu is still opened the normal way.
            e.printStackTrace();
            super.openOptionsMenu();
        }
    }

    private void displaySyncInfo()
    {
        // With the initial address book sync setting on, the line shows the label, a colon and the
        // stored last sync time, and the default 0 is formatted when no time is stored. Otherwise
        // it shows the importing text.
        if (G.instance.getSettings().getMain().getSyncInitAddressBook().getValue())
        {
            long syncTime = DmePreferences.getDmePreferences().getLong("LAST_SYNC_CONTACT", 0);
            StringBuilder syncv1Text = new StringBuilder();
            syncv1Text.append(GApp.instance.getString(R.string.LastUpdated));
            syncv1Text.append(": ");
            syncv1Text.append(DateTimeUtil.FORMATTER_FULL_DISPLAY.format(syncTime));
            syncText.setText(syncv1Text.toString());
        }
        else
        {
            syncText.setText(GApp.instance.getString(R.string.qtn_importing));
        }
    }

    /**
     * Refreshes the sync line each time the sync-done local broadcast is delivered.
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
    public boolean isSupported() {
        return true;
    }
}
