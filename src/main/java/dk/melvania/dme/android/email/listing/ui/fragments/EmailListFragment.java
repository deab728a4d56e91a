/*
 * Shows one folder's mail list inside a screen with a navigation drawer. The screen has a toolbar
 * with search, sync, sort and edit actions, a drawer listing the fixed folders with unread or item
 * counts plus a tree of custom folders, and All/Unread/Flagged tabs. Every folder, tab, sort or
 * search change follows the same sequence: build an EmailSearchData, reset the shared
 * EmailListController taken from G, then wrap the controller's model in a new EmailListAdapter and
 * set it on the list. The controller performs the search. Between onResume and onPause this
 * fragment listens on LocalBroadcastManager for sync, update, selection and network broadcasts,
 * and refreshes the list, drawer counts and sync text when they arrive. Opening, replying,
 * forwarding and deleting go through the controller before a viewer or composer activity is
 * started.
 */
package dk.melvania.dme.android.email.listing.ui.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.Email;
import dk.melvania.dme.android.email.EmailController;
import dk.melvania.dme.android.email.EmailSearchData;
import dk.melvania.dme.android.email.EmailSortType;
import dk.melvania.dme.android.email.MeetingRequestViewerActivity;
import dk.melvania.dme.android.email.folders.EmailFolderTreeItem;
import dk.melvania.dme.android.email.folders.EmailFolderType;
import dk.melvania.dme.android.email.folders.ui.fragments.EmailFolderSelectionDialogFragment;
import dk.melvania.dme.android.email.listing.EmailListAdapter;
import dk.melvania.dme.android.email.listing.EmailListController;
import dk.melvania.dme.android.email.ui.EmailComposerActivity;
import dk.melvania.dme.android.email.viewer.ui.EmailViewerActivity;
import dk.melvania.dme.android.ui.DmeToast;
import dk.melvania.dme.android.ui.settings.FoldersCustomSettingsActivity;
import dk.melvania.dme.email.EmailSync;
import dk.melvania.dme.settings.GeneralSettings;
import dk.melvania.dme.ui.DmeOnClickListener;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the drawer's navigation listener, a plain click listener and the swipe-refresh
 * listener on this same object. The drawer rows and the inbox arrow all pass `this` as their
 * listener, and onClick tells them apart by comparing the clicked view with the stored row fields.
 */
