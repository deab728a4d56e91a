/*
 * Shows the secure address book as a contact list that can be searched and is sorted by display
 * name, fed by a loader whose results replace the adapter's data. The toolbar, a floating button
 * and pull-to-refresh send commands to the shared command handler, and local broadcasts about
 * contact sync start and stop a rotating sync button and refresh the last-sync text. Long-pressing
 * a contact builds a context menu with edit, delete, call entries for each VoIP app and phone
 * field, and email and meeting entries for each address. Picked items either start their attached
 * intent or, for delete, ask for confirmation, delete through the router and restart the loader.
 * Views and the sync button are set up in onCreateView and the adapter and loader in
 * onActivityCreated, and the broadcast receivers are live only between onResume and onPause.
 */
package dk.melvania.dme.android.addressbook.ui.widget;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.inject.Key;

import dk.melvania.dme.G;
import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.addressbook.AddressbookProvider;
import dk.melvania.dme.addressbook.AddressbookRouter;
import dk.melvania.dme.addressbook.AddressbookSync;
import dk.melvania.dme.addressbook.DmeAddressbook;
import dk.melvania.dme.addressbook.VoipApps;
import dk.melvania.dme.android.addressbook.data.AddressbookFieldType;
import dk.melvania.dme.android.addressbook.data.ContactArrayAdapter;
import dk.melvania.dme.android.addressbook.data.ContactListItemLoader;
import dk.melvania.dme.android.addressbook.ui.AddEditContactActivity;
import dk.melvania.dme.android.addressbook.ui.AddressbookContactViewer;
import dk.melvania.dme.android.calendar.ui.MeetingComposerActivity;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.Email;
import dk.melvania.dme.android.email.EmailController;
import dk.melvania.dme.android.email.ui.EmailComposerActivity;
import dk.melvania.dme.calendar.CalendarEvent;
import dk.melvania.dme.data.VoipProvider;
import dk.melvania.dme.settings.GeneralSettings;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dmemail.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

/**
 * List fragment that is also the loader's callback target, receiving contact lists for the
 * adapter, and the swipe layout's refresh listener.
 */
