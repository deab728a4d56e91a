/*
 * Runs one kind of item sync as a loop of request and response passes. Subclasses supply the
 * schema, URL suffix, collection, provider, SAX handler and settings. Each pass builds an XML
 * request from the sync settings, a session id and up to 50 pending deletes, creates and updates.
 * It uploads their attachments, posts the request, applies the returned items to the local
 * provider, resets the sync state of the sent items and commits the session. Passes repeat while
 * the response carries the more tag. State is shared through G.instance, and a change of user
 * during the sync clears the provider's data.
 */
package dk.melvania.dme.sync;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import dk.melvania.dme.G;
import dk.melvania.dme.ServerUrl;
import dk.melvania.dme.addressbook.AddressbookSync;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.calendar.CalendarSync;
import dk.melvania.dme.cmd.DmeCommand;
import dk.melvania.dme.cmd.DmeCommandSync;
import dk.melvania.dme.connection.DmeHttpParamXmlSax;
import dk.melvania.dme.connection.WebMethod;
import dk.melvania.dme.data.Attachment;
import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.data.DmeItemCollection;
import dk.melvania.dme.data.DmeItemProvider;
import dk.melvania.dme.data.DmeItemWithAttachment;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dme.data.DmeSaxHandler;
import dk.melvania.dme.data.DmeSyncSettings;
import dk.melvania.dme.data.Function;
import dk.melvania.dme.data.StatusMessage;
import dk.melvania.dme.email.SearchData;
import dk.melvania.dme.exceptions.DmeCanceledException;
import dk.melvania.dme.settings.GeneralSettings;
import dk.melvania.dme.traffic.TrafficSync;
import dk.melvania.dme.util.ObjectUtil;
import dk.melvania.dme.util.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

/**
 * The type parameters tie together one item type, its collection, settings, search data, SAX
 * handler and provider, so each subclass binds a consistent set.
 */
public abstract class SyncServiceBase<E extends DmeItem, TCollection extends DmeItemCollection<E>, TSyncSettings extends DmeSyncSettings, TSearchData extends SearchData, TSaxHandler extends DmeSaxHandler<E, TCollection>, TDmeItemProvider extends DmeItemProvider<E, TSearchData>>
{

