/*
 * Shows the mail list for search folder "8" in a list fragment. It is backed by the shared
 * EmailListController from G.instance, whose model feeds an EmailListAdapter. onCreate resets the
 * controller and builds the adapter. onResume registers four local broadcast receivers and calls
 * controller.search(), and onPause unregisters them; the "update_mail_list" broadcast copies
 * results into the list and corrects the selected index. Opening an item goes through onOpen,
 * which calls controller.openEmail directly, or on a background thread behind a progress dialog
 * for server searches, and then starts a viewer, composer or meeting-request activity.
 */
package dk.melvania.dme.android.calendar.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.Email;
import dk.melvania.dme.android.email.EmailController;
import dk.melvania.dme.android.email.EmailSearchData;
import dk.melvania.dme.android.email.MeetingRequestViewerActivity;
import dk.melvania.dme.android.email.folders.ui.fragments.EmailFolderSelectionDialogFragment;
import dk.melvania.dme.android.email.listing.EmailListAdapter;
import dk.melvania.dme.android.email.listing.EmailListController;
import dk.melvania.dme.android.email.listing.EmailListModel;
import dk.melvania.dme.android.email.ui.EmailComposerActivity;
import dk.melvania.dme.android.email.viewer.ui.EmailViewerActivity;
import dk.melvania.dme.ui.DmeOnClickListener;
import dk.melvania.dmemail.R;