public class SecureContactListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<List<Addressbook>>,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * LoaderManager ID.
     */
    private static final int LOADER_ID = 987;

    /**
     * Adapter.
     */
    private ContactArrayAdapter adapter;

    /**
     * Provider.
     */
    private AddressbookProvider secureContactsProvider;

    /**
     * Router.
     */
    private AddressbookRouter addressbookRouter;

    /**
     * BroadCastManager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * to be used to show tab.
     */
    private TabHost tabHost;

    /**
     * Sync button in the toolbar menu.
     */
    private ImageView mSyncButtonView;

    /**
     * mSearchView.
     */
    private SearchView mSearchView;

    /**
     * SwipeRefreshLayout.
     */
    private SwipeRefreshLayout listLayout;

    /**
     * to keep the sync button icon rotating.
     */
    Animation rotate;

    /**
     * Shown by ListFragment while the adapter is empty; its text starts as the loading message and
     * switches to the no-contacts message after the first load.
     */
    private TextView emptyView;
    /**
     * Toolbar title, set once to the address book label.
     */
    private TextView bartitle;
    /**
     * Shows either the last contact sync time or the importing message, as chosen in
     * displaySyncInfo.
     */
    private TextView syncText;

    /**
     * Stops the sync spinner, re-enables the button and refreshes the last-sync text. It is
     * registered for two actions, sync done and network failure, so a failed sync also ends the
     * spinner.
     */
    private BroadcastReceiver onSyncComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mSyncButtonView.clearAnimation();
            mSyncButtonView.setEnabled(true);
            displaySyncInfo();

        }
    };

    /**
     * Starts the spinner and disables the button, but only while a network connection is reported;
     * offline, the button keeps its state.
     */
    private BroadcastReceiver onSyncStart = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (G.instance.isNetworkConnectionAvailable()) {
                mSyncButtonView.startAnimation(rotate);
                mSyncButtonView.setEnabled(false);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment keeps its instance across configuration changes, so onCreate is not
        // called again and the injected provider and router below stay set, while views are
        // rebuilt in onCreateView.
        setRetainInstance(true);
        Log.i("SecureContactListFrag", "onCreate");
        // The provider is resolved by the DmeAddressbook binding qualifier; it is what the context
        // menu uses to load a contact by id.
        secureContactsProvider = GApp.instance.getInjector().getInstance(Key
                .get(AddressbookProvider.class, DmeAddressbook.class));
        addressbookRouter = GApp.instance.getInjector().getInstance(Key.get(AddressbookRouter.class));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.secure_contact_list_fragment, container, false);
        // The empty view shows the loading message until onLoadFinished replaces it.
        emptyView = (TextView) v.findViewById(android.R.id.empty);
        emptyView.setText(getResources().getString(R.string.LoadingMsg));
        syncText = (TextView) v.findViewById(R.id.sync_text);
        // syncText must be assigned before this call, since displaySyncInfo writes into it.
        displaySyncInfo();
        listLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        // This compares SERVER_VERSION part by part as numbers. An absent value is the
        // empty string, which sorts below "5.0", so pull-to-refresh stays disabled until a version
        // is stored. The refresh listener is attached only when the layout is enabled.
        if(!GeneralSettings.isVersionAtLeast(DmePreferences.getDmePreferences().getString("SERVER_VERSION", ""), 5, 0)){
            listLayout.setEnabled(false);
        }else{
            listLayout.setOnRefreshListener(this);
        }

        // Sets up the tab host before the toolbar; failures there are caught inside
        // setcontactsTabs so the rest of the view is still built.
        setcontactsTabs(v);
        FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab);
        // The floating button and the toolbar's create item both lead to onNewContact.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNewContact();
            }
        });

        bartitle = (TextView) v.findViewById(R.id.title_text);
        bartitle.setText(R.string.qtn_address_book);
        Toolbar bar = (Toolbar) v.findViewById(R.id.toolbar);
        bar.inflateMenu(R.menu.contact_menu);
        bar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Known items pass fixed command codes to the shared command handler; any other
                // item id falls through and is still reported as handled.
                int id = item.getItemId();
                if (id == R.id.menu_gab_search) {
                    G.instance.getCommandHandler().invokeCommandFromUI(2009);
                    return true;
                } else if (id == R.id.menu_create) {
                    onNewContact();
                    return true;
                } else if (id == R.id.menu_import_specific) {
                    G.instance
                            .getCommandHandler()
                            .invokeCommandFromUI(2039);
                    return true;
                }
                return true;
            }
        });

        // Import-specific is hidden for SERVER_VERSION at or above "3.6" by the same numeric
        // comparison. With no stored version it is shown.
        if (GeneralSettings.isVersionAtLeast(DmePreferences.getDmePreferences().getString("SERVER_VERSION", ""), 3, 6)) {
            bar.getMenu().findItem(R.id.menu_import_specific).setVisible(false);
        } else
            bar.getMenu().findItem(R.id.menu_import_specific).setVisible(true);

        // The search view is the action view of the toolbar's search item, so it only exists after
        // the menu is inflated above.
        mSearchView = (SearchView) MenuItemCompat.getActionView(bar.getMenu().findItem(R.id.toolbar_menu_search));
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each text change re-filters the adapter and re-sorts it by display name. The
                // adapter is assigned in onActivityCreated, after this method returns, before any
                // typing can happen.
                adapter.getFilter().filter(newText);
                adapter.sort(new SecureContactsComparator());
                // Returning false leaves the search view to run its default handling as well.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        // The sync button is the action view of the sync menu item; its own click listener, not
        // the toolbar listener, handles taps.
        mSyncButtonView = (ImageView) MenuItemCompat.getActionView(bar.getMenu().findItem(R.id.action_sync));
        mSyncButtonView.setImageResource(R.drawable.ic_refresh_syncmechanism);
        // The icon is drawn at half scale on both axes.
        mSyncButtonView.setScaleX(0.5f);
        mSyncButtonView.setScaleY(0.5f);
        rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_refresh);
        // An infinite repeat keeps the icon spinning until clearAnimation is called by
        // onSyncComplete, onResume or onPause.
        rotate.setRepeatCount(Animation.INFINITE);
        mSyncButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                G.instance.getCommandHandler().invokeCommandFromUI(2035);
            }
        });

        // Local broadcasts are received through the application-wide manager; onResume and onPause
        // rely on this field being set here first.
        broadcastManager = LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext());
        return v;
    }

    /**
     * Builds the two tab specs, all and favourite, both pointing to the same content layout, and
     * installs a tab change listener. Tab ids are the localized labels, so the listener matches on
     * those strings.
     */
    protected void setcontactsTabs(View v) {

        // Any runtime failure while setting up the tabs is printed and swallowed so view creation
        // continues.
        try {
            tabHost = (TabHost) (v.findViewById(R.id.tabHost));
            tabHost.setup();
            TabHost.TabSpec tabSpecAll = tabHost.newTabSpec(getActivity().getApplicationContext().getString(R.string.qtn_all));
            tabSpecAll.setIndicator(getActivity().getApplicationContext().getString(R.string.qtn_all));
            tabSpecAll.setContent(R.id.linearLayout);
            TabHost.TabSpec tabSpecFav = tabHost.newTabSpec(getActivity().getApplicationContext().getString(R.string.qtn_favorite));
            tabSpecFav.setIndicator(getActivity().getApplicationContext().getString(R.string.qtn_favorite));
            tabSpecFav.setContent(R.id.linearLayout);
            // The first tab, all contacts, is selected initially.
            tabHost.setCurrentTab(0);

            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    if (tabId.endsWith(getActivity().getApplicationContext().getString(R.string.qtn_favorite))) {
                    } else if (tabId.endsWith(getActivity().getApplicationContext().getString(R.string.qtn_all))) {
                    }
                }
            });

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException re) {
            re.printStackTrace();
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // One receiver is registered under two filters; LocalBroadcastManager.unregisterReceiver
        // later removes every filter registered for that receiver at once.
        broadcastManager.registerReceiver(onSyncComplete, new IntentFilter("network_connection_exception"));
        broadcastManager.registerReceiver(onSyncComplete, new IntentFilter("command_sync_contact_done"));
        broadcastManager.registerReceiver(onSyncStart, new IntentFilter("command_sync_contact_start"));
        // Receivers are off while paused, so a start broadcast sent then is never seen; the static
        // running flag restores the spinner for a sync already under way.
        if (AddressbookSync.running_sync) {
            mSyncButtonView.startAnimation(rotate);
        } else {
            mSyncButtonView.clearAnimation();
        }
        // Refreshes the last-sync text, since a sync may have finished while the fragment was
        // paused.
        displaySyncInfo();

    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner and unregisters both receivers, mirroring onResume, so broadcasts
        // reach the fragment only while it is resumed.
        mSyncButtonView.clearAnimation();
        broadcastManager.unregisterReceiver(onSyncComplete);
        broadcastManager.unregisterReceiver(onSyncStart);
    }

    /**
     * Opens the contact editor in insert mode. The host activity's extras are copied first, so the
     * secureFlag put afterwards wins over any extra of the same key.
     */
    public void onNewContact() {
        Intent intent = new Intent(getActivity(),
                AddEditContactActivity.class);
        intent.putExtras(getActivity().getIntent());
        intent.setAction(Intent.ACTION_INSERT);
        intent.putExtra("secureFlag", true);
        startActivity(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter needs the activity, so it is created here and not in onCreate. It has to
        // exist before the loader delivers data to it.
        adapter = new ContactArrayAdapter(getActivity());
        setListAdapter(adapter);

        // Register the list for the context menu on long clicks.
        registerForContextMenu(getListView());

        // Start the loader.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public Loader<List<Addressbook>> onCreateLoader(int arg0, Bundle arg1) {
        // The id and arguments are ignored; every request gets a new ContactListItemLoader bound
        // to the activity.
        return new ContactListItemLoader(getActivity());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row's adapter id is the contact id passed on as the "id" extra.
        long contactId = l.getItemIdAtPosition(position);
        String action = getActivity().getIntent().getAction();
        // If the host activity was started to insert or edit a contact, a tap opens the editor for
        // the tapped contact, carrying the host's extras; otherwise it opens the read-only viewer
        // with only the id.
        if (action != null && action.equals(Intent.ACTION_INSERT_OR_EDIT)) {
            Intent intent = new Intent(getActivity(),
                    AddEditContactActivity.class);
            intent.putExtras(getActivity().getIntent());
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("id", contactId);
            intent.putExtra("secureFlag", true);
            startActivity(intent);

        } else {
            Intent intent = new Intent(getActivity(), AddressbookContactViewer.class);
            intent.putExtra("id", contactId);
            startActivity(intent);
        }
    }

    @Override
    public void onLoadFinished(Loader<List<Addressbook>> arg0,
                               List<Addressbook> data) {
        // The first finished load switches the empty text from loading to no-contacts.
        emptyView.setText(getResources().getString(R.string.qtn_G_TXT_NO_CONTACTS));
        adapter.setData(data, true);
        // Loaded data is re-sorted by display name, ignoring case, each time it arrives.
        adapter.sort(new SecureContactsComparator());
    }

    @Override
    public void onLoaderReset(Loader<List<Addressbook>> arg0) {
        // On reset the adapter is given null data and sorted again with the same comparator.
        adapter.setData(null, true);
        adapter.sort(new SecureContactsComparator());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The cast holds because the context menu is registered only on this fragment's list view.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Position 1...
        //
        menu.add(Menu.NONE, R.id.contacts_context_edit, 0, getString(R.string.qtn_edit_mnu))
                .setIntent(
                        new Intent(getActivity(), AddEditContactActivity.class)
                                .setAction(Intent.ACTION_EDIT)
                                .putExtra("id", info.id)
                                .putExtra("secureFlag", true)
                );

        // Position 2...
        //
        menu.add(Menu.NONE, R.id.contacts_context_delete, 0, getString(R.string.qtn_delete));

        // Loads the full contact for the long-pressed row by its adapter id; its fields fill the
        // header and the call, email and meeting entries below.
        Addressbook contact = secureContactsProvider.loadById(info.id);
        menu.setHeaderTitle(contact.getDisplayName(false));

        // Phone number menu items should not be added if we do not have a phone number.
        //
        final EnumSet<AddressbookFieldType> masterSet = Addressbook.getAvailableFields(contact);
        if (AddressbookFieldType.hasPhone(masterSet)) {
            // A clone is filtered so masterSet stays intact for the email section further down.
            final EnumSet<AddressbookFieldType> allowed =
                    masterSet.clone();
            allowed.retainAll(AddressbookFieldType.GROUP_PHONE_NUMBERS);
            final VoipProvider voipProvider = new VoipProvider();
            // One call submenu is added per entry of this list, in list order; an empty list adds
            // no call submenu.
            ArrayList<VoipApps> voipApps = voipProvider.getVoipList();
            String appname = "";
            boolean appMissing = false;
            VoipApps app = null;
            for (int i = 0; i < voipApps.size(); i++) {
                app = voipApps.get(i);
                // An app entry with an empty name stands for a plain phone call, and appMissing
                // is forced to false. For a named app, appMissing is the negation of
                // IsApplicationInstall, and that value switches the submenu to the single install
                // entry.
                if (app.getappname().length() > 0) {
                    appname = getString(R.string.qtn_txt_make_phone_call) + "(" + app.getappname() + ")";
                    appMissing = !voipProvider.IsApplicationInstall(app, GApp.instance.getApplicationContext());

                } else {
                    appname = getString(R.string.qtn_txt_make_phone_call);
                    appMissing = false;
                }

                // All call items share group 1 and item id 0, so onContextItemSelected tells them
                // apart only by their attached intents.
                final SubMenu subMenu = menu.addSubMenu(1, 0, 0, appname);
                // Only one "install" entry is shown per app whose VoIP application is missing.
                boolean showcall = true;
                // EnumSet iterates in the enum's declaration order, which fixes the order of phone
                // entries and decides which field carries the install entry.
                for (final AddressbookFieldType type : allowed) {
                    switch (type) {
                        case PHONE:
                            // When appMissing is false, every phone-type field of the contact is
                            // listed with its own call intent. When it is true, only the first
                            // phone-type field produces an entry, labelled as install, and
                            // showcall then suppresses the rest. Example: a contact with PHONE and
                            // MOBILE gets two entries in the first case and one install entry,
                            // carrying PHONE's intent, in the second.
                            if (((appMissing == false)) && (showcall == true)) {
                                // The entry's title is the phone number itself and its intent
                                // comes from the provider for this number and the current app.
                                subMenu.add(1, 0, 0, contact.phone)
                                        .setIntent(
                                                voipProvider.callIntent(contact.phone, app, GApp.instance.getApplicationContext()));
                            } else if (showcall == true) {
                                subMenu.add(1, 0, 0, getString(R.string.qtn_install)).setIntent(
                                        voipProvider.callIntent(contact.phone, app, GApp.instance.getApplicationContext()));
                                showcall = false;
                            }
                            continue;
                        case MOBILE:
                            if (((appMissing == false)) && (showcall == true)) {
                                subMenu.add(1, 0, 0, contact.mobile)
                                        .setIntent(
                                                voipProvider.callIntent(contact.mobile, app, GApp.instance.getApplicationContext()));
                            } else if (showcall == true) {
                                subMenu.add(1, 0, 0, getString(R.string.qtn_install))
                                        .setIntent(voipProvider.callIntent(contact.mobile, app, GApp.instance.getApplicationContext()));
                                showcall = false;
                            }
                            continue;
                        case OFFICE_MOBILE:
                            if ((appMissing == false) && (showcall == true)) {
                                subMenu.add(1, 0, 0, contact.officeMobile)
                                        .setIntent(
                                                voipProvider.callIntent(contact.officeMobile, app, GApp.instance.getApplicationContext()));
                            } else if (showcall == true) {
                                subMenu.add(1, 0, 0, getString(R.string.qtn_install))
                                        .setIntent(voipProvider.callIntent(contact.officeMobile, app, GApp.instance.getApplicationContext()));
                                showcall = false;
                            }
                            continue;
                        case HOME_MOBILE:
                            if ((appMissing == false) && (showcall == true)) {
                                subMenu.add(1, 0, 0, contact.homeMobile)
                                        .setIntent(
                                                voipProvider.callIntent(contact.homeMobile, app, GApp.instance.getApplicationContext()));
                            } else if (showcall == true) {
                                subMenu.add(1, 0, 0, getString(R.string.qtn_install))
                                        .setIntent(voipProvider.callIntent(contact.homeMobile, app, GApp.instance.getApplicationContext()));
                                showcall = false;
                            }
                            continue;
                        case HOME_PHONE:
                            if ((appMissing == false) && (showcall == true)) {
                                subMenu.add(1, 0, 0, contact.homePhone)
                                        .setIntent(
                                                voipProvider.callIntent(contact.homePhone, app, GApp.instance.getApplicationContext()));
                            } else if (showcall == true) {
                                subMenu.add(1, 0, 0, getString(R.string.qtn_install))
                                        .setIntent(voipProvider.callIntent(contact.homePhone, app, GApp.instance.getApplicationContext()));
                                showcall = false;
                            }
                            continue;
                        case HOME_PHONE2:
                            if ((appMissing == false) && (showcall == true)) {
                                subMenu.add(1, 0, 0, contact.homePhone2)
                                        .setIntent(
                                                voipProvider.callIntent(contact.homePhone2, app, GApp.instance.getApplicationContext()));
                            } else if (showcall == true) {
                                subMenu.add(1, 0, 0, getString(R.string.qtn_install))
                                        .setIntent(voipProvider.callIntent(contact.homePhone2, app, GApp.instance.getApplicationContext()));
                                showcall = false;
                            }
                            continue;
                        case OFFICE_PHONE2:
                            if ((appMissing == false) && (showcall == true)) {
                                subMenu.add(1, 0, 0, contact.officePhone2)
                                        .setIntent(
                                                voipProvider.callIntent(contact.officePhone2, app, GApp.instance.getApplicationContext()));
                            } else if (showcall == true) {
                                subMenu.add(1, 0, 0, getString(R.string.qtn_install))
                                        .setIntent(voipProvider.callIntent(contact.officePhone2, app, GApp.instance.getApplicationContext()));
                                showcall = false;
                            }
                            continue;
                        case OFF_PHONE:
                            if ((appMissing == false) && (showcall == true)) {
                                subMenu.add(1, 0, 0, contact.offPhone)
                                        .setIntent(
                                                voipProvider.callIntent(contact.offPhone, app, GApp.instance.getApplicationContext()));
                            } else if (showcall == true) {
                                subMenu.add(1, 0, 0, getString(R.string.qtn_install))
                                        .setIntent(voipProvider.callIntent(contact.offPhone, app, GApp.instance.getApplicationContext()));
                                showcall = false;
                            }
                            continue;
                        case PAGER:
                            if ((appMissing == false) && (showcall == true)) {
                                subMenu.add(1, 0, 0, contact.pager)
                                        .setIntent(
                                                voipProvider.callIntent(contact.pager, app, GApp.instance.getApplicationContext()));
                            } else if (showcall == true) {
                                subMenu.add(1, 0, 0, getString(R.string.qtn_install))
                                        .setIntent(voipProvider.callIntent(contact.pager, app, GApp.instance.getApplicationContext()));
                                showcall = false;
                            }
                            continue;
                        case CAR_PHONE:
                            if ((appMissing == false) && (showcall == true)) {
                                subMenu.add(1, 0, 0, contact.carPhone)
                                        .setIntent(
                                                voipProvider.callIntent(contact.carPhone, app, GApp.instance.getApplicationContext()));
                            } else if (showcall == true) {
                                subMenu.add(1, 0, 0, getString(R.string.qtn_install))
                                        .setIntent(voipProvider.callIntent(contact.carPhone, app, GApp.instance.getApplicationContext()));
                                showcall = false;
                            }
                            continue;
                        case COMPANY_PHONE:
                            if ((appMissing == false) && (showcall == true)) {
                                subMenu.add(1, 0, 0, contact.companyPhone)
                                        .setIntent(
                                                voipProvider.callIntent(contact.companyPhone, app, GApp.instance.getApplicationContext()));
                            } else if (showcall == true) {
                                subMenu.add(1, 0, 0, getString(R.string.qtn_install))
                                        .setIntent(voipProvider.callIntent(contact.companyPhone, app, GApp.instance.getApplicationContext()));
                                showcall = false;
                            }
                            continue;
                        case RADIO_PHONE:
                            if ((appMissing == false) && (showcall == true)) {
                                subMenu.add(1, 0, 0, contact.radioPhone)
                                        .setIntent(
                                                voipProvider.callIntent(contact.radioPhone, app, GApp.instance.getApplicationContext()));
                            } else if (showcall == true) {
                                subMenu.add(1, 0, 0, getString(R.string.qtn_install))
                                        .setIntent(voipProvider.callIntent(contact.radioPhone, app, GApp.instance.getApplicationContext()));
                                showcall = false;
                            }
                            continue;
                        case INTERNET_PHONE:
                            if ((appMissing == false) && (showcall == true)) {
                                subMenu.add(1, 0, 0, contact.internetPhone)
                                        .setIntent(
                                                voipProvider.callIntent(contact.internetPhone, app, GApp.instance.getApplicationContext()));
                            } else if (showcall == true) {
                                subMenu.add(1, 0, 0, getString(R.string.qtn_install))
                                        .setIntent(voipProvider.callIntent(contact.internetPhone, app, GApp.instance.getApplicationContext()));
                                showcall = false;
                            }
                            continue;
                        case HOME_INTERNET_PHONE:
                            if ((appMissing == false) && (showcall == true)) {
                                subMenu.add(1, 0, 0, contact.homeInternetPhone)
                                        .setIntent(
                                                voipProvider.callIntent(contact.homeInternetPhone, app, GApp.instance.getApplicationContext()));
                            } else if (showcall == true) {
                                subMenu.add(1, 0, 0, getString(R.string.qtn_install))
                                        .setIntent(voipProvider.callIntent(contact.homeInternetPhone, app, GApp.instance.getApplicationContext()));
                                showcall = false;
                            }
                            continue;
                        case OFFICE_INTERNET_PHONE:
                            if ((appMissing == false) && (showcall == true)) {
                                subMenu.add(1, 0, 0, contact.officeInternetPhone)
                                        .setIntent(
                                                voipProvider.callIntent(contact.officeInternetPhone, app, GApp.instance.getApplicationContext()));
                            } else if (showcall == true) {
                                subMenu.add(1, 0, 0, getString(R.string.qtn_install))
                                        .setIntent(voipProvider.callIntent(contact.officeInternetPhone, app, GApp.instance.getApplicationContext()));
                                showcall = false;
                            }
                            continue;
                        case ASSISTANT_PHONE:
                            if ((appMissing == false) && (showcall == true)) {
                                subMenu.add(1, 0, 0, contact.assistantPhone)
                                        .setIntent(
                                                voipProvider.callIntent(contact.assistantPhone, app, GApp.instance.getApplicationContext()));
                            } else if (showcall == true) {
                                subMenu.add(1, 0, 0, getString(R.string.qtn_install))
                                        .setIntent(voipProvider.callIntent(contact.assistantPhone, app, GApp.instance.getApplicationContext()));
                                showcall = false;
                            }
                            continue;
                        // Types in the phone group that have no case here add nothing.
                        default:
                            continue;
                    }
                }

            }
        }

        // Email menu items should not be added if we do not have an email address.
        //
        if (AddressbookFieldType.hasEmail(masterSet)) {
            // Filtered on its own clone so that only email-address types remain.
            final EnumSet<AddressbookFieldType> allowed =
                    masterSet.clone();
            allowed.retainAll(AddressbookFieldType.GROUP_EMAIL_ADDRESSES);
            // The email and meeting submenus are both added as soon as the contact has any email
            // field, in groups 3 and 4.
            final SubMenu emailMenu = menu.addSubMenu(3, 0, 0, R.string.qtn_email);

            final SubMenu meetingMenu = menu.addSubMenu(4, 0, 0, R.string.qtn_txt_meeting_request);
            for (final AddressbookFieldType type : allowed) {
                switch (type) {
                    case EMAIl_ADDR:
                        // The composer intent carries no address; onContextItemSelected reads the
                        // address from the item's title and builds the mail from it.
                        Intent emailAddress = new Intent(getActivity(),
                                EmailComposerActivity.class);
                        emailMenu.add(3, 0, 0, contact.emailAddr).setIntent(emailAddress);

                        CalendarEvent event1 = new CalendarEvent();
                        // The address becomes the meeting's required participant and the event
                        // travels to the meeting composer as the "CalendarEvent" extra.
                        event1.requiredParticipants = contact.emailAddr;

                        meetingMenu.add(3, 0, 0, contact.emailAddr).setIntent(new Intent(getActivity(), MeetingComposerActivity.class).putExtra("CalendarEvent", event1));

                        continue;
                    case HOME_EMAIL:
                        Intent homeEmail = new Intent(getActivity(),
                                EmailComposerActivity.class);
                        emailMenu.add(3, 0, 0, contact.homeEmail).setIntent(homeEmail);

                        CalendarEvent event2 = new CalendarEvent();
                        event2.requiredParticipants = contact.homeEmail;

                        meetingMenu.add(3, 0, 0, contact.homeEmail).setIntent(new Intent(getActivity(), MeetingComposerActivity.class).putExtra("CalendarEvent", event2));

                        continue;
                    case OFFICE_EMAIL:
                        final Intent officeEmail = new Intent(getActivity(),
                                EmailComposerActivity.class);
                        emailMenu.add(3, 0, 0, contact.officeEmail).setIntent(officeEmail);

                        CalendarEvent event = new CalendarEvent();
                        event.requiredParticipants = contact.officeEmail;
                        meetingMenu.add(3, 0, 0, contact.officeEmail).setIntent(new Intent(getActivity(), MeetingComposerActivity.class).putExtra("CalendarEvent", event));

                        continue;
                    // Email-group types without a case add no entries.
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Create a new Intent.ACTION_CALL Intent.
     *
     * @param number Number to call.
     * @return Returns new Intent.
     */
    private Intent callIntent(final String number) {
        // Builds a dial-and-call intent from a tel URI, for example "12345" becomes "tel:12345".
        return new Intent(Intent.ACTION_CALL)
                .setData(Uri.parse("tel:" + number));
    }

    /**
     * Create a new Intent.ACTION_VIEW Intent for SMS.
     *
     * @param number Number to send SMS to.
     * @return Returns new Intent.
     */
    private Intent smsIntent(final String number) {
        // Builds a view intent carrying the number as the "address" extra with the SMS/MMS
        // directory type.
        return new Intent(Intent.ACTION_VIEW)
                .putExtra("address", number)
                .setType("vnd.android-dir/mms-sms");
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Edit, call and email items carry intents, started here from the activity: the menu would
        // start them from its window's context, where starting an activity throws. A mail's
        // controller is built for the address picked, the item's title.
        if (item.getIntent() != null) {
            // Only items aimed at the email composer get a mail object; edit, call, install and
            // meeting items start their intents unchanged.
            if (new ComponentName(getActivity(), EmailComposerActivity.class).equals(item.getIntent().getComponent())) {
                Email email = new Email();
                email.recipients = item.getTitle().toString();
                new EmailController(email, 2026);
            }
            getActivity().startActivity(item.getIntent());
            return true;
        }
        // Delete is the one item without an intent, so it is matched by its id after the intent
        // check.
        if (item.getItemId() == R.id.contacts_context_delete) {
            final AdapterView.AdapterContextMenuInfo info =
                    (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The id is captured in a final local because the dialog callback runs later, after
            // this menu call has returned.
            final long addressbookId = info.id;
            new AlertDialog.Builder(this.getActivity()).setTitle(getResources().getString(R.string.qtn_delete))
                    .setMessage(getString(R.string.deleteSelected))
                    .setPositiveButton(GApp.instance.getString(R.string.qtn_G_TXT_YES), new DialogInterface.OnClickListener() {


                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletes through the router, then restarts the loader so the list
                            // reloads without the contact, then flags a status update and
                            // refreshes the desktop activity.
                            addressbookRouter.delete(addressbookId);
                            getLoaderManager().restartLoader(LOADER_ID, null, SecureContactListFragment.this);
                            G.instance.getDmeAddressbookProvider().SetStatusUpdate(true);
                            G.instance.getStatus().updateDesktopActivity();
                        }

                    }).setNegativeButton(GApp.instance.getString(R.string.qtn_G_TXT_NO), new DialogInterface.OnClickListener() {

                // No only dismisses the dialog, which AlertDialog does by itself after the click.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create().show();

            return true;
        }
        // Items not handled here, such as submenu headers, return false so other handlers may
        // process them.
        return false;
    }

    /**
     * Orders contacts by display name, ignoring case: "alice" sorts before "Bob", and names equal
     * but for case compare as 0.
     */
    public static class SecureContactsComparator implements Comparator<Addressbook> {

        @Override
        public int compare(Addressbook o1, Addressbook o2) {
            return o1.getDisplayName(false).compareToIgnoreCase(
                    o2.getDisplayName(false));
        }
    }

    @Override
    public void onRefresh() {
        // Uses the same command as the sync button and shows the same spinning, disabled state;
        // onSyncComplete undoes it.
        G.instance.getCommandHandler().invokeCommandFromUI(2035);
        mSyncButtonView.startAnimation(rotate);
        mSyncButtonView.setEnabled(false);
        // The swipe spinner is cleared at once, leaving the rotating sync button as the only
        // progress sign.
        listLayout.setRefreshing(false);
    }

    /**
     * Text watcher that applies each changed text as a filter to the fragment's list adapter and
     * re-sorts it by display name, reaching the fragment through a weak reference.
     */
    private static class SecureContactsTextWatcher implements TextWatcher {

        private static WeakReference<SecureContactListFragment> weakReference;

        private SecureContactsTextWatcher(SecureContactListFragment fragment) {
            weakReference = new WeakReference<SecureContactListFragment>(
                    fragment);
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before,
                                  int count) {
            ((ArrayAdapter<Addressbook>) weakReference.get().getListAdapter())
                    .getFilter().filter(sequence);
            ((ArrayAdapter<Addressbook>) weakReference.get().getListAdapter())
                    .sort(new SecureContactsComparator());
        }
    }

    /**
     * When the initial address book sync setting is on, the stored last sync time in milliseconds
     * is formatted, and with no stored time the default 0 is formatted; otherwise the importing
     * message is shown. Called on view creation, on resume and when a sync ends.
     */
    private void displaySyncInfo() {
        if (G.instance.getSettings().getMain().getSyncInitAddressBook().getValue()) {
            final long mls = DmePreferences.getDmePreferences().getLong("LAST_SYNC_CONTACT", 0);
            syncText.setText(GApp.instance.getString(R.string.LastUpdated) + ": " + DateTimeUtil.FORMATTER_FULL_DISPLAY.format(mls));
        } else {
            syncText.setText(GApp.instance.getString(R.string.qtn_importing));
        }
    }
}
