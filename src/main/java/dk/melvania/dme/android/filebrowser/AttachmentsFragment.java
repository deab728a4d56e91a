/*
 * Collects emails from the inbox, its nested subfolders, the top-level folders with ids longer
 * than three characters and the sent folder, then sorts every attachment by file extension into
 * photo, presentation and document lists. Three tabs share one content view and only swap which
 * list backs the adapter. updateAdapter points current_items at the chosen list, so click and
 * context-menu positions always index the list on screen. Opening, saving and sending pass through
 * download and decrypt confirmations that run on worker threads and return to the UI thread. They
 * end in a vCard import, an external app, the Renvaren viewer or decryptAndRun; destpath tracks
 * the latest plain copy so it can be deleted later.
 */
package dk.melvania.dme.android.filebrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.inject.Inject;

import dk.melvania.dme.G;
import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.addressbook.AddressbookRouter;
import dk.melvania.dme.addressbook.VcardUtil;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.Email;
import dk.melvania.dme.android.email.EmailController;
import dk.melvania.dme.android.email.EmailSearchData;
import dk.melvania.dme.android.email.folders.EmailFolderTreeItem;
import dk.melvania.dme.android.email.ui.EmailComposerActivity;
import dk.melvania.dme.android.ui.DmeToast;
import dk.melvania.dme.data.Attachment;
import dk.melvania.dme.renvaren.RenvarenViewer;
import dk.melvania.dme.security.SecureFileStore;
import dk.melvania.dme.ui.DmeOnClickListener;
import dk.melvania.dme.util.FileUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.RoboGuice;

/**
 * A list fragment whose list always shows one of three attachment lists, chosen by the selected
 * tab.
 */
public class AttachmentsFragment extends ListFragment
{
    /**
     * Item ids given to Menu.add in createMenu and matched against item.getItemId() in
     * onContextItemSelected.
     */
    private static final int MENU_DELETE = 3;
    private static final int MENU_OPEN = 4;
    private static final int MENU_SAVE_AS = 5;
    private static final int MENU_SEND_TO = 6;

    private ListView listView;
    private TextView txtEmpty;
    private LinearLayout dme46layout;

    private AttachmentsAdapter adapter;

    /**
     * Holds the same list object as doc_items, photo_items or slideshow_items, not a copy. Only
     * updateAdapter assigns it.
     */
    private List<Attachment> current_items; //Active items based on current tab

    private List<Attachment> slideshow_items; //Present
    private List<Attachment> photo_items; // Photos
    private List<Attachment> doc_items; //Documents
    /**
     * Each entry is one ';'-separated item of the whitelist setting with its first character
     * removed. For example "*pdf" becomes "pdf", which matches "Report.PDF" in isInWhitelist. An
     * empty list turns the external-app path off entirely.
     */
    private List<String> whitelistList;

    /**
     * Path of the most recent plain (decrypted) copy made by importvCard or launchAttachmentInApp.
     * onActivityResult reads it to delete that copy.
     */
    private String destpath;
    private TabHost tabHost;
    /**
     * Filled only in onCreate. Every later reload in loadData works from this snapshot of emails.
     */
    private List<Email> emailList;

    private SearchView mSearchView;

