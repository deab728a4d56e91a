/*
 * Shows the attachments of the current email or calendar event as a list and lets the user add,
 * open, save, send, download and delete them. loadData picks the item from the intent's item type,
 * copies its attachments into items, and every later change edits that list and redraws it through
 * updateAdapter. Opening runs through onOpen, then requestDownload and requestDecrypt as needed,
 * and ends in launchAttachmentInViewer. That method routes to vCard import, an external app for
 * whitelisted extensions, RenvarenViewer, or the attachment's own decryptAndRun. The list is
 * written back to the email or calendar event only when the back key is pressed.
 */
package dk.melvania.dme.android.filebrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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
import dk.melvania.dme.csl.GatewayClient;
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

public class AttachmentsActivity extends DmeListActivity
{
    /**
     * Intent extra keys. PARAM_EDITABLE and PARAM_ITEM_TYPE are read by loadData (item type 1 is
     * email, 2 is calendar event). PARAM_EDITABLE and PARAM_SAVE_AS_ENABLED are also passed on to
     * RenvarenViewer.
     */
    public static final String PARAM_EDITABLE = "editable";
    public static final String PARAM_ITEM_TYPE = "item_type";
    public static final String PARAM_SAVE_AS_ENABLED = "save_as_enabled";

	// Constants
	private static final int CMD_DELETE_ALL = 3;
	/**
	 * Options menu ids, added in onCreateOptionsMenu, shown or hidden in onPrepareOptionsMenu and
	 * handled in onOptionsItemSelected.
	 */
	private static final int CMD_DOWNLOAD_ALL = 4;

	/**
	 * Context menu ids, built by createMenu and dispatched by onContextItemSelected.
	 */
	private static final int MENU_DELETE = Menu.NONE + 3;
	private static final int MENU_OPEN = Menu.NONE + 4;
	private static final int MENU_SAVE_AS = Menu.NONE + 5;
	private static final int MENU_SEND_TO = Menu.NONE + 6;

	/**
	 * Request codes for startActivityForResult. The two add codes carry back a file to attach.
	 * NATIVEAPP_CALLED only triggers deletion of the decrypted copy held in destpath.
	 */
	public static final int MEDIA_ARRIVED = 102;
	public static final int ATTACHMENT_ARRIVED = 101;
	public static final int NATIVEAPP_CALLED = 103;

	private TextView txtEmpty;

	private AttachmentsAdapter adapter;
	private List<Attachment> items;
	private CalendarEvent calendarEvent;
	/**
	 * Static, and set in onKeyDown to the last attachment in items when the user leaves with the
	 * back key.
	 */
	public static Attachment mAttachment;

	/**
	 * Default only; loadData replaces it from PARAM_ITEM_TYPE before getCurrentItem is first
	 * called.
	 */
	private int itemType = 1;
	private boolean editable;
	/**
	 * Path of the plain decrypted copy handed to an external app. It is kept in the saved instance
	 * state so onActivityResult can still delete it if the activity is recreated while that app is
	 * open.
	 */
	private String destpath;
	/**
	 * Extensions that open in an external app. They are compared as stored against the lower-cased
	 * attachment extension.
	 */
	private List<String> whitelistList;

	/**
	 * Field injected by Guice. importvCard uses it to store imported contacts.
	 */
	@Inject
	private AddressbookRouter addressbookRouter;

	/**
	 * Decides how an attachment is opened. DISABLED shows an unsupported-type toast, NON_RENVAREN
	 * calls decryptAndRun, RENVAREN opens RenvarenViewer, and SAVE_AS makes requestDownload
	 * continue into runSaveAs.
	 */
	public static enum OPEN_FLAG
	{
		DISABLED,
		NON_RENVAREN,
		RENVAREN,
		SAVE_AS
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// destpath is restored first so that a cleanup still pending from before recreation is not
		// lost.
		if(savedInstanceState != null)
		{
			destpath = savedInstanceState.getString("destpath");
		}

		setTheme(R.style.AppTheme);

		// Returns before any views are set up when the recovery check has already moved the user
		// elsewhere.
		if (G.instance.getStatus().moveToMainScreenIfCrashed(this))
		{
			return;
		}

		whitelistList = new ArrayList<String>();
    	String s = G.instance.getSettings().getGeneral().getWhitelistFileTypes().getValue();
		// An empty setting leaves the whitelist empty, which turns off the external-app branch in
		// launchAttachmentInViewer.
		if(s.length()>0)
		{
			setWhiteList(s);
		}

		// Content
		setContentView(R.layout.attachments);

