/*
 * Lists a directory on external storage, starting at FileUtil.getExternalPath(), and lets the user
 * walk folders and pick a file. browseTo is the central step. For a directory it lists the
 * non-hidden entries, sorts folders first and hands them to updateAdapter, which builds a
 * FileBrowserListAdapter on a worker thread and installs it on the UI thread behind a progress
 * dialog. For a file it applies the upload size limit, then onFileSelected either returns the path
 * as the activity result or, when the intent has a "save_as" extra, fills the name field and
 * renames this.file into the current folder. A second path, run() with pickOnDir, scans the whole
 * storage tree into photo, presentation and document lists for tabs and for multi-pick through
 * onDone.
 */
package dk.melvania.dme.android.filebrowser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.DmeListActivity;
import dk.melvania.dme.android.ui.DmeMenu;
import dk.melvania.dme.android.ui.DmeToast;
import dk.melvania.dme.data.AttachmentParams;
import dk.melvania.dme.util.FileUtil;
import dk.melvania.dmemail.R;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Screen for loading and saving files.
 */
public class FileBrowserListActivity extends DmeListActivity implements View.OnClickListener, Runnable {

    /**
     * Folder currently shown; it is read by the back key, the header and onSave. It is static, so
     * every instance of this screen shares it.
     */
    private static File root = null;
    /**
     * Sorted listing of the current folder; onListItemClick looks up the tapped row by position in
     * this list.
     */
    private List<File> items;
    private FileBrowserListAdapter adapter;
    private TextView txtHeader, txtEmpty;
    private Button btnCancel;
    private File file;
    /**
     * Intent extra key for the single absolute path returned in pick mode.
     */
    public static String SELECTED_FILE_PATH = "file";
    /**
     * Intent extra key for the String[] of absolute paths returned by onDone.
     */
    public static String SELECTED_FILELIST = "file_list";
    private ListView listView;
    private EditText txtFileName;
    private TabHost tabHost;
    /**
     * Category lists filled by pickOnDir. all_items holds every scanned file and is what onDone
     * searches. current_items records the list last passed to updateAdapter.
     */
    private List<File> doc_items, slideshow_items, photo_items, current_items, all_items;
    /**
     * File names that onDone matches against all_items by exact name.
     */
    private List<String> pickedFileList = new ArrayList<String>();
    /**
     * Option menu ids; CMD_SAVE is shown only in save-as mode.
     */
    private static final int CMD_CANCEL = 101;
    private static final int CMD_SAVE = 102;

    private ProgressDialog progressDialog;

    /**
     * Dialog id passed to showDialog/dismissDialog and built in onCreateDialog.
     */
    private static final int DIALOG_PROGESS_SAVE_AS = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        // When this returns true the screen stops here, so no layout or view fields are set up.
        if (G.instance.getStatus().moveToMainScreenIfCrashed(this)) {
            return;
        }

        setContentView(R.layout.filebrowser);
        listView = getListView();
        listView.setItemsCanFocus(false); // Need this to make OnClick on list

        // The lists are created before browse() so updateAdapter and pickOnDir always have a list
        // to work on.
        items = new ArrayList<File>();
        slideshow_items = new ArrayList<File>();
        photo_items = new ArrayList<File>();
        doc_items = new ArrayList<File>();
        current_items = new ArrayList<File>();
        all_items = new ArrayList<File>();