    /**
     * Filled by RoboGuice in onCreate and used only by importvCard.
     */
    @Inject
    private AddressbookRouter addressbookRouter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Fills the @Inject fields. It must run before anything that reads addressbookRouter.
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);

        // The retained instance keeps emailList and the three attachment lists across
        // configuration changes. onCreate and its folder scan then run once, while onCreateView
        // still runs again and reloads the attachments.
        setRetainInstance(true);

        // Build the full list of current emails and their current state
        EmailSearchData searchdata = new EmailSearchData("1"); //specify inbox parent
        // The list returned here becomes emailList. The steps below append to it in order: inbox
        // subfolders, then other top-level folders, then sent mail.
        emailList = G.instance.getEmailProvider().load(searchdata,null);

        // Loop through subfolders to fetch their emails
        setInboxSubfolderMailList();
        setOtherSubfolderMailList();

        // add sent mail
        setSentMailList();

        // Created empty here. loadData, called from onCreateView, clears and fills them.
        slideshow_items = new ArrayList<Attachment>();
        photo_items = new ArrayList<Attachment>();
        doc_items = new ArrayList<Attachment>();
        current_items = new ArrayList<Attachment>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.attachments_fragment, container, false);

        whitelistList = new ArrayList<String>();
        // An empty setting skips setWhiteList, which leaves whitelistList empty and disables the
        // external-app branch in launchAttachmentInViewer.
        String whitelist_string = G.instance.getSettings().getGeneral().getWhitelistFileTypes().getValue();
        if (whitelist_string.length()>0) setWhiteList(whitelist_string);

        listView = (ListView)v.findViewById(android.R.id.list);

        // Keeps row children from taking focus, so taps on a row reach onListItemClick.
        listView.setItemsCanFocus(false);
        // A long press builds the menu through createMenu. The chosen item then arrives in
        // onContextItemSelected with an AdapterContextMenuInfo holding the row position.
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                createMenu(menu, menuInfo);
            }
        });
        txtEmpty = (TextView)v.findViewById(R.id.txtEmpty);

        Toolbar toolbar = (Toolbar)v.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.attachments_menu);
        Menu toolbarMenu = toolbar.getMenu();
        // Only the download-all item has an action in the listener below. Every other toolbar item
        // is consumed by returning true without doing anything.
        toolbarMenu.findItem(R.id.menu_all_delete).setVisible(false);
        toolbarMenu.findItem(R.id.menu_add_attach).setVisible(false);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                if (item.getItemId() == R.id.menu_all_downlord)
                {
                    // Download-all is gated by the same attachment-download setting that onOpen
                    // and onSaveAs check.
                    if (G.instance.getSettings().getEmail().getAllowAttachmentDownload().getValue())
                        onDownloadAll();
                    else
                        DmeToast.makeText(getActivity(), getString(R.string.qtn_locked_by_administrator)).show();
                    return true;
                }
                return true;
            }
        });
        toolbar.getMenu().findItem(R.id.toolbar_menu_search);

        //this is needed to do first, so we now if there are any attachments or not;
        loadData();
        // initTabs selects tab 0, the documents tab, which matches the doc_items list that
        // loadData just handed to updateAdapter.
        initTabs(v);

        return v;
    }


    /**
     * Adds all sent emails to the email list
     */
    private void setSentMailList()
    {
        // Parent id "2" loads sent mail. Its emails are appended last, so their attachments follow
        // those of every other folder in each tab.
        EmailSearchData searchdata = new EmailSearchData("2"); //specify sent parent
        List<Email> mEmailList = G.instance.getEmailProvider().load(searchdata,null);
        for (int a = 0; a < mEmailList.size(); a++)
        {
            Email tempemail = mEmailList.get(a);
            emailList.add(tempemail);
        }
    }


    /**
     * Adds the mails of all inbox subfolders, recursing into
     * nested subfolders
     */
    private void setInboxSubfolderMailList()
    {
        // Searches only the top-level nodes for the one with id "1" and stops at the first match.
        List<EmailFolderTreeItem> treeItems = G.instance.getEmailFolderProvider().loadTree();
        EmailFolderTreeItem rootItem = new EmailFolderTreeItem();
        for (int i = 0; i < treeItems.size(); ++i)
        {
            if (treeItems.get(i).item.getDmeId().equals("1")) // find inbox
            {
                rootItem = treeItems.get(i);
                break;
            }
        }
        EmailSearchData searchdata = null;
        String folderId = "";
        // Each direct child of the inbox is queried with parent "1" and its own folderId.
        // Expandable children are then walked recursively before the next sibling is read.
        for (int j = 0; j < rootItem.items.size(); ++j) {
            folderId = rootItem.items.get(j).item.getDmeId(); //id of subfolder
            searchdata = new EmailSearchData("1");  // inbox
            searchdata.folderId = folderId;
            List<Email> folderEmailList = G.instance.getEmailProvider().load(searchdata, null);
            for (int k = 0; k < folderEmailList.size(); ++k)
            {
                Email tempEmail = folderEmailList.get(k);
                emailList.add(tempEmail);
            }
            //expandable items  - subfolders again
            if (rootItem.items.get(j).isExpandable())
            {
                //Level2
                setExpandsubfolderMailList(rootItem.items.get(j));
            }
        }
    }


    private void setOtherSubfolderMailList()
    {
        // Keeps only top-level nodes whose id is longer than three characters. "1" and "2" are too
        // short, so the inbox and sent folders, loaded elsewhere, are not loaded again here.
        List<EmailFolderTreeItem> allNodes = G.instance.getEmailFolderProvider().loadTree();
        List<EmailFolderTreeItem> spam_draft_trash_list = new ArrayList<>();

        for(int i=0; i< allNodes.size(); i++)
        {
            EmailFolderTreeItem object = allNodes.get(i);
            if(object.item.getDmeId().length() > 3)
            {
                spam_draft_trash_list.add(allNodes.get(i));
            }
        }

        EmailSearchData searchdata = null;
        String folderId = "";
        for (int j = 0; j < spam_draft_trash_list.size(); ++j) {
            folderId = spam_draft_trash_list.get(j).item.getDmeId(); //id of subfolder
            // These searches also pass parent "1"; only folderId differs between calls.
            searchdata = new EmailSearchData("1");  // inbox
            searchdata.folderId = folderId;
            List<Email> folderEmailList = G.instance.getEmailProvider().load(searchdata, null);
            for (int k = 0; k < folderEmailList.size(); ++k)
            {
                Email tempEmail = folderEmailList.get(k);
                emailList.add(tempEmail);
            }
            //expandable items  - subfolders again
            if (spam_draft_trash_list.get(j).isExpandable())
            {
                //Level2
                setExpandsubfolderMailList(spam_draft_trash_list.get(j));
            }
        }

    }

    /**
     * Walks the tree depth-first with no depth limit. Each folder's emails are added, then its
     * expandable children are visited before the next sibling.
     */
    private void setExpandsubfolderMailList(EmailFolderTreeItem rootItem)
    {
        List<EmailFolderTreeItem> treeItems = rootItem.items;
        EmailSearchData searchdata = null;
        String folderId = "";
        for (int j = 0; j < treeItems.size(); ++j)
        {
            folderId = treeItems.get(j).item.getDmeId();   // id of subfolder
            searchdata = new EmailSearchData("1");  // inbox
            searchdata.folderId = folderId;
            List<Email> folderEmailList = G.instance.getEmailProvider().load(searchdata, null);
            for (int k = 0; k < folderEmailList.size(); ++k)
            {
                Email tempEmail = folderEmailList.get(k);
                emailList.add(tempEmail);
            }
            if (rootItem.items.get(j).isExpandable())
            {
                // Level3
                setExpandsubfolderMailList(rootItem.items.get(j));
            }
        }
    }


    private boolean matchToPhotos(String name)
    {
        // Lowercasing first makes every suffix test case-insensitive, so "scan.TIF" counts as a
        // photo.
        name = name.toLowerCase();
        return (name.toLowerCase().endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".gif") || name.endsWith(".png") || name.endsWith(".bmp") || name.endsWith(".jpe") ||
                name.endsWith(".ico") || name.endsWith(".tiff") || name.endsWith(".tif") || name.endsWith(".cur") || name.endsWith(".ief") || name.endsWith(".pcx") || name.endsWith(".svg") || name.endsWith(".svgz") ||
                name.endsWith(".djvu") || name.endsWith(".djv") || name.endsWith(".wbmp") || name.endsWith(".ras") || name.endsWith(".cdr") || name.endsWith(".pat") || name.endsWith(".emf") || name.endsWith(".wmf"));
    }

    private boolean matchToSlideShows(String name)
    {
            // ".pdf" also appears in matchToDocuments, but loadData tests this method first. So
            // "Report.PDF" lowercases to "report.pdf", fails the photo test and lands in
            // slideshow_items, the presentations tab.
            name = name.toLowerCase();
            return (name.toLowerCase().endsWith(".odp") || name.endsWith(".ods") || name.endsWith(".odt") || name.endsWith(".pdf") || name.endsWith(".ppt") || name.endsWith(".pptx"));
    }
    private boolean matchToDocuments(String name)
    {
        return (name.toLowerCase().endsWith(".html") || name.endsWith(".htm") || name.endsWith(".pdf") || name.endsWith(".ppt") || name.endsWith(".pptx") ||
                name.endsWith(".rtf") || name.endsWith(".txt") || name.endsWith(".tiff")|| name.endsWith(".doc") || name.endsWith(".docx") ||
                name.endsWith(".xml") || name.endsWith(".xls") || name.endsWith(".xlsx") );
    }



    /**
     * Fills the three tab lists from emailList. It runs on the calling thread and does one
     * loadById per email.
     */
    private void loadData()
    {
        // Clearing first keeps a second call (for example after the view is recreated) from
        // duplicating attachments.
        photo_items.clear();
        slideshow_items.clear();
        doc_items.clear();
        for (int a = 0; a < emailList.size(); a++)
        {
            Email tempemail = emailList.get(a);

            // Each email is reloaded by id, and attachments are read from that loaded copy.
            Email email = G.instance.getEmailProvider().loadById(tempemail.getDmeId());
            List<Attachment> attlist = email.getAttachments();
            // The label is the subject followed by the sender in parentheses with no space
            // between, and is stored on each attachment of this email.
            String from = email.subject + "(" + email.sender + ")";

            //Go through the list to sort the items into the correct list
            for(int x=0;x<attlist.size();x++)
            {
                attlist.get(x).setSbj_From(from);
                if (matchToPhotos(attlist.get(x).getName()))
                {
                    Log.i("photo_items", attlist.get(x).getName());
                    photo_items.add(attlist.get(x));
                }
                else if (matchToSlideShows(attlist.get(x).getName()))
                {
                    slideshow_items.add(attlist.get(x));
                }
                else
                // Documents
                {
                    doc_items.add(attlist.get(x));
                }
            }
        }
        // Documents are shown first, matching the tab selected in initTabs.
        updateAdapter(doc_items);
    }

    /**
     * current_items is switched at once on the calling thread, while the adapter is built on a new
     * worker thread. It is installed with runOnUiThread. If the fragment is detached
     * (getActivity() is null), the worker returns without installing anything. Each call starts
     * its own thread.
     */
    private void updateAdapter(final List<Attachment> items)
    {
        current_items = items;
        Thread t = new Thread(new Runnable() {
            public void run() {
                final Activity activity = getActivity();
                if (activity == null) return;
                adapter = new AttachmentsAdapter(activity, current_items, true);
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        setListAdapter(adapter);
                        // The empty-state label is shown exactly when the newly shown list has no
                        // items.
                        txtEmpty.setVisibility(current_items.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });

            }});
        t.start();
    }

    /**
     * All three tabs use R.id.linearLayout as content. Changing tab only changes the list passed
     * to updateAdapter.
     */
    protected void initTabs(View rootView)
    {

        try {
            tabHost = (TabHost)rootView.findViewById(R.id.tabHost);
            tabHost.setup();
            // The localized label is used as both the tab tag and its indicator. The change
            // listener compares tabId against these same strings.
            TabHost.TabSpec tab1 = tabHost.newTabSpec(getText(R.string.qtn_attach_documents).toString()).setIndicator(getText(R.string.qtn_attach_documents).toString()).setContent(R.id.linearLayout);
            tabHost.addTab(tab1);

            // If any one label is 10 characters or longer, every tab title drops to text size 10.
            // For example, a 12-character presentations label shrinks all three.
            boolean makesmall = false;

            //Check length, to see if we need to change text size
            int len = getText(R.string.qtn_attach_documents).toString().length();
            if (len >= 10) {makesmall = true;}

            TabHost.TabSpec tab2 = tabHost.newTabSpec(getText(R.string.qtn_presentations).toString()).setIndicator(getText(R.string.qtn_presentations).toString()).setContent(R.id.linearLayout);
            tabHost.addTab(tab2);
            //Check length, to see if we need to change text size
            len = getText(R.string.qtn_presentations).toString().length();
            if (len >= 10) {makesmall = true;}

            TabHost.TabSpec tab3 = tabHost.newTabSpec(getText(R.string.qtn_G_TXT_IMAGES).toString()).setIndicator(getText(R.string.qtn_G_TXT_IMAGES).toString()).setContent(R.id.linearLayout);
            tabHost.addTab(tab3);
            //Check length, to see if we need to change text size
            len = getText(R.string.qtn_G_TXT_IMAGES).toString().length();
            if (len >= 10) {makesmall = true;}

            // Tab 0 is selected before the listener is attached, so this selection does not
            // trigger updateAdapter. The documents list is already showing from loadData.
            tabHost.setCurrentTab(0);

            TabWidget tw = (TabWidget)tabHost.findViewById(android.R.id.tabs);
            for (int i = 0; i < tw.getChildCount(); i++) {
                View tabView = tw.getChildTabViewAt(i);
                TextView textView = (TextView) tabView.findViewById(android.R.id.title);
                //Modify the TextSize
                if (makesmall) {
                    textView.setTextSize(10);
                }
            }
            //This will make sure you get called when a user selects different tab
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

                @Override
                public void onTabChanged(String tabId) {
                    //Check the current selected tab and set the current list as the tabs list.
                    if (tabId.endsWith(getText(R.string.qtn_attach_documents).toString())) {
                        updateAdapter(doc_items);
                    } else if (tabId.endsWith(getText(R.string.qtn_G_TXT_IMAGES).toString())) {
                        updateAdapter(photo_items);
                    } else if (tabId.endsWith(getText(R.string.qtn_presentations).toString())) {
                        updateAdapter(slideshow_items);
                    }
                }
            });
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Each entry needs at least one character, because substring(1) on an empty entry throws
     * StringIndexOutOfBoundsException.
     */
    private void setWhiteList(String data)
    {
        List<String> extsList = Arrays.asList(data.split(";"));
        for (int a = 0; a < extsList.size(); a++)
        {
            String ext = extsList.get(a);
            ext = ext.substring(1); //Skip the asterisk
            whitelistList.add(ext);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        Log.i("onListItemClick", Integer.toString(position));

        // position indexes current_items, which is the list behind the tab the user sees.
        Attachment a = current_items.get(position);
        Log.i("OnAttachment", a.getName());

        onOpen(a);
    }

    private void createMenu(Menu menu, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Open and Save are always added. Send To is added only when the hide-send-as setting is
        // false.
        menu.add(1, MENU_OPEN, 1, R.string.qtn_open); // Attachments -> Action menu (Popup window)

        menu.add(1, MENU_SAVE_AS, 1, R.string.qtn_save);

        boolean bDisableSendAsFunction = G.instance.getSettings().getEmail().getHideSendAsFunction().getValue();
        if (!bDisableSendAsFunction)
            menu.add(1, MENU_SEND_TO, 3, R.string.qtn_G_TXT_SEND_TO);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // A null menu info is treated as a cancelled menu and nothing happens.
        if (info == null)    // Cancelled
        {
            return false;
        }

        int menuItemId = item.getItemId();
        if (menuItemId == MENU_DELETE && info.position >= 0)
        {
            try
            {
                Attachment a = slideshow_items.get(info.position);
                SecureFileStore.deleteAttachmentFile(Integer.toString(a.parentType), a.parentId, a.getCurrentId());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            slideshow_items.remove(info.position);
            updateAdapter(current_items);
            return true;
        }
        // Open, Save As and Send To each resolve the row through current_items, so they act on the
        // attachment in the visible tab.
        if (menuItemId == MENU_OPEN && info.position >= 0)
            onOpen(current_items.get(info.position));
        if (menuItemId == MENU_SAVE_AS && info.position >= 0)
            onSaveAs(current_items.get(info.position));
        if (menuItemId == MENU_SEND_TO && info.position >= 0)
            onSend(current_items.get(info.position));
        return false;
    }


    /**
     * An attachment with a non-empty sourcePath opens at once, with no download check. Otherwise
     * it needs the download setting, and is fetched first when not yet downloaded.
     */
    private void onOpen(Attachment attachment)
    {
        try
        {
            // The open mode is worked out once from the extension and carried through the download
            // and decrypt callbacks to launchAttachmentInViewer.
            AttachmentsActivity.OPEN_FLAG isOpenWithRenvarenFlag = getIsOpenWithRenvarenFlag(attachment.getExtension());

            if (!StringUtil.isNullOrEmpty(attachment.sourcePath))
                launchAttachmentInViewer(attachment, isOpenWithRenvarenFlag);
            //If is allowed to download, then download
            else if (G.instance.getSettings().getEmail().getAllowAttachmentDownload().getValue())
            {
                if (!attachment.downloaded()) {
                    requestDownload(attachment, isOpenWithRenvarenFlag);
                } else{
                    launchAttachmentInViewer(attachment, isOpenWithRenvarenFlag);
                }
            }
            else
            {
                DmeToast.makeText(getActivity(), getString(R.string.qtn_locked_by_administrator)).show();
            }

        }
        catch (Exception ex)
        {
            // Any failure in this chain is shown through the status bar with duration argument 5.
            G.instance.getStatus().setStatus(ex.getMessage(), true, 5);
        }
    }

    /**
     * After one confirmation, a single worker thread downloads every attachment not yet downloaded
     * in slideshow, photo and document order. The first exception stops the rest and is reported.
     * The progress dialog is cancelled in the finally block either way.
     */
    private void onDownloadAll()
    {
        // Ask before downloading all missing attachments from the server
        G.instance.getUserNotification().displayQuestion(getActivity(), "", GApp.instance.getString(R.string.qtn_G_DOWNLOAD_FROM_SERVER), new DmeOnClickListener()
        {
            @Override
            public void onClick(Object context, int id)
            {
                final ProgressDialog progress = ProgressDialog.show(getActivity(), null, GApp.instance.getString(R.string.DOWNLOAD_ATTACH));

                final Thread t = new Thread(new Runnable() {
                    public void run()
                {
                    try
                    {
                            for (Attachment attachment : slideshow_items) {
                                if (!attachment.downloaded()) {
                                    Attachment.downloadAttachment(attachment, false);
                                }
                            }

                            for (Attachment attachment : photo_items) {
                                if (!attachment.downloaded()) {
                                    Attachment.downloadAttachment(attachment, false);
                                }
                            }

                            for (Attachment attachment : doc_items) {
                                if (!attachment.downloaded()) {
                                    Attachment.downloadAttachment(attachment, false);
                                }
                            }


                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run() {
                                    // The list is invalidated on the UI thread so its rows redraw
                                    // after the downloads.
                                    adapter.notifyDataSetInvalidated();
                                }
                            });

                        }
                        catch (Exception e)
                        {
                            G.instance.getStatus().setStatus(e.getMessage(), true, 60);
                        }
                        finally
                        {
                            progress.cancel();
                        }
                    }
                });
                t.start();
            }
        }, null);

    }


    /**
     * A downloaded attachment goes straight to the filename prompt. Otherwise it needs the
     * download setting and is fetched with the SAVE_AS flag, which requestDownload routes to
     * runSaveAs when done.
     */
    private void onSaveAs(Attachment attachment)
    {
        try
        {
            if (!attachment.downloaded())
            {
                boolean allowAttachmentDownload = G.instance.getSettings().getEmail().getAllowAttachmentDownload().getValue();
                if (allowAttachmentDownload)
                    requestDownload(attachment, AttachmentsActivity.OPEN_FLAG.SAVE_AS);
                else
                    DmeToast.makeText(getActivity(), getString(R.string.qtn_locked_by_administrator)).show();
            }
            else
                runSaveAs(attachment);

        }
        catch (Exception ex)
        {
            G.instance.getStatus().setStatus(ex.getMessage(), true, 5);
        }
    }

    /**
     * Wraps the single attachment in a new Email and builds an EmailController for it with command
     * id 2005, then starts EmailComposerActivity with no extras.
     */
    private void onSend(Attachment attachment)
    {
        ArrayList<Attachment> list = new ArrayList<Attachment>();
        list.add(attachment);
        Email email = new Email();
        email.setAttachments(list);
        EmailController emailController = new EmailController(email, 2005);


        Intent sendIntent = new Intent(getActivity(), EmailComposerActivity.class);
        startActivity(sendIntent);
    }


    /**
     * Asks for confirmation, then downloads on a worker thread while a progress dialog shows. The
     * follow-up step (save, view or decrypt) runs on the UI thread. A download failure goes to the
     * status bar and skips that step.
     */
    private void requestDownload(final Attachment attachment_Item, final AttachmentsActivity.OPEN_FLAG openFlag)
    {
        G.instance.getUserNotification().displayQuestion(getActivity(), "", GApp.instance.getString(R.string.qtn_G_DOWNLOAD_FROM_SERVER), new DmeOnClickListener()
        {
            @Override
            public void onClick(Object context, int id) {
                final ProgressDialog progress = ProgressDialog.show(getActivity(), null, GApp.instance.getString(R.string.DOWNLOAD_ATTACH));

                final Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {

                            Attachment.downloadAttachment(attachment_Item, false);

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetInvalidated();
                                    // After download, Save As goes straight to the filename
                                    // prompt. Opening skips the decrypt warning only when Renvaren
                                    // is enabled.
                                    if (openFlag == AttachmentsActivity.OPEN_FLAG.SAVE_AS) {
                                        runSaveAs(attachment_Item);
                                    } else {
                                        if (G.instance.getSettings().getGeneral().getRenvarenEnabled().getValue()) {
                                            launchAttachmentInViewer(attachment_Item, openFlag);
                                        } else {
                                            requestDecrypt(attachment_Item, openFlag);
                                        }
                                    }

                                }
                            });

                        } catch (Exception e) {
                            G.instance.getStatus().setStatus(e.getMessage(), true, 60);
                        } finally {
                            progress.cancel();
                        }
                    }
                });
                t.start();
            }
        }, null);
    }


    private void runSaveAs(final Attachment attachment)
    {
        String folderName = "Attachments (saved)";
        // folderName only fills the dialog header text. The real destination is set in
        // trySaveFile.
        final String header = String.format(getString(R.string.txtSaveFileTo), folderName);
        G.instance.getUserNotification().displayEditDlg(getActivity(), header, attachment.getName(), "", new DmeOnClickListener()
        {
            @Override
            public void onClick(Object context, int whichButton)
            {
                EditText et = (EditText)context;
                String filename = et.getText().toString();
                // An empty name or one with '/' is refused and the prompt is shown again. For
                // example "a/b.pdf" is rejected, while "b.pdf" goes on to trySaveFile.
                if (filename.equals("") || filename.contains("/"))
                {
                    DmeToast.showToast(getActivity(), getActivity().getString(R.string.qtn_filename_cannot_be_empty), true);
                    // Try again
                    runSaveAs(attachment);
                }
                else
                    trySaveFile(attachment, filename);
            }
        });
    }

    @SuppressLint("NewApi")
    private AlertDialog.Builder getBuilder(Context context)
    {
        // Below API 11 the holo theme constant is unavailable, so the default-themed builder is
        // used there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {    // API 11
            return new AlertDialog.Builder(context);
        }
        return new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
    }

    private void saveFile(Attachment a, String filename)
    {
        // Source is the attachment's file in SecureFileStore's attachment area, addressed by
        // parent type, parent id, current id and name.
        String decipher_path = SecureFileStore.getAttachmentPath(Integer.toString(a.parentType), a.parentId, a.getCurrentId(), a.getName());
        String destinationPath = SecureFileStore.getDocumentsRenvarenPath() + "/" + filename;

        SecureFileStore sfc = new SecureFileStore();
        // fileCopy reports success as a boolean, and that value alone picks the success or error
        // toast.
        boolean bSuccess = sfc.fileCopy(decipher_path, destinationPath);
        if (!bSuccess)
        {
            DmeToast.showToast(getActivity(), getString(R.string.txtErrorSavingFile), true);
        }
        else
            DmeToast.showToast(getActivity(), getString(R.string.txtFileSaved), true);
    }

    /**
     * If nothing exists at the target, it saves directly. Otherwise a dialog offers three choices:
     * Overwrite deletes the existing file and then saves, Rename reopens the filename prompt, and
     * Cancel does nothing.
     */
    private void trySaveFile(final Attachment a, final String filename)
    {
        // Saved files always go into the Renvaren documents folder under the chosen name.
        final String destinationPath = SecureFileStore.getDocumentsRenvarenPath() + "/" + filename;

        // Called with the full file path and before the existence check, so it runs on every save
        // attempt.
        SecureFileStore.createDirectory(destinationPath);

        final SecureFileStore sfc = new SecureFileStore();
        boolean bSuccess = sfc.fileExists(destinationPath);
        if (bSuccess)
        {
            AlertDialog.Builder builder = getBuilder(getActivity());
            builder.setPositiveButton(getString(R.string.txtOverwrite), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    sfc.fileDelete(destinationPath);
                    saveFile(a, filename);
                }
            });
            builder.setNeutralButton(getString(R.string.txtRename), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    runSaveAs(a);
                }
            });
            builder.setNegativeButton(getString(R.string.qtn_cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }

            });
            AlertDialog alert = builder.create();
            alert.setTitle(G.instance.getDmeInfo().getAppShortName());
            alert.setMessage(getString(R.string.txtFileAlreadyExists));

            alert.show();
        }
        else
            saveFile(a, filename);

    }

    /**
     * After the launch-warning confirmation, decrypt() runs on a worker thread, then the viewer
     * launch runs on the UI thread. A decrypt failure goes to the status bar; a launch failure
     * shows the unsupported-on-device toast.
     */
    private void requestDecrypt(final Attachment attachment_Item, final AttachmentsActivity.OPEN_FLAG openFlag)
    {
        G.instance.getUserNotification().displayQuestion(getActivity(), "", GApp.instance.getString(R.string.qtn_G_TXT_ATTACHMENT_LAUNCH_WARNING), new DmeOnClickListener()
        {
                    @Override
                    public void onClick(Object context, int id) {
                        final ProgressDialog progress = ProgressDialog.show(getActivity(), null, GApp.instance.getString(R.string.qtn_loading_decrypting_data));

                        final Thread t = new Thread(new Runnable() {
                            public void run() {
                                try {

                                    attachment_Item.decrypt();

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                launchAttachmentInViewer(attachment_Item, openFlag);
                                            } catch (Exception e) {
                                                DmeToast.makeText(GApp.instance.getBaseContext(), R.string.fileTypeNotSupportedByYourDevice, true).show();

                                            }
                                        }
                                    });

                                } catch (Exception e) {
                                    G.instance.getStatus().setStatus(e.getMessage(), true, 5);
                                } finally {
                                    progress.cancel();
                                }
                            }
                        });
                        t.start();
                    }
                }, null);
    }



    /**
     * Dispatch order matters. A vCard always gets the import prompt whatever the flag; next a
     * whitelisted extension opens in an external app; only then does the open flag decide.
     */
    private void launchAttachmentInViewer(final Attachment attachment, AttachmentsActivity.OPEN_FLAG openFlag)
    {
        if (isVcard(attachment)){
            AlertDialog.Builder builder = getBuilder(getActivity());
            builder.setPositiveButton(getString(R.string.qtn_G_TXT_YES), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog , int whichButton)
                {
                    importvCard(attachment);
                }
            });
            builder.setNegativeButton(getString(R.string.qtn_cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }

            });
            AlertDialog alert = builder.create();
            alert.setTitle(G.instance.getDmeInfo().getAppShortName());
            alert.setMessage(getString(R.string.ImportvCardQuestion));
            alert.show();
        }
        else if (!whitelistList.isEmpty() && isInWhitelist(attachment))
        {
            launchAttachmentInApp(attachment);
        }
        else
        {
            // DISABLED shows "not supported", RENVAREN opens the read-only viewer, and
            // NON_RENVAREN falls through to decryptAndRun.
            if (openFlag == AttachmentsActivity.OPEN_FLAG.DISABLED)
            DmeToast.makeText(getActivity(), getString(R.string.fileTypeNotSupported)).show();
            else if (openFlag == AttachmentsActivity.OPEN_FLAG.RENVAREN)
            {
                // Renvaren opens a read-only view that still offers Save As.
                Intent mIntent = AttachmentsActivity.getFileViewerIntent(getActivity(), new File(Attachment.getRenvarenFilePath(attachment)));
                mIntent.putExtra("editable", false);
                mIntent.putExtra("save_as_enabled", true);

                startActivity(mIntent);
            }
            else
                attachment.decryptAndRun();

        }
    }


    /**
     * For example, with Renvaren on and an unsupported extension this returns DISABLED.
     * launchAttachmentInViewer then reports the type as unsupported unless the file is a vCard or
     * whitelisted.
     */
    private AttachmentsActivity.OPEN_FLAG getIsOpenWithRenvarenFlag(String extension)
    {
        RenvarenViewer.isSupportedExtension(extension);

        // Renvaren off gives NON_RENVAREN; Renvaren on gives RENVAREN for a supported extension and
        // DISABLED otherwise.
        if (!G.instance.getSettings().getGeneral().getRenvarenEnabled().getValue())   // Renvaren is disabled, so open without it
            return AttachmentsActivity.OPEN_FLAG.NON_RENVAREN;
        else if (RenvarenViewer.isSupportedExtension(extension) && G.instance.getSettings().getGeneral().getRenvarenEnabled().getValue())
            return AttachmentsActivity.OPEN_FLAG.RENVAREN;

        return AttachmentsActivity.OPEN_FLAG.DISABLED;
    }


    private boolean isVcard(Attachment attachment)
    {
        String filename = attachment.getName();
        // Takes the text after the last dot, lowercased, so "Card.VCF" gives "vcf". A name with no
        // dot gives lastIndexOf -1, so the whole name is compared.
        int pos = filename.lastIndexOf(".");
        String extension = filename.substring(pos + 1).toLowerCase();

        return (extension.equals("vcf"));
    }


    /**
     * Decrypts a copy into the cache folder, parses it into address book entries and inserts them
     * under the contact security mode setting. It then toasts the count and invokes UI command
     * 2035. If getAttachmentCopyPath rejects the name, it only prints the error and returns.
     */
    private void importvCard(Attachment attachment)
    {
        try
        {
            destpath = getAttachmentCopyPath(attachment.getName());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }
        // The vCard parser reads the plain copy, so decryption must finish before importVcard.
        SecureFileStore.decryptFile(Attachment.getRenvarenFilePath(attachment), destpath);

        final File f = new File(destpath);
        try
        {
            List<Addressbook> abs = VcardUtil.importVcard(f);
            addressbookRouter.insert(G.instance.getSettings().getContact().getSecurityMode().getValue(), abs);

            // The toast reports how many entries were parsed, through abs.size().
            String message = String.format(getResources().getString(R.string.ContactsCopiedToAB), abs.size());
            DmeToast.makeText(GApp.instance.getBaseContext(), message).show();

            G.instance.getCommandHandler().invokeCommandFromUI(2035);
        }
        catch (IOException e){
            e.printStackTrace();
            G.instance.getStatus().setStatus(e.getMessage(), true, 5);
        }
        // Runs after both a successful and a failed import, so the plain copy never outlives
        // this call. It is not reached if the path was rejected above.
        f.delete();
    }


    /**
     * Strips any directory part from the name, then requires the canonical target to sit strictly
     * inside the app's private "attachments" cache folder, or throws IOException. For example
     * "../x.pdf" becomes "x.pdf", while ".." resolves to the parent folder and is rejected.
     */
    private static String getAttachmentCopyPath(String name) throws IOException
    {
        File dir = new File(GApp.instance.getCacheDir(), FileUtil.DME_ATTACHMENTS_FOLDER);
        File target = new File(dir, new File(name).getName());
        // The separator is appended before the prefix test, so a sibling folder such as
        // "attachments2" cannot pass, and the folder itself is not accepted as a target.
        if (!target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
            throw new IOException("Invalid attachment name: " + name);
        return target.getAbsolutePath();
    }

    private boolean isInWhitelist(Attachment attachment)
    {
        String filename = attachment.getName();
        int pos = filename.lastIndexOf(".");
        // Same extension rule as isVcard: text after the last dot, or the whole name when there is
        // no dot.
        String extension = filename.substring(pos + 1);

        for (int a = 0; a < whitelistList.size(); a++)
        {
            String element = whitelistList.get(a);
            // Only the attachment side is lowercased, so a match needs a whitelist entry written
            // in lowercase.
            if (extension.toLowerCase().equals(element))
                return true;
        }
        return false;
    }

    /**
     * Copies the attachment out of secure storage and opens it in an external app
     * @param mAttachment
     */
    private void launchAttachmentInApp(Attachment mAttachment)
    {
        try
        {
            // The encrypted source is decrypted into destpath in the cache folder before any app
            // is started.
            String picselpath = Attachment.getRenvarenFilePath(mAttachment);
            // The plain copy goes to the app's private cache, and another app reads it through a
            // content URI with a read grant. onActivityResult deletes it again.
            destpath = getAttachmentCopyPath(mAttachment.getName());
            SecureFileStore.decryptFile(picselpath, destpath);
            File file = new File(destpath);

            MimeTypeMap mime = MimeTypeMap.getSingleton();

            String filename = mAttachment.getName();
            int pos = filename.lastIndexOf(".");
            String extension = filename.substring(pos + 1).toLowerCase();
            // MIME type is looked up from the lowercase extension in Android's MimeTypeMap.
            String mimeType = mime.getMimeTypeFromExtension(extension);

            Intent myIntent = new Intent();
            myIntent.setAction(Intent.ACTION_VIEW);
            myIntent.setDataAndType(FileUtil.getContentUri(getActivity(), file), mimeType);
            myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // NATIVEAPP_CALLED is the request code that onActivityResult matches to delete the
            // plain copy.
            startActivityForResult(myIntent, AttachmentsActivity.NATIVEAPP_CALLED);
        }
        catch (Exception e)
        {
            // On any failure, the file at destpath is removed before the unsupported-on-device
            // toast is shown.
            if (destpath != null)
                (new File(destpath)).delete();
            DmeToast.makeText(GApp.instance.getBaseContext(), R.string.fileTypeNotSupportedByYourDevice, true).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // NATIVEAPP_CALLED pairs with startActivityForResult in launchAttachmentInApp. When the
        // viewer returns, the unprotected copy at destpath is deleted. destpath is a single field,
        // so only the most recently launched copy is removed.
        if (requestCode == AttachmentsActivity.NATIVEAPP_CALLED)
            (new File(destpath)).delete();
    }

    /**
     * Always returns true and does nothing else.
     */
    protected boolean onLongListItemClick(ListView l, View v, int position, long id) {
        return true;
    }


}