public class BookingListFragment extends ListFragment
        implements NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener{
    /**
     * Request code passed to every startActivityForResult call in finalizeOnOpen.
     */
    private static final int OPEN_REQUEST = 0;
    private EmailSearchData  searchData;
    private EmailListAdapter adapter;
    private EmailListController controller;
    private ProgressDialog progressDialog = null;
    /**
     * True when the host activity's layout holds R.id.email_viewer_fragment; it is set in onResume
     * and read by updateSelection, update and onListItemClick.
     */
    private boolean combinedView = false;
    private ListView list;
    private boolean multi_mode = false;
    /**
     * Static, so it is shared by all instances; only numOfBooking writes it.
     */
    private static int booking_cnt = 0;
    private LocalBroadcastManager broadcastManager;
    private Bundle         m_savedInstanceState;
    private View view;
    private ScrollView emptyList;
    Toolbar toolbar;
    TextView subject;
    private Menu menuitem;
    Animation rotate;

    /**
     * Runs the search again after a sync finishes, through reload, which only calls
     * controller.search().
     */
    private BroadcastReceiver onSyncComplete = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    /**
     * Calls isNetworkConnectionAvailable and discards the result.
     */
    private BroadcastReceiver onSyncStart = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            G.instance.isNetworkConnectionAvailable();
        }
    };

    /**
     * Hides any progress dialog, pulls the list from the controller, then calls update() to
     * refresh the adapter and correct the selection; an exception from setEmailListFromActivity is
     * printed so that update still runs.
     */
    private BroadcastReceiver onUpdate = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.hide();
            }
            try {
                controller.setEmailListFromActivity();
            }catch(Exception ex){
                ex.printStackTrace();
            }
            update();
        }
    };

    /**
     * Same as onUpdate but without pulling a new list, so the adapter keeps the data it already
     * has.
     */
    private BroadcastReceiver onNetworkException = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.hide();
            }
            update();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the controller, adapter and search data across
        // configuration changes instead of rebuilding them here.
        setRetainInstance(true);

        Log.i("BookingListFragment", "trace1");

        // Initialize the data
        searchData = new EmailSearchData("8");

        controller = G.instance.getEmailListController();
        // The controller is shared through G.instance, so its model, search data and selection are
        // reset here; the index -1 means nothing is selected.
        controller.clearModel();
        controller.setSearchData(searchData);
        controller.setSelectionMode("email_list_single_select");
        controller.setSelectedMailIndex(-1);
        // The adapter wraps the controller's model, so changes the controller makes there appear
        // after notifyDataSetChanged.
        adapter = new EmailListAdapter(controller.getModel(), getActivity());

        // The application context keeps the broadcast manager independent of the current activity.
        broadcastManager = LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.booking_list_fragment, container, false);

        m_savedInstanceState = savedInstanceState;
        setViews(view);

        return view;
    }

    private void setViews(View view) {
        list = (ListView) view.findViewById(android.R.id.list);
        setListAdapter(adapter);
        registerForContextMenu(list);


        list.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        int tpos = list.getPositionForView(v);
                        // Only positions above 0 open; position 0 and INVALID_POSITION fall
                        // through and return false, so the list handles the key itself.
                        if (tpos != ListView.INVALID_POSITION && tpos > 0) {
                            onOpen(tpos, 2029);
                            return true;
                        }
                }
                return false;
            }
        });

        subject = (TextView) view.findViewById(R.id.txt_subject);
        subject.setText(R.string.invitation_label);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears system notification 1002 unless the list came from the search dialog or the
        // folder is "2", "3" or "4"; with folder "8" set in onCreate, only invokedFromSearchDialog
        // can prevent it.
        if (!searchData.invokedFromSearchDialog &&
                !searchData.folderId.equals("2") &&
                !searchData.folderId.equals("3") &&
                !searchData.folderId.equals("4"))
            G.instance.getStatus().clearSystemNotification(1002);
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.resetPreviewLength();

        // combinedView follows the current layout and is recomputed on every resume.
        combinedView = getActivity().findViewById(R.id.email_viewer_fragment) != null;

        // The footer is only shown in combined view or in multi-select mode
        if (!combinedView && controller.getSelectionMode() != "email_list_multi_select")
            view.findViewById(R.id.footer).setVisibility(View.GONE);
        else
            view.findViewById(R.id.footer).setVisibility(View.VISIBLE);


        // Receivers are registered before reload so that broadcasts sent in response to the search
        // reach this fragment.
        registerReceivers();
        reload();

        // Runs after reload, so it sees whatever the adapter holds at this point.
        updateSelection();
    }

    /**
     * Only in combined view: an empty list clears the selection, no selection picks the first mail
     * and marks it read, and setSelection then scrolls to the index; for example, with 5 mails and
     * index -1 it selects 0.
     */
    public void updateSelection() {
        if (combinedView) {
            adapter.setMarkSelection(true);
            if (adapter.isEmpty()) {
                controller.setSelectedMailIndex(-1);
            } else if (controller.getselectedMailIndex() < 0) {
                controller.setSelectedMailIndex(0);
                controller.setReadMarkForSelectedEmails(true);
            } else {
                // Refresh the read flag even if the email is already selected
                controller.setReadMarkForSelectedEmails(true);
            }
            setSelection(controller.getselectedMailIndex());
        }
    }




    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Calling onResume directly recomputes combinedView and the footer for the new layout and
        // runs the search again.
        onResume(); // Update so layout is adjusted as needed.
    }


    /**
     * Selects and marks the clicked mail, then opens it immediately in combined view or for local
     * searches; for a server search whose body is not cached it asks first.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        Email item = (Email) adapter.getItem(position);

        // A non-zero originIndex maps the adapter row back to the controller's index by
        // subtracting Email.INDEX_KEYNUMBER; with zero the adapter position is used unchanged.
        position = item.originIndex != 0 ? item.originIndex - Email.INDEX_KEYNUMBER : position;
        adapter.notifyDataSetChanged();
        controller.setSelectedMailIndex(position);
        controller.setReadMarkForSelectedEmails(true);

        // A final copy is needed because the anonymous listener below captures it and position has
        // been reassigned.
        final int openPosition = position;
        if (combinedView || !searchData.searchOnServer) {
            G.instance.getStatus().clearSystemNotification(1002);
            onOpen(position, 2029);
        } else if (!EmailController.inSearchCache(item.getDmeId())) {
            // The confirm callback ignores which, and no listener is passed for the other choice,
            // so declining leaves the mail selected but unopened.
            G.instance.getUserNotification().displayQuestion(getActivity(), "", getString(R.string.qtn_G_MSG_DOWNLOAD_BODY),
                    new DmeOnClickListener() {
                        @Override
                        public void onClick(Object data, int which) {

                            onOpen(openPosition, 2029);
                        }
                    },
                    null);
        } else {
            onOpen(position, 2029);

        }
    }

    @Override
    public void onClick(View arg0) {

    }


    @Override
    public void onPause() {
        // In folder "5", mails read while the list was shown are marked read before leaving.
        if (searchData.folderId.equals("5")) {
            controller.setReadMailsInUnreadFolderAsRead();
        }

        // Unregistering also dismisses any progress dialog; it happens before super.onPause.
        unRegisterReceivers();
        super.onPause();
    }


    public void onMoveToFolder() {
        EmailFolderSelectionDialogFragment newFragment = new EmailFolderSelectionDialogFragment();
        newFragment.show(getFragmentManager(), "get_folder_dialog");
    }

    // ------ Update/Workers -------
    private void registerReceivers() {
        broadcastManager.registerReceiver(onSyncComplete, new IntentFilter("command_sync_email_done"));
        broadcastManager.registerReceiver(onNetworkException, new IntentFilter("network_connection_exception"));
        broadcastManager.registerReceiver(onSyncStart, new IntentFilter("command_sync_email_start"));
        broadcastManager.registerReceiver(onUpdate, new IntentFilter("update_mail_list"));
    }

    private void unRegisterReceivers() {
        broadcastManager.unregisterReceiver(onUpdate);
        broadcastManager.unregisterReceiver(onSyncStart);
        broadcastManager.unregisterReceiver(onNetworkException);
        broadcastManager.unregisterReceiver(onSyncComplete);
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * An empty list always resets the selection to -1; only in combined view is the index clamped
     * into range, for example index 5 with 3 mails becomes 2, and an unset index becomes 0.
     */
    private void update() {
        adapter.notifyDataSetChanged();
        if (adapter.isEmpty()) {
            controller.setSelectedMailIndex(-1);
        } else if (combinedView) {
            if (controller.getselectedMailIndex() < 0) {
                controller.setSelectedMailIndex(0);
                controller.setReadMarkForSelectedEmails(true);
            }
            if (controller.getselectedMailIndex() >= controller.getEmailCount()) {
                controller.setSelectedMailIndex(controller.getEmailCount() - 1);
                controller.setReadMarkForSelectedEmails(true);
            }


        }
    }



    public void reload() {

        controller.search();

    }

    private void onOpen(int index, int command) {

        Fragment detail = getActivity().getSupportFragmentManager().findFragmentById(R.id.email_viewer_fragment);
        // Counts as phone when portrait or when no detail fragment exists; in landscape with a
        // detail fragment nothing opens and a click only changes the selection.
        boolean phone = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || detail == null);

        if (!phone) return;  // The viewer activity is only opened when no detail fragment is shown

        // Server searches go through a background thread because openEmail may have to download.
        if (controller.getSearchData().searchOnServer) {
            searchOnServer(index, command);
        } else if (controller.openEmail(index, command)) {
            finalizeOnOpen();
        }
    }

    private void searchOnServer(final int index, final int command){
        final ProgressDialog prDialog = ProgressDialog.show(getActivity(),
                GApp.instance.getString(R.string.LoadingMsg),
                GApp.instance.getString(R.string.qtn_G_DOWNLOADING_MSG), true);
        prDialog.setCancelable(true);

        // openEmail runs off the UI thread; finalizeOnOpenUi hops back to start the activity, and
        // the dialog is dismissed after success, failure or exception.
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (controller.openEmail(index, command)) {
                        finalizeOnOpenUi();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                prDialog.dismiss();
            }
        }).start();
    }

    private void finalizeOnOpenUi(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finalizeOnOpen();
            }
        });
    }

    private void finalizeOnOpen(){
        Intent intent;
        // A meeting request from EmailController.instance.item wins; otherwise folder "3" opens
        // the composer without a folder extra, and every other folder opens the viewer with
        // FOLDER.
        if (EmailController.instance != null && EmailController.instance.item != null && EmailController.instance.item.isMeetingRequest) {
            intent = new Intent(getActivity(), MeetingRequestViewerActivity.class);
            intent.putExtra("FOLDER", controller.getFolderId());
            startActivityForResult(intent, OPEN_REQUEST);
        } else if (searchData.folderId.equals("3")) {
            intent = new Intent(getActivity(), EmailComposerActivity.class);
            startActivityForResult(intent, OPEN_REQUEST);
        } else {
            intent = new Intent(getActivity(), EmailViewerActivity.class);
            intent.putExtra("FOLDER", controller.getFolderId());
            startActivityForResult(intent, OPEN_REQUEST);
        }
    }

    public static int getBooking_cnt() {
        return booking_cnt;
    }

    /**
     * Counts the invitations: the mails this list shows, those of its search folder that are
     * meeting requests or bookings.
     */
    public static void numOfBooking() {
        // Uses its own model and a fresh EmailSearchData("8"), leaving the controller untouched;
        // headers load on the caller's thread, and getBooking_cnt returns the count.
        EmailListModel invitations = new EmailListModel();
        invitations.setBooking(true);
        invitations.setEmailList(G.instance.getEmailProvider().loadHeaders(new EmailSearchData("8"), null));
        booking_cnt = invitations.getEmailList().size();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returning false means no navigation item is shown as selected.
        return false;
    }
}
