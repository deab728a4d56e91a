package dk.melvania.dme.email;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import dk.melvania.dme.G;
import dk.melvania.dme.ServerUrl;
import dk.melvania.dme.android.calendar.fragment.BookingListFragment;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.Email;
import dk.melvania.dme.android.email.EmailCollection;
import dk.melvania.dme.android.email.EmailProvider;
import dk.melvania.dme.android.email.EmailSearchData;
import dk.melvania.dme.android.email.folders.EmailFolder;
import dk.melvania.dme.android.email.folders.EmailFolderCollection;
import dk.melvania.dme.android.email.folders.EmailFolderProvider;
import dk.melvania.dme.android.email.folders.EmailFolderSaxHandler;
import dk.melvania.dme.android.email.folders.EmailFolderSearchData;
import dk.melvania.dme.android.email.folders.EmailFolderSyncSettings;
import dk.melvania.dme.android.email.listing.EmailListController;
import dk.melvania.dme.cmd.DmeCommand;
import dk.melvania.dme.cmd.DmeCommandSyncEmail;
import dk.melvania.dme.connection.WebMethod;
import dk.melvania.dme.data.Function;
import dk.melvania.dme.data.SyncState;
import dk.melvania.dme.sync.SyncServiceBase;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Syncs mail with the server through the "pim_sync" schema at "/pim", as the calendar and contact
 * syncs do. The folder list ("emailfolder" collection) is synced first in a request of its own, then
 * the mails ("mail" collection) in the batched loop of SyncServiceBase. Mails sent from the outbox
 * move to the sent folder once the server has taken them.
 */
public class EmailSync extends SyncServiceBase<Email, EmailCollection, EmailFolderSyncSettings, EmailSearchData, EmailSaxHandler, EmailProvider>
{
	public static String SYNC_EMAIL_START = "command_sync_email_start";

	/**
	 * Broadcast when a mail sync has ended without an exception.
	 */
	public static String SYNC_EMAIL = "command_sync_email_done";

	/**
	 * Status event of AllSyncronizeActivity for mail.
	 */
	public static final int SYNC_END_EVENT = 101;

	/**
	 * Static, and true only while a sync runs.
	 */
	public static boolean running_sync = false;

