package dk.melvania.dme.android.todo.sync;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.inject.Inject;

import dk.melvania.dme.G;
import dk.melvania.dme.ServerUrl;
import dk.melvania.dme.android.core.data.provider.database.DatabaseAdapter;
import dk.melvania.dme.android.core.sync.Sync;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.todo.DmeToDo;
import dk.melvania.dme.android.todo.DmeToDoSchema;
import dk.melvania.dme.android.todo.ToDoCollection;
import dk.melvania.dme.android.todo.ToDoItem;
import dk.melvania.dme.android.todo.ToDoProvider;
import dk.melvania.dme.connection.DmeHttpParamXmlSax;
import dk.melvania.dme.connection.WebMethod;
import dk.melvania.dme.data.Attachment;
import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.data.DmeItemCollection;
import dk.melvania.dme.data.DmeItemWithAttachment;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dme.data.DmeSaxHandler;
import dk.melvania.dme.data.DmeSyncSettings;
import dk.melvania.dme.data.Function;
import dk.melvania.dme.data.SyncState;
import dk.melvania.dme.exceptions.DmeCanceledException;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ToDoSync implements Sync<ToDoItem>
{
	/**
	 * Intent actions broadcast locally when a sync starts and when it ends; the end broadcast is
	 * sent even if the run throws.
	 */
	public static String SYNC_TODO_START = "command_sync_todo_start";
	public static String SYNC_TODO = "command_sync_todo_done";

	private final static Logger logger = Logger.getLogger(ToDoSync.class.getSimpleName());

	private final DmeSyncSettings syncSettings;
	private final DmeSaxHandler saxHandler;
	private final DatabaseAdapter databaseAdapter;
	private final String SCHEMA;
	private final String URL_SUFFIX;

	/**
	 * Static, so it is shared by all instances; it is set at the start of sync and cleared in the
	 * outer finally.
	 */
	public static boolean running_sync = false;

	private LocalBroadcastManager broadcastManager;

	@Inject
	public ToDoSync(	@DmeToDoSchema String SCHEMA,
						@DmeToDoUrlSuffix String URL_SUFFIX,
						@DmeToDo DmeSyncSettings dmeSyncSettings,
						@DmeToDo DmeSaxHandler saxHandler,
						@DmeToDo DatabaseAdapter databaseAdapter )
	{
		this.broadcastManager = LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext());
		this.SCHEMA = SCHEMA;
		this.URL_SUFFIX = URL_SUFFIX;
		this.syncSettings = dmeSyncSettings;
		this.saxHandler = saxHandler;
		this.databaseAdapter = databaseAdapter;
	}

	@Override
	public void sync(Function function)
	{
		running_sync = true;

		// A flush is forced while the init flag is unset, so any sync before setSyncInit has run
		// once also flushes.
		function.flush = !getSyncInit() || function.flush;
		if (function.flush)
		{
			flush(function.keepDataOnFlush);
		}

		G.instance.getStatus().setStatus(getSyncStatus(function.flush));

		// Number of events to sync pr nActionType
		int max_num = 50;

		// Starts from the last stored session id and is replaced by the server's id after each
		// response.
		String sessionid = G.instance.getSettings().getSyncPerfomed().getSyncLastSessionId().getValue();
		boolean more;

		// Captured once, so every later check compares the logged-in user with the one this run
		// started for.
		String currentUser = G.instance.getUser().getName();

		broadcastManager.sendBroadcast(new Intent(SYNC_TODO_START));
		try
		{
			do
			{
				G.instance.getStatus().setStatus(getSyncStatus(function.flush));

				syncSettings.setFunction(function);

				StringBuffer sb = new StringBuffer();
				sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				sb.append("<" + getSchema() + ">");
				sb.append("<settings>");
				syncSettings.toRootXmlSettings(sb);
				sb.append("</settings>");
				sb.append("<sessionID>" + StringUtil.nullToEmpty(sessionid) + "</sessionID>");

				// Load items
				DmeItemCollection<ToDoItem> nextItems = loadItems(sb, syncSettings, 50);

				// The batch budget is 50 items. Example: 20 loaded gives 30 and the loop ends
				// unless more is true; 50 loaded gives 0 and another pass runs even without a more
				// tag.
				max_num = 50 - nextItems.getCount();

				sb.append("</" + getSchema() + ">");

				logger.log(Level.INFO, String.format("Sending items: Created %d, Updated %d, Deleted %d",nextItems.createList.size(),nextItems.updateList.size(),nextItems.deleteList.size() ));
				// Write to logfile
				DmeLogger.userlogWriteOutTable(nextItems.createList.size(), nextItems.updateList.size(), nextItems.deleteList.size());

				// Attachments of items about to be created or updated are uploaded before the
				// request is posted.
				for (ToDoItem item : nextItems.createList)
				{
					if (item instanceof DmeItemWithAttachment)
					{
						if (item.hasAttachments())
						{
							G.instance.getStatus().setStatusById(3);
							item.uploadAttachments();
						}
					}
				}

				for (ToDoItem item : nextItems.updateList)
				{
					if (item instanceof DmeItemWithAttachment)
					{
						if (item.hasAttachments())
						{
							G.instance.getStatus().setStatusById(3);
							item.uploadAttachments();
						}
					}
				}

				G.instance.getStatus().setStatus(getSyncStatus(function.flush));

				WebMethod method = new WebMethod();
				if (G.instance.debugVersion)
				{
					logger.log(Level.INFO, sb.toString());
				}
				
				
				// Posts the request and parses the reply into saxHandler, whose items and extra
				// commands are read below.
				DmeHttpParamXmlSax memorySax = method.executeSax(ServerUrl.getServerUrl() + getUrlSuffix(), sb.toString(), true, saxHandler, false);

				// finished turns true only after the session commit, and it decides which doSync
				// call the finally block makes.
				boolean finished = false;
				try
				{
					// Cancels sync if user has been changed on login
					throwOnUserChanged(currentUser);

					logger.log(Level.INFO, String.format("Received items: Created %d, Updated %d, Deleted %d. More=%s", saxHandler.items.createList.size(), saxHandler.items.updateList.size(), saxHandler.items.deleteList.size(), saxHandler.getServerExtraCommands().hasMoreTag ));
					// Write to logfile
					DmeLogger.userlogWriteInTable(saxHandler.items.createList.size(), saxHandler.items.updateList.size(), saxHandler.items.deleteList.size(), saxHandler.getServerExtraCommands().hasMoreTag);

					// Cancels sync if user has been changed on response
					throwOnUserChanged(currentUser);

					more = saxHandler.getServerExtraCommands().hasMoreTag;
					sessionid = saxHandler.getServerExtraCommands().sessionId;

					// Set only after a response has been parsed, so a failed first request leaves
					// the next sync still flushing.
					setSyncInit();

					// Blanks every non-empty sourcePath of the uploaded attachments and stores
					// each change through the attachment provider.
					for (ToDoItem item : nextItems.createList)
					{
						if (item instanceof DmeItemWithAttachment)
						{
							if (item.hasAttachments())
							{
								for (Attachment attachment : item.getAttachments())
								{
									if (!StringUtil.isNullOrEmpty(attachment.sourcePath))
									{
										attachment.sourcePath = "";
										G.instance.getAttachmentProvider().update(attachment);
									}
								}
							}
						}
					}

					G.instance.getStatus().setStatus(getSyncStatus(function.flush));

					for (ToDoItem item : nextItems.updateList)
					{
						if (item instanceof DmeItemWithAttachment)
						{
							if (item.hasAttachments())
							{
								for (Attachment attachment : item.getAttachments())
								{
									if (!StringUtil.isNullOrEmpty(attachment.sourcePath))
									{
										attachment.sourcePath = "";
										G.instance.getAttachmentProvider().update(attachment);
									}
								}
							}
						}
					}
					// Server changes are applied before local items are marked synchronized, and
					// the commit then confirms the session id from this response.
					handleResponseItems(saxHandler.items);
					handleRequestItems(nextItems);

					notifyChanged();
					method.executeCommitSession(ServerUrl.getServerUrl(), saxHandler.getServerExtraCommands().sessionId);
					finished = true;

					G.instance.getStatus().setLastSyncTodo();
				}
				finally
				{
					// On failure addDoSync is called without arguments; on success it gets a set
					// holding only 1006.
					if (!finished)
					{
						memorySax.addDoSync();
					}
					else
					{
						HashSet<Integer> doSync = new HashSet<Integer>();
						doSync.add(1006);
						memorySax.addDoSync(doSync);
					}
					G.instance.getStatus().updateDesktopActivity();
				}

				// Continue while the server has more or the batch was full
				if (more || (max_num <= 0))
				{
					// Checked again before another pass, and flush is turned off so later passes
					// report the sync status instead of the import status.
					throwOnUserChanged(currentUser);
					function.flush = false;
				}

			} while (more || (max_num <= 0));

			// Reached only when the loop ends normally; an exception skips these status updates
			// but still runs the outer finally.
			G.instance.getStatus().setLastSyncDate();
			G.instance.getStatus().setStatusById(0);
			G.instance.getStatus().syncend_status(true, 104);
		}
		finally
		{
			// This check is case-insensitive, like throwOnUserChanged.
			if (!G.instance.getUser().getName().equalsIgnoreCase(currentUser))
			{
				// User changed, we need to clear the old data
				logger.log(Level.SEVERE, "User changed, deleting data");

				databaseAdapter.clear();
				notifyChanged();
			}

			synchronized (this)
			{
				// Wakes any threads waiting on this instance's monitor, then announces the end of
				// the run.
				notifyAll();
				broadcastManager.sendBroadcast(new Intent(SYNC_TODO));
			}
			running_sync = false;
		}
	}

	@Override
	public boolean getSyncInit()
	{
		return G.instance.getSettings().getMain().getSyncInitToDo().getValue();
	}

	@Override
	public void setSyncInit()
	{
		G.instance.getSettings().getMain().getSyncInitToDo().setValue(true);
		G.instance.getSettings().getMain().save();
	}

	@Override
	public void flush(boolean keepData)
	{
		if (keepData)
		{
			logger.log(Level.INFO, "Keep data on phone");
			G.instance.getSyncTableProvider().clearByParentType(DmeItem.TYPE_TODO);
		}
		else
		{
			logger.log(Level.INFO, "Flushing items");
			databaseAdapter.clear();
			notifyChanged();
		}
	}

	@Override
	public String getSyncStatus(boolean flush)
	{
		return flush ? GApp.instance.getString(R.string.qtn_G_LOGTXT_IMPORT_TODO) : GApp.instance.getString(R.string.qtn_G_LOGTXT_SYNC_TODO);
	}

	@Override
	public String getSchema()
	{
		return SCHEMA;
	}

	@Override
	public String getUrlSuffix()
	{
		return URL_SUFFIX;
	}

	@Override
	public DmeItemCollection<ToDoItem> loadItems(StringBuffer sb, DmeSyncSettings settings, int total)
	{
		// The device batch size caps the request buffer length in each loadSync call.
		final int maxSize = G.instance.getDevice().getMaxBatchSize();

		final DmeItemCollection<ToDoItem> nextItems = new ToDoCollection();

		sb.append("<" + nextItems.tagName + ">");

		// Load deleted items
		List<DmeItem> nextDeletedItems = G.instance.getSyncTableProvider().load(SyncState.DELETED, nextItems.createItem().parentType,
				total);
		for (DmeItem tableItem : nextDeletedItems)
		{
			ToDoItem item = nextItems.createItem();
			item.setDmeId(tableItem.getDmeId());
			item.syncState = tableItem.syncState;
			item.readDeletedDetails(tableItem.details);
			nextItems.toServerXmlDelete(sb, item);
			nextItems.deleteList.add(item);
		}

		// The remaining budget goes to created items, then to updated ones. Example: total 50 with
		// 10 deletes leaves 40; if 40 created items load, total reaches 0 and updates are skipped.
		total -= nextItems.deleteList.size();

		if (total > 0)
		{
			nextItems.createList = databaseAdapter.loadSync(sb, SyncState.CREATED, total, maxSize);
			total -= nextItems.createList.size();
		}

		if (total > 0)
		{
			nextItems.updateList = databaseAdapter.loadSync(sb, SyncState.UPDATED, total, maxSize);
			total -= nextItems.updateList.size();
		}

		// Inner settings are written after the items, inside the collection tag.
		settings.toInnerXmlSettings(sb, true);
		sb.append("</" + nextItems.tagName + ">");

		return nextItems;
	}

	@Override
	public void handleResponseItems(DmeItemCollection<ToDoItem> items)
	{
		// The provider's status-update flag is reset even when the response holds no items.
		GApp.instance.getInjector().getInstance(ToDoProvider.class).SetStatusUpdate(false);

		if (items.isEmpty())
		{
			return;
		}

		// Applied in the order creates, updates, then deletes.
		databaseAdapter.addMultiple(items.createList);
		databaseAdapter.updateMultiple(items.updateList);
		databaseAdapter.deleteMultiple(items.deleteList);
	}

	@Override
	public void handleRequestItems(DmeItemCollection<ToDoItem> items)
	{
		if (items.isEmpty())
		{
			return;
		}

		// Set these todos as synchronized

		for (ToDoItem item : items.createList)
		{
			logger.log(Level.INFO, "Set as synchronised " + item.getSubject());
			// Only the sync_state column changes; the details sent in the request are not
			// rewritten.
			databaseAdapter.updateSyncState(item.getDmeId(), SyncState.SYNCHRONIZED);
		}

		for (ToDoItem item : items.updateList)
		{
			logger.log(Level.INFO, "Set as synchronised " + item.getSubject());
			databaseAdapter.updateSyncState(item.getDmeId(), SyncState.SYNCHRONIZED);
		}

		for (ToDoItem item : items.deleteList)
		{
			// Deletes are confirmed by dropping their sync-table entries.
			G.instance.getSyncTableProvider().delete(item.getDmeId());
		}
	}

	@Override
	public void notifyChanged()
	{
		G.instance.getToDoAlarmsManager().updateAlarm();
	}

	private void throwOnUserChanged(String currentUser)
	{
		// The comparison ignores case; a mismatch throws DmeCanceledException, which ends the loop
		// and reaches the outer finally in sync.
		if (!G.instance.getUser().getName().equalsIgnoreCase(currentUser))
		{
			throw new DmeCanceledException("User changed");
		}
	}
}
