/*
 * Lets the user list, open, save, send, add and delete the attachments of one item: either the
 * email held by EmailController or a CalendarEvent passed in the launching intent. loadData reads
 * the intent extras, which choose the item type and whether the list is editable, and copies the
 * item's attachments into items. That list backs the adapter and is written back to the item when
 * Back is pressed. Opening runs through onOpen, then requestDownload and requestDecrypt when
 * needed, and ends in launchAttachmentInViewer. Background threads do the downloading and
 * decrypting and hand results back with runOnUiThread. destpath keeps the path of the last
 * decrypted cache copy so it can be deleted later.
 */
package dk.melvania.dme.android.filebrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;

import dk.melvania.dme.G;
import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.addressbook.AddressbookRouter;
import dk.melvania.dme.addressbook.VcardUtil;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.Email;
import dk.melvania.dme.android.email.EmailController;
import dk.melvania.dme.android.email.ui.EmailComposerActivity;
import dk.melvania.dme.android.ui.DmeListActivity;
import dk.melvania.dme.android.ui.DmeMenu;
import dk.melvania.dme.android.ui.DmeToast;
import dk.melvania.dme.calendar.CalendarEvent;
import dk.melvania.dme.data.Attachment;
import dk.melvania.dme.data.AttachmentParams;
import dk.melvania.dme.data.DmeItemWithAttachment;
import dk.melvania.dme.exceptions.DmeNotImplementedException;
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

public class MultiAttachesActivity extends DmeListActivity 
{
    /**
     * Chooses how launchAttachmentInViewer treats an attachment that is neither a vCard nor
     * whitelisted. DISABLED shows a not-supported toast, RENVAREN opens RenvarenViewer, and
     * NON_RENVAREN falls through to decryptAndRun. SAVE_AS is only checked by requestDownload,
     * which then saves instead of opening once the download finishes.
     */
    private enum OPEN_FLAG {DISABLED, NON_RENVAREN, RENVAREN, SAVE_AS};
    /**
     * Intent extra read by loadData; getCurrentItem accepts 1 (the EmailController item) and 2 (a
     * CalendarEvent extra), and any other value makes it throw.
     */
    public static final String PARAM_ITEM_TYPE = "item_type";
    public static final String PARAM_EDITABLE = "editable";
    public static final String PARAM_SAVE_AS_ENABLED = "save_as_enabled";

    /**
     * Context-menu item ids built in createMenu and dispatched in onContextItemSelected.
     */
    private static final int MENU_DELETE = Menu.FIRST + 2;
    private static final int MENU_OPEN = Menu.FIRST + 3;
    private static final int MENU_SAVE_AS = Menu.FIRST + 4;
    private static final int MENU_SEND_TO = Menu.FIRST + 5;
    /**
     * Options-menu ids; they reuse the context-menu numbers, which is harmless because each menu
     * is handled by its own callback.
     */
    private static final int CMD_DELETE_ALL = Menu.FIRST + 2;
    private static final int CMD_DOWNLOAD_ALL = Menu.FIRST + 3;

    /**
     * Replaced in loadData by the PARAM_ITEM_TYPE extra, which also defaults to 1.
     */
    private int itemType = 1;