        txtEmpty = (TextView) findViewById(R.id.txtEmpty);
        txtHeader = (TextView) findViewById(R.id.headerText);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                finish();
            }
        });
        // Browsing always starts at the external storage path, replacing whatever folder the
        // static root held before.
        root = FileUtil.getExternalPath();
        browse();
        GApp.instance.setCurrentActivity(this);
        DmeMenu.showActionBarOverflowMenuBtnIfNeed(this);
    }

    /**
     * Builds three tabs that all share the content view R.id.linearLayout. Each tab's tag equals
     * its label, which the change listener relies on to choose which category list to show.
     */
    protected void initTabs() {
        try {
            tabHost = (TabHost) findViewById(R.id.tabHost);
            tabHost.setup();
            TabHost.TabSpec spec1 = tabHost.newTabSpec(getText(R.string.qtn_attach_documents).toString());
            spec1.setIndicator(getText(R.string.qtn_attach_documents).toString()).setContent(R.id.linearLayout);
            tabHost.addTab(spec1);
            // If any of the three labels has 10 or more characters, every tab title is shrunk to
            // 10sp, so the titles stay the same size. For example, a 13-character label shrinks
            // all three titles.
            boolean viewSmallTabText = false;
            if (getText(R.string.qtn_attach_documents).toString().length() >= 10) {
                viewSmallTabText = true;
            }

            TabHost.TabSpec spec2 = tabHost.newTabSpec(getText(R.string.qtn_presentations).toString());
            spec2.setIndicator(getText(R.string.qtn_presentations).toString()).setContent(R.id.linearLayout);
            tabHost.addTab(spec2);
            if (getText(R.string.qtn_presentations).toString().length() >= 10) {
                viewSmallTabText = true;
            }

            TabHost.TabSpec spec3 = tabHost.newTabSpec(getText(R.string.qtn_G_TXT_IMAGES).toString());
            spec3.setIndicator(getText(R.string.qtn_G_TXT_IMAGES).toString()).setContent(R.id.linearLayout);
            tabHost.addTab(spec3);
            if (getText(R.string.qtn_G_TXT_IMAGES).toString().length() >= 10) {
                viewSmallTabText = true;
            }
            /*Set the initial tab to select*/
            tabHost.setCurrentTab(0);
            /*Set the small text in the tab text view*/
            TabWidget tabWdg = (TabWidget) tabHost.findViewById(android.R.id.tabs);
            for (int i = 0; i < tabWdg.getChildCount(); i++) {
                TextView txtTab = (TextView) tabWdg.getChildTabViewAt(i).findViewById(android.R.id.title);
                if (viewSmallTabText) {
                    txtTab.setTextSize(10.0f);
                }
            }
            /*Check the tab changes*/
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String arg0) {
                    // The tags were created from these same strings, so endsWith matches each
                    // tab's own label. Documents are checked first, then images, then
                    // presentations.
                    if (arg0.endsWith(getText(R.string.qtn_attach_documents).toString())) {
                        updateAdapter(doc_items);
                    } else if (arg0.endsWith(getText(R.string.qtn_G_TXT_IMAGES).toString())) {
                        updateAdapter(photo_items);
                    } else if (arg0.endsWith(getText(R.string.qtn_presentations).toString())) {
                        updateAdapter(slideshow_items);
                    }
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /*Listener method when select the KeyEvent*/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        /*check for event and back button key*/
        if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {

            // Anywhere except "/", back moves to the parent, e.g. "/storage/emulated/0" goes to
            // "/storage/emulated". At "/" the screen closes. Both cases consume the key.
            if (root.toString().compareTo("/") != 0) {
                upOneLevel();
                return true;
            } else {
                finish();
                return true;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // Called when the user selects an item in the list
    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id) {
        super.onListItemClick(listView, v, position, id);
        // Directories are opened; files go through the size check and then selection.
        File file = items.get(position);
        if (file != null) {
            browseTo(file);
        }
    }

    /*Add items to the list*/
    private void updateAdapter(final List<File> list) {

        // The progress dialog is shown on the UI thread and the adapter is built on a worker.
        // Views may only be touched on the UI thread, so setAdapter and the dialog cancel go
        // through runOnUiThread. Each call overwrites the progressDialog field.
        current_items = list;
        progressDialog = ProgressDialog.show(this, null, getString(R.string.updatingItems));
        new Thread(new Runnable() {
            @Override
            public void run() {
                adapter = new FileBrowserListAdapter(FileBrowserListActivity.this, list);
                runOnUiThread(new Runnable() {
                    public void run() {
                        listView.setAdapter(adapter);
                        // The empty-state label shows only when the new list has no entries.
                        txtEmpty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
                        progressDialog.cancel();
                    }
                });
            }
        }).start();
    }

    /*Get external path to find the files*/
    private void browse() {
        browseTo(root);
    }

    /* go up one level */
    private void upOneLevel() {
        // getParent() is null only at the filesystem root; then nothing changes, but onKeyDown
        // still reports the key as handled.
        if (root.getParent() != null) {
            browseTo(root.getParentFile());
        }
    }

    /**
     * Internal helper for displaying header text. The header text should be no longer than 20 characters.
     * If the header text is longer it shall be cropped in the begining with three dots prefix.
     */
    private String prepareHeaderText(String headerText) {
        // Keeps the last 20 characters. For example, "/storage/emulated/0/Download/Mail" (33
        // characters) becomes "...ated/0/Download/Mail".
        if (headerText.length() > 20) {
            return "..." + headerText.substring(headerText.length() - 20);
        } else {
            return headerText;
        }
    }

    private void browseTo(final File newRoot) {
        if (newRoot.isDirectory()) {
            // Hidden entries are dropped. listFiles returns null when the folder cannot be read,
            // and that case closes the screen.
            File[] dirs = newRoot.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return !file.isHidden();
                }
            });
            if (dirs == null) {
                // No access to this folder
                finish();
                return;
            }
            // root changes only after a successful listing, so the back key and onSave always use
            // the folder on screen.
            root = newRoot;
            txtHeader.setText(prepareHeaderText(root.getAbsolutePath()));
            // Arrays.asList gives a fixed-size list backed by the array; sorting it in place is
            // allowed.
            items = Arrays.asList(dirs);
            // Folders sort before files; within each group names use case-sensitive String order.
            // For example, folder "b" comes before file "a.txt", and "B.txt" comes before "a.txt".
            Collections.sort(items, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    int compare = file1.getName().compareTo(file2.getName());
                    if ((file1.isDirectory() && file2.isDirectory()) ||
                            (!file1.isDirectory() && !file2.isDirectory())) {
                        return compare;
                    } else if (file1.isDirectory() && !file2.isDirectory()) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });
            updateAdapter(items);
        } else {
            /*Reject files larger than the allowed upload size*/
            long maxUploadSize = AttachmentParams.getmaxUploadSize();
            if (maxUploadSize > 0 && newRoot.length() > maxUploadSize) {
                DmeToast
                        .makeText(this,
                                getString(R.string.AttachmentTooLargeToSend, (maxUploadSize / (1024 * 1024))),
                                false).show();
            } else {
                onFileSelected(newRoot);
            }
        }
    }

    /**
     * With a "save_as" extra the selection only supplies a target name. Without it the path is
     * returned and the screen closes.
     */
    private void onFileSelected(File file) {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("save_as")) {
            // If the tapped file has the same extension as the file being saved, the user is asked
            // to confirm replacing it. OK copies the tapped name into the field and starts onSave.
            if (getFileExtension(file.getName()).equals(getFileExtension(this.file.getName()))) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.qtnTxtAttachmentsReplaceFile);
                alertDialogBuilder.setMessage(getString(R.string.qtnTxtAttachmentsReplaceFile) + " " + file.getName()
                        + "?");
                alertDialogBuilder.setPositiveButton(R.string.qtn_G_TXT_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Takes the base name before the last dot, e.g. "report.final.pdf" gives
                        // "report.final". A name whose only dot is at index 0, such as ".profile",
                        // leaves the field unchanged.
                        int pos = file.getName().lastIndexOf(".");
                        if (pos > 0) {
                            txtFileName.setText(file.getName().substring(0, pos));
                        }
                        onSave();
                    }
                });
                alertDialogBuilder.setNegativeButton(R.string.qtn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        /* no action */
                    }
                });
                AlertDialog dlgReplaceFile = alertDialogBuilder.create();
                dlgReplaceFile.show();
            } else {
                // With a different extension the base name is only copied into the field; no save
                // starts.
                int pos = file.getName().lastIndexOf(".");
                if (pos > 0) {
                    txtFileName.setText(file.getName().substring(0, pos));
                }
            }
        } else {
            // Pick mode returns the absolute path under SELECTED_FILE_PATH with RESULT_OK.
            Intent i = new Intent();
            i.putExtra(SELECTED_FILE_PATH, file.getAbsolutePath());
            setResult(RESULT_OK, i);
            finish();
        }
    }

    /**
     * Returns the text after the last dot, e.g. "archive.tar.gz" gives "gz". Returns null when
     * there is no dot or the only dot is at index 0.
     */
    private String getFileExtension(String fileName) {
        String extension = null;
        int pos = fileName.lastIndexOf(".");
        if (pos > 0) {
            extension = fileName.substring(pos + 1);
        }

        return extension;
    }

    /**
     * Filled by onDone from all_items; emptied when the size check rejects the selection.
     */
    private List<File> checkedFileList = new ArrayList<File>();

    /**
     * Returns the picked files as result, unless one of them is too large.
     *
     * @param v
     */
    public void onDone(View v) {

        // Matching is by file name only, so files with the same name in different folders are all
        // added. The break stops one file from being added twice.
        for (int j = 0; j < all_items.size(); j++) {
            File f = all_items.get(j);
            for (int i = 0; i < pickedFileList.size(); i++) {
                String str = pickedFileList.get(i);
                if (f.getName().equals(str)) {
                    Log.i("filename", str);
                    checkedFileList.add(all_items.get(j));
                    break;
                }
            }
        }
        // onFilesSizeCheck has already shown the toast; the screen stays open so the user can
        // change the selection.
        if (!onFilesSizeCheck(checkedFileList)) {
            checkedFileList.clear();
            return;
        }
        for (int i = 0; i < checkedFileList.size(); i++)
            Log.i("onDone", checkedFileList.get(i).getPath());
        // The result is set before finish so the caller receives it.
        onFileListSelected(checkedFileList);
        finish();
    }

    /**
     * An empty list passes. The loop stops at the first file over the limit, so only one toast
     * appears.
     */
    private boolean onFilesSizeCheck(List<File> files) {
        if (files.size() == 0) {
            return true;
        }
        long maxUploadSize = AttachmentParams.getmaxUploadSize();
        for (int i = 0; i < files.size(); i++) {
            if (maxUploadSize > 0 && files.get(i).length() > maxUploadSize) {
                DmeToast
                        .makeText(this,
                                getString(R.string.AttachmentTooLargeToSend, (maxUploadSize / (1024 * 1024))),
                                false).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Paths keep the list's order. This only sets the result; the caller finishes the activity.
     */
    private void onFileListSelected(List<File> list) {
        String[] paths = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            paths[i] = list.get(i).getAbsolutePath();
        }
        Intent i = new Intent();
        i.putExtra(SELECTED_FILELIST, paths);
        setResult(RESULT_OK, i);
    }

    /**
     * Builds the target path from root, the name field and this.file's extension, then renames
     * this.file. For example, root "/sdcard/Docs", field "notes" and file "a.txt" give
     * "/sdcard/Docs/notes.txt". An empty field keeps the original name.
     */
    private void onSave() {
        // The dialog is shown before the worker starts. The activity finishes once the rename is
        // done.
        showDialog(DIALOG_PROGESS_SAVE_AS);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder buf = new StringBuilder();
                    buf.append(root.getAbsolutePath() + "/");
                    // TextView.length() is the length of the text typed into the field.
                    if (txtFileName.length() > 0) {
                        buf.append(txtFileName.getText().toString());
                        String name = file.getName();
                        int pos = name.lastIndexOf(".");
                        // Uses pos >= 0, so the appended extension includes the dot. A leading-dot
                        // name like ".profile" has its whole name appended.
                        if (pos >= 0) {
                            buf.append(name.substring(pos));
                        }
                    } else {
                        buf.append(file.getName());
                    }
                    // renameTo reports failure only through false, so it is turned into an
                    // exception to reach the catch block.
                    if (!file.renameTo(new File(buf.toString()))) {
                        throw new IOException("Could not save " + buf.toString());
                    }
                } catch (Exception ex) {
                    // The exception message goes to the shared status display; failure does not
                    // keep the screen open.
                    G.instance.getStatus().setStatus(ex.getMessage(), true, 5);
                } finally {
                    // Runs on success and on failure, so the dialog is always dismissed and the
                    // screen always closes.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            dismissDialog(DIALOG_PROGESS_SAVE_AS);
                            finish();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_PROGESS_SAVE_AS:
                // The dialog is not cancelable, so the user cannot dismiss it while the rename
                // runs.
                ProgressDialog dlg = G.instance.getUserNotification().getProgressDialog(this);
                dlg.setCancelable(false);
                dlg.setMessage(getString(R.string.SAVING));
                return dlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items are always added; onPrepareOptionsMenu hides Save outside save-as mode.
        menu.add(1, CMD_CANCEL, Menu.FIRST, R.string.qtn_cancel);
        menu.add(1, CMD_SAVE, Menu.FIRST, R.string.qtn_save);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Bundle extras = getIntent().getExtras();
        // Checked each time the menu opens, so Save shows only when the launching intent has
        // "save_as".
        if (extras != null && extras.containsKey("save_as")) {
            menu.findItem(CMD_SAVE).setVisible(true);
        } else {
            menu.findItem(CMD_SAVE).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CMD_CANCEL:
                finish();
                return true;
            case CMD_SAVE:
                onSave();
                return true;
        }
        // Returns false for any other id so the menu event is not consumed.
        return false;
    }

    /**
     * No-op implementation.
     */
    public void updateMessage(String msg, boolean refresh) {
        // nothing todo here.
    }

    /**
     * Click handler that performs no action.
     */
    @Override
    public void onClick(View insideClick) {
        // nothing to do
        insideClick.getId();
    }

    /**
     * Scans storage on whichever thread calls run(), then posts to the handler so the adapter
     * update happens on the handler's thread.
     */
    @Override
    public void run() {
        pickOnDir(FileUtil.getExternalPath());
        attachmentlist.sendEmptyMessage(0);
    }

    /**
     * The Handler is created during field initialisation, so it is tied to the thread that
     * constructs the activity. Any message shows the document list; the message content is
     * ignored.
     */
    private Handler attachmentlist = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateAdapter(doc_items);
        }
    };

    /**
     * Depth-first walk. Unreadable folders (null listings) are skipped, and hidden files are not
     * filtered here, unlike browseTo. Each regular file goes into exactly one category plus
     * all_items: photos are checked first, then presentations, and everything else counts as a
     * document.
     */
    public void pickOnDir(File path) {
        File[] files = path.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    pickOnDir(files[i]);
                } else {
                    if (files[i].isFile()) {
                        if (matchToPhotos(files[i].getName())) {
                            photo_items.add(files[i]);
                            all_items.add(files[i]);
                        } else if (matchToSlideShows(files[i].getName())) {
                            slideshow_items.add(files[i]);
                            all_items.add(files[i]);
                        } else {
                            doc_items.add(files[i]);
                            all_items.add(files[i]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Suffix match is case-sensitive, so "IMG.JPG" does not match and that file is counted as a
     * document.
     */
    private boolean matchToPhotos(String filename) {
        if (filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".gif")
                || filename.endsWith(".png") || filename.endsWith(".bmp") || filename.endsWith(".jpe")
                || filename.endsWith(".ico") || filename.endsWith(".tiff") || filename.endsWith(".tif")
                || filename.endsWith(".cur") || filename.endsWith(".ief") || filename.endsWith(".pcx")
                || filename.endsWith(".svg") || filename.endsWith(".svgz") || filename.endsWith(".djvu")
                || filename.endsWith(".djv") || filename.endsWith(".wbmp") || filename.endsWith(".ras")
                || filename.endsWith(".cdr") || filename.endsWith(".pat") || filename.endsWith(".emf")
                || filename.endsWith(".wmf")) {
            return true;
        }
        return false;
    }

    /**
     * Besides presentation formats, this also takes .pdf, .ods and .odt, so those files never
     * reach the document list.
     */
    private boolean matchToSlideShows(String filename) {
        if (filename.endsWith(".odp") || filename.endsWith(".ods") || filename.endsWith(".odt")
                || filename.endsWith(".pdf") || filename.endsWith(".ppt") || filename.endsWith(".pptx")) {
            return true;
        }
        return false;
    }

    /**
     * Case-sensitive suffix list; .pdf, .ppt and .pptx also appear in matchToSlideShows.
     */
    private boolean matchToDocuments(String filename) {
        if (filename.endsWith(".html") || filename.endsWith(".htm") || filename.endsWith(".pdf")
                || filename.endsWith(".ppt") || filename.endsWith(".pptx") || filename.endsWith(".rtf")
                || filename.endsWith(".txt") || filename.endsWith(".tiff") || filename.endsWith(".doc")
                || filename.endsWith(".docx") || filename.endsWith(".xml") || filename.endsWith(".xls")
                || filename.endsWith(".xlsx")) {
            return true;
        }
        return false;
    }
}