    /**
     * Named after the concrete subclass's simple name in the constructor, so log lines show which
     * sync produced them.
     */
    protected Logger logger;
    /**
     * Broadcast manager
     */
    private LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext());

    /**
     * The logger is created here rather than in a field initializer because getClass() then
     * returns the runtime subclass.
     */
    protected SyncServiceBase()
    {
        logger = Logger.getLogger(getClass().getSimpleName());
    }


    // Calendar sync notification
    //
    static public String SYNC_CALENDAR_START = "command_sync_calendar_start";
    /**
     * Broadcast by sync() after a calendar sync finishes; SYNC_CALENDAR_START is sent before its
     * first pass.
     */
    static public String SYNC_CALENDAR = "command_sync_calendar_done";

    // Contact sync notification
    //
    static public String SYNC_CONTACT_START = "command_sync_contact_start";
    /**
     * Broadcast by sync() after an address book sync finishes; SYNC_CONTACT_START is sent before
     * its first pass.
     */
    static public String SYNC_CONTACT = "command_sync_contact_done";

    // Monitor object indicating sync done
    //
    public final static Object SYNC_DONE = new Object();

    protected abstract TSyncSettings createSyncSettings();

    protected abstract TCollection createCollection();

    protected abstract TDmeItemProvider getProvider();

    /**
     * Root element name wrapped around every request document.
     */
    protected abstract String getSchema();

    /**
     * Appended to ServerUrl.getServerUrl() to form the endpoint that each pass posts to.
     */
    protected abstract String getUrlSufix();

    /**
     * A fresh handler is created for every pass; its items and server extra commands are read
     * after executeSax has parsed the response.
     */
    protected abstract TSaxHandler createSaxHandler();

    @SneakyThrows
    public void sync(final Function function)
    {
        //
        // Simple sync method.
        //
        // * Load outgoing entries
        // * Connect to server
        // * Send entries and wait for response
        // * Update from response, set attachments where needed
        // * Update sync-state to no-sync-needed
        //
        onBefore(function);

        // flush is reported as an initial sync and push as backup mode; both only feed the status
        // text from getSyncStatus.
        boolean initialSync = function.flush;
        boolean backupMode = function.push;
        G.instance.getStatus().setStatus(getSyncStatus(initialSync, backupMode));

        // The stored session id is used for the first pass and then replaced by the id the server
        // returns in each response.
        String serverSessionId = G.instance.getSettings().getSyncPerfomed().getSyncLastSessionId().getValue();
        String startUser = G.instance.getUser().getName();
        if (this instanceof CalendarSync){
            broadcastManager.sendBroadcast(new Intent(SYNC_CALENDAR_START));
        } else if (this instanceof AddressbookSync){
            broadcastManager.sendBroadcast(new Intent(SYNC_CONTACT_START));
        }
        // Versions are compared by number: "5.10" and "10.0" count as >= "5.1". The empty default
        // counts below "5.1", so a missing value takes the pre-5.1 paths.
        String serverVersion = DmePreferences.getDmePreferences().getString("SERVER_VERSION", "");
        // Computed once, so every pass takes the same version-dependent branches.
        final boolean serverAtLeast51 = GeneralSettings.isVersionAtLeast(serverVersion, 5, 1);
        try {
            do {
                // Begin of main sync loop

                G.instance.getStatus().setStatus(getSyncStatus(initialSync, backupMode));

                // Each pass builds a new request document from scratch.
                StringBuffer xmlString = new StringBuffer();

                xmlString.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

                xmlString.append("<" + getSchema() + ">");

                // Write settings
                //
                TSyncSettings settings = createSyncSettings();

                // The settings carry the live function, so flags changed at the end of a pass,
                // such as flush set false, appear in the next request.
                settings.function = function;
                xmlString.append("<settings>");
                settings.toRootXmlSettings(xmlString);
                xmlString.append("</settings>");

                // A null session id becomes an empty string so the length checks below work.
                String sessionId = StringUtil.nullToEmpty(serverSessionId);
                //
                // If there is NO sessionId and server version >= 5.1 and this is a fullflush, then
                // we need to create a new sessionId
                //
                if (sessionId.length() == 0 && serverAtLeast51 && function.push && function.flush)
                {
                    // A new id is made only when none is known, the server is 5.1 or later, and
                    // both push and flush are set.
                    sessionId = ObjectUtil.createSessionId();
                }
                if (sessionId.length() > 0 && serverAtLeast51 && function.push && function.flush)
                {
                    // Under those same conditions the id gets a prefix; for example a stored id
                    // "abc" is sent as "NTC_abc".
                    sessionId = "NTC_" + sessionId;
                }

                xmlString.append("<sessionID>" + sessionId + "</sessionID>");
                Log.i("pim_sync", "sessionId="+sessionId);

                // One cap shared by deletes, creates and updates together; loadItems fills them in
                // that order.
                final int maxItemsPerSync = 50;

                //
                // Load items
                //
                TCollection out = loadItems(xmlString, settings, maxItemsPerSync);

                out.getCount();
                {
                    // Closes the root element only after loadItems has written the item lists and
                    // inner settings.
                    xmlString.append("</" + getSchema() + ">");

                    //
                    // Execute sync, get input
                    //
                    TSaxHandler saxHandlerObjects = createSaxHandler();

                    // Logs the counts that are about to be sent, both to the logger and to the
                    // user log.
                    writeLogRequest(out);

                    // Attachments of created and updated items are uploaded before the request is
                    // posted.
                    uploadAttachments(out.createList);

                    uploadAttachments(out.updateList);

                    G.instance.getStatus().setStatus(getSyncStatus(initialSync, backupMode));

                    //
                    //  Execute web-method
                    //
                    WebMethod webMethod = new WebMethod();
                    // Posts the XML and parses the response into saxHandlerObjects.
                    DmeHttpParamXmlSax http = webMethod.executeSax(ServerUrl.getServerUrl() + getUrlSufix(), xmlString.toString(), true, saxHandlerObjects, false);
                    // Stays false unless the whole response was applied and committed; the finally
                    // block uses it to choose which do-sync call to make.
                    boolean executeOk = false;
                    try
                    {
                        //
                        // Check if user changed during sync
                        //
                        throwOnUserChanged(startUser);


                        // The user is checked before and after logging. A throw here skips
                        // applying the response and the commit.
                        writeLogResponse(saxHandlerObjects);

                        throwOnUserChanged(startUser);

                        //
                        // Get new sessionId
                        //
                        serverSessionId = saxHandlerObjects.getServerExtraCommands().sessionId;

                        //
                        // Restore some attachment-items
                        //
                        clearSourcePathAttachments(out);

                        // Refreshes the status text after the attachment cleanup.
                        G.instance.getStatus().setStatus(getSyncStatus(initialSync, backupMode));


                        //
                        // Handle records from server
                        //
                        handleResponse_Items(saxHandlerObjects.items);

                        //
                        // Properly set sync-state
                        //
                        handleRequest_Items(out);

                        // Runs after server items are applied and the sent items' states are
                        // reset, so listeners see both changes.
                        notifyChanged();

                        // Commits with the session id from this response, not the one that was
                        // sent.
                        webMethod.executeCommitSession(ServerUrl.getServerUrl(), saxHandlerObjects.getServerExtraCommands().sessionId);

                        // Set only after the commit returns, so a failure in any earlier step
                        // keeps it false.
                        executeOk = true;

                        if (this instanceof CalendarSync){
                            G.instance.getStatus().setLastSyncCalendar();
                        } else if (this instanceof AddressbookSync){
                            G.instance.getStatus().setLastSyncContact();
                        }

                        // If the server did not report init-import finished, and this is a
                        // non-address-book sync on a 5.1+ server, a calendar sync whose init flag
                        // is false queues a push and flush command instead of marking init. Old
                        // servers and address book syncs still mark init.
                        if (!saxHandlerObjects.getServerExtraCommands().hasInitImportFinishedTag)
                        {
                            if (!(this instanceof AddressbookSync) && serverAtLeast51){
                                if ((this instanceof CalendarSync) && G.instance.getSettings().getMain().getSyncInitCalendar().getValue() == false) {
                                    DmeCommand cmd = new DmeCommandSync(1018);
                                    cmd.function.push = true;
                                    cmd.function.flush = true;
                                    cmd.function.manual = false;
                                    G.instance.getCommandHandler().addCommand(cmd);
                                }
                            } else {
                                setSyncInit();
                            }
                        } else {
                            setSyncInit();
                        }

                    /*
                     * Always trigger traffic-sync afterwards
                     */
                        TrafficSync trafficSync = new TrafficSync();
                        // Traffic sync runs after each successful pass, not only the last; an
                        // exception earlier in the try skips it.
                        DmeLogger.userlogTime("Trafficlog sync");
                        trafficSync.sync(ServerUrl.getServerUrl());
                    } finally
                    {
                        // Do-sync is requested only for pre-5.1 servers or address book syncs. On
                        // success, the id of this sync's own command is passed along with the
                        // request.
                        if (!serverAtLeast51 || this instanceof AddressbookSync) {
                            if (!executeOk) {
                                http.addDoSync();
                            } else {
                                HashSet<Integer> deleteCommands = new HashSet<Integer>();
                                deleteCommands.add(createCommand().commandId);
                                http.addDoSync(deleteCommands);
                            }
                        }
                        // Runs whether the pass succeeded or threw.
                        G.instance.getStatus().updateDesktopActivity();
                    }

                    //
                    // Map function
                    //
                    if (saxHandlerObjects.getServerExtraCommands().hasMoreTag)
                    {
                        // More data is pending, so the next pass is an incremental sync. Clearing
                        // flush also stops the session id from being created or prefixed again.
                        function.sync = true;
                        function.flush = false;
                    } else
                    {
                        if (saxHandlerObjects.getServerExtraCommands().hasMoreTag)
                        {
                            //
                            // Sanity check if user changed
                            //
                            throwOnUserChanged(startUser);

                            if (serverAtLeast51 && this instanceof CalendarSync) {
                                break;
                            }

                        } else
                        {
                            // No more tag: the sync flag is cleared and the loop ends.
                            function.sync = false;

                            break;
                        }
                    }

                }
            }
            while (true);
        } finally
        {
            // Runs on exceptions too. Items written for the previous user are removed. Like
            // throwOnUserChanged, the comparison here ignores case.
            if (!G.instance.getUser().getName().equalsIgnoreCase(startUser))
            {
                // Removes all items of this type so data fetched for the previous user does not
                // stay on the device.
                logger.log(Level.SEVERE, "User changed, deleting data");
                getProvider().clear();
                notifyChanged();
            }
        }

        //
        //  Sync, timestamp
        //
        G.instance.getStatus().setLastSyncDate();

        // Remove status flag (synchronization status)
        //
        G.instance.getStatus().setStatusById(StatusMessage.STATUS_NONE);

        // Logged after the loop, so only syncs that did not throw reach it.
        Log.i("SyncServiceBase",getClass().getSimpleName());

        // The event code is chosen by exact class match, so a subclass of CalendarSync or
        // AddressbookSync reports 0.
        int statusEvent = 0;
        if (getClass() == CalendarSync.class)
        {
            statusEvent = 102;
        } else if (getClass() == AddressbookSync.class)
        {
            statusEvent = 103;
        }
        // Reports the end of the sync with the event code chosen above.
        G.instance.getStatus().syncend_status(true, statusEvent);

        // Notify that the sync is done
        //
        synchronized (SYNC_DONE){
            // Wakes all threads waiting on SYNC_DONE; notifyAll requires holding its monitor,
            // which the synchronized block provides.
            SYNC_DONE.notifyAll();
            if (this instanceof CalendarSync)
            {
                broadcastManager.sendBroadcast(new Intent(SYNC_CALENDAR));
            } else if (this instanceof AddressbookSync)
            {
                broadcastManager.sendBroadcast(new Intent(SYNC_CONTACT));
            }
        }
    }

    /**
     * Acts only on a manual flush. Without keepDataOnFlush, it clears every local item and resets
     * and saves the matching init flag. With keepDataOnFlush, it only clears this type's
     * sync-table rows, which loadItems reads as pending deletes.
     */
    protected void onBefore(final Function function)
    {
        if (function.flush && function.manual)
        {
            if (!function.keepDataOnFlush)
            {
                logger.log(Level.INFO, "Flushing items");
                //
                // Remove items from provider and set
                // table-sync-init to false if flush is manual
                //
                getProvider().clear();
                if (this instanceof CalendarSync){
                    G.instance.getSettings().getMain().getSyncInitCalendar().setValue(false);
                    G.instance.getSettings().getMain().save(true);
                } else if (this instanceof AddressbookSync){
                    G.instance.getSettings().getMain().getSyncInitAddressBook().setValue(false);
                    G.instance.getSettings().getMain().save(true);
                }

                notifyChanged();
            } else
            {
                logger.log(Level.INFO, "Keep data on phone");
                // A throwaway item from a fresh collection supplies the parent type used as the
                // sync-table key.
                G.instance.getSyncTableProvider().clearByParentType(createCollection().createItem().parentType);
            }
        }
    }

    /**
     * Set sync init
     */
    protected abstract void setSyncInit();

    /**
     * Get sync status text
     */
    protected abstract String getSyncStatus(boolean initialSync, boolean backupMode);

    /**
     * Get sync init
     *
     * @return sync init
     */
    protected abstract boolean getSyncInit();

    /**
     * Create command
     *
     * @return command
     */
    protected abstract DmeCommand createCommand();

    /**
     * Notify that the data changed
     */
    protected abstract void notifyChanged();

    /**
     * The comparison ignores case, so "ABC" and "abc" count as the same user; any other difference
     * aborts the sync with DmeCanceledException.
     */
    protected void throwOnUserChanged(String userBefore)
    {
        if (!G.instance.getUser().getName().equalsIgnoreCase(userBefore))
        {
            throw new DmeCanceledException("User changed");
        }
    }

    /**
     * Only the first item's type is checked; every item is then cast, so the list is expected to
     * hold a single item type. An empty list returns at once.
     */
    private void uploadAttachments(List<E> collection)
    {
        if (collection.isEmpty())
        {
            return;
        }

        E item = collection.get(0);

        if (item instanceof DmeItemWithAttachment)
        {

            for (int i = 0, size = collection.size(); i < size; i++)
            {
                DmeItemWithAttachment withAttachment = (DmeItemWithAttachment) collection.get(i);

                if (withAttachment.hasAttachments())
                {
                    // The status is set again for each item that has attachments, just before its
                    // upload.
                    G.instance.getStatus().setStatusById(StatusMessage.STATUS_SENDING_ATTACHMENTS);
                    //
                    // Send attachments
                    //
                    withAttachment.uploadAttachments();
                }
            }

        }
    }

    /**
     * Walks only the created items. Each attachment with a source path keeps its record but has
     * the path emptied and saved through the attachment provider.
     */
    private void clearSourcePathAttachments(TCollection collection)
    {
        if (collection.createList.isEmpty())
        {
            return;
        }

        E item = collection.createList.get(0);

        if (item instanceof DmeItemWithAttachment)
        {
            for (int i = 0, size = collection.createList.size(); i < size; i++)
            {
                DmeItemWithAttachment withAttachment = (DmeItemWithAttachment) collection.createList.get(i);

                //
                // Clear all attachments
                //
                for (Attachment attachment : withAttachment.getAttachments())
                {
                    //
                    // Update (keep attachment, but clear source-path) if source-path is set
                    //
                    if (!StringUtil.isNullOrEmpty(attachment.sourcePath))
                    {
                        attachment.sourcePath = "";
                        G.instance.getAttachmentProvider().update(attachment);
                    }
                }
            }

        }
    }

    /**
     * Build collection for upload.
     */
    protected TCollection loadItems(StringBuffer xmlString, TSyncSettings settings, int maxItemsPerSync)
    {
        // Writes delete entries, then create and update items, then inner settings into the
        // request inside the collection's tag, and returns the same items as lists.
        int remainingItems = 0;

        // Byte limit from the device, passed to each loadSync call next to the item count limit.
        int maxBytesPerSync = G.instance.getDevice().getMaxBatchSize();

        TCollection out = createCollection();

        xmlString.append("<" + out.tagName + ">");

        remainingItems = maxItemsPerSync;

        //
        // Add deleted items
        //
        for (DmeItem obj : G.instance.getSyncTableProvider().load(-1, out.createItem().parentType, remainingItems))
        {
            // Each sync-table row is copied into a fresh item holding only the id, sync state and
            // deleted details, then written as a delete and kept in deleteList.
            DmeItem item = out.createItem();
            item.setDmeId(obj.getDmeId());
            item.syncState = obj.syncState;
            item.readDeletedDetails(obj.details);
            out.toServerXmlDelete(xmlString, (E) item);
            out.deleteList.add((E) item);
        }

        // For example, with a cap of 50 and 12 deletes, 38 slots are left for creates.
        remainingItems = maxItemsPerSync -  out.deleteList.size();

        //
        //  Add createList
        //
        if (remainingItems > 0)
        {
            // loadSync with 1 loads created items and with 2 updated ones, writing their XML into
            // the same buffer. If creates use every remaining slot, no updates are loaded.
            out.createList = getProvider().loadSync(xmlString, 1, remainingItems, maxBytesPerSync);
            remainingItems -= out.createList.size();
        }

        //
        // Add to updateList
        //
        if (remainingItems > 0)
        {
            out.updateList = getProvider().loadSync(xmlString, 2, remainingItems, maxBytesPerSync);
            remainingItems -= out.updateList.size();
        }

        //
        // Add settings
        //
        settings.toInnerXmlSettings(xmlString,true);

        // Closes the collection tag opened at the start of this method.
        xmlString.append("</" + out.tagName + ">");

        return out;
    }


    /**
     * Reset sync state of the sent items
     */
    protected void handleRequest_Items(TCollection out)
    {
        // Called only after the server response has been applied. Sent creates and updates get
        // sync state 0, and sent deletes have their sync-table rows removed, so they are not sent
        // again.
        if (out.isEmpty())
        {
            return;
        }

        //
        // Handle createList
        //
        for (final E item : out.createList)
        {
            // Sync state 0 is also the value used for created items.
            getProvider().updateSyncState(item.getDmeId(), 0);
        }

        //
        // Handle updateList
        //
        for (final E item : out.updateList)
        {
            getProvider().updateSyncState(item.getDmeId(), 0);
        }

        //
        // Handle deleteList
        //
        for (final E item : out.deleteList)
        {
            G.instance.getSyncTableProvider().delete(item.getDmeId());
        }
    }


    /**
     * Applies server changes to the provider. Deletions also remove the item's sync-table row, and
     * its attachments when the item type supports them.
     */
    protected void handleResponse_Items(TCollection in)
    {
        if (in.isEmpty())
        {
            return;
        }

        //
        // Handle create
        //
        for (final E item : in.createList)
        {
            getProvider().add(item);
        }

        //
        // Update list
        //
        for (final E item : in.updateList)
        {
            getProvider().update(item);
        }

        //
        // Delete list
        //
        for (final E item : in.deleteList)
        {
            getProvider().delete(item.getDmeId(), false);
            G.instance.getSyncTableProvider().delete(item.getDmeId());

            if (item instanceof DmeItemWithAttachment)
            {
                G.instance.getAttachmentProvider().delete(item.getDmeId(), false);
            }
        }
    }

    protected void writeLogRequest(TCollection out)
    {
        // Counts come from the three lists of the outgoing collection.
        String logMsg = String.format("Sending items: Created %d, Updated %d, Deleted %d", out.createList.size(), out.updateList.size(), out.deleteList.size());

        logger.log(Level.INFO, logMsg);

        DmeLogger.userlogWriteOutTable(out.createList.size(), out.updateList.size(), out.deleteList.size());
    }

    /**
     * Takes the raw handler type, so it reads items and the more flag without the generic types.
     */
    protected void writeLogResponse(DmeSaxHandler saxInputData)
    {
        String logMsg;

        logMsg = String.format("Received items: Created %d, Updated %d, Deleted %d. More=%s", saxInputData.items.createList.size(), saxInputData.items.updateList.size(), saxInputData.items.deleteList.size(), "" + saxInputData.getServerExtraCommands().hasMoreTag);

        logger.log(Level.INFO, logMsg);
        DmeLogger.userlogWriteInTable(saxInputData.items.createList.size(), saxInputData.items.updateList.size(), saxInputData.items.deleteList.size(), saxInputData.getServerExtraCommands().hasMoreTag);
    }
}