	private final LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext());

	@Override
	public void sync(final Function function)
	{
		running_sync = true;
		try
		{
			broadcast.sendBroadcast(new Intent(SYNC_EMAIL_START));

			// A manual flush starts from an empty folder list as well as an empty mailbox (the
			// mails are cleared in onBefore).
			if (function.flush && function.manual && !function.keepDataOnFlush)
				G.instance.getEmailFolderProvider().clear();

			syncFolders(function);

			super.sync(function);
			// The calendar views show this count of the invitations the sync may have brought
			BookingListFragment.numOfBooking();

			G.instance.getStatus().setLastSyncEmail();
			G.instance.getStatus().syncend_status(true, SYNC_END_EVENT);
			broadcast.sendBroadcast(new Intent(SYNC_EMAIL));
		}
		finally
		{
			running_sync = false;
		}
	}

	/**
	 * Sends the folders changed on the phone (their sync settings) and stores the folder list the
	 * server answers with.
	 */
	private void syncFolders(final Function function)
	{
		String startUser = G.instance.getUser().getName();
		EmailFolderProvider folderProvider = G.instance.getEmailFolderProvider();
		EmailFolderSyncSettings settings = createSyncSettings();
		settings.function = function;

		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<" + getSchema() + ">");
		xml.append("<settings>");
		settings.toRootXmlSettings(xml);
		xml.append("</settings>");
		xml.append("<sessionID>" + StringUtil.nullToEmpty(G.instance.getSettings().getSyncPerfomed().getSyncLastSessionId().getValue()) + "</sessionID>");

		EmailFolderCollection out = new EmailFolderCollection();
		xml.append("<" + out.tagName + ">");
		for (int syncState : new int[] { SyncState.CREATED, SyncState.UPDATED })
		{
			EmailFolderSearchData sd = new EmailFolderSearchData();
			sd.syncState = syncState;
			for (EmailFolder folder : folderProvider.load(sd))
			{
				out.toServerXmlItem(xml, folder);
				out.addItem(folder, syncState);
			}
		}
		settings.toInnerXmlSettings(xml, true);
		xml.append("</" + out.tagName + ">");
		xml.append("</" + getSchema() + ">");

		logger.log(Level.INFO, String.format("Sending folders: Created %d, Updated %d", out.createList.size(), out.updateList.size()));

		EmailFolderSaxHandler saxHandler = new EmailFolderSaxHandler();
		WebMethod webMethod = new WebMethod();
		webMethod.executeSax(ServerUrl.getServerUrl() + getUrlSufix(), xml.toString(), true, saxHandler, false);

		throwOnUserChanged(startUser);

		EmailFolderCollection in = saxHandler.items;
		logger.log(Level.INFO, String.format("Received folders: Created %d, Updated %d, Deleted %d", in.createList.size(), in.updateList.size(), in.deleteList.size()));

		for (EmailFolder folder : in.getCreatedUpdated())
		{
			EmailFolder old = folderProvider.loadById(folder.getDmeId());
			if (old == null)
			{
				folderProvider.add(folder);
			}
			else
			{
				// The desktop flag is known only on the phone.
				folder.addToDesktop = old.addToDesktop;
				folderProvider.update(folder, true);
			}
		}
		for (EmailFolder folder : in.deleteList)
			folderProvider.delete(folder.getDmeId());

		for (EmailFolder folder : out.getCreatedUpdated())
			folderProvider.updateSyncState(folder.getDmeId(), SyncState.SYNCHRONIZED);

		webMethod.executeCommitSession(ServerUrl.getServerUrl(), saxHandler.getServerExtraCommands().sessionId);
	}

	@Override
	protected void onBefore(final Function function)
	{
		super.onBefore(function);
		if (function.flush && function.manual && !function.keepDataOnFlush)
		{
			G.instance.getSettings().getMain().getSyncInitEmail().setValue(false);
			G.instance.getSettings().getMain().save(true);
		}
	}

	/**
	 * Sent mails leave the outbox for the sent folder, and the mail they answer or forward is
	 * marked. Everything else that was sent is marked synchronized.
	 */
	@Override
	protected void handleRequest_Items(EmailCollection out)
	{
		if (out.isEmpty())
			return;

		EmailProvider provider = getProvider();
		List<Email> sent = new ArrayList<Email>();
		sent.addAll(out.createList);
		sent.addAll(out.updateList);
		// The copies sent carry the folder the mail was in when it was sent.
		for (Email item : sent)
		{
			if ("4".equals(item.folderID) && provider.loadHeadById(item.getDmeId()) != null)
			{
				provider.updateForwardReplyState(item.getDmeId());
				provider.moveFromOutboxToSent(item.getDmeId());
			}
			else
			{
				provider.updateSyncState(item.getDmeId(), SyncState.SYNCHRONIZED);
			}
		}

		for (Email item : out.deleteList)
			G.instance.getSyncTableProvider().delete(item.getDmeId());
	}

	/**
	 * As in SyncServiceBase, except that a created mail the phone already holds (a mail it sent
	 * itself, or one imported again) replaces the stored one instead of being stored twice.
	 */
	@Override
	protected void handleResponse_Items(EmailCollection in)
	{
		if (in.isEmpty())
			return;

		EmailProvider provider = getProvider();
		// The attachment tags of a mail become its attachments, as for the contacts.
		for (Email item : in.getCreatedUpdated())
			item.readTags();

		for (Email item : in.createList)
		{
			if (provider.loadHeadById(item.getDmeId()) != null)
				provider.update(item, true);
			else
				provider.add(item);
		}

		for (Email item : in.updateList)
			provider.update(item);

		// Deleting a mail also removes its attachment records.
		for (Email item : in.deleteList)
		{
			provider.delete(item.getDmeId(), false);
			G.instance.getSyncTableProvider().delete(item.getDmeId());
		}

		// Addresses of new mails feed the autocomplete, dated 300 days back like the calendar's.
		G.instance.getEmailHistoryProvider().addAndSaveEmail(in.createList, System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 300), false);
	}

	@Override
	protected EmailFolderSyncSettings createSyncSettings()
	{
		return new EmailFolderSyncSettings();
	}

	@Override
	protected EmailCollection createCollection()
	{
		return new EmailCollection();
	}

	@Override
	protected EmailProvider getProvider()
	{
		return G.instance.getEmailProvider();
	}

	@Override
	protected String getSchema()
	{
		return "pim_sync";
	}

	@Override
	protected String getUrlSufix()
	{
		return "/pim";
	}

	@Override
	protected EmailSaxHandler createSaxHandler()
	{
		return new EmailSaxHandler();
	}

	@Override
	protected void setSyncInit()
	{
		G.instance.getSettings().getMain().getSyncInitEmail().setValue(true);
		G.instance.getSettings().getMain().save();
	}

	@Override
	protected String getSyncStatus(boolean initialSync, boolean backupMode)
	{
		// A flush, and a push before the first import has finished, show the import text.
		if (initialSync)
			return GApp.instance.getString(R.string.qtn_G_LOGTXT_IMPORT_EMAIL);
		else if (backupMode && !getSyncInit())
			return GApp.instance.getString(R.string.qtn_G_LOGTXT_IMPORT_EMAIL);

		return GApp.instance.getString(R.string.qtn_G_LOGTXT_SYNC_EMAIL);
	}

	@Override
	protected boolean getSyncInit()
	{
		return G.instance.getSettings().getMain().getSyncInitEmail().getValue();
	}

	@Override
	protected DmeCommand createCommand()
	{
		return new DmeCommandSyncEmail();
	}

	@Override
	protected void notifyChanged()
	{
		broadcast.sendBroadcast(new Intent(EmailListController.MAIL_LIST_UPDATED));
	}
}