		ListView mListView = getListView();
		mListView.setItemsCanFocus(false);
		// The long-press menu is built per row by createMenu, and its selection arrives in
		// onContextItemSelected.
		mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				createMenu(menu, menuInfo);
			}
		});
		mListView.setOnItemClickListener(new OnAttachmentClickListener());

		// Find views and empty text
		txtEmpty = (TextView)findViewById(R.id.txtEmpty);

		// Load items and populate screen
		loadData();
		// Depends on editable, which loadData sets on the line above. Running this earlier would
		// always hide the button.
		findViewById(R.id.btnAddAttachment).setVisibility(editable ? View.VISIBLE : View.GONE);

        // Toolbar menu: the delete-all and add items are hidden, so only download-all is handled
        // in the listener below.
        android.support.v7.widget.Toolbar mToolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        mToolbar.inflateMenu(R.menu.attachments_menu);
        Menu m = mToolbar.getMenu();
        MenuItem menu_delete = m.findItem(R.id.menu_all_delete);
        menu_delete.setVisible(false);
        MenuItem addItem = m.findItem(R.id.menu_add_attach);
        addItem.setVisible(false);

        mToolbar.setOnMenuItemClickListener(new android.support.v7.widget.Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // item id
                switch (item.getItemId()) {
                    case R.id.menu_all_downlord:
                        // Download-all is refused with a toast when attachment download is locked
                        // by the administrator.
                        if(!G.instance.getSettings().getEmail().getAllowAttachmentDownload().getValue())
                        {
                            DmeToast.makeText(getBaseContext(),
                                getString(R.string.qtn_locked_by_administrator)).show();
                            break;
                        }
                        onDownloadAll();
                        break;
                }
                return true;
            }
        });


        // Registers this activity as the current one before the overflow-button check.
        GApp.instance.setCurrentActivity(this);

        DmeMenu.showActionBarOverflowMenuBtnIfNeed(this);
	}


    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id){
            case 5:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog ad = builder.create();
                ad.show();

                break;
        }
        return super.onCreateDialog(id);
    }




    /**
     * Public with a View argument so the add button can call it; loadData also calls it with null.
     * Does nothing unless the list is editable and uploading is allowed. Choice indexes map as
     * follows: 0 opens the file browser, 1 opens the gallery, and 2 to 4 go to
     * attachOfficeDocument. Indexes 2 to 4 are offered only when Renvaren editing is allowed.
     */
    public void onAddAttachment(View v)
	{
		if(!editable)
		{
			return;
		}

		if(!G.instance.getSettings().getEmail().getAllowAttachmentUpload().getValue())
		{
            DmeToast.makeText(getBaseContext(),
                getString(R.string.qtn_locked_by_administrator)).show();

			return;
		}

		String[] menu;
		if(G.instance.getSettings().getGeneral().getRenvarenEditingAllowed().getValue())
		{
			menu = new String[]{
				getString(R.string.qtn_Files),
				getString(R.string.qtn_G_TXT_IMAGES),
				getString(R.string.word),
				getString(R.string.excel),
				getString(R.string.powerpoint)
			};
		}
		else
		{
			menu = new String[]{
				getString(R.string.qtn_Files),
				getString(R.string.qtn_G_TXT_IMAGES),
			};
		}

		G.instance.getUserNotification().displayChoiceList(this, getString(R.string.qtn_add_attachment), menu, new DmeOnClickListener()
		{
			@Override
			public void onClick(Object source, int which)
			{
				switch(which)
				{
					case 0:
						runFileBrowser(null);
						break;
					case 1:
						selectImageFromGallery();
						break;
					case 2:
					case 3:
					case 4:
						attachOfficeDocument(which);
						break;
				}
			}
		});
	}

	/**
	 * An attachment with a sourcePath is a local file and opens without any download check.
	 * Otherwise the download setting must allow it, and a missing download is fetched first
	 * through requestDownload. Any exception becomes a status message.
	 */
	private void onOpen(Attachment attachment)
	{
		try
		{
			OPEN_FLAG isOpenWithRenvarenFlag = getIsOpenWithRenvarenFlag(attachment.getExtension());

			if(!StringUtil.isNullOrEmpty(attachment.sourcePath))
			{
				launchAttachmentInViewer(attachment, isOpenWithRenvarenFlag);
				return;
			}
			else if(!G.instance.getSettings().getEmail().getAllowAttachmentDownload().getValue())
			{
                DmeToast.makeText(getBaseContext(),
                    getString(R.string.qtn_locked_by_administrator)).show();

				return;
			}

			if(!attachment.downloaded())
			{
				requestDownload(attachment, isOpenWithRenvarenFlag);
			}
			else
			{
				launchAttachmentInViewer(attachment, isOpenWithRenvarenFlag);
			}
		}
		catch(Exception ex)
		{
			G.instance.getStatus().setStatus(ex.getMessage(), true, 5);
		}
	}

	/**
	 * Asks for confirmation, then downloads on a worker thread every attachment not yet
	 * downloaded, in list order. An exception stops the loop at the failing attachment, but the
	 * ones already fetched stay downloaded. The progress dialog is cancelled in finally whatever
	 * happens.
	 */
	private void onDownloadAll()
	{
		G.instance.getUserNotification().displayQuestion(this, "", GApp.instance.getString(R.string.qtn_G_DOWNLOAD_FROM_SERVER), new DmeOnClickListener()
		{
			@Override
			public void onClick(Object source, int which)
			{
				// Show wait dialog while the attachments are downloaded
				final ProgressDialog pd = ProgressDialog.show(AttachmentsActivity.this, null, GApp.instance.getString(R.string.DOWNLOAD_ATTACH));

				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							for(Attachment attachment : items)
							{
								if(attachment.downloaded())
								{
									continue;
								}

								Attachment.downloadAttachment(attachment, editable);
							}

							// The list is refreshed on the UI thread because adapters may only be
							// touched there.
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									if(adapter != null)
									{
										adapter.notifyDataSetInvalidated();
									}
								}
							});

						}
						catch(Exception ex)
						{
							G.instance.getStatus().setStatus(ex.getMessage(), true, 60);
						}
						finally
						{
							pd.cancel();
						}
					}
				}).start();
			}
		}, null);
	}

	/**
	 * Builds a new Email holding only this attachment and constructs an EmailController for it. It
	 * then starts the composer and finishes, so the back-key write-back in onKeyDown does not run
	 * on this path.
	 */
	private void onSend(Attachment attachment)
	{
		List<Attachment> list = new ArrayList<Attachment>();
		list.add(attachment);
		Email email = new Email();
		email.setAttachments(list);
		new EmailController(email, 2005);
		startActivity(new Intent(getBaseContext(), EmailComposerActivity.class));
		finish();
	}

	/**
	 * After confirmation, downloads on a worker thread and continues on the UI thread. SAVE_AS
	 * goes to runSaveAs. Otherwise the attachment opens directly when Renvaren is enabled, or goes
	 * through requestDecrypt and its launch warning when it is not. A download failure skips the
	 * continuation and only sets a status message.
	 */
	private void requestDownload(final Attachment attachment, final OPEN_FLAG openFlag)
	{
		G.instance.getUserNotification().displayQuestion(this, "", GApp.instance.getString(R.string.qtn_G_DOWNLOAD_FROM_SERVER), new DmeOnClickListener()
		{
			@Override
			public void onClick(Object source, int which)
			{
				// Show wait dialog until the file is downloaded and the click action is re-launched
				final ProgressDialog pd = ProgressDialog.show(AttachmentsActivity.this, null, GApp.instance.getString(R.string.DOWNLOAD_ATTACH));

				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Attachment.downloadAttachment(attachment, editable);
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									adapter.notifyDataSetInvalidated();
									if(openFlag == OPEN_FLAG.SAVE_AS)
									{
										runSaveAs(attachment);
									}
									else
									{
										if(G.instance.getSettings().getGeneral().getRenvarenEnabled().getValue())
										{
											launchAttachmentInViewer(attachment, openFlag);
										}
										else
										{
											requestDecrypt(attachment, openFlag);
										}
									}
								}
							});
						}
						catch(Exception ex)
						{
							G.instance.getStatus().setStatus(ex.getMessage(), true, 60);
						}
						finally
						{
							pd.cancel();
						}
					}
				}).start();
			}
		}, null);
	}

	/**
	 * Shows a launch warning, decrypts on a worker thread, then launches on the UI thread. A
	 * failure while launching shows the unsupported-device toast. A failure while decrypting sets
	 * a status message and nothing is launched.
	 */
	private void requestDecrypt(final Attachment attachment, final OPEN_FLAG openFlag)
	{
		G.instance.getUserNotification().displayQuestion(this, "", GApp.instance.getString(R.string.qtn_G_TXT_ATTACHMENT_LAUNCH_WARNING), new DmeOnClickListener()
		{
			@Override
			public void onClick(Object source, int which)
			{
				// Show wait dialog until we decrypt the file and re-launch click action
				final ProgressDialog pd = ProgressDialog.show(AttachmentsActivity.this, null, GApp.instance.getString(R.string.qtn_loading_decrypting_data));

				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							attachment.decrypt();

							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									try
									{
										launchAttachmentInViewer(attachment, openFlag);
									}
									catch(Exception ex)
									{
										 DmeToast.makeText(GApp.instance.getBaseContext(), R.string.fileTypeNotSupportedByYourDevice, true).show();
									}
								}
							});

						}
						catch(Exception ex)
						{
							G.instance.getStatus().setStatus(ex.getMessage(), true, 5);
						}
						finally
						{
							pd.cancel();
						}
					}
				}).start();
			}
		}, null);
	}

	/**
	 * The checks run in a fixed order, and the first match wins. A .vcf file is always offered for
	 * import, whatever the flag. A whitelisted extension goes to an external app even when the
	 * flag is DISABLED. Only after those does the flag decide. For example, "report.PDF" with
	 * "pdf" whitelisted opens externally. getIsOpenWithRenvarenFlag never returns SAVE_AS, so the
	 * final branch is normally reached with NON_RENVAREN.
	 */
	private void launchAttachmentInViewer(final Attachment attachment, OPEN_FLAG openFlag)
	{

        if(isVcard(attachment))
        {
            AlertDialog.Builder dialog = getBuilder(this);

            dialog.setPositiveButton(getString(R.string.qtn_G_TXT_YES),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            importvCard(attachment);
                        }
                    });

            dialog.setNegativeButton(getString(R.string.qtn_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            final AlertDialog alertDialog = dialog.create();
            alertDialog.setTitle(G.instance.getDmeInfo().getAppShortName());
            alertDialog.setMessage(getString(R.string.ImportvCardQuestion));
            alertDialog.show();
        }
        else if (!whitelistList.isEmpty() && isInWhitelist(attachment))
        {
            launchAttachmentInApp(attachment);
        }
        else if(openFlag == OPEN_FLAG.DISABLED)
        {
            DmeToast.makeText(getBaseContext(),
                    getString(R.string.fileTypeNotSupported)).show();
        }
        else if(openFlag == OPEN_FLAG.RENVAREN)
        {
            // RenvarenViewer receives the stored file's path as a file URI, with editing following
            // this list and save-as always enabled.
            File file = new File(Attachment.getRenvarenFilePath(attachment));
            Intent intent = getFileViewerIntent(getBaseContext(), file);
            intent.putExtra(PARAM_EDITABLE, editable);
            intent.putExtra(PARAM_SAVE_AS_ENABLED, true);
            startActivity(intent);
        }
        else
        {
            attachment.decryptAndRun();
        }
	}

    /**
     * Decrypts the stored vCard into the cache copy path, parses it and inserts the contacts using
     * the configured contact security mode. It then reports the count, for example "3" for three
     * contacts, and invokes command 2035. The plain copy is deleted after both a successful import
     * and an IOException from parsing. A name rejected by getAttachmentCopyPath stops the import
     * before anything is decrypted.
     */
    private void importvCard(Attachment attachment)
    {
        File file;
        List<Addressbook> listAdressbook;

        try
        {
            destpath = getAttachmentCopyPath(attachment);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }
        SecureFileStore.decryptFile(Attachment.getRenvarenFilePath(attachment), destpath);
        file = new File(destpath);

        try
        {
            listAdressbook = VcardUtil.importVcard(file);
            addressbookRouter.insert(G.instance.getSettings().getContact().getSecurityMode().getValue(),  listAdressbook);

            String toast = String.format(getResources().getString(R.string.ContactsCopiedToAB), listAdressbook.size());
            DmeToast.makeText(GApp.instance.getBaseContext(), toast).show();

            G.instance.getCommandHandler().invokeCommandFromUI(2035);

        } catch (IOException e) {
            e.printStackTrace();
            G.instance.getStatus().setStatus(e.getMessage(), true, 5);
        }
        file.delete();
    }

    /**
     * The extension is the text after the last dot. A name with no dot gives lastIndexOf -1, so
     * the whole name is used. "Archive.TAR.GZ" yields "gz" after lower-casing.
     */
    private boolean isInWhitelist(Attachment attachment)
    {
        boolean exist = false;
        String name = attachment.getName();
        String extension = name.substring(name.lastIndexOf(".") + 1);

        for(int i=0; i<whitelistList.size(); i++)
        {
            String file = whitelistList.get(i);
            if(extension.toLowerCase().equals(file))
            {
                exist = true;
                break;
            }
        }
        return exist;

    }

    /**
     * Decrypts the stored file into the cache and opens it with ACTION_VIEW through a content URI,
     * with a read grant. The result comes back as NATIVEAPP_CALLED, and the copy is deleted then.
     * The MIME type comes from MimeTypeMap, with fixed fallbacks for wmf, emf and eml. Any other
     * unknown extension is sent with a null type.
     */
    private void launchAttachmentInApp(Attachment attachment)
    {
        String renvarenFilePath;
        String tempDestpath;
        File file;

        try
        {
            renvarenFilePath = Attachment.getRenvarenFilePath(attachment);

            tempDestpath = getAttachmentCopyPath(attachment);
            // destpath is set before decrypting so that the catch below and onActivityResult can
            // remove the copy, even a partly written one.
            destpath = tempDestpath;
            SecureFileStore.decryptFile(renvarenFilePath, tempDestpath);
            file = new File(tempDestpath);

            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String name = attachment.getName();
            String extension = name.substring(name.lastIndexOf(".") + 1);
            String type = mime.getMimeTypeFromExtension(extension.toLowerCase());

            if(type == null)
            {
                if(extension.toLowerCase().equals("wmf"))
                    type = "image/x-wmf";
                else if(extension.toLowerCase().equals("emf"))
                    type = "image/x-emf";
                else if(extension.toLowerCase().equals("eml"))
                    type = "application/eml";
            }

            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(FileUtil.getContentUri(this, file), type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, NATIVEAPP_CALLED);
        }
        catch(Exception ex)
        {
            if(destpath != null)
                (new File(destpath)).delete();
            DmeToast.makeText(GApp.instance.getBaseContext(), R.string.fileTypeNotSupportedByYourDevice, true).show();
        }


    }

    /**
     * Resolves the attachment name inside the cache attachments folder and rejects any name whose
     * canonical path leaves it. For example, "a.pdf" resolves to a file in the folder, while
     * "../x.pdf" throws IOException. The appended separator stops a sibling folder whose name only
     * begins with the folder's name from passing the prefix test.
     */
    private String getAttachmentCopyPath(Attachment attachment) throws IOException
    {
        File baseDir = new File(getCacheDir(), FileUtil.DME_ATTACHMENTS_FOLDER);
        File target = new File(baseDir, attachment.getName());
        if(!target.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator))
        {
            throw new IOException("Invalid attachment name");
        }
        return target.getAbsolutePath();
    }

    /**
     * Case-insensitive test of the text after the last dot, so both "card.vcf" and "card.VCF"
     * count.
     */
    private boolean isVcard(Attachment attachment)
    {
        boolean vcard = false;

        String name = attachment.getName();
        String extension = name.substring(name.lastIndexOf(".") + 1);
        if(extension.toLowerCase().equals("vcf"))
        {
            vcard = true;
        }
        return vcard;
    }

	public static Intent getFileViewerIntent(Context context, File file)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
		intent.setClass(context, RenvarenViewer.class);
		return intent;
	}

	/**
	 * Open and Save are always offered. Delete appears only when the list is editable. Send-to
	 * appears only when it is not editable and the hide-send setting is off.
	 */
	private void createMenu(Menu menu, ContextMenu.ContextMenuInfo menuInfo)
	{
		menu.add(1, MENU_OPEN, 1, R.string.qtn_open);
        menu.add(1, MENU_SAVE_AS, 1, R.string.qtn_save);

		if(editable)
		{
			menu.add(1, MENU_DELETE, 2, R.string.qtn_delete);
		}
		else if(!G.instance.getSettings().getEmail().getHideSendAsFunction().getValue())
		{
			menu.add(1, MENU_SEND_TO, 3, R.string.qtn_G_TXT_SEND_TO);
		}

	}

	/**
	 * menuInfo.position indexes items directly, so the list and the adapter must stay in the same
	 * order. Delete tries to remove the stored file, logs any failure, and removes the list entry
	 * regardless. Only delete returns true; the other actions run and then fall through to return
	 * false.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		if(menuInfo == null)
		{
			return false;
		}

		int id = item.getItemId();

		if(id == MENU_DELETE)
		{
			if(menuInfo.position >= 0)
			{
				try
				{
					Attachment attachment = items.get(menuInfo.position);
					SecureFileStore.deleteAttachmentFile(Integer.toString(attachment.parentType),
						attachment.parentId, attachment.getCurrentId());
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				items.remove(menuInfo.position);
				updateAdapter();
				return true;
			}
		}

		if(id == MENU_OPEN)
		{
			if(menuInfo.position >= 0)
			{
				onOpen(items.get(menuInfo.position));
			}
		}

        if(id == MENU_SAVE_AS)
        {
            if(menuInfo.position >= 0)
            {
                onSaveAs(items.get(menuInfo.position));
            }
        }

		if(id == MENU_SEND_TO)
		{
			if(menuInfo.position >= 0)
			{
				onSend(items.get(menuInfo.position));
			}
		}

		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        // Both items are always added and start hidden; onPrepareOptionsMenu decides which one
        // shows.
        menu.add(1, CMD_DELETE_ALL, 2, R.string.qtn_G_TXT_DELETE_ALL_ATTACHMENTS);
        menu.add(1, CMD_DOWNLOAD_ALL, 2, R.string.DownloadAll);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Delete-all shows only for an editable, non-empty list. Download-all shows only for a
	 * read-only list that has something left to download and where download is allowed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
	    menu.findItem(CMD_DELETE_ALL).setVisible(false);
		menu.findItem(CMD_DOWNLOAD_ALL).setVisible(false);

		if(editable)
		{
			if(items.size() > 0)
			{
				menu.findItem(CMD_DELETE_ALL).setVisible(true);
			}
		}
		else
		{
			if(!areAllDownloaded(items) && G.instance.getSettings().getEmail().getAllowAttachmentDownload().getValue())
			{
				menu.findItem(CMD_DOWNLOAD_ALL).setVisible(true);
			}
		}
		return true;
	}

	/**
	 * Returns true for an empty list, which keeps download-all hidden when there are no
	 * attachments.
	 */
	private boolean areAllDownloaded(List<Attachment> items)
	{
		for(Attachment menuAttachment : items)
        {
            if(!menuAttachment.downloaded())
            {
                return false;
            }
        }

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case CMD_DELETE_ALL:
				// Each file is deleted independently, so one failure does not stop the rest; the
				// whole list is then cleared.
				for(Attachment attachment : items)
				{
					try
					{
						SecureFileStore.deleteAttachmentFile(Integer.toString(attachment.parentType),
							attachment.parentId, attachment.getCurrentId());
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				items.clear();
				updateAdapter();
				return true;

			case CMD_DOWNLOAD_ALL:
				onDownloadAll();
				return true;
		}

		return false;
	}

	/**
	 * The chosen file's path comes back in the SELECTED_FILE_PATH extra under ATTACHMENT_ARRIVED.
	 */
	private void runFileBrowser(Bundle params)
	{
		Intent intent = new Intent(this, FileBrowserListActivity.class);

		if(params != null)
		{
			intent.putExtras(params);
		}

		startActivityForResult(intent, ATTACHMENT_ARRIVED);
	}

	private void selectImageFromGallery()
	{
		Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(pickPhoto, MEDIA_ARRIVED);
	}

	/**
	 * Asks for a file name and creates an attachment from a bundled template. Type 3 uses the xlsx
	 * template, 4 uses pptx, and anything else uses docx. An empty name does nothing. The new
	 * document opens at once, with RENVAREN when Renvaren is enabled and NON_RENVAREN otherwise.
	 */
	private void attachOfficeDocument(final int fileType)
	{

		G.instance.getUserNotification().displayEditDlg(this,getResources().getString(R.string.filename),"",getResources().getString(R.string.filename),new DmeOnClickListener()
		{
			@Override
			public void onClick(Object source, int which)
			{
				String filename = ((EditText) source).getText().toString();

				if(!StringUtil.isNullOrEmpty(filename))
				{
					String fileToCopy;
					String ext;
					switch(fileType)
					{
						case 3:
							fileToCopy = "temp.xlsx";
							ext = ".xlsx";
							break;
						case 4:
							fileToCopy = "temp.pptx";
							ext = ".pptx";
							break;
						default:
							fileToCopy = "temp.docx";
							ext = ".docx";
							break;
					}

					// The extension check is case-sensitive. "Budget" becomes "Budget.xlsx" and
					// "Budget.xlsx" stays the same, but "Budget.XLSX" becomes "Budget.XLSX.xlsx".
					if(!filename.endsWith(ext))
					{
						filename += ext;
					}

					try
					{
						Attachment attachment = Attachment.createOfficeDocument(fileToCopy, FileUtil.replaceIllegalCharacters(filename), getCurrentItem().getDmeId(), getCurrentItem().parentType);
						items.add(attachment);
						updateAdapter();
						launchAttachmentInViewer(attachment, G.instance.getSettings().getGeneral().getRenvarenEnabled().getValue() ? OPEN_FLAG.RENVAREN : OPEN_FLAG.NON_RENVAREN);
					}
					catch(IOException e)
					{
						DmeToast.makeText(GApp.instance.getBaseContext(),
                                GApp.instance.getString(R.string.UnableToStoreAttachment)).show();
					}
				}
			}

		});

	}

	/**
	 * On RESULT_OK, the two add codes give a file path that is then attached. For the gallery, the
	 * path is read from the MediaStore DATA column of the picked image.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Bundle extras = data != null ? data.getExtras() : null;

		if(resultCode == RESULT_OK)
		{
			String mediaPath = "";
			switch(requestCode)
			{
				case ATTACHMENT_ARRIVED:
					mediaPath = extras.getString(FileBrowserListActivity.SELECTED_FILE_PATH);
					break;
				case MEDIA_ARRIVED:
					data.getDataString();
					Uri selectedImage = data.getData();
					String[] filePathColumn = {MediaStore.Images.Media.DATA};
					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					cursor.moveToFirst();
					mediaPath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
					cursor.close();
					break;
			}

			try
			{
				tryAttachNewItem(mediaPath);
				updateAdapter();
			}
			catch(Exception ex)
			{
			    DmeToast.makeText(this, GApp.instance.getString(R.string.UnableToStoreAttachment)).show();
			}
		}
		// Checked apart from the result code, because an external viewer usually returns without
		// RESULT_OK and the plain copy must still be deleted.
		if(requestCode == NATIVEAPP_CALLED && destpath != null){
			File file = new File(destpath);
			file.delete();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("destpath", destpath);
	}

	/**
	 * Rejects a file larger than the upload limit when that limit is positive; for example, a
	 * limit of 1000 bytes turns away a 1500-byte file. It also rejects a name already in the list,
	 * compared exactly and case-sensitively. Otherwise it stores a secure copy tied to the current
	 * item's id and parent type. IOExceptions are caught here and shown as a toast.
	 */
	private void tryAttachNewItem(String filePath) throws IOException
	{
		try
		{
			File fileCheck = new File(filePath);

			long maxSize = AttachmentParams.getmaxUploadSize();
			if(maxSize > 0 && fileCheck.length() > maxSize)
			{
				DmeToast.makeText(this, R.string.UnableToStoreAttachment, false).show();
				return;
			}

			for(Attachment attachment : items)
			{
				if(attachment.getName().equals(fileCheck.getName()))
				{
				    DmeToast.makeText(this, GApp.instance.getString(R.string.UnableToStoreAttachment)).show();
					return;
				}
			}

			Attachment attachment = Attachment.createSecureCopy(filePath, getCurrentItem().getDmeId(), getCurrentItem().parentType);
			items.add(attachment);

			updateAdapter();
		}
		catch(IOException e)
		{
		    DmeToast.makeText(GApp.instance.getBaseContext(),
                GApp.instance.getString(R.string.UnableToStoreAttachment)).show();
		}
	}

	/**
	 * Type 1 returns the item held by EmailController.instance. Type 2 re-reads the CalendarEvent
	 * extra on every call and keeps it in calendarEvent for onKeyDown. Any other type throws
	 * DmeNotImplementedException.
	 */
	public DmeItemWithAttachment getCurrentItem()
	{
		switch(itemType)
		{
			case 1:
				return EmailController.instance.item;
			case 2:
			    calendarEvent = (CalendarEvent)getIntent().getSerializableExtra("CalendarEvent");
				return calendarEvent;
			default:
				throw new DmeNotImplementedException("Unknown item type " + itemType);
		}
	}

	// Load items and populate screen

	private void loadData()
	{
        // Must run before getCurrentItem below, which switches on itemType.
        itemType = getIntent().getIntExtra(PARAM_ITEM_TYPE, 1);
		editable = getIntent().getBooleanExtra(PARAM_EDITABLE, false);

		// A copy, so adds and deletes stay local until onKeyDown writes the list back to the item.
		items = new ArrayList<Attachment>(getCurrentItem().getAttachments());

        for(int idx=0; idx < items.size(); idx++)
        {
           Log.i("loadData2",items.get(idx).getName());
        }

		// An empty editable list opens the add dialog straight away instead of showing the empty
		// list.
		if(items.isEmpty() && editable)
		{
			onAddAttachment(null);
		}
		else
		{
			updateAdapter();
		}
	}

	/**
	 * Replaces items with a one-element list but does not redraw; a later updateAdapter call shows
	 * it.
	 */
	public void setItemAttachment(Attachment attachment)
	{
	    items = new ArrayList<Attachment>();
	    items.add(attachment);
	}

	// Adapter functions

	private void updateAdapter()
	{
		 new Thread(new Runnable()
		 {
			 @Override
			 public void run()
			 {
				adapter = new AttachmentsAdapter(AttachmentsActivity.this, items, editable);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						setListAdapter(adapter);
						txtEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
					}
				});
			 }
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the back key's down event writes the list back; other keys go straight to the
		// superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			for(Attachment attachment : items){
				mAttachment = attachment;
			}

			// For a calendar event, the edited list travels back in the result intent and the
			// activity finishes. For an email, it is set on the controller's item in place.
			if(2 == itemType){
			    Intent intent = new Intent();
			    calendarEvent.setAttachments(items);
	            intent.putExtra("CalendarEvent", calendarEvent);

	            setResult(RESULT_OK, intent);
			    finish();
			} else if(1 == itemType) {
                getCurrentItem().setAttachments(items);
			}

			// Decrypted copies are cleared on every back-key exit, whatever the item type.
			Attachment.clearDecrypted("LeaveAttachmentsActivity");
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * With Renvaren disabled, this returns NON_RENVAREN for every extension. With it enabled, a
	 * supported extension gives RENVAREN and any other gives DISABLED. It never returns SAVE_AS.
	 */
	private OPEN_FLAG getIsOpenWithRenvarenFlag(String extension)
	{
		if(RenvarenViewer.isSupportedExtension(extension))
		{
			//NOOP
		}

		if(!G.instance.getSettings().getGeneral().getRenvarenEnabled().getValue())
		{
			return OPEN_FLAG.NON_RENVAREN;
		}

		if(RenvarenViewer.isSupportedExtension(extension))
		{
			if(G.instance.getSettings().getGeneral().getRenvarenEnabled().getValue())
			{
				return OPEN_FLAG.RENVAREN;
			}
			else
			{
				return OPEN_FLAG.NON_RENVAREN;
			}
		}
		else
		{
			return OPEN_FLAG.DISABLED;
		}
	}

    /**
     * Unlike onOpen, this does not check sourcePath. A missing download is fetched through
     * requestDownload with SAVE_AS, which then calls runSaveAs on the UI thread.
     */
    private void onSaveAs(Attachment attachment)
    {
        try
        {
            if(!attachment.downloaded())
            {
                if(!G.instance.getSettings().getEmail().getAllowAttachmentDownload().getValue())
                {
                    DmeToast.makeText(getBaseContext(),
                        getString(R.string.qtn_locked_by_administrator)).show();

                    return;
                }
                requestDownload(attachment, OPEN_FLAG.SAVE_AS);
                return;
            }
            runSaveAs(attachment);
        }
        catch(Exception ex)
        {
            G.instance.getStatus().setStatus(ex.getMessage(), true, 5);
        }
    }

    /**
     * Asks for a target name, prefilled with the attachment name. An empty name or one containing
     * '/' shows a toast and reopens the same dialog; a valid name goes to trySaveFile.
     */
    private void runSaveAs(final Attachment item){
        String title = String.format(getString(R.string.txtSaveFileTo), "Attachments (saved)");
        final Activity thisActivity = this;
        G.instance.getUserNotification().displayEditDlg(this, title,
                item.getName(), "",
                new DmeOnClickListener() {
                    @Override
                    public void onClick(Object source, int which) {

                        String filename = ((EditText)source).getText().toString();
                        if(filename.equals("") || filename.contains("/")) {
                            DmeToast.showToast(thisActivity,
                                    thisActivity.getString(R.string.qtn_filename_cannot_be_empty),
                                    true);
                            runSaveAs(item);
                        }
                        else {
                            trySaveFile(item, filename);
                        }
                    }
                });
    }

    /**
     * The target is the Renvaren documents folder plus the entered name. If it already exists, the
     * user can overwrite it (delete, then save), pick another name (back to runSaveAs) or cancel.
     */
    private void trySaveFile(final Attachment item, final String filename){
        final String targetPath = SecureFileStore.getDocumentsRenvarenPath() + "/" + filename;
        SecureFileStore.createDirectory(targetPath);
        final SecureFileStore fs = new SecureFileStore();
        if(fs.fileExists(targetPath)) {


            AlertDialog.Builder dialog = getBuilder(this);

            dialog.setPositiveButton(getString(R.string.txtOverwrite),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fs.fileDelete(targetPath);
                            saveFile(item, filename);
                        }
                    });

            dialog.setNeutralButton(getString(R.string.txtRename),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            runSaveAs(item);
                        }
                    });

            dialog.setNegativeButton(getString(R.string.qtn_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            final AlertDialog alertDialog = dialog.create();
            alertDialog.setTitle(G.instance.getDmeInfo().getAppShortName());
            alertDialog.setMessage(getString(R.string.txtFileAlreadyExists));
            alertDialog.show();

        }
        else {
            saveFile(item, filename);
        }
    }

    /**
     * Holo light theme from Honeycomb on, and the default builder below it.
     */
    @SuppressLint("NewApi")
    private AlertDialog.Builder getBuilder(Context context) {
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            return new AlertDialog.Builder(context);
        } else {
            return new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        }
    }


    /**
     * Copies the stored attachment file, located by parent type, parent id, current id and name,
     * to the documents target. fileCopy's boolean result picks the toast.
     */
    private void saveFile(Attachment item, String filename){
        String attachmentPath = SecureFileStore.getAttachmentPath(Integer.toString(item.parentType), item.parentId, item.getCurrentId(), item.getName());
        String targetPath = SecureFileStore.getDocumentsRenvarenPath() + "/" + filename;
        SecureFileStore fs = new SecureFileStore();
        if(!fs.fileCopy(attachmentPath, targetPath)) {
            DmeToast.showToast(this, getString(R.string.txtErrorSavingFile), true);
        }
        else {
            DmeToast.showToast(this, getString(R.string.txtFileSaved), true);
        }
    }

    /**
     * Splits on ';' and drops the first character of each entry, so ".pdf;.doc" becomes "pdf" and
     * "doc". Entries are not lower-cased here.
     */
    private void setWhiteList(String input)
    {
        String filetype;
        List<String> temp = Arrays.asList(input.split(";"));

        for(int i=0; i<temp.size(); i++)
        {
            filetype = temp.get(i).substring(1);
            whitelistList.add(filetype);
        }

    }

	/**
	 * A tap on a row opens the attachment at the same position in items, the same path as the Open
	 * context item.
	 */
	class OnAttachmentClickListener implements android.widget.AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Attachment attachment = items.get(position);
			onOpen(attachment);
		}
	}
}