    // should not be changed, because of onActivityResult
    public static final int ATTACHMENT_ARRIVED = 101;
    /**
     * Request code for the gallery picker; its result may carry several images in ClipData or a
     * single data URI.
     */
    public static final int MEDIA_ARRIVED = 102;
    /**
     * Request code for an external viewer; when its result returns, the decrypted cache copy at
     * destpath is deleted, whatever the result code.
     */
    public static final int NATIVEAPP_CALLED = 103;
    private AttachmentsAdapter adapter;
    /**
     * Working copy of the item's attachments; edits here reach the item only in onKeyDown.
     */
    private List<Attachment> items;
    private boolean editable;
    private ListView listView;
    private TextView txtEmpty;
    /**
     * Cache path of the most recent decrypted copy, set by importvCard and launchAttachmentInApp
     * and kept in the saved instance state.
     */
    private String destpath;
    /**
     * Extensions that open in an external app, filled by setWhiteList. isInWhitelist lowercases
     * only the attachment's extension, so an entry must be lowercase to ever match.
     */
    private List<String> whitelistList;
    @Inject
    private AddressbookRouter addressbookRouter;
    /**
     * Assigned by getCurrentItem for item type 2 and read back in onKeyDown.
     */
    private CalendarEvent calendarEvent;
    /**
     * After Back is pressed this holds the last attachment in items, or keeps its earlier value
     * when the list is empty.
     */
    public static Attachment mAttachment;
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // When the status check returns true, onCreate returns here, before the layout, list or
        // toolbar are set up.
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        // Move back to the main screen if the app crashed
        if (G.instance.getStatus().moveToMainScreenIfCrashed(this)) {
            return;
        }
        // Restores destpath so that if the activity is recreated while an external viewer is open,
        // onActivityResult can still delete the cache copy.
        if (savedInstanceState != null) {
            destpath = savedInstanceState.getString("destpath");
        }
        // An empty whitelist setting leaves the list empty, and launchAttachmentInViewer then
        // skips the whitelist check altogether.
        whitelistList = new ArrayList<String>();
        String whitelist = G.instance.getSettings().getGeneral().getWhitelistFileTypes().getValue();
        if (whitelist.length() > 0){
           setWhiteList(whitelist);
        }
        setContentView(R.layout.attachments);
        listView = getListView();
        listView.setItemsCanFocus(false); // If this is true, elements in the list will have focus!
        // A long press builds the per-attachment menu; the chosen item is handled in
        // onContextItemSelected.
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                createMenu(menu, menuInfo);
            }
        });
        listView.setOnItemClickListener(new OnAttachmentClickListener());
        // txtEmpty must be found before loadData, because the UI-thread part of updateAdapter sets
        // its visibility.
        txtEmpty = (TextView) findViewById(R.id.txtEmpty);

        // This also reads editable and itemType from the intent, which the toolbar handlers below
        // depend on.
        loadData();

        Toolbar toolbar =(Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.attachments_menu);
        Menu mutattachBar_Menu = toolbar.getMenu();
        // The toolbar's download-all entry is always hidden; downloading everything is only
        // offered by the options menu through CMD_DOWNLOAD_ALL.
        MenuItem mi_downlord=mutattachBar_Menu.findItem(R.id.menu_all_downlord);
        mi_downlord.setVisible(false);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // In a read-only list this click is consumed without doing anything.
                    case R.id.menu_all_delete:
                        if (editable) {
                            onDeleteAll();
                        }
                        break;

                    // onAddAttachment checks editable itself.
                    case R.id.menu_add_attach:
                        onAddAttachment(null);
                        break;
                }
                // Every toolbar click is reported as handled, including ids not listed above.
                return true;
            }
        });
        GApp.instance.setCurrentActivity(MultiAttachesActivity.this);
        DmeMenu.showActionBarOverflowMenuBtnIfNeed(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 5:
                AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
                AlertDialog alert = aDialog.create();
                alert.show();
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back.
        outState.putString("destpath", destpath);
    }

    /**
     * Offers the sources for a new attachment, but only when the list is editable and the upload
     * setting allows it. The choice index maps straight to the action: 0 opens the file browser, 1
     * opens the gallery, and 2 to 4 create an office document. For example, index 3 becomes a
     * .xlsx file in attachOfficeDocument. When only the first two choices are offered, indexes 2
     * to 4 cannot occur.
     */
    public void onAddAttachment(View v) {
        if (editable) {
            if(G.instance.getSettings().getEmail().getAllowAttachmentUpload().getValue())
            {
                String[] arrayAddChoices = null;
                if (G.instance.getSettings().getGeneral().getRenvarenEditingAllowed().getValue())
                    arrayAddChoices = new String[]{getString(R.string.qtn_Files), getString(R.string.qtn_G_TXT_IMAGES), getString(R.string.word),getString(R.string.excel),getString(R.string.powerpoint)};
                else
                    arrayAddChoices = new String[]{getString(R.string.qtn_Files), getString(R.string.qtn_G_TXT_IMAGES)};

                G.instance.getUserNotification().displayChoiceList(this, getString(R.string.qtn_add_attachment), arrayAddChoices, new DmeOnClickListener() {
                    @Override
                    public void onClick(Object arrayIndex, int choiceIndex) {
                        switch (choiceIndex) {
                            case 0:
                                runFileBrowser(null);
                                break;
                            case 1:
                                selectImageFromGallery();
                                break;
                            case 2:
                            case 3:
                            case 4:
                                attachOfficeDocument(choiceIndex);
                                break;
                            default:
                        }
                    }
                });
            }
            else
            {
                    DmeToast.makeText(getBaseContext(),getString(R.string.qtn_locked_by_administrator)).show();
            }
        }
    }

    /**
     * Opens a tapped attachment. A non-empty sourcePath counts as already available and goes
     * straight to the viewer. Otherwise the download setting decides whether to prompt for a
     * download or, if the attachment is already downloaded, show it at once. Any exception becomes
     * a status message.
     */
    private void onOpen(final Attachment attachment) {
        try
        {
            // The open mode is worked out once from the extension and passed unchanged through the
            // download and decrypt steps.
            OPEN_FLAG enableOpen = getIsOpenWithRenvarenFlag(attachment.getExtension());

            // Is the attachment unlocked?
            if (!StringUtil.isNullOrEmpty(attachment.sourcePath)) {
                launchAttachmentInViewer(attachment,enableOpen);
            }
            else {
                // The attachment hasn't been unlocked; can we download it?
                if(G.instance.getSettings().getEmail().getAllowAttachmentDownload().getValue()) {
                    // Has the attachment been downloaded?
                    if(!attachment.downloaded()) {
                        requestDownload(attachment, enableOpen);
                    }
                    else {
                        // Attachment was already downloaded; show it
                        launchAttachmentInViewer(attachment,enableOpen);
                    }
                } else {
                    DmeToast.makeText(getBaseContext(),getString(R.string.qtn_locked_by_administrator)).show();
                }
            }
        } catch (Exception e) {
            G.instance.getStatus().setStatus(e.getMessage(), true, 5);
        }
    }

    /**
     * Asks for confirmation, then downloads every attachment not yet downloaded, one after
     * another, on a worker thread. The first exception stops the loop, so later attachments stay
     * undownloaded, and the message goes to the status line. The list is only refreshed when all
     * downloads succeed.
     */
    private void onDownloadAll() {
        G.instance.getUserNotification().displayQuestion(this,
                "",
                GApp.instance.getString(R.string.qtn_G_DOWNLOAD_FROM_SERVER),
                new DmeOnClickListener() {
                    @Override
                    public void onClick(Object view, int action) {
                        // The progress dialog is shown before the thread starts and is cancelled
                        // in the finally block, so it closes on success and on failure.
                        final ProgressDialog progressDialog = ProgressDialog.show(MultiAttachesActivity.this, null, GApp.instance.getString(R.string.DOWNLOAD_ATTACH));

                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    for (Attachment attachment : MultiAttachesActivity.this.items) {
                                        if(!attachment.downloaded()) {
                                            // editable is passed along with each download, the
                                            // same as in requestDownload.
                                            Attachment.downloadAttachment(attachment,editable);
                                        }
                                    }
                                    // Force the adapter to refresh
                                    MultiAttachesActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            MultiAttachesActivity.this.adapter.notifyDataSetInvalidated();
                                        }
                                    });
                                }
                                catch(Exception e)   {
                                    G.instance.getStatus().setStatus(e.getMessage(), true, 60);
                                }
                                finally {
                                    progressDialog.cancel();
                                }
                            }
                        });
                        thread.start();
                    }

                },
                null);
    }

    /**
     * Starts a new email whose only attachment is this one, then opens the composer. finish() ends
     * this activity without going through onKeyDown, so list edits not yet written back are
     * dropped.
     */
    private void onSend(Attachment attachment){
        List<Attachment> attachments = new ArrayList<Attachment>();
        attachments.add(attachment);
        Email email = new Email();
        email.setAttachments(attachments);
        // The controller is built for its side effect and not kept in a field here.
        new EmailController(email, 2005);

        Intent intent = new Intent(getBaseContext(), EmailComposerActivity.class);

        startActivity(intent);
        finish();
    }
    /**
     * Asks before downloading, then downloads on a worker thread. When the download succeeds, the
     * UI thread refreshes the list and either saves (SAVE_AS) or opens the attachment. Opening
     * goes straight to the viewer when the viewer setting is on; otherwise it first goes through
     * requestDecrypt and its launch warning.
     */
    private void requestDownload(final Attachment attachment, final OPEN_FLAG enableOpen) {
        G.instance.getUserNotification().displayQuestion(this, "",
                GApp.instance.getString(R.string.qtn_G_DOWNLOAD_FROM_SERVER),
                new DmeOnClickListener() {
                    @Override
                    public void onClick(Object view, int action) {
                        final ProgressDialog progressDialog = ProgressDialog.show(MultiAttachesActivity.this, null, GApp.instance.getString(R.string.DOWNLOAD_ATTACH));

                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Attachment.downloadAttachment(attachment,editable);
                                    // Show the downloaded attachment
                                    MultiAttachesActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            MultiAttachesActivity.this.adapter.notifyDataSetInvalidated();
                                            if(enableOpen==OPEN_FLAG.SAVE_AS)
                                                runSaveAs(attachment);
                                            else
                                            {
                                                if(G.instance.getSettings().getGeneral().getRenvarenEnabled().getValue())
                                                    launchAttachmentInViewer(attachment,enableOpen);
                                                else
                                                    requestDecrypt(attachment,enableOpen);
                                            }
                                        }
                                    });
                                }
                                catch(Exception e)   {
                                    G.instance.getStatus().setStatus(e.getMessage(), true, 60);
                                }
                                finally {
                                    progressDialog.cancel();
                                }
                            }
                        });
                        thread.start();
                    }
                },
                null);
    }

    /**
     * Shows the launch warning, decrypts on a worker thread, and then launches on the UI thread. A
     * decrypt failure sets the status message and never launches. A launch failure shows the
     * unsupported-on-device toast instead.
     */
    private void requestDecrypt(final Attachment attachment, final OPEN_FLAG enableOpen) {
        G.instance.getUserNotification().displayQuestion(this, "",
                GApp.instance.getString(R.string.qtn_G_TXT_ATTACHMENT_LAUNCH_WARNING),
                new DmeOnClickListener() {
                    @Override
                    public void onClick(Object view, int action) {
                        final ProgressDialog progressDialog = ProgressDialog.show(MultiAttachesActivity.this, null, GApp.instance.getString(R.string.qtn_loading_decrypting_data));
                        // Decrypt the attachment data
                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    attachment.decrypt();
                                    MultiAttachesActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                launchAttachmentInViewer(attachment,enableOpen);
                                            } catch (Exception e) {
                                                DmeToast.makeText(GApp.instance.getBaseContext(), R.string.fileTypeNotSupportedByYourDevice,true).show();
                                            }
                                        }
                                    });
                                }
                                catch(Exception e) {
                                    G.instance.getStatus().setStatus(e.getMessage(), true, 5);
                                } finally {
                                    progressDialog.cancel();
                                }
                            }
                        });
                        thread.start();
                    }
                },
                null);
    }

    /**
     * The checks run in a fixed order: vCard first whatever the flag, then the whitelist, then the
     * flag. For example, with the whitelist holding "pdf", "Report.PDF" opens in an external app
     * even when the flag is DISABLED.
     */
    private void launchAttachmentInViewer(final Attachment attachment,OPEN_FLAG enableOpen) {
        // Show the decrypted attachment data

        if(isVcard(attachment)){
            // A vCard is never opened as a file; the user is asked whether to import its contacts,
            // and Yes runs importvCard.
            AlertDialog.Builder confirmationAlert = this.getBuilder(this);
            confirmationAlert.setPositiveButton(getString(R.string.qtn_G_TXT_YES), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    importvCard(attachment);
                }
            });
            confirmationAlert.setNegativeButton(getString(R.string.qtn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Do nothing, just close the dialog
                }
            });
            AlertDialog dialog = confirmationAlert.create();
            dialog.setTitle(G.instance.getDmeInfo().getAppShortName());
            dialog.setMessage(getString(R.string.ImportvCardQuestion));
            dialog.show();
        }else {
            if (!whitelistList.isEmpty() && isInWhitelist(attachment)) {
                launchAttachmentInApp(attachment);
            } else if (enableOpen == OPEN_FLAG.DISABLED) {
                DmeToast.makeText(getBaseContext(), getString(R.string.fileTypeNotSupported)).show();
            } else if (enableOpen == OPEN_FLAG.RENVAREN) {
                // The viewer reads the file at the attachment's path directly; the extras tell it
                // whether editing is allowed and turn on save-as.
                Intent intent = MultiAttachesActivity.getFileViewerIntent(getBaseContext(), new File(Attachment.getRenvarenFilePath(attachment)));
                intent.putExtra(PARAM_EDITABLE,editable);
                intent.putExtra(PARAM_SAVE_AS_ENABLED,true);
                startActivity(intent);
            } else {
                attachment.decryptAndRun();
            }
        }
    }

    /**
     * Decrypts the vCard to a cache copy, parses its contacts and inserts them using the contact
     * security-mode setting, then reports the count. For example, 3 parsed contacts fill 3 into
     * the ContactsCopiedToAB format. After an IOException the copy is still deleted, because the
     * catch does not rethrow.
     */
    private void importvCard(Attachment attachment) {

        destpath = getCopyPath(attachment);
        String source = Attachment.getRenvarenFilePath(attachment);

        SecureFileStore.decryptFile(source, destpath);
        File file = new File(destpath);
        try {
            List<Addressbook> items;
            items = VcardUtil.importVcard(file);
            addressbookRouter.insert(G.instance.getSettings().getContact().getSecurityMode().getValue(),items);
            String message = String.format(this.getResources().getString(R.string.ContactsCopiedToAB), items.size());
            DmeToast.makeText(GApp.instance.getBaseContext(),message ).show();

            G.instance.getCommandHandler().invokeCommandFromUI(2035);
        } catch (IOException e) {
            e.printStackTrace();
            G.instance.getStatus().setStatus(e.getMessage(), true, 5);
        }
        file.delete();
    }

    /**
     * Takes the text after the last dot, or the whole name when there is no dot, since lastIndexOf
     * gives -1. It lowercases that text and looks for an exact entry. For example, "Photo.JPG"
     * gives "jpg".
     */
    private boolean isInWhitelist(Attachment attachment){
        String name = attachment.getName();
        String extension = name.substring(name.lastIndexOf(".")+1);
        boolean res = false;
        for (int i = 0; i < whitelistList.size(); i++){
            String whiteExtension = whitelistList.get(i);
            if (extension.toLowerCase().equals(whiteExtension)){
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Decrypts a copy into the cache, works out the MIME type from the lowercased extension, and
     * sends ACTION_VIEW with a content URI and read permission. The request code NATIVEAPP_CALLED
     * makes onActivityResult delete the copy afterwards. On any failure the copy is deleted at
     * once and a toast is shown.
     */
    private void launchAttachmentInApp(Attachment attachment){
        try{
            String source = Attachment.getRenvarenFilePath(attachment);
            destpath = getCopyPath(attachment);
            SecureFileStore.decryptFile(source, destpath);
            File file = new File(destpath);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String name = attachment.getName();
            String ext=name.substring(name.lastIndexOf(".")+1).toLowerCase();
            // This gives null for an extension MimeTypeMap does not know, and the intent then
            // carries no type.
            String type = mime.getMimeTypeFromExtension(ext);
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(FileUtil.getContentUri(this, file), type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, NATIVEAPP_CALLED);
        }
        catch(Exception e){
            if (destpath != null) new File(destpath).delete();
            DmeToast.makeText(GApp.instance.getBaseContext(),R.string.fileTypeNotSupportedByYourDevice,true).show();
        }
    }
    /**
     * Only the last path segment of the name is used, so "a/b/c.pdf" becomes "c.pdf" under the
     * cache attachments folder. Two attachments with the same base name share one copy path.
     */
    private static String getCopyPath(Attachment attachment) {
        String fileName = new File(attachment.getName()).getName();
        return GApp.instance.getCacheDir().getAbsolutePath() + "/" + FileUtil.DME_ATTACHMENTS_FOLDER + "/" + fileName;
    }

    /**
     * The comparison ignores case, so "CARD.VCF" counts as a vCard.
     */
    private boolean isVcard(Attachment attachment){
        String name = attachment.getName();
        boolean res = false;
        String ext=name.substring(name.lastIndexOf(".")+1).toLowerCase();
        if (ext.equals("vcf")) res = true;
        return res;
    }
    /**
     * Builds an intent that opens the specified file in the RENVAREN viewer.
     *
     * @param context Used to resolve the viewer class.
     * @param file The file that is to be viewed.
     * @return Returns an Intent which can be used to launch the viewer for the file.
     */
    private static Intent getFileViewerIntent(Context context, File file) {
        Uri fileUri = Uri.fromFile(file);
        Intent fileViewerIntent = new Intent(Intent.ACTION_VIEW, fileUri);
        // setClass makes the intent explicit, so RenvarenViewer handles it even though the action
        // is ACTION_VIEW.
        fileViewerIntent.setClass(context, RenvarenViewer.class);
        return fileViewerIntent;
    }

    /**
     * Open and Save are always offered. Delete is offered only when editable. Send-to is offered
     * only when not editable and not hidden by the setting, so Delete and Send-to never appear
     * together.
     */
    private void createMenu(Menu menu, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(1, MENU_OPEN, 1, R.string.qtn_open);
        menu.add(1, MENU_SAVE_AS, 1, R.string.qtn_save);
        if (editable)
            menu.add(1, MENU_DELETE, 2, R.string.qtn_delete);
        else
        {
            if(!G.instance.getSettings().getEmail().getHideSendAsFunction().getValue())
                menu.add(1, MENU_SEND_TO, 3, R.string.qtn_G_TXT_SEND_TO);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A null menuInfo means the menu was not opened on a list row, so nothing is handled.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        if(menuInfo == null) return false;
        Attachment attachment;
        int itemId = item.getItemId();
        // A delete removes the list entry and refreshes even when deleting the stored file throws;
        // the exception is only printed.
        if (itemId == MENU_DELETE && menuInfo.position >= 0) // make sure menu item has an attached file
        {
            try
            {
                attachment = this.items.get(menuInfo.position);
                SecureFileStore.deleteAttachmentFile(Integer.toString(attachment.parentType),
                        attachment.parentId, attachment.getCurrentId());
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            // remove from ListView
            items.remove(menuInfo.position);
            updateAdapter();
            return true;
        }
        // Open, Save and Send are carried out but fall through to the final return false; only
        // delete returns true.
        if (itemId == MENU_OPEN && menuInfo.position >= 0) // make sure menu item has an attached file
        {
            attachment = this.items.get(menuInfo.position);
            onOpen(attachment);
        }
        if (itemId == MENU_SAVE_AS && menuInfo.position >= 0) // make sure menu item has an attached file
        {
            attachment = this.items.get(menuInfo.position);
            onSaveAs(attachment);
        }
        if (itemId == MENU_SEND_TO && menuInfo.position >= 0) // make sure menu item has an attached file
        {
            attachment = this.items.get(menuInfo.position);
            onSend(attachment);
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            // Both entries are always added; onPrepareOptionsMenu decides which ones are visible
            // each time.
            menu.add(1, CMD_DELETE_ALL, 2, R.string.qtn_G_TXT_DELETE_ALL_ATTACHMENTS);
            menu.add(1, CMD_DOWNLOAD_ALL, 2, R.string.DownloadAll);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both entries start hidden each time the menu is prepared, so at most one is shown.
        // Delete-all appears when editable and the list is not empty. Download-all appears when
        // read-only, at least one attachment is missing and downloading is allowed.
        menu.findItem(CMD_DELETE_ALL).setVisible(false);
        menu.findItem(CMD_DOWNLOAD_ALL).setVisible(false);

        if (editable) {
            if (items.size() >0)
                menu.findItem(CMD_DELETE_ALL).setVisible(true);
        }
        else {
            // If user is allowed to download then check if all attachments have already been downloaded
            // If any attachment have not been downloaded, then show menu for downloading all attachments
            if(!areAllDownloaded(items))
                if(G.instance.getSettings().getEmail().getAllowAttachmentDownload().getValue()) {
                    menu.findItem(CMD_DOWNLOAD_ALL).setVisible(true);
                }
        }
        return true;
    }

    /**
     * Returns true for an empty list, so download-all stays hidden when there are no attachments.
     */
    private boolean areAllDownloaded(List<Attachment> attachmentList) {
        for(Attachment attachment : attachmentList) {
            if (!attachment.downloaded()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CMD_DELETE_ALL:
                onDeleteAll();
                return true;
            case CMD_DOWNLOAD_ALL:
                onDownloadAll();
                return true;
        }
        return false;
    }

    /**
     * Tries to delete every stored file; a failure is printed and the loop moves on. The list is
     * always cleared and refreshed. The owning item only sees the empty list after Back.
     */
    private void onDeleteAll() {
        for (Attachment attachment : items) {
            try {
                SecureFileStore.deleteAttachmentFile(Integer.toString(attachment.parentType),
                        attachment.parentId, attachment.getCurrentId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        items.clear();
        updateAdapter();
    }

    /**
     * The browser's result comes back as ATTACHMENT_ARRIVED, and the chosen path is read from
     * SELECTED_FILE_PATH.
     */
    private void runFileBrowser(Bundle params) {
        Intent intent = new Intent(this, FileBrowserListActivity.class);
        if(params!=null) intent.putExtras(params);
        startActivityForResult(intent, ATTACHMENT_ARRIVED);
    }

    private void selectImageFromGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Multiple selection means the result may arrive as ClipData instead of a single URI;
        // onActivityResult handles both.
        photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY,true);
        photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);

        startActivityForResult(photoPickerIntent, MEDIA_ARRIVED);
    }

    /**
     * Asks for a file name and creates an office document from a template. fileType is the choice
     * index, where 3 gives xlsx, 4 gives pptx and anything else docx. For example, "Budget" with
     * index 3 becomes "Budget.xlsx". The extension check is case-sensitive, so "Budget.XLSX"
     * becomes "Budget.XLSX.xlsx". An empty name does nothing.
     */
    private void attachOfficeDocument(final int fileType) {
        G.instance.getUserNotification().displayEditDlg(this, getResources().getString(R.string.filename),"", getResources().getString(R.string.filename),new DmeOnClickListener() {
            @Override
            public void onClick(Object returnValue, int tag) {
                String text =((EditText)returnValue).getText().toString();
                if (!StringUtil.isNullOrEmpty(text))
                {
                    String templateName;
                    String extension;
                    switch (fileType)
                    {
                        case 3: templateName = "temp.xlsx"; extension = ".xlsx"; break;
                        case 4: templateName = "temp.pptx"; extension = ".pptx"; break;
                        default: templateName = "temp.docx"; extension = ".docx"; break;
                    }
                    if (!text.endsWith(extension)) text+=extension;
                    try
                    {
                        // Illegal characters are replaced only after the extension has been
                        // appended.
                        Attachment attachment = Attachment.createOfficeDocument(templateName, FileUtil.replaceIllegalCharacters(text), getCurrentItem().getDmeId(), getCurrentItem().parentType);
                        items.add(attachment);
                        updateAdapter();
                        // The new document opens in the viewer when the viewer setting is on, and
                        // through decryptAndRun otherwise; no extension check is made.
                        launchAttachmentInViewer(attachment,G.instance.getSettings().getGeneral().getRenvarenEnabled().getValue() ? OPEN_FLAG.RENVAREN:OPEN_FLAG.NON_RENVAREN);
                    }
                    catch (IOException e)
                    {
                        DmeToast.makeText(GApp.instance.getBaseContext(), GApp.instance.getString(R.string.UnableToStoreAttachment)).show();
                    }
                }
            }
        });
    }

    /**
     * Only RESULT_OK results are processed; an IOException from attaching shows a toast and
     * returns before the list is refreshed. The NATIVEAPP_CALLED cleanup at the end runs whatever
     * the result code, because an external viewer does not have to return RESULT_OK.
     */
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        Bundle params = null;
        if(resultCode == RESULT_OK) {
            if(data!=null)  params = data.getExtras();
            switch (reqCode) {
                case ATTACHMENT_ARRIVED:
                    String attachmentFilePath = params.getString(FileBrowserListActivity.SELECTED_FILE_PATH);
                    try {
                        tryAttachNewItem(attachmentFilePath);
                    } catch (IOException e) {
                        DmeToast.makeText(this, GApp.instance.getString(R.string.UnableToStoreAttachment)).show();
                        return;
                    }
                break;
                case MEDIA_ARRIVED:
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        String mediaFilePath;
                        String msg;
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            // Each picked URI is turned into a file path through the MediaStore
                            // DATA column. A null path shows a toast and skips just that image,
                            // while the single-URI branch below returns instead.
                            Uri uri = clipData.getItemAt(i).getUri();
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};
                            Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);

                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            mediaFilePath = cursor.getString(columnIndex);
                            msg = cursor.getString(columnIndex);
                            cursor.close();
                            if (mediaFilePath == null) {
                                DmeToast.makeText(this, GApp.instance.getString(R.string.UnableToStoreAttachment)).show();
                                continue;
                            }
                            Log.i("MultiAttaches photo", msg);

                            try {
                                tryAttachNewItem(mediaFilePath);
                            } catch (IOException e) {
                                DmeToast.makeText(this, GApp.instance.getString(R.string.UnableToStoreAttachment)).show();
                                return;
                            }
                        }
                    } else {
                        data.getDataString();

                        Uri selectedImage = data.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);

                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String mediaFilePath = cursor.getString(columnIndex);
                        cursor.close();
                        if (mediaFilePath == null) {
                            DmeToast.makeText(this, GApp.instance.getString(R.string.UnableToStoreAttachment)).show();
                            return;
                        }

                        try {
                            tryAttachNewItem(mediaFilePath);
                        } catch (IOException e) {
                            DmeToast.makeText(this, GApp.instance.getString(R.string.UnableToStoreAttachment)).show();
                            return;
                        }
                    }
                break;
            }
            // Refreshes after any successful result, so newly added attachments appear.
            updateAdapter();
        }
        if(reqCode ==NATIVEAPP_CALLED){
            // Deletes the cache copy made by launchAttachmentInApp once the external app returns.
            File file = new File(destpath);
            file.delete();
        }
    }

    /**
     * Adds a secure copy of the file to items, but does not refresh the adapter; the caller does
     * that. A limit of zero or less means no size limit. For example, a limit of 1048576 rejects a
     * 2000000-byte file. A file whose base name exactly matches an existing attachment name
     * (case-sensitive) is rejected. The copy is stored under the current item's id and parent
     * type.
     */
    private void tryAttachNewItem(String filePath) throws IOException, NullPointerException
    {
        try
        {
            File file = new File(filePath);
            long maxSize = AttachmentParams.getmaxUploadSize();
            if (maxSize>0L && file.length()>maxSize)
            {
                DmeToast.makeText(this, R.string.UnableToStoreAttachment,false).show();
                return;
            }

            for (Attachment attachment : items)
            {
                if(attachment.getName().equals(file.getName()))
                {
                    DmeToast.makeText(this, GApp.instance.getString(R.string.UnableToStoreAttachment)).show();
                    return;
                }
            }
            Attachment attachment = Attachment.createSecureCopy(filePath,getCurrentItem().getDmeId(),getCurrentItem().parentType);
            items.add(attachment);
        }
        catch(IOException e) {
            DmeToast.makeText(GApp.instance.getBaseContext(),GApp.instance.getString(R.string.UnableToStoreAttachment)).show();
        }
    }
    /**
     * Attaches each path in order through tryAttachNewItem, which reports rejections with a toast
     * and keeps going.
     */
    private void tryAttachNewItems(String[] filePaths) throws IOException
    {
        for (int i=0;i<filePaths.length;i++)
        {
            tryAttachNewItem(filePaths[i]);
        }
    }

    /**
     * For type 2 the CalendarEvent extra is read again on every call, and the result replaces
     * calendarEvent, so onKeyDown writes into the most recently read instance.
     */
    public DmeItemWithAttachment getCurrentItem() {
        switch (itemType) {
            case 1:
                return EmailController.instance.item;

            case 2:
                calendarEvent = (CalendarEvent)getIntent().getSerializableExtra("CalendarEvent");
                return calendarEvent;

            default:
                throw new DmeNotImplementedException("Unknown item type " +itemType);
        }
    }

    private void loadData() {
        // Both extras must be read before getCurrentItem, which depends on itemType.
        itemType = getIntent().getIntExtra(PARAM_ITEM_TYPE, 1);
        editable = getIntent().getBooleanExtra(PARAM_EDITABLE, false);

        // The attachments are copied into a new list, so adding or removing entries does not
        // change the item's own list until onKeyDown.
        items = new ArrayList<Attachment>(getCurrentItem().getAttachments());
        // An empty editable list opens the add dialog at once instead of setting an adapter. The
        // adapter is then first set after an attachment arrives.
        if(items.isEmpty() && editable) {
            onAddAttachment(null);
        } else {
            updateAdapter();
        }
    }

    /**
     * Replaces items with a one-element list without refreshing the adapter.
     */
    public void setItemAttachment(Attachment attachment){
        items = new ArrayList<Attachment>();
        items.add(attachment);
    }
    /**
     * Builds a new adapter over items on a worker thread, then sets it and the empty-text
     * visibility on the UI thread. Each call replaces the previous adapter.
     */
    private void updateAdapter() {
        new Thread(new Runnable () {
            public void run() {
                adapter = new AttachmentsAdapter(MultiAttachesActivity.this, items, editable);
                runOnUiThread(new Runnable() {
                    public void run() {
                        setListAdapter(adapter);
                        txtEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        // Only the down event of Back writes the list back. For a calendar event the list is
        // returned as the activity result before finishing. For an email it is set on the
        // controller's item. In both cases decrypted data is cleared, and the key is still passed
        // to super.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            for (Attachment attachment : items){
                mAttachment = attachment;
            }

            if(2 == itemType) {
                Intent data = new Intent();
                calendarEvent.setAttachments(items);
                data.putExtra("CalendarEvent", calendarEvent);
                setResult(RESULT_OK, data);
                finish();
            } else if(1==itemType) {
                getCurrentItem().setAttachments(items);
                }
            Attachment.clearDecrypted("LeaveAttachmentsActivity");
            }
        return super.onKeyDown(keyCode, event);
        }

    class OnAttachmentClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
        {
            // A tap opens the attachment the same way as the context menu's Open.
            final Attachment attachment = items.get(i);
            onOpen(attachment);

        }
    }

    /**
     * When the viewer setting is off, the result is always NON_RENVAREN, whatever the extension.
     * When it is on, a supported extension gives RENVAREN and any other gives DISABLED. For
     * example, with the setting on and an unsupported extension, launchAttachmentInViewer shows
     * the not-supported toast unless the file is a vCard or whitelisted.
     */
    private OPEN_FLAG getIsOpenWithRenvarenFlag(String extension){
        boolean supportedByRenvaren = RenvarenViewer.isSupportedExtension(extension);
        Boolean renvarenEnabled = G.instance.getSettings().getGeneral().getRenvarenEnabled().getValue();

        if(!renvarenEnabled){
            return OPEN_FLAG.NON_RENVAREN;
        }
        else if(supportedByRenvaren && renvarenEnabled){
            return OPEN_FLAG.RENVAREN;
        }
        else{
            return OPEN_FLAG.DISABLED;
        }
    }

    /**
     * An attachment not yet downloaded is first downloaded with the SAVE_AS flag, so
     * requestDownload calls runSaveAs afterwards; a downloaded one goes straight to runSaveAs.
     * Unlike onOpen, sourcePath is not checked.
     */
    private void onSaveAs(Attachment attachment){
        try
        {
            // Check if already downloaded
            if(!attachment.downloaded()) {
                if(G.instance.getSettings().getEmail().getAllowAttachmentDownload().getValue()) {
                    requestDownload(attachment, OPEN_FLAG.SAVE_AS);
                } else {
                    DmeToast.makeText(getBaseContext(),getString(R.string.qtn_locked_by_administrator)).show();
                }
                return;
            }
            runSaveAs(attachment);
        }
        catch (Exception e)
        {
            G.instance.getStatus().setStatus(e.getMessage(), true, 5);
        }
    }
    /**
     * Prompts for a file name, prefilled with the attachment name. An empty name or one containing
     * "/" shows a toast and opens the prompt again. For example, "a/b.txt" is rejected and the
     * user is asked again.
     */
    private void runSaveAs(final Attachment item){
        String title = String.format(getString(R.string.txtSaveFileTo), "Attachments (saved)");
        final Activity thisActivity = this;
        G.instance.getUserNotification().displayEditDlg(this, title, item.getName(), "", new DmeOnClickListener() {
            @Override
            public void onClick(Object returnValue, int tag) {
                String fileName=((EditText)returnValue).getText().toString();
                if (fileName.equals("") || fileName.contains("/"))
                {
                    DmeToast.showToast(thisActivity, thisActivity.getString(R.string.qtn_filename_cannot_be_empty), true);
                    runSaveAs(item);
                    return;
                }
                trySaveFile(item, fileName);
            }
        });
    }
    /**
     * When the target already exists, the user chooses to overwrite (delete, then save), rename
     * (prompt again) or cancel. Otherwise the file is saved at once.
     */
    private void trySaveFile(final Attachment item, final String fileName)
    {
        String targetPath = SecureFileStore.getDocumentsRenvarenPath();
        final String destPath = targetPath+"/"+fileName;
        SecureFileStore.createDirectory(destPath);
        final SecureFileStore fileStore = new SecureFileStore();
        if (fileStore.fileExists(destPath))
        {
            AlertDialog.Builder confirmationAlert = this.getBuilder(this);
            confirmationAlert.setPositiveButton(getString(R.string.txtOverwrite), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    fileStore.fileDelete(destPath);
                    saveFile(item, fileName);
                }
            });
            confirmationAlert.setNeutralButton(getString(R.string.txtRename), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface v, int which) {
                    runSaveAs(item);
                }
            });
            confirmationAlert.setNegativeButton(getString(R.string.qtn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Do nothing, just close the dialog
                }
            });
            AlertDialog dialog = confirmationAlert.create();
            dialog.setTitle(G.instance.getDmeInfo().getAppShortName());
            dialog.setMessage(getString(R.string.txtFileAlreadyExists));
            dialog.show();
        }
        else
        {
            saveFile(item, fileName);
        }
    }

    /**
     * Uses the Holo light dialog theme from Honeycomb on and the default builder below it.
     */
    @SuppressLint("NewApi")
    private AlertDialog.Builder getBuilder(Context context){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return new android.app.AlertDialog.Builder(context);
        } else {
            return new android.app.AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT);
        }
    }
    /**
     * Copies the stored attachment file, whose path comes from parent type, parent id, current id
     * and name, into the documents folder. The toast depends on whether the copy reports success.
     */
    private void saveFile(Attachment item, String fileName)
    {
        SecureFileStore fileStore;
        String itemDir = Integer.toString(item.parentType);
        String sourcePath = SecureFileStore.getAttachmentPath(itemDir, item.parentId, item.getCurrentId(), item.getName());
        String targetPath = SecureFileStore.getDocumentsRenvarenPath()+"/"+fileName;
        fileStore = new SecureFileStore();
        if(!fileStore.fileCopy(sourcePath, targetPath))
            DmeToast.showToast(this, getString(R.string.txtErrorSavingFile), true);
        else
            DmeToast.showToast(this, getString(R.string.txtFileSaved), true);
    }

    /**
     * Splits the setting on ";" and drops the first character of each entry; for example
     * ".pdf;.docx" gives "pdf" and "docx". Entries are not lowercased.
     */
    private void setWhiteList(String value){
        List<String> list = Arrays.asList(value.split(";"));
        for (int i = 0; i < list.size(); i++){
            String item = list.get(i).substring(1);
            whitelistList.add(item);
        }
    }
}