public class EmailListFragment extends ListFragment
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener,SwipeRefreshLayout.OnRefreshListener {
    /**
     * Request code used by every viewer and composer launch started from this class.
     */
    private static final int OPEN_REQUEST = 0;

    /**
     * Two pull-to-refresh containers: one wraps the list and the other is installed as the list's
     * empty view, so a refresh can start whichever one is on screen. Both are enabled, given
     * listeners and stopped together throughout the class.
     */
    private SwipeRefreshLayout listLayout;
    private SwipeRefreshLayout emptyLayout;
    private LocalBroadcastManager broadcastManager;
    /**
     * The adapter is rebuilt from controller.getModel() each time the controller is reset.
     * Swapping the controller's search without building a new adapter would leave the list bound
     * to the previous model.
     */
    private EmailListAdapter adapter;
    private EmailListController controller;
    /**
     * Describes what the list currently shows: the folder id and the server-search flags. onStart,
     * onPause, the context menu, onReply and finalizeOnOpen all branch on it, so it must be
     * replaced together with the controller's search data.
     */
    private EmailSearchData searchData;

    /**
     * True when the hosting activity also contains the email viewer fragment. It is recomputed in
     * each onResume, and while it is true the list keeps a valid current selection and the footer
     * stays visible.
     */
    private boolean combinedView = false;
    private boolean multi_mode = false;

    /**
     * Holds the three specs built in initTabs so the tabs can be added again after a non-inbox
     * folder has cleared them. tabhidden records that they are currently removed, which prevents
     * adding them twice.
     */
    private List<TabHost.TabSpec> tabSpecs = new ArrayList<TabHost.TabSpec>();
    private boolean tabhidden = false;
    private boolean mTwoPane=false;

    /**
     * Toggled by the inbox arrow. UpdateNavigationCount passes it to updateInboxSubFolders, so the
     * inbox's child rows survive each count refresh in their current state.
     */
    private boolean isExpandedInbox = false;

    private EditText    txtSearch;
    private SearchView mSearchView;
    private ImageView mSyncButtonView;
    /**
     * Rotation applied to the sync icon while a sync runs. It is loaded in initNavigations and set
     * to repeat indefinitely.
     */
    Animation rotate;
    private Bundle savedInstanceState;
    Toolbar toolbar;
    TextView draft_count_tv,unread_count_tv,inbox_count_tv,sent_count_tv,outbox_count_tv,trash_count_tv,subject;
    RelativeLayout layout_unread,layout_inbox,layout_draft,layout_outbox,layout_sent,layout_trash;
    LinearLayout layout_left_drawer,linear_include_folder,linear_inbox_subfolder;
    FrameLayout layout_footer;
    private TabHost tabHost;
    private TextView userName;
    private TextView userMailAddress;
    DrawerLayout drawer;
    RadioGroup mRadioGsortmail;
    RadioButton mRadioDayAsc;
    RadioButton mRadioDayDes;
    RadioButton mRadioSubjectAsc;
    RadioButton mRadioSubjectDes;
    RadioButton mRadioSenderAsc;
    RadioButton mRadioSenderDes;
    RadioButton mRadioPriority;
    RadioButton mRadioFlag;
    ActionBarDrawerToggle toggle;
    private Menu menuitem;

    ImageView arrow;
    /**
     * Folder names, not ids, that the user has expanded in the drawer. Each rebuild of either
     * folder section checks a row's name against this list, so matching is purely by name.
     */
    private List<String> subfolderExpandedList;


    private ImageView setting_gui;
    private TextView syncText;

    private TextView emptyListMessage;

    private ListView list;
    private ScrollView emptyList;

    private ImageView delete;
    private ImageView move;
    private ImageView unread;
    private ImageView flag;
    private EmailListFooterFragment footer;
    private EmailListHeaderFragment header;
    private View view;
    /**
     * Hidden by the broadcast receivers and dismissed in unRegisterReceivers, in each case only
     * after a null check.
     */
    private ProgressDialog progressDialog = null;


    /**
     * Runs once per retained instance. Because setRetainInstance keeps the fields across
     * configuration changes, the controller reset here is not repeated on rotation while
     * onCreateView is. The arguments must carry a "search_data" parcelable, which becomes the
     * initial folder or search.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        Log.i(EmailListFragment.class.getSimpleName(), "onCreate");
        searchData = getArguments().getParcelable("search_data");
        controller = G.instance.getEmailListController();
        // Resets the shared controller before giving it the new search: clear the old model, set
        // the search, return to single selection and select nothing (-1). The same four calls come
        // before each adapter rebuild elsewhere in this class.
        controller.clearModel();
        controller.setSearchData(searchData);
        controller.setSelectionMode("email_list_single_select");
        controller.setSelectedMailIndex(-1);

        // The adapter reads the controller's model directly, so rows appear once the controller's
        // search fills that model.
        adapter = new EmailListAdapter(controller.getModel(), getActivity());

        // Uses the application context so the manager is not tied to one activity. The receivers
        // are registered on it in onResume and removed in onPause.
        broadcastManager = LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext());

        subfolderExpandedList = new ArrayList<String>();
    }

    /**
     * Inflates the layout and wires every view each time the view is created. With the retained
     * instance this runs again after rotation, while onCreate does not.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        Log.i(EmailListFragment.class.getSimpleName(), "onCreateView");

        view = inflater.inflate(R.layout.message_list_fragment, parent, false);
        this.savedInstanceState=savedInstanceState;
        setViews(view);

        return view;
    }

    /**
     * Finds and wires the list, both refresh layouts and the footer buttons, then the toolbar and
     * drawer, then the tabs. initNavigations must run before initTabs: selecting the Unread tab
     * for folder "5" fires the tab listener, which writes to subject, and subject is looked up in
     * initNavigations.
     */
    private void setViews(View view){

        list = (ListView) view.findViewById(android.R.id.list);

        listLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        emptyLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_empty_layout);

        emptyListMessage = (TextView)view.findViewById(R.id.emptyListMessage);
        syncText = (TextView) view.findViewById(R.id.sync_text);
        displaySyncInfo();

        setListAdapter(adapter);

        //SwipeRefreshLayout Set
        if (!GeneralSettings.isVersionAtLeast(DmePreferences.getDmePreferences().getString("SERVER_VERSION",""), 5, 0)){
            listLayout.setEnabled(false);
            emptyLayout.setEnabled(false);
        }else {
            listLayout.setOnRefreshListener(this);
            emptyLayout.setOnRefreshListener(this);
        }

        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(list);

        // The empty-state refresh layout replaces the list whenever the adapter has no rows. That
        // is why it needs its own refresh listener above.
        list.setEmptyView(emptyLayout);

        // Lets D-pad center or Enter open a row with command 2029, the same command a tap uses.
        // Any other key, or an invalid position, returns false so the list's default key handling
        // still runs.
        list.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    int selectedIndex = list.getPositionForView(view);
                    // Only a non-negative position other than INVALID_POSITION opens an email.
                    if(selectedIndex != AdapterView.INVALID_POSITION && selectedIndex >= 0) {
                        onOpen(selectedIndex, 2029);

                        return true;
                    }
                }

                return false;
            }
        });

        // Footer bar holding the bulk actions. onResume and onSelectionModeChange decide its
        // visibility from combinedView and the selection mode.
        layout_footer = (FrameLayout) view.findViewById(R.id.footer);

        // The four footer buttons act on the controller's selected-email set rather than on one
        // row position, so they cover both single and multi selection.
        delete = (ImageView) view.findViewById(R.id.footer_button_delete);
        move = (ImageView) view.findViewById(R.id.footer_button_move_to_folder);
        unread = (ImageView) view.findViewById(R.id.footer_button_unread);
        flag = (ImageView) view.findViewById(R.id.footer_button_flag);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDelete();
            }
        });

        move.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMoveToFolder();
            }
        });

        unread.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The controller flips the read state of the whole selection. The list redraws
                // when the controller's broadcasts reach the receivers.
                controller.switchReadMarkForSelectedEmails();
            }
        });

        flag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.switchFollowUpStateForSelectedEmails();
            }
        });

        initNavigations(view);
        initTabs(view);

    }

    private void setViewsDebug(View view){
        list = (ListView) view.findViewById(android.R.id.list);

        listLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        emptyLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_empty_layout);

        emptyListMessage = (TextView)view.findViewById(R.id.emptyListMessage);
        syncText = (TextView) view.findViewById(R.id.sync_text);
        displaySyncInfo();

        setListAdapter(adapter);

        // pull-to-refresh is always disabled here
        listLayout.setEnabled(false);
        emptyLayout.setEnabled(false);

        registerForContextMenu(list);

        list.setEmptyView(emptyLayout);

        list.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    int selectedIndex = list.getPositionForView(view);
                    if(selectedIndex != AdapterView.INVALID_POSITION && selectedIndex >= 0) {
                        onOpen(selectedIndex, 2029);

                        return true;
                    }
                }

                return false;
            }
        });

        layout_footer = (FrameLayout) view.findViewById(R.id.footer);

        delete = (ImageView) view.findViewById(R.id.footer_button_delete);
        move = (ImageView) view.findViewById(R.id.footer_button_move_to_folder);
        unread = (ImageView) view.findViewById(R.id.footer_button_unread);
        flag = (ImageView) view.findViewById(R.id.footer_button_flag);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDelete();
            }
        });

        move.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMoveToFolder();
            }
        });

        unread.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.switchReadMarkForSelectedEmails();
            }
        });

        flag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.switchFollowUpStateForSelectedEmails();
            }
        });

        initNavigations(view);
        initTabs(view);

    }

    /**
     * Builds the toolbar and drawer. It sets the title to the inbox name with its count, inflates
     * the toolbar menu, wires the search, sync, sort and edit actions, fills the folder badges,
     * sets up the drawer toggle, attaches each fixed folder row to onClick and builds the
     * custom-folder list.
     */
    private void initNavigations(View view){
        subject = (TextView)view.findViewById(R.id.txt_subject);
        String display_subject = getString(R.string.qtn_G_FOLDER_INBOX);
        // The count suffix is added only when the count is positive: a count of 3 gives "Name(3)",
        // and 0 gives the bare name. The same pattern produces every title in this class, and
        // setItemWithNumber relies on a title starting with the bare name.
        int count_num = G.instance.getEmailProvider().getCount("1",true);
        if (count_num > 0)display_subject = display_subject + "(" + Integer.toString(count_num) + ")";
        subject.setText(display_subject);

        toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.toolbar_maillist_menu);
        // Kept so the edit and cancel-edit items can be toggled later by this listener,
        // onBackPressed and chgEditmenu.
        menuitem = toolbar.getMenu();

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                // Edit and cancel-edit swap visibility with each other and switch the controller
                // between multi and single selection. onBackPressed and chgEditmenu restore the
                // same non-edit state.
                if (id == R.id.action_sort) {
                    onSelectSortType(view);
                } else if (id == R.id.action_edit) {
                    menuitem.findItem(R.id.action_edit_cancel).setVisible(true);
                    menuitem.findItem(R.id.action_edit).setVisible(false);
                    controller.setSelectionMode("email_list_multi_select");
                } else if ( id==R.id.action_edit_cancel){
                    menuitem.findItem(R.id.action_edit_cancel).setVisible(false);
                    menuitem.findItem(R.id.action_edit).setVisible(true);
                    controller.setSelectionMode("email_list_single_select");
                }
                // Reports every menu item as handled, including ones without a branch here such as
                // search and sync, whose action views handle their own input.
                return true;
            }
        });

        mSearchView = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.toolbar_menu_search));
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setSubmitButtonEnabled(false);
        // Search filters only the rows already loaded. Each text change runs the adapter's filter
        // and then update(). Submit returns false so the SearchView keeps its default submit
        // behaviour; the submit button itself is disabled above.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                adapter.getFilter().filter(query);
                update();
                return false;
            }
        });

        // The sync item uses an ImageView action view shown at half scale, so the rotate animation
        // can spin the icon itself while a sync runs.
        mSyncButtonView = (ImageView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_sync));
        mSyncButtonView.setImageResource(R.drawable.ic_refresh_syncmechanism);
        mSyncButtonView.setScaleX(0.5f);
        mSyncButtonView.setScaleY(0.5f);

        rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_refresh);
        // The animation repeats until it is cleared in onSyncComplete, onNetworkException or
        // onPause.
        rotate.setRepeatCount(Animation.INFINITE);

        mSyncButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Servers below 5.0 get command 2033. Newer servers get 2077, the same command
                // that pull-to-refresh sends in onRefresh.
                if (!GeneralSettings.isVersionAtLeast(DmePreferences.getDmePreferences().getString("SERVER_VERSION",""), 5, 0)){
                    G.instance.getCommandHandler().invokeCommandFromUI(2033);
                }else {
                    G.instance.getCommandHandler().invokeCommandFromUI(2077);
                }

            }
        });

        // Unread and inbox counts call getCount with true, while outbox, drafts, sent and trash
        // pass false. The same flags are repeated in UpdateNavigationCount and onClick and must be
        // kept in step. A zero count makes the badge INVISIBLE, so the row keeps its space.
        unread_count_tv = (TextView)view.findViewById(R.id.slide_unread_number);
        int unread_count = G.instance.getEmailProvider().getCount("5",true);
        if (unread_count>0){
            unread_count_tv.setVisibility(View.VISIBLE);
            unread_count_tv.setText(Integer.toString(unread_count));
        }else {
            unread_count_tv.setVisibility(View.INVISIBLE);
        }

        inbox_count_tv = (TextView)view.findViewById(R.id.slide_inbox_number);
        int inbox_count = G.instance.getEmailProvider().getCount("1",true);
        if (inbox_count>0){
            inbox_count_tv.setVisibility(View.VISIBLE);
            inbox_count_tv.setText(Integer.toString(inbox_count));
        }else {
            inbox_count_tv.setVisibility(View.INVISIBLE);
        }

        arrow = (ImageView)view.findViewById(R.id.email_folder_list_arrow);
        // Looks for the top-level tree item with id "1", the id the inbox row loads. If none
        // matches, a new empty EmailFolderTreeItem stands in, and its isExpandable result decides
        // whether the arrow shows.
        List<EmailFolderTreeItem> folderTreeItemList = G.instance.getEmailFolderProvider().loadTree();
        EmailFolderTreeItem tree_inbox = new EmailFolderTreeItem();
        for (int i=0;i<folderTreeItemList.size();i++){
            if (folderTreeItemList.get(i).item.getDmeId().equals("1")){
                tree_inbox = folderTreeItemList.get(i);
                break;
            }
        }

        if (tree_inbox.isExpandable()){
            arrow.setVisibility(View.VISIBLE);
            arrow.setBackgroundResource(R.drawable.folders_arrow);
        }else {
            arrow.setVisibility(View.INVISIBLE);
        }

        outbox_count_tv = (TextView)view.findViewById(R.id.slide_outbox_number);
        int outbox_count = G.instance.getEmailProvider().getCount("4",false);
        if (outbox_count>0){
            outbox_count_tv.setVisibility(View.VISIBLE);
            outbox_count_tv.setText(Integer.toString(outbox_count));
        }else {
            outbox_count_tv.setVisibility(View.INVISIBLE);
        }

        draft_count_tv = (TextView)view.findViewById(R.id.slide_drafts_number);
        int draft_count = G.instance.getEmailProvider().getCount("3",false);
        if (draft_count>0){
            draft_count_tv.setVisibility(View.VISIBLE);
            draft_count_tv.setText(Integer.toString(draft_count));
        }else {
            draft_count_tv.setVisibility(View.INVISIBLE);
        }

        sent_count_tv = (TextView)view.findViewById(R.id.slide_sent_number);
        int sent_count = G.instance.getEmailProvider().getCount("2",false);
        if (sent_count>0){
            sent_count_tv.setVisibility(View.VISIBLE);
            sent_count_tv.setText(Integer.toString(sent_count));
        }else {
            sent_count_tv.setVisibility(View.INVISIBLE);
        }

        trash_count_tv = (TextView)view.findViewById(R.id.slide_trash_number);
        // The trash badge is filled only on servers 5.2 or newer. Older servers remove it with
        // GONE, and the trash row itself is made INVISIBLE further down.
        if (GeneralSettings.isVersionAtLeast(DmePreferences.getDmePreferences().getString("SERVER_VERSION",""), 5, 2)){
            int trash_count = G.instance.getEmailProvider().getCount("7",false);
            if (trash_count>0){
                trash_count_tv.setVisibility(View.VISIBLE);
                trash_count_tv.setText(Integer.toString(trash_count));
            }else {
                trash_count_tv.setVisibility(View.INVISIBLE);
            }
        }else {
            trash_count_tv.setVisibility(View.GONE);
        }

        drawer = (DrawerLayout) view.findViewById(R.id.drawer_layout2);
        // The drawer toggle disables the message list layout while the drawer is open and enables
        // it again when the drawer closes. onDrawerStateChanged is overridden with an empty body,
        // so the toggle's own handling of state changes is not run.
        toggle = new ActionBarDrawerToggle(getActivity(), drawer, toolbar, R.string.qtn_open, R.string.qtn_cancel) {
            @Override
            public void onDrawerClosed(View view) {
                // EmailListFragment.this.view refers to the fragment's root view, because the
                // parameter named view shadows the field here.
                LinearLayout msg_layout = (LinearLayout)EmailListFragment.this.view.findViewById(R.id.message_list_fragment);
                msg_layout.setEnabled(true);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                LinearLayout msg_layout = (LinearLayout)EmailListFragment.this.view.findViewById(R.id.message_list_fragment);
                msg_layout.setEnabled(false);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        };
        drawer.setDrawerListener(toggle);
        // Draws the toggle icon to match the drawer's current open state after the listener is
        // attached.
        toggle.syncState();

        layout_unread = (RelativeLayout)view.findViewById(R.id.relativeUnread);
        layout_unread.setOnClickListener(this);

        layout_inbox = (RelativeLayout)view.findViewById(R.id.relativeInbox);
        layout_inbox.setOnClickListener(this);
        // The inbox arrow shares onClick with the rows. onClick checks for the arrow first and
        // returns before closing the drawer, so expanding the inbox keeps the drawer open.
        arrow.setOnClickListener(this);

        layout_outbox = (RelativeLayout)view.findViewById(R.id.relativeOutbox);
        layout_outbox.setOnClickListener(this);

        layout_draft = (RelativeLayout)view.findViewById(R.id.relativeDrafts);
        layout_draft.setOnClickListener(this);

        layout_sent = (RelativeLayout)view.findViewById(R.id.relativeSent);
        layout_sent.setOnClickListener(this);

        layout_trash = (RelativeLayout)view.findViewById(R.id.relativeTrash);
        layout_trash.setOnClickListener(this);

        // On servers below 5.2 the trash row keeps its place but cannot be seen.
        if (!GeneralSettings.isVersionAtLeast(DmePreferences.getDmePreferences().getString("SERVER_VERSION",""), 5, 2)){
            layout_trash.setVisibility(View.INVISIBLE);
        }

        linear_include_folder = (LinearLayout)view.findViewById(R.id.linear_include_folder);
        linear_inbox_subfolder = (LinearLayout)view.findViewById(R.id.linear_inbox_subfolder);
        // Builds the custom-folder section once here. UpdateNavigationCount rebuilds it again on
        // each resume and each list update.
        updateSideMenuFolders();

        userName = (TextView)view.findViewById(R.id.userFullName);
        userName.setText(G.instance.getUser().getName());

        userMailAddress = (TextView)view.findViewById(R.id.userMailAddress);
        userMailAddress.setText(G.instance.getSettings().getGeneral().getCollaborationUserEmail().getValue());

        layout_left_drawer = (LinearLayout)view.findViewById(R.id.left_drawer);
        // A click on the drawer's background reaches onClick. That branch is empty, so only the
        // steps shared by all clicks run: re-enabling delete and closing the drawer.
        layout_left_drawer.setOnClickListener(this);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The floating button sends command 2004 through the command handler.
                G.instance.getCommandHandler().invokeCommandFromUI(2004);
            }
        });
    }

    /**
     * Rebuilds the rows under the inbox. The section is cleared first, so a call with false just
     * collapses it. With true, the inbox tree item is looked up again, one row is inflated per
     * direct child, and children already named in subfolderExpandedList also get their descendants
     * appended by expandedSubfolder.
     */
    private void updateInboxSubFolders(boolean expand){
        linear_inbox_subfolder.removeAllViews();
        if (!expand)return;

        List<EmailFolderTreeItem> folderTreeItemList = G.instance.getEmailFolderProvider().loadTree();
        EmailFolderTreeItem tree_inbox = new EmailFolderTreeItem();
        for (int i=0;i<folderTreeItemList.size();i++){
            if (folderTreeItemList.get(i).item.getDmeId().equals("1")){
                tree_inbox = folderTreeItemList.get(i);
                break;
            }
        }

        for (int i=0;i<tree_inbox.items.size();i++){
            Log.i("updateInboxSubFolders",tree_inbox.items.get(i).item.name);
            final String parent_id = tree_inbox.items.get(i).item.getDmeId();

            // getContext() needs the fragment to be attached. This method runs from onResume, the
            // receivers and the arrow clicks, all while the fragment is attached.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so addView gives the row the container's default layout
            // params.
            final LinearLayout folder_layout = (LinearLayout)inflater.inflate(R.layout.nav_menu_folders,null);
            folder_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The folder is found by the row's displayed name, not its id.
                    // onClickCustomFolder searches the tree for the first item with that name.
                    TextView folder_name = (TextView)view.findViewById(R.id.slide_folder);
                    onClickCustomFolder(folder_name.getText().toString());
                }
            });
            // The padding view is shown so inbox children look indented under the inbox row.
            folder_layout.findViewById(R.id.subFolderpadding).setVisibility(View.VISIBLE);

            final TextView folder_name = (TextView)folder_layout.findViewById(R.id.slide_folder);
            folder_name.setText(tree_inbox.items.get(i).item.name);
            final String parent_foldername = tree_inbox.items.get(i).item.name;

            ImageView imageInfomation = (ImageView)folder_layout.findViewById(R.id.imageInfomation);
            imageInfomation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickCustomFolderInfo(folder_name.getText().toString());
                }
            });

            linear_inbox_subfolder.addView(folder_layout);

            final ImageView arrow_exp = (ImageView)folder_layout.findViewById(R.id.email_folder_list_arrow);
            if (tree_inbox.items.get(i).isExpandable()){
                arrow_exp.setVisibility(View.VISIBLE);
                arrow_exp.setBackgroundResource(R.drawable.folders_arrow);

                // The row has already been added, so descendants appended by expandedSubfolder
                // appear directly below it and before the next sibling.
                for (int j=0;j< subfolderExpandedList.size();j++){
                    if (subfolderExpandedList.get(j).equals(tree_inbox.items.get(i).item.name)){
                        arrow_exp.setBackgroundResource(R.drawable.folders_arrow_down);
                        expandedSubfolder(tree_inbox.items.get(i),linear_inbox_subfolder);
                        break;
                    }
                }

                // Toggles this folder's name in subfolderExpandedList and rebuilds the whole inbox
                // section. remove(Object) drops the first equal name, and the add path runs only
                // when the name is absent, so each name appears at most once.
                arrow_exp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean flag = true;
                        for (int j=0;j<subfolderExpandedList.size();j++){
                            if (subfolderExpandedList.get(j).equals(parent_foldername)){
                                flag = false;
                                break;
                            }
                        }
                        if (flag == true){
                            subfolderExpandedList.add(parent_foldername);
                        }else {
                            subfolderExpandedList.remove(parent_foldername);
                        }

                        updateInboxSubFolders(true);
                    }
                });
            }else {
                arrow_exp.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Rebuilds the custom-folder section of the drawer from the top level of the folder tree. Only
     * top-level items whose id is longer than three characters are listed: id "1" is skipped, and
     * an id of four or more characters is shown. Expanded entries pull in their descendants
     * through expandedSubfolder.
     */
    private void updateSideMenuFolders(){
        linear_include_folder.removeAllViews();
        List<EmailFolderTreeItem> folderTreeItemList = G.instance.getEmailFolderProvider().loadTree();
        List<EmailFolderTreeItem> folderTreeItemSubList = new ArrayList<EmailFolderTreeItem>();
        for (int i=0;i<folderTreeItemList.size();i++){
            final String parent_id = folderTreeItemList.get(i).item.getDmeId();
            if (parent_id.length()>3){
                folderTreeItemSubList.add(folderTreeItemList.get(i));
            }
        }

        for (int i=0;i<folderTreeItemSubList.size();i++){
            final String parent_id = folderTreeItemSubList.get(i).item.getDmeId();
            // Inflates through the application context, so this rebuild does not depend on the
            // fragment being attached to an activity.
            LayoutInflater inflater = (LayoutInflater) GApp.instance.getApplicationContext().getSystemService(GApp.instance.getApplicationContext().LAYOUT_INFLATER_SERVICE);
            final LinearLayout folder_layout = (LinearLayout)inflater.inflate(R.layout.nav_menu_folders,null);

            folder_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TextView folder_name = (TextView)view.findViewById(R.id.slide_folder);
                    onClickCustomFolder(folder_name.getText().toString());
                }
            });

            final TextView folder_name = (TextView)folder_layout.findViewById(R.id.slide_folder);
            folder_name.setText(folderTreeItemSubList.get(i).item.name);
            final String parent_foldername = folderTreeItemSubList.get(i).item.name;

            ImageView imageInfomation = (ImageView) folder_layout.findViewById(R.id.imageInfomation);
            imageInfomation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickCustomFolderInfo(folder_name.getText().toString());
                }
            });

            final ImageView arrow_exp = (ImageView)folder_layout.findViewById(R.id.email_folder_list_arrow);

            // The row is added before the expansion check so any expanded descendants follow it in
            // the same container.
            linear_include_folder.addView(folder_layout);
            if (folderTreeItemSubList.get(i).isExpandable()){
                arrow_exp.setVisibility(View.VISIBLE);
                arrow_exp.setBackgroundResource(R.drawable.folders_arrow);

                for (int j=0;j< subfolderExpandedList.size();j++){
                    if (subfolderExpandedList.get(j).equals(folderTreeItemSubList.get(i).item.name)){
                        arrow_exp.setBackgroundResource(R.drawable.folders_arrow_down);
                        expandedSubfolder(folderTreeItemSubList.get(i),linear_include_folder);
                        break;
                    }
                }

                // Same toggle as in the inbox section, but it rebuilds the custom-folder section.
                arrow_exp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean flag = true;
                        for (int j=0;j<subfolderExpandedList.size();j++){
                            if (subfolderExpandedList.get(j).equals(parent_foldername)){
                                flag = false;
                                break;
                            }
                        }
                        if (flag == true){
                            subfolderExpandedList.add(parent_foldername);
                        }else {
                            subfolderExpandedList.remove(parent_foldername);
                        }

                        updateSideMenuFolders();
                    }
                });
            }else {
                arrow_exp.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Appends one row for each child of tree into the given container. It recurses into children
     * whose names are in subfolderExpandedList, so an expanded chain becomes a flat run of rows in
     * depth-first order. For example, if A is expanded with children B and C, and B is expanded
     * with child D, the rows are A, B, D, C.
     */
    private void expandedSubfolder(EmailFolderTreeItem tree,final LinearLayout folder_layout_main){
        List<EmailFolderTreeItem> sub_tree = tree.items;
        for (int i=0;i<sub_tree.size();i++) {
            final String parent_id = sub_tree.get(i).item.getDmeId();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
            final LinearLayout folder_layout = (LinearLayout) inflater.inflate(R.layout.nav_menu_folders, null);
            folder_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TextView folder_name = (TextView)view.findViewById(R.id.slide_folder);
                    onClickCustomFolder(folder_name.getText().toString());
                }
            });

            final TextView folder_name = (TextView) folder_layout.findViewById(R.id.slide_folder);
            folder_name.setText(sub_tree.get(i).item.name);
            final String parent_foldername = sub_tree.get(i).item.name;

            ImageView imageInfomation = (ImageView)folder_layout.findViewById(R.id.imageInfomation);
            imageInfomation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickCustomFolderInfo(folder_name.getText().toString());
                }
            });

            final ImageView arrow_exp = (ImageView)folder_layout.findViewById(R.id.email_folder_list_arrow);
            // The arrow and padding start hidden. The arrow is shown again below only for
            // expandable children.
            arrow_exp.setVisibility(View.INVISIBLE);
            folder_layout.findViewById(R.id.subFolderpadding).setVisibility(View.INVISIBLE);

            folder_layout_main.addView(folder_layout);
            if (sub_tree.get(i).isExpandable()) {
                arrow_exp.setVisibility(View.VISIBLE);
                arrow_exp.setBackgroundResource(R.drawable.folders_arrow);

                for (int j=0;j< subfolderExpandedList.size();j++){
                    if (subfolderExpandedList.get(j).equals(sub_tree.get(i).item.name)){
                        arrow_exp.setBackgroundResource(R.drawable.folders_arrow_down);
                        expandedSubfolder(sub_tree.get(i),folder_layout_main);
                        break;
                    }
                }

                arrow_exp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean flag = true;
                        for (int j=0;j<subfolderExpandedList.size();j++){
                            if (subfolderExpandedList.get(j).equals(parent_foldername)){
                                flag = false;
                                break;
                            }
                        }
                        if (flag == true){
                            subfolderExpandedList.add(parent_foldername);
                        }else {
                            subfolderExpandedList.remove(parent_foldername);
                        }

                        // Rebuilds the section this container belongs to. Comparing identity with
                        // linear_include_folder tells the custom-folder section from the inbox
                        // section.
                        if (folder_layout_main == linear_include_folder){
                            updateSideMenuFolders();
                        }else {
                            updateInboxSubFolders(true);
                        }
                    }
                });
            } else {
                arrow_exp.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Searches the tree depth-first for the first folder whose name equals the clicked row's text,
     * then switches the list to it. It sets searchData, titles the list with the name and count,
     * resets the controller, rebuilds the adapter and removes the tabs. The drawer closes whether
     * or not a match was found.
     */
    private void onClickCustomFolder(String selectedFolder){
        List<EmailFolderTreeItem> tree_node = G.instance.getEmailFolderProvider().loadTree();

        for (int n=0;n<tree_node.size();n++){
            if (selectedFolder.equals(tree_node.get(n).item.name)){
                String folder_id = tree_node.get(n).item.getDmeId();
                // Only folderId is set on the new search data; its other fields keep the defaults
                // of the no-argument constructor.
                final EmailSearchData search_data = new EmailSearchData();
                search_data.folderId = folder_id;
                searchData = search_data;

                String display_subject = selectedFolder;
                int count_num = G.instance.getEmailProvider().getCount(folder_id,true);
                if (count_num > 0)display_subject = display_subject + "(" + Integer.toString(count_num) + ")";
                subject.setText(display_subject);

                controller = G.instance.getEmailListController();
                controller.clearModel();
                controller.setSearchData(search_data);
                controller.setSelectionMode("email_list_single_select");
                controller.setSelectedMailIndex(-1);

                adapter = new EmailListAdapter(controller.getModel(), getActivity());

                setListAdapter(adapter);
                tabHost.clearAllTabs();
                // Marks the tabs as removed so that choosing the inbox later adds them back.
                tabhidden = true;
                break;
            }else {
                // The first folder found with that name is opened, and the search ends there.
                if (tree_node.get(n).isExpandable() && onClickExpandableFolder(selectedFolder,tree_node.get(n).items)){
                    break;
                }
            }
        }
        drawer.closeDrawers();
    }

    /**
     * Recursive step of onClickCustomFolder. It returns true as soon as a match has been applied
     * so that every level above stops. It returns false when no folder in this list or below it
     * has that name.
     */
    private boolean onClickExpandableFolder(String selectedFolder,List<EmailFolderTreeItem> tree_node_expand){

        for (int n=0;n<tree_node_expand.size();n++){
            if (selectedFolder.equals(tree_node_expand.get(n).item.name)){
                String folder_id = tree_node_expand.get(n).item.getDmeId();
                final EmailSearchData search_data = new EmailSearchData();
                search_data.folderId = folder_id;
                searchData = search_data;

                String display_subject = selectedFolder;
                int count_num = G.instance.getEmailProvider().getCount(folder_id,true);
                if (count_num > 0)display_subject = display_subject + "(" + Integer.toString(count_num) + ")";
                subject.setText(display_subject);

                controller = G.instance.getEmailListController();
                controller.clearModel();
                controller.setSearchData(search_data);
                controller.setSelectionMode("email_list_single_select");
                controller.setSelectedMailIndex(-1);

                adapter = new EmailListAdapter(controller.getModel(), getActivity());

                setListAdapter(adapter);
                tabHost.clearAllTabs();
                tabhidden = true;
                return true;
            }else {
                if (tree_node_expand.get(n).isExpandable() && onClickExpandableFolder(selectedFolder,tree_node_expand.get(n).items)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the folder by name and passes its tree item to FoldersCustomSettingsActivity through
     * that class's static instance field, set before startActivity. A match inside a nested list
     * does not stop the top-level loop here, because onClickExpandableFolderInfo returns nothing.
     */
    private void onClickCustomFolderInfo(String selectedFolder){
        List<EmailFolderTreeItem> tree_node = G.instance.getEmailFolderProvider().loadTree();

        for (int n=0;n<tree_node.size();n++){
            if (selectedFolder.equals(tree_node.get(n).item.name)){
                FoldersCustomSettingsActivity.instance = tree_node.get(n);

                startActivity(new Intent(getActivity(), FoldersCustomSettingsActivity.class));
                break;
            }else {
                if (tree_node.get(n).isExpandable()){
                    onClickExpandableFolderInfo(selectedFolder,tree_node.get(n).items);
                }
            }
        }
    }

    /**
     * Recursive search for the info action. Its break only ends the loop at the current level.
     */
    private void onClickExpandableFolderInfo(String selectedFolder,List<EmailFolderTreeItem> tree_node){
        for (int n=0;n<tree_node.size();n++){
            if (selectedFolder.equals(tree_node.get(n).item.name)){
                FoldersCustomSettingsActivity.instance = tree_node.get(n);

                startActivity(new Intent(getActivity(), FoldersCustomSettingsActivity.class));
                break;
            }else {
                if (tree_node.get(n).isExpandable()){
                    onClickExpandableFolderInfo(selectedFolder,tree_node.get(n).items);
                }
            }
        }
    }

    /**
     * Returns false when this fragment handled the press, first by closing an open drawer and
     * otherwise by leaving multi-select mode. Only one of these happens per press. true tells the
     * caller nothing was handled here.
     */
    public boolean onBackPressed(){
        if(drawer.isDrawerOpen(GravityCompat.START)){
            drawer.closeDrawers();

            return false;
        }

        if (controller.getSelectionMode().equals("email_list_multi_select")){
            menuitem.findItem(R.id.action_edit_cancel).setVisible(false);
            menuitem.findItem(R.id.action_edit).setVisible(true);
            controller.setSelectionMode("email_list_single_select");

            return false;
        }

        return true;
    }

    /**
     * Shows a radio-button dialog preselected from the global EmailSortType. Choosing any option
     * builds a new sort type, stores it in G, reloads the current search with a new adapter and
     * closes the dialog.
     */
    private void onSelectSortType(View v) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
        alt_bld.setTitle(R.string.qtn_G_TXT_SORT_MAILBOX);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.sort_email, (ViewGroup) v.findViewById(R.id.sortemaillayout_root));
        alt_bld.setView(view);

        mRadioGsortmail = (RadioGroup)view.findViewById(R.id.SortEmailRadioGroup);
        mRadioDayAsc = (RadioButton)view.findViewById(R.id.radio_DayAsc);
        mRadioDayDes = (RadioButton)view.findViewById(R.id.radio_DayDes);
        mRadioSubjectAsc = (RadioButton)view.findViewById(R.id.radio_SubjectAsc);
        mRadioSubjectDes = (RadioButton)view.findViewById(R.id.radio_SubjectDes);
        mRadioSenderAsc = (RadioButton)view.findViewById(R.id.radio_SenderAsc);
        mRadioSenderDes = (RadioButton)view.findViewById(R.id.radio_SenderDes);
        mRadioPriority = (RadioButton) view.findViewById(R.id.radio_Priority);
        mRadioFlag = (RadioButton) view.findViewById(R.id.radio_Flag);

        // Each directional label is the field name followed by the direction in parentheses, for
        // example "Name(ascending)" built from two string resources.
        mRadioDayAsc.setText(getString(R.string.Date) +"(" +getString(R.string.qtn_mail_ascending)+")");
        mRadioDayDes.setText(getString(R.string.Date) +"(" +getString(R.string.qtn_mail_descending)+")");
        mRadioSubjectAsc.setText(getString(R.string.qtn_G_TXT_SUBJECT) +"(" +getString(R.string.qtn_mail_ascending)+")");
        mRadioSubjectDes.setText(getString(R.string.qtn_G_TXT_SUBJECT) +"(" +getString(R.string.qtn_mail_descending)+")");
        mRadioSenderAsc.setText(getString(R.string.qtn_mail_sender) +"(" +getString(R.string.qtn_mail_ascending)+")");
        mRadioSenderDes.setText(getString(R.string.qtn_mail_sender) +"(" +getString(R.string.qtn_mail_descending)+")");
        mRadioPriority.setText(getString(R.string.Priority));
        mRadioFlag.setText(getString(R.string.Flagged));

        EmailSortType sortType = G.instance.getEmailSortType();
        // Checked in a fixed order, so date wins if several fields are set. A sort type with none
        // of them set shows date-descending as checked.
        if (sortType.date && sortType.sortOrderAscending) {
            mRadioDayAsc.setChecked(true);
        } else if (sortType.date) {
            mRadioDayDes.setChecked(true);
        } else if (sortType.subject && sortType.sortOrderAscending) {
            mRadioSubjectAsc.setChecked(true);
        } else if (sortType.subject) {
            mRadioSubjectDes.setChecked(true);
        } else if (sortType.sender && sortType.sortOrderAscending) {
            mRadioSenderAsc.setChecked(true);
        } else if (sortType.sender) {
            mRadioSenderDes.setChecked(true);
        } else if (sortType.importance) {
            mRadioPriority.setChecked(true);
        } else if(sortType.flagged) {
            mRadioFlag.setChecked(true);
        } else {
            mRadioDayDes.setChecked(true);
        }

        // The dialog is created before the listener so the listener can cancel it after applying
        // the choice.
        final AlertDialog dialog = alt_bld.create();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from a new EmailSortType, so only the fields set in the matching case
                // change. Descending options leave sortOrderAscending untouched.
                EmailSortType newSortType = new EmailSortType();
                switch ( v.getId() ) {
                    case R.id.radio_DayAsc:
                        newSortType.date = true;
                        newSortType.sortOrderAscending = true;
                        break;
                    case R.id.radio_DayDes:
                        newSortType.date = true;
                        break;
                    case R.id.radio_SubjectAsc:
                        newSortType.subject = true;
                        newSortType.sortOrderAscending = true;
                        break;
                    case R.id.radio_SubjectDes:
                        newSortType.subject = true;
                        break;
                    case R.id.radio_SenderAsc:
                        newSortType.sender =true;
                        newSortType.sortOrderAscending = true;
                        break;
                    case R.id.radio_SenderDes:
                        newSortType.sender = true;
                        break;
                    case R.id.radio_Priority:
                        newSortType.importance = true;
                        break;
                    case R.id.radio_Flag:
                        newSortType.flagged = true;
                        break;
                    default:
                        newSortType.date = true;
                        break;
                }
                // The sort type is stored globally before the controller is reset, so the new
                // search below uses it.
                G.instance.setEmailSortType(newSortType);
                controller.clearModel();
                controller.setSearchData(searchData);
                controller.setSelectionMode("email_list_single_select");
                controller.setSelectedMailIndex(-1);
                adapter = new EmailListAdapter(controller.getModel(), getActivity());
                setListAdapter(adapter);
                dialog.cancel();
            }
        };

        mRadioDayAsc.setOnClickListener(listener);
        mRadioDayDes.setOnClickListener(listener);
        mRadioSubjectAsc.setOnClickListener(listener);
        mRadioSubjectDes.setOnClickListener(listener);
        mRadioSenderAsc.setOnClickListener(listener);
        mRadioSenderDes.setOnClickListener(listener);
        mRadioPriority.setOnClickListener(listener);
        mRadioFlag.setOnClickListener(listener);

        dialog.show();
    }



    /**
     * Handles drawer clicks by view identity. Each fixed-folder branch sets the title with its
     * count, builds EmailSearchData for that folder id, resets the controller and adapter, and
     * removes the tabs; only the inbox branch restores them. Delete is re-enabled on every click
     * and turned off only for trash.
     */
    @Override
    public void onClick(View view) {
        delete.setEnabled(true);
        if (view == arrow){
            isExpandedInbox = !isExpandedInbox;
            arrow.setBackgroundResource(isExpandedInbox ? R.drawable.folders_arrow_down : R.drawable.folders_arrow);
            updateInboxSubFolders(isExpandedInbox);
            return;
        }else if (view ==layout_inbox){
            String display_subject = getString(R.string.qtn_G_FOLDER_INBOX);
            int count_num = G.instance.getEmailProvider().getCount("1",true);
            if (count_num > 0)display_subject = display_subject + "(" + Integer.toString(count_num) + ")";
            subject.setText(display_subject);

            searchData = new EmailSearchData("1");
            controller = G.instance.getEmailListController();
            controller.clearModel();
            controller.setSearchData(searchData);
            controller.setSelectionMode("email_list_single_select");
            controller.setSelectedMailIndex(-1);

            adapter = new EmailListAdapter(controller.getModel(), getActivity());
            setListAdapter(adapter);

            // Tabs are added back from the saved specs only if they were removed, which avoids
            // duplicate tabs. tabhidden is then cleared.
            if (tabhidden){
                for (TabHost.TabSpec spec : tabSpecs) {
                    tabHost.addTab(spec);
                }
            }
            if (searchData.folderId == "1") tabHost.setCurrentTab(0);
            tabhidden = false;
        }else if (view == layout_draft){
            String display_subject = getString(R.string.qtn_G_FOLDER_DRAFTS);
            int count_num = G.instance.getEmailProvider().getCount("3",false);
            if (count_num > 0)display_subject = display_subject + "(" + Integer.toString(count_num) + ")";
            subject.setText(display_subject);
            searchData = new EmailSearchData("3");
            controller = G.instance.getEmailListController();
            controller.clearModel();
            controller.setSearchData(searchData);
            controller.setSelectionMode("email_list_single_select");
            controller.setSelectedMailIndex(-1);
            adapter = new EmailListAdapter(controller.getModel(), getActivity());
            setListAdapter(adapter);

            tabHost.clearAllTabs();
            tabhidden = true;
        }else if (view == layout_sent){
            String display_subject = getString(R.string.qtn_G_FOLDER_SENT);
            int count_num = G.instance.getEmailProvider().getCount("2",false);
            if (count_num > 0)display_subject = display_subject + "(" + Integer.toString(count_num) + ")";
            subject.setText(display_subject);
            searchData = new EmailSearchData("2");
            controller = G.instance.getEmailListController();
            controller.clearModel();
            controller.setSearchData(searchData);
            controller.setSelectionMode("email_list_single_select");
            controller.setSelectedMailIndex(-1);
            adapter = new EmailListAdapter(controller.getModel(), getActivity());
            setListAdapter(adapter);

            tabHost.clearAllTabs();
            tabhidden = true;
        }else if (view == layout_unread){

            String display_subject = getString(R.string.qtn_G_TXT_UNREAD);
            int count_num = G.instance.getEmailProvider().getCount("5",true);
            if (count_num > 0)display_subject = display_subject + "(" + Integer.toString(count_num) + ")";
            subject.setText(display_subject);
            searchData = new EmailSearchData("5");
            controller = G.instance.getEmailListController();
            controller.clearModel();
            controller.setSearchData(searchData);
            controller.setSelectionMode("email_list_single_select");
            controller.setSelectedMailIndex(-1);
            adapter = new EmailListAdapter(controller.getModel(), getActivity());
            setListAdapter(adapter);

            tabHost.clearAllTabs();
            tabhidden = true;
        }else if (view == layout_outbox){
            String display_subject = getString(R.string.qtn_G_FOLDER_OUTBOX);
            int count_num = G.instance.getEmailProvider().getCount("4",false);
            if (count_num > 0)display_subject = display_subject + "(" + Integer.toString(count_num) + ")";
            subject.setText(display_subject);
            searchData = new EmailSearchData("4");
            controller = G.instance.getEmailListController();
            controller.clearModel();
            controller.setSearchData(searchData);
            controller.setSelectionMode("email_list_single_select");
            controller.setSelectedMailIndex(-1);

            adapter = new EmailListAdapter(controller.getModel(), getActivity());
            setListAdapter(adapter);

            tabHost.clearAllTabs();
            tabhidden = true;
        }else if (view == layout_trash){
            String display_subject = getString(R.string.qtn_G_FOLDER_TRASH);
            int count_num = G.instance.getEmailProvider().getCount("7",false);
            if (count_num > 0)display_subject = display_subject + "(" + Integer.toString(count_num) + ")";
            subject.setText(display_subject);
            searchData = new EmailSearchData("7");
            controller = G.instance.getEmailListController();
            controller.clearModel();
            controller.setSearchData(searchData);
            controller.setSelectionMode("email_list_single_select");
            controller.setSelectedMailIndex(-1);

            adapter = new EmailListAdapter(controller.getModel(), getActivity());
            setListAdapter(adapter);

            tabHost.clearAllTabs();
            tabhidden = true;
            // Delete stays disabled while the trash folder is shown.
            delete.setEnabled(false);
        }else if (view == layout_left_drawer){

        }
        // Every branch except the inbox arrow reaches this point and closes the drawer.
        drawer.closeDrawers();
    }

    /**
     * Clears system notification 1002 unless the list came from the search dialog or shows folder
     * "2", "3" or "4", the ids the sent, drafts and outbox rows load.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(!searchData.invokedFromSearchDialog && !searchData.folderId.equals("2")
                && !searchData.folderId.equals("3") && !searchData.folderId.equals("4"))
            G.instance.getStatus().clearSystemNotification(1002);
    }

    /**
     * Stops any refresh spinner unless command 1003 is current, then works out combinedView and
     * shows the footer in combined view or multi-select mode. It then registers receivers, matches
     * the sync icon to EmailSync.running_sync, starts a search and refreshes the sync text,
     * selection and drawer counts. Receivers are registered before reload() so broadcasts sent
     * during that search reach this fragment.
     */
    @Override
    public void onResume() {
        super.onResume();

        adapter.resetPreviewLength();

        if(G.instance.getCommandHandler().getCurrentCommand() != 1003) {

            listLayout.setRefreshing(false);
            emptyLayout.setRefreshing(false);
        }

        combinedView = getActivity().findViewById(R.id.email_viewer_fragment) != null;

        // The footer is hidden only when there is no viewer pane and the list is not in
        // multi-select mode.
        if(!combinedView && controller.getSelectionMode() != "email_list_multi_select") {
            view.findViewById(R.id.footer).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.footer).setVisibility(View.VISIBLE);
        }

        registerReceivers();

        if(EmailSync.running_sync){
            mSyncButtonView.startAnimation(rotate);
        }else {
            mSyncButtonView.clearAnimation();
        }
        reload();
        displaySyncInfo();
        updateSelection();
        UpdateNavigationCount();
    }

    /**
     * Runs only in combined view. An empty adapter clears the selection to -1. Otherwise a missing
     * selection becomes row 0, the selected mail is marked read, and the list is moved to the
     * selected index.
     */
    public void updateSelection() {
        if(combinedView) {
            adapter.setMarkSelection(true);

            if(adapter.isEmpty()) {
                controller.setSelectedMailIndex(-1);
            } else {
                if(controller.getselectedMailIndex() < 0 ) {
                    controller.setSelectedMailIndex(0);
                    controller.setReadMarkForSelectedEmails(true);
                } else {
                    controller.setReadMarkForSelectedEmails(true);
                }
            }

            //highlighed selected item
            setSelection(controller.getselectedMailIndex());
        }
    }

    /**
     * Refreshes the unread, inbox, drafts, sent and outbox badges, then rebuilds both folder
     * sections of the drawer. The trash badge is not updated here, so it keeps the value set in
     * initNavigations. update() calls this, so each list refresh and each search keystroke
     * rebuilds the drawer.
     */
    public void UpdateNavigationCount(){
        int unread_count = G.instance.getEmailProvider().getCount("5",true);
        if (unread_count>0){
            unread_count_tv.setVisibility(View.VISIBLE);
            unread_count_tv.setText(Integer.toString(unread_count));
        }else {
            unread_count_tv.setVisibility(View.INVISIBLE);
        }

        int inbox_count = G.instance.getEmailProvider().getCount("1",true);
        if (inbox_count>0){
            inbox_count_tv.setVisibility(View.VISIBLE);
            inbox_count_tv.setText(Integer.toString(inbox_count));
        }else {
            inbox_count_tv.setVisibility(View.INVISIBLE);
        }

        int draft_count = G.instance.getEmailProvider().getCount("3",false);
        if (draft_count>0){
            draft_count_tv.setVisibility(View.VISIBLE);
            draft_count_tv.setText(Integer.toString(draft_count));
        }else {
            draft_count_tv.setVisibility(View.INVISIBLE);
        }

        int sent_count = G.instance.getEmailProvider().getCount("2",false);
        if (sent_count>0){
            sent_count_tv.setVisibility(View.VISIBLE);
            sent_count_tv.setText(Integer.toString(sent_count));
        }else {
            sent_count_tv.setVisibility(View.INVISIBLE);
        }

        // Looks up the outbox badge again before using it, unlike the other badges, which reuse
        // their fields.
        outbox_count_tv = (TextView)view.findViewById(R.id.slide_outbox_number);
        int outbox_count = G.instance.getEmailProvider().getCount("4",false);
        if (outbox_count>0){
            outbox_count_tv.setVisibility(view.VISIBLE);
            outbox_count_tv.setText(Integer.toString(outbox_count));
        }else {
            outbox_count_tv.setVisibility(view.INVISIBLE);
        }

        updateInboxSubFolders(isExpandedInbox);
        updateSideMenuFolders();
    }



    /**
     * Removes the receivers and then calls onResume, which registers them again and recomputes
     * combinedView and the footer for the new configuration. Skipping the unregister step would
     * leave each receiver registered twice.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        unRegisterReceivers();
        onResume();

    }

    /**
     * A placeholder row, whose subject equals the "email on server" string and whose sentDate is
     * 0, starts a server search instead of opening. Otherwise the position is mapped back to the
     * model index, and the mail is selected, marked read and opened.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Email mail = (Email) adapter.getItem(position);
        if (mail.subject.equalsIgnoreCase(getActivity().getText(R.string.qtn_G_TXT_EMAIL_ON_SERVER).toString()) && mail.sentDate == 0l) {
            onSearchOnServer();
            return;
        }
        // A row with a non-zero originIndex stores its model index offset by
        // Email.INDEX_KEYNUMBER. For example, an originIndex of INDEX_KEYNUMBER + 4 maps to
        // position 4. Rows with 0 keep their list position.
        position = (mail.originIndex != 0) ? mail.originIndex - Email.INDEX_KEYNUMBER : position;
        adapter.notifyDataSetChanged();
        controller.setSelectedMailIndex(position);
        controller.setReadMarkForSelectedEmails(true);

        // Without a viewer pane, a server-search result that is not yet in the search cache asks
        // before downloading its body. Cached results and local mail open straight away.
        if(!combinedView && searchData.searchOnServer) {

            if (!EmailController.inSearchCache(mail.getDmeId())) {
                // Copied into a final local so the question's listener can use the mapped
                // position.
                final int sort_index = position;
                G.instance.getUserNotification().displayQuestion(getActivity(), "", getString(R.string.qtn_G_MSG_DOWNLOAD_BODY), new DmeOnClickListener() {
                    @Override
                    public void onClick(Object parameter, int resultFromUser) {
                        onOpen(sort_index, 2029);
                    }
                }, null);
            } else {
                onOpen(position, 2029);
            }

        }
        else {
            G.instance.getStatus().clearSystemNotification(1002);
            onOpen(position, 2029);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The long-pressed row becomes the selected mail first, because the context actions below,
        // such as onReply and onForward, act on the controller's selection.
        controller.setSelectedMailIndex(list.getPositionForView(((AdapterView.AdapterContextMenuInfo) menuInfo).targetView));

        Email mail = controller.getEmail(list.getPositionForView(((AdapterView.AdapterContextMenuInfo) menuInfo).targetView));
        // No menu is shown when the controller has no email at that position.
        if (mail==null)return;

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.email_list_context_menu, menu);

        View mail_header = View.inflate(getActivity(), R.layout.email_list_context_menu_header, null);
        menu.setHeaderView(mail_header);

        TextView txt_mailaddress = (TextView) mail_header.findViewById(R.id.mail_address_text);
        txt_mailaddress.setText(Email.prettifyEmailAddress(mail.sender));

        TextView txt_subject = (TextView) mail_header.findViewById(R.id.mail_subject_text);
        txt_subject.setText(mail.subject);

        // Reply-all appears only with more than one recipient or any CC. The attachment variants
        // appear only when the mail has attachments, and reply-all with attachments needs both
        // conditions.
        menu.findItem(R.id.email_reply_all).setVisible((mail.getRecipientCount() > 1) || mail.hasCC());
        menu.findItem(R.id.email_forward_with_attachments).setVisible(mail.hasAttachments());
        menu.findItem(R.id.email_reply_with_attachments).setVisible(mail.hasAttachments());
        menu.findItem(R.id.email_reply_all_with_attachments).setVisible(((mail.getRecipientCount() > 1) || mail.hasCC()) && mail.hasAttachments());

        // Delete is hidden for server-search results and results opened from the search dialog.
        menu.findItem(R.id.email_delete).setVisible( (!searchData.searchOnServer && !searchData.invokedFromSearchDialog));

        boolean read_mark = mail.read_mark;
        // In folder "5" the read state comes from the controller's set of mails read while in that
        // folder, rather than from the mail's own read_mark.
        if(searchData.folderId.equals("5")) {
            read_mark = controller.getReadMailsInUnreadFolder().contains(mail.getDmeId());
        }

        // Follow-up items need server version 3.6 or newer.
        boolean flag = GeneralSettings.isVersionAtLeast(DmePreferences.getDmePreferences().getString("SERVER_VERSION",""), 3, 6);

        menu.findItem(R.id.email_mark_unread).setVisible( read_mark );
        menu.findItem(R.id.email_mark_read).setVisible( !read_mark );
        menu.findItem(R.id.email_unmark_followup).setVisible( flag && mail.followUp );
        menu.findItem(R.id.email_mark_followup).setVisible( flag && !mail.followUp );


        // For any kind of search result, the read, follow-up and move actions are hidden, whatever
        // was decided above.
        if (searchData.searchOnServer || searchData.invokedFromSearchDialog) {
            menu.findItem(R.id.email_mark_unread).setVisible(false);
            menu.findItem(R.id.email_mark_read).setVisible(false);
            menu.findItem(R.id.email_unmark_followup).setVisible(false);
            menu.findItem(R.id.email_mark_followup).setVisible(false);
            menu.findItem(R.id.email_move_to_folder).setVisible(false);
        }
    }

    /**
     * Each action first clears notification 1002. Reply and forward items pass their command codes
     * to onReply or onForward, and the mark items send their commands straight to the command
     * handler. Unknown items return false so other handlers can process them.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        G.instance.getStatus().clearSystemNotification(1002);

        switch (item.getItemId()) {
            case R.id.email_forward:
                onForward(2056);
                return true;

            case R.id.email_forward_with_attachments:
                onForward(2057);
                return true;

            case R.id.email_reply:
                onReply(2022);
                return true;

            case R.id.email_reply_all:
                onReply(2023);
                return true;

            case R.id.email_reply_all_with_attachments:
                onReply(2076);
                return true;

            case R.id.email_reply_with_attachments:
                onReply(2075);
                return true;

            case R.id.email_move_to_folder:
                onMoveToFolder();
                return true;

            case R.id.email_delete:
                onDelete();
                return true;

            case R.id.email_mark_unread:
                G.instance.getCommandHandler().invokeCommandFromUI(2053);
                return true;

            case R.id.email_mark_read:
                G.instance.getCommandHandler().invokeCommandFromUI(2052);
                return true;

            case R.id.email_mark_followup:
                G.instance.getCommandHandler().invokeCommandFromUI(2048);
                return true;

            case R.id.email_unmark_followup:
                G.instance.getCommandHandler().invokeCommandFromUI(2049);
                return true;

            default:
                return false;
        }
    }

    /**
     * In folder "5", mails read during the visit are marked read on leaving. Then the sync
     * animation stops and the receivers are removed, which also dismisses the progress dialog, all
     * before super.onPause.
     */
    @Override
     public void onPause() {
        if(searchData.folderId.equals("5")) {
            controller.setReadMailsInUnreadFolderAsRead();
        }

        mSyncButtonView.clearAnimation();

        unRegisterReceivers();

        super.onPause();
    }


    /**
     * The dialog works from the controller's current selection. The tag names it in the fragment
     * manager.
     */
    public void onMoveToFolder() {
        EmailFolderSelectionDialogFragment dlg = new EmailFolderSelectionDialogFragment();
        dlg.show(getFragmentManager(), "get_folder_dialog");
    }

    /**
     * Uses the plural question when more than one mail is selected. Only a confirm listener is
     * given, with null for the other choice. On confirm the controller deletes the selection,
     * command 2055 is sent and the combined-view selection is adjusted.
     */
    public void onDelete() {
        String qtn = GApp.instance.getString(R.string.qtn_G_DELETE_SELECTED_MESSAGE);
        if (controller.getSelectedEmails().size() > 1)
            qtn = GApp.instance.getString(R.string.qtn_G_DELETE_SELECTED_MESSAGES);
        G.instance.getUserNotification().displayQuestion(getActivity(), GApp.instance.getString(R.string.qtn_delete),
                qtn, new DmeOnClickListener() {
                    @Override
                    public void onClick(Object parameter, int resultFromUser) {
                        controller.deleteSelectedEmails();
                        G.instance.getCommandHandler().invokeCommandFromUI(2055);
                        updateSelection();

                    }
                }, null);
    }
    /**
     * Only the toolbar items return to the non-edit state. The controller's selection mode is left
     * as it is.
     */
    public void chgEditmenu(){
        Menu mainMenu = toolbar.getMenu();
        mainMenu.findItem(R.id.action_edit_cancel).setVisible(false);
        mainMenu.findItem(R.id.action_edit).setVisible(true);

    }

    /**
     * The action strings must match the ones the broadcasters send. Each receiver registered here
     * is removed in unRegisterReceivers, and the pair is called from onResume, onPause and
     * onConfigurationChanged.
     */
    private void registerReceivers() {
        broadcastManager.registerReceiver(onSyncComplete, new IntentFilter("command_sync_email_done"));
        broadcastManager.registerReceiver(onNetworkException, new IntentFilter("network_connection_exception"));
        broadcastManager.registerReceiver(onSyncStart, new IntentFilter("command_sync_email_start"));
        broadcastManager.registerReceiver(onUpdate, new IntentFilter("update_mail_list"));
        broadcastManager.registerReceiver(onSelectionModeChange, new IntentFilter("selection_mode_changed"));
        broadcastManager.registerReceiver(onSelectionChange, new IntentFilter("mail_selected"));

    }

    /**
     * Also dismisses the progress dialog so it does not outlive the paused screen.
     */
    private void unRegisterReceivers() {
        broadcastManager.unregisterReceiver(onUpdate);
        broadcastManager.unregisterReceiver(onSyncStart);
        broadcastManager.unregisterReceiver(onSelectionModeChange);
        broadcastManager.unregisterReceiver(onNetworkException);
        broadcastManager.unregisterReceiver(onSyncComplete);
        broadcastManager.unregisterReceiver(onSelectionChange);
        if (progressDialog != null) progressDialog.dismiss();

    }

    /**
     * Refresh the list, folder counts and sync info when sync completes
     */
    private BroadcastReceiver onSyncComplete = new BroadcastReceiver() {

        // Undoes what onSyncStart did to the sync icon, reloads the list so synced mail shows,
        // then refreshes the badges and the last-sync text.
        @Override
        public void onReceive(Context context, Intent intent) {

            mSyncButtonView.clearAnimation();
            mSyncButtonView.setEnabled(true);

            reload();

            UpdateNavigationCount();

            displaySyncInfo();

        }
    };

    /**
     * Spins and disables the sync icon only when a network is available, so a sync attempted
     * offline leaves the button usable.
     */
    private BroadcastReceiver onSyncStart = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (G.instance.isNetworkConnectionAvailable()){
                mSyncButtonView.startAnimation(rotate);
                mSyncButtonView.setEnabled(false);
            }

        }
    };

    /**
     * When a mail has been updated, refresh the list
     */
    private BroadcastReceiver onUpdate = new BroadcastReceiver() {
        // A failure in the controller is printed and swallowed so that update() still redraws the
        // list.
        @Override
        public void onReceive(Context context, Intent intent) {
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.hide();
            try {
                controller.setEmailListFromActivity();
            }catch (Exception e){
                e.printStackTrace();
            }
            update();
        }
    };

    /**
     * The footer follows the selection mode. A mode other than the two known values leaves it
     * unchanged, and the list is redrawn in every case.
     */
    private BroadcastReceiver onSelectionModeChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(controller.getSelectionMode() == "email_list_single_select") {
                view.findViewById(R.id.footer).setVisibility(View.GONE);

            } else if(controller.getSelectionMode() == "email_list_multi_select") {
                view.findViewById(R.id.footer).setVisibility(View.VISIBLE);

            }

            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.hide();

            update();
        }
    };

    /**
     * Resets every busy indicator a sync or load may have started, namely the dialog, both pull
     * spinners and the sync icon, then redraws so the empty message reflects the controller's
     * status.
     */
    private BroadcastReceiver onNetworkException = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.hide();

            listLayout.setRefreshing(false);
            emptyLayout.setRefreshing(false);

            mSyncButtonView.clearAnimation();
            mSyncButtonView.setEnabled(true);

            update();

        }
    };

    /**
     * A selection change only redraws rows; the data is not reloaded.
     */
    private BroadcastReceiver onSelectionChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Starts the controller's search for its current search data. Rows reach the adapter through
     * the shared model.
     */
    public void reload() {
        controller.search();
    }

    /**
     * Redraws rows and badges, then adjusts the selection. An empty list clears it and shows a
     * message for the controller's status: searching, loading or no mails. In combined view a
     * non-empty list gets its selection clamped into range: -1 becomes 0, and index 7 with 5
     * emails becomes 4. Either change marks that mail read.
     */
    private void update() {

        adapter.notifyDataSetChanged();

        UpdateNavigationCount();

        if (adapter.isEmpty()) {
            controller.setSelectedMailIndex(-1);

            if(controller.getStatus() == EmailListController.status.SEARCHING) {
                emptyListMessage.setText(getResources().getString(R.string.qtn_searching));
            } else if(controller.getStatus() == EmailListController.status.LOADING) {
                emptyListMessage.setText(getResources().getString(R.string.LoadingMsg));
            } else {
                emptyListMessage.setText(getResources().getString(R.string.qtn_G_TXT_NO_MAILS));
            }
        } else {
            if(combinedView) {

                if(controller.getselectedMailIndex() < 0) {
                    controller.setSelectedMailIndex(0);
                    controller.setReadMarkForSelectedEmails(true);

                }

                if(controller.getselectedMailIndex() >= controller.getEmailCount()) {
                    controller.setSelectedMailIndex(controller.getEmailCount() - 1);
                    controller.setReadMarkForSelectedEmails(true);

                }
            }
        }

    }
    //replying to the email
    private void onReply(int command) {
        // Only the listed reply command codes continue; any other code does nothing.
        if ( (command == 2022) || (command == 2024)
                || (command == 2023) || (command == 2025)
                || (command == 2075) || (command == 2076)) {

            // Loads the first selected email, from the server-search source when the list shows
            // search results, so its BCC field can be checked.
            Email email = EmailController.load(controller.getSelectedEmails().get(0).getDmeId(), searchData.searchOnServer);
            if(!StringUtil.isNullOrEmpty(email.bcc)) {
                // Informational warning shown when the mail has BCC recipients. The method carries
                // on to open the composer after showing it.
                G.instance.getUserNotification().displayQuestion(getActivity(), "", getString(R.string.qtn_G_TXT_BCC_REPLY_WARNING), null, new DmeOnClickListener() {
                    @Override
                    public void onClick(Object parameter, int resultFromUser) {
                    }
                } );
            }

            // Constructed with the email and the command for its constructor's effect; the new
            // instance is not kept here.
            new EmailController(email, command);

            // The composer starts only if the controller opened the selected email successfully.
            if ( controller.openEmail(controller.getselectedMailIndex(), command) ) {
                startActivityForResult(new Intent(getActivity(), EmailComposerActivity.class), OPEN_REQUEST);
            }
        }
    }
    //forwarding the email
    private void onForward(int command) {
        // Only the two forward command codes continue, and the composer opens only if openEmail
        // succeeds.
        if ( (command == 2056) || (command == 2057) ) {
            if ( controller.openEmail(controller.getselectedMailIndex(), command) )
            {
                startActivityForResult(new Intent(getActivity(), EmailComposerActivity.class), OPEN_REQUEST);
            }
        }
    }
    //opening the viewer or MeetingRequestViewerActivity
    private void onOpen(final int position, final int command) {
        final Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.email_viewer_fragment);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || fragment == null) {

            if (controller.getSearchData().searchOnServer) {
                searchOnServer(position, command);
            }
            else if ( controller.openEmail(position, command) )
            {
                finalizeOnOpen();
            }
        }
    }
    /**
     * Shows a cancelable indeterminate progress dialog and runs openEmail on a new thread. The
     * activity start is posted back to the UI thread, and the dialog is dismissed whether or not
     * opening succeeded, with exceptions printed and swallowed. Cancelling the dialog does not
     * stop the thread.
     */
    private void searchOnServer(final int index, final int command) {
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), GApp.instance.getString(R.string.LoadingMsg), GApp.instance.getString(R.string.qtn_G_DOWNLOADING_MSG), true);
        progressDialog.setCancelable(true);
        final Runnable runnable = new Runnable() {
            public void run() {
                try {
                    if (controller.openEmail(index, command)) {
                        finalizeOnOpenUi();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                progressDialog.dismiss();
            }
        };
        new Thread(runnable).start();
    }
    /**
     * Moves finalizeOnOpen onto the UI thread because it starts activities and reads fragment
     * state.
     */
    private void finalizeOnOpenUi() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                finalizeOnOpen();
            }
        });
    }
    /**
     * Meeting requests open in MeetingRequestViewerActivity. Otherwise folder "3", the id the
     * drafts row loads, opens in the composer and every other folder in EmailViewerActivity. Both
     * viewer intents carry the controller's folder id as "FOLDER".
     */
    private void finalizeOnOpen() {
        if (EmailController.instance != null && EmailController.instance.item!=null && EmailController.instance.item.isMeetingRequest) {
            Intent intent = new Intent(getActivity(), MeetingRequestViewerActivity.class);
            intent.putExtra("FOLDER", controller.getFolderId());

            startActivityForResult(intent, OPEN_REQUEST);
            return;
        }

        if ( searchData.folderId.equals("3") ) {
            startActivityForResult(new Intent(getActivity(), EmailComposerActivity.class), OPEN_REQUEST);
        }
        else {
            Intent intent = new Intent(getActivity(), EmailViewerActivity.class);
            intent.putExtra("FOLDER", controller.getFolderId());

            startActivityForResult(intent, OPEN_REQUEST);
        }

    }

    /**
     * Opens the current selection with command 2029 straight in the composer, whatever folder is
     * shown.
     */
    public void openDraft() {
        if ( controller.openEmail(controller.getselectedMailIndex(), 2029) )
        {
            startActivityForResult(new Intent(getActivity(), EmailComposerActivity.class), OPEN_REQUEST);
        }
    }

    /**
     * Once the initial email sync setting is true, shows the time stored under LAST_SYNC_EMAIL and
     * lets the screen sleep. Until then it shows the importing text and keeps the screen on. A
     * missing time defaults to 0, which formats as the epoch. Any exception is logged, so callers
     * are never interrupted.
     */
    private void displaySyncInfo() {
        try {

            if (G.instance.getSettings().getMain().getSyncInitEmail().getValue()) {
                long lastUpdated = DmePreferences.getDmePreferences().getLong("LAST_SYNC_EMAIL", 0);
                String updatedTime = GApp.instance.getString(R.string.LastUpdated) + ": " + DateTimeUtil.FORMATTER_FULL_DISPLAY.format(lastUpdated);

                syncText.setText(updatedTime);
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else {
                syncText.setText(GApp.instance.getString(R.string.qtn_importing));
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            setItemWithNumber();
        }
        catch (Exception ex) {
            Log.e("displaySyncInfo", String.valueOf(ex.getMessage()));
        }
    }
    /**
     * Refreshes the count in the title for unread, drafts and sent by matching the title's prefix:
     * "Name(2)" becomes "Name(5)", or the bare "Name" at zero. Unread is tested first. Any other
     * title, including the inbox, returns before changing anything.
     */
    private void setItemWithNumber(){
        String string_subject = subject.getText().toString();
        int count_num;
        String display_subject = "";
        if (string_subject.startsWith(getString(R.string.qtn_G_TXT_UNREAD))){
            display_subject = getString(R.string.qtn_G_TXT_UNREAD);
            count_num = G.instance.getEmailProvider().getCount("5",true);
        }else if (string_subject.startsWith(getString(R.string.qtn_G_FOLDER_DRAFTS))){
            display_subject = getString(R.string.qtn_G_FOLDER_DRAFTS);
            count_num = G.instance.getEmailProvider().getCount("3",false);
        }else if (string_subject.startsWith(getString(R.string.qtn_G_FOLDER_SENT))){
            display_subject = getString(R.string.qtn_G_FOLDER_SENT);
            count_num = G.instance.getEmailProvider().getCount("2",false);
        }else {
            return;
        }

        if (count_num > 0)display_subject = display_subject + "(" + Integer.toString(count_num) + ")";
        subject.setText(display_subject);
    }

    /**
     * Builds a server search from the SearchView text in the controller's current folder.
     * Recursive search is offered only for non-general folders when the server allows it. In that
     * case the user's yes or no sets recursiveSearch before invokeSearch runs.
     */
    public void onSearchOnServer() {
        // This local shadows the field. invokeSearch stores it as the fragment's current search.
        final EmailSearchData searchData = new EmailSearchData();
        searchData.invokedFromSearchDialog = true;
        searchData.searchOnServer = true;
        searchData.text = mSearchView.getQuery().toString();
        searchData.folderId = G.instance.getEmailListController().getFolderId();
        searchData.recursiveSearch = !EmailFolderType.isGeneralFolder(searchData.folderId) && G.instance.getSettings().getEmailFolder().getServerAllowsRecursiveSearch().getValue();

        if (searchData.recursiveSearch) {
            G.instance.getUserNotification().displayQuestion(getActivity(), "", GApp.instance.getString(R.string.qtn_G_TXT_INCLUDE_SEARCH_SUBFOLDERS),
                    new DmeOnClickListener() {
                        public void onClick(Object parameter, int resultFromUser) {
                            searchData.recursiveSearch = true;
                            invokeSearch(searchData);
                        }
                    },
                    new DmeOnClickListener() {
                        public void onClick(Object parameter, int resultFromUser) {
                            searchData.recursiveSearch = false;
                            invokeSearch(searchData);
                        }
                    }
            );
        }
        else {
            invokeSearch(searchData);
        }

    }

    /**
     * Makes this search the fragment's current one. For server searches it empties the search
     * cache, so onListItemClick asks before downloading any result. It then resets the controller
     * and adapter.
     */
    private void invokeSearch(EmailSearchData searchData) {
        this.searchData = searchData;

        if (searchData.searchOnServer) {
            EmailController.resetSearchCache();
        }

        controller = G.instance.getEmailListController();
        controller.clearModel();
        controller.setSearchData(searchData);
        controller.setSelectionMode("email_list_single_select");
        controller.setSelectedMailIndex(-1);
        adapter = new EmailListAdapter(controller.getModel(), getActivity());
        setListAdapter(adapter);
    }

    /**
     * Creates All, Unread and Flagged tabs that share one content view, saves their specs for
     * later re-adding, selects the tab matching the starting folder ("1" All, "5" Unread) and
     * switches folders when the tab changes. Exceptions from the tab setup are printed and
     * swallowed.
     */
    protected void initTabs(View view) {
        try {
            tabhidden = false;
            tabHost = (TabHost)view.findViewById(R.id.tabHost);
            tabHost.setup();
            // Clears earlier specs so a recreated view does not accumulate duplicates in tabSpecs.
            tabSpecs.clear();

            TabHost.TabSpec allSpec = tabHost.newTabSpec(getText(R.string.qtn_all).toString())
                    .setIndicator(getText(R.string.qtn_all).toString())
                    .setContent(R.id.linearLayout);
            tabHost.addTab(allSpec);
            tabSpecs.add(allSpec);

            TabHost.TabSpec unreadSpec = tabHost.newTabSpec(getText(R.string.qtn_G_TXT_UNREAD).toString())
                    .setIndicator(getText(R.string.qtn_G_TXT_UNREAD).toString())
                    .setContent(R.id.linearLayout);
            tabHost.addTab(unreadSpec);
            tabSpecs.add(unreadSpec);

            TabHost.TabSpec flagSpec = tabHost.newTabSpec(getText(R.string.Flagged).toString())
                    .setIndicator(getText(R.string.Flagged).toString())
                    .setContent(R.id.linearLayout);
            tabHost.addTab(flagSpec);
            tabSpecs.add(flagSpec);

            // Selecting tab 1 fires the change listener, which loads folder "5" and writes the
            // title. Selecting tab 0 is already current and fires nothing.
            if ("1".equals(searchData.folderId)) tabHost.setCurrentTab(0);
            else if ("5".equals(searchData.folderId)) tabHost.setCurrentTab(1);

            // Tab ids are the localized labels, so the listener matches them with endsWith on the
            // same strings. The Flagged tab loads folder "6" with a title that has no count.
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    if (tabId.endsWith(getText(R.string.Flagged).toString())){
                        subject.setText(getText(R.string.Flagged).toString());
                        searchData = new EmailSearchData("6");
                        controller = G.instance.getEmailListController();
                        controller.clearModel();
                        controller.setSearchData(searchData);
                        controller.setSelectionMode("email_list_single_select");
                        controller.setSelectedMailIndex(-1);
                        adapter = new EmailListAdapter(controller.getModel(), getActivity());
                        setListAdapter(adapter);
                    }else if (tabId.endsWith(getText(R.string.qtn_G_TXT_UNREAD).toString())){
                        String display_subject = getString(R.string.qtn_G_TXT_UNREAD);
                        int count_num = G.instance.getEmailProvider().getCount("5",true);
                        if (count_num > 0)display_subject = display_subject + "(" + Integer.toString(count_num) + ")";
                        subject.setText(display_subject);
                        searchData = new EmailSearchData("5");
                        controller = G.instance.getEmailListController();
                        controller.clearModel();
                        controller.setSearchData(searchData);
                        controller.setSelectionMode("email_list_single_select");
                        controller.setSelectedMailIndex(-1);
                        adapter = new EmailListAdapter(controller.getModel(), getActivity());
                        setListAdapter(adapter);
                    }else if (tabId.endsWith(getText(R.string.qtn_all).toString())){

                        String display_subject = getString(R.string.qtn_G_FOLDER_INBOX);
                        int count_num = G.instance.getEmailProvider().getCount("1",true);
                        if (count_num > 0)display_subject = display_subject + "(" + Integer.toString(count_num) + ")";
                        subject.setText(display_subject);

                        searchData = new EmailSearchData("1");
                        controller = G.instance.getEmailListController();
                        controller.clearModel();
                        controller.setSearchData(searchData);
                        controller.setSelectionMode("email_list_single_select");
                        controller.setSelectedMailIndex(-1);
                        adapter = new EmailListAdapter(controller.getModel(), getActivity());
                        setListAdapter(adapter);
                    }
                }
            });
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        } catch(RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void addFolders() {
        String[] arrayFolder = new String[]{getString(R.string.qtn_txt_create), getString(R.string.qtn_delete)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.qtn_G_TXT_FOLDERS))
                .setItems(arrayFolder, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setFolder(which);
                    }
                }).show();
    }

    private void setFolder(int which) {
        switch(which){
            case 0:
                List<EmailFolderTreeItem> folderTreeItemListMain = G.instance.getEmailFolderProvider().loadTree();
                int val_legth = 0;

                for (int i=0;i<folderTreeItemListMain.size();i++){
                    final String parent_id = folderTreeItemListMain.get(i).item.getDmeId();
                    if (folderTreeItemListMain.get(i).isExpandable()){
                        val_legth = val_legth + folderTreeItemListMain.get(i).getExpandableFilderCount();
                    }
                }

                String arrayFolder[] = new String[folderTreeItemListMain.size() + val_legth];
                int j = 0;
                for (int i=0;i<folderTreeItemListMain.size();i++){
                    final String parent_id = folderTreeItemListMain.get(i).item.getDmeId();
                    if (parent_id.length()>3){
                        arrayFolder[j] = folderTreeItemListMain.get(i).item.name;
                        j++;
                    }
                    if (parent_id.length()>3 && folderTreeItemListMain.get(i).isExpandable()){
                        List<EmailFolderTreeItem> folderTreeItemSubList = folderTreeItemListMain.get(i).items;
                        for (int m=0;m<folderTreeItemSubList.size();m++) {
                            arrayFolder[j] = folderTreeItemSubList.get(m).item.name;
                            j++;
                        }
                    }
                }
                if (j == 0){
                    DmeToast.makeText(getActivity(), "No Item").show();
                    return;
                }

                final String[] anewFolder = new String[j];
                for (int i=0;i<j;i++){
                    anewFolder[i] = arrayFolder[i];
                }

                final List<String> follist = G.instance.getEmailFolderOnDesktopProvider().load();
                G.instance.getUserNotification().displayChoiceList(getActivity(), getString(R.string.qtn_txt_create), anewFolder, new DmeOnClickListener() {
                    @Override
                    public void onClick( Object parameter, int resultFromUser ) {
                        String folder = anewFolder[resultFromUser];
                        boolean folderCheck = false;
                        for(int i=0;i<follist.size();i++){
                            if (follist.get(i).equals(folder)){
                                folderCheck= true;
                                break;
                            }
                        }
                        if (folderCheck == false) {
                            G.instance.getEmailFolderOnDesktopProvider().add(folder);
                        }
                        updateSideMenuFolders();
                    }
                });
                break;
            case 1:
                List<String> afolder = G.instance.getEmailFolderOnDesktopProvider().load();
                if (afolder.size() == 0){
                    DmeToast.makeText(getActivity(), "No Item").show();
                    return;
                }
                final String accountNew[] = new String[afolder.size()];
                for (int i=0;i<afolder.size();i++){
                    accountNew[i] = afolder.get(i).toString();
                }
                G.instance.getUserNotification().displayChoiceList(getActivity(), getString(R.string.qtn_delete), accountNew, new DmeOnClickListener() {
                    @Override
                    public void onClick( Object parameter, int resultFromUser ) {
                        String foldername = accountNew[resultFromUser];
                        G.instance.getEmailFolderOnDesktopProvider().delete(foldername);
                        updateSideMenuFolders();
                    }
                });
                break;
        }
    }

    /**
     * Sends command 2077; this listener is attached only on 5.0+ servers. The pull spinners stop
     * at once, and the spinning sync icon shows progress until a completion or network broadcast
     * clears it.
     */
    @Override
    public void onRefresh() {
        G.instance.getCommandHandler().invokeCommandFromUI(2077);
        mSyncButtonView.startAnimation(rotate);
        mSyncButtonView.setEnabled(false);
        listLayout.setRefreshing(false);
        emptyLayout.setRefreshing(false);
    }

    /**
     * Reports the item as not handled. The drawer rows use their own click listeners instead.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    private static class EmailTextWatcher implements android.text.TextWatcher {
        private static WeakReference<EmailListFragment> fragmentRef;
        private EmailTextWatcher(EmailListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            EmailListFragment fragment = fragmentRef.get();
            ((EmailListAdapter)fragmentRef.get().getListAdapter()).getFilter().filter(s);
            fragment.update();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
