/*
 * Coordinates an email list screen. A background task loads email headers for a folder or a server
 * search, and user actions (selection, read marks, follow-up flags, moves, deletes) are applied to
 * the EmailListModel and the email provider. The UI learns of changes through local broadcasts
 * with the MAIL_LIST_* action strings. Loading is handed off in two steps: the task stores its
 * result in newMailList and broadcasts MAIL_LIST_UPDATED, and the model's list is replaced only
 * when setEmailListFromActivity runs. Deleting is also two steps: deleteSelectedEmails removes and
 * remembers the emails, and deleteSelectedEmailsFromServer records them with the provider and sync
 * table.
 */
package dk.melvania.dme.android.email.listing;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.Email;
import dk.melvania.dme.android.email.EmailController;
import dk.melvania.dme.android.email.EmailSearchData;
import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.data.SyncState;
import dk.melvania.dme.email.EmailSearchOnServerProvider;
import dk.melvania.dme.settings.GeneralSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EmailListController {

	/**
	 * Intent actions broadcast through LocalBroadcastManager so listeners can refresh after list,
	 * selection or selection-mode changes.
	 */
	public static final String MAIL_LIST_LOADING = "loading_mail_list";
	public static final String MAIL_LIST_SELECTION_CHANGE = "mail_selected";
	public static final String MAIL_LIST_SELECTION_MODE_CHANGE = "selection_mode_changed";
	public static final String MAIL_LIST_UPDATED = "update_mail_list";

	/**
	 * Set by the load task while it runs: SEARCHING during a server search, LOADING during a local
	 * load, and PASSIVE when done or failed.
	 */
	public enum status {
		PASSIVE, SEARCHING, LOADING
	}

	private static final Logger logger = Logger.getLogger(EmailListController.class.getSimpleName());
	
	/**
	 * Passed as the last argument to loadHeaders on every local load; the constructor sets it to
	 * 10.
	 */
	private Integer countWithEncryptedFields;;

	private status		 	currentStatus = status.PASSIVE;
	private EmailListModel 	model;
	private String 			DestinationFolder;
	/**
	 * Result of the last load, held until setEmailListFromActivity moves it into the model; it is
	 * null once consumed.
	 */
	private List<Email> 	newMailList;
	private EmailSearchData search;
	/**
	 * Filled by deleteSelectedEmails and consumed by deleteSelectedEmailsFromServer, so that
	 * method needs a prior delete call to have a list to iterate.
	 */
	private List<Email> 	mailsToDelete;
	
	// Constructor
	public EmailListController(EmailListModel model) {
		this.model = model;
		countWithEncryptedFields = 10;
	}

	public EmailListModel getModel() {
		return model;
	}

	public void clearModel() {
		model.clear();
	}

	public void setStatus(status s) {
		currentStatus = s;
	}

	public status getStatus() {
		return currentStatus;
	}

	/**
	 * Copies the folder, the flag and meeting-booking filters and the global sort type into the
	 * model before starting the load, because the model's setEmailList filters by those flags.
	 */
	public void setSearchData(EmailSearchData searchData) {
		search = searchData;
		model.setFolderName(search.folderId);
		model.setSortType(G.instance.getEmailSortType());
		model.setFlaged(search.bFlagedmail);
		model.setBooking(search.bMeetingBooking);

		new loadTask().execute();
	}

	public EmailSearchData getSearchData() {
		return search;
	}

	public void setSelectionMode(String mode) {
		model.setSelectionMode(mode);
		LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext())
				.sendBroadcast(new Intent(MAIL_LIST_SELECTION_MODE_CHANGE));
	}

	public String getSelectionMode() {
		return model.getSelectionMode();
	}

	public String getCurrentFolderName() {
		return model.getFolderName();
	}

	public void markAllAsSelected() {
		// Only flips each Email.selected flag, sending no broadcast and no adapter notification;
		// the model reads these flags only in multi-select mode.
		for (int i = 0; i < model.getEmailList().size(); i++)
			updateSelected(true, i);
	}

	public void unmarkAllAsSelected() {
		for (int i = 0; i < model.getEmailList().size(); i++)
			updateSelected(false, i);
	}

	public List<Email> getSelectedEmails() {
		return model.getSelectedEmails();
	}

	/**
	 * Broadcasts only when the index really changes, so setting the same index twice sends one
	 * MAIL_LIST_SELECTION_CHANGE; -1 means no selection.
	 */
	public void setSelectedMailIndex(int index) {
		if (model.getselectedMailIndex() != index) {
			model.setSelectedEmailIndex(index);

			// notify UI
			LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext())
					.sendBroadcast(new Intent(MAIL_LIST_SELECTION_CHANGE));
		}
	}

	public int getselectedMailIndex() {
		return model.getselectedMailIndex();
	}

	/**
	 * A position of -1 is ignored; any other out-of-range position reaches model.getEmail and
	 * throws there.
	 */
	public void updateSelected(boolean selected, int listPosition) {
		if(listPosition != -1)
			model.getEmail(listPosition).selected = selected;

	}

	public void search() {
		new loadTask().execute();
	}
	
	public String getFolderId(){
		return search.folderId;
	}
	
	public void setDestinationFolder(String id){
		DestinationFolder = id;
	}
	public String getDestinationFolder(){
		return  DestinationFolder;
	}

	public int getEmailCount() {
		return model.getEmailList().size();
	}

	/**
	 * Counts emails whose read_mark is false; if iterating throws, the trace is printed and the
	 * count so far is returned.
	 */
	public int getUnreadCount() {
		int count = 0;
		try {
			for (Email e : model.getEmailList()) {
				if (!e.read_mark) {
					count++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	public void setReadMarkForAllEmails(boolean read) {
		if (search.folderId.equals("5")) { // Unread folder: read marks are collected instead of applied directly
			setReadMailsInUnreadFolder(model.getEmailList(), read);
		}
		else {
			// Only emails whose mark differs are changed, flagged updated for sync and written
			// through readMark, so unchanged emails are not re-synced.
			for (Email e : model.getEmailList()) {
				if (e.read_mark != read) {
					e.read_mark = read;
					e.syncState.setUpdated();
					G.instance.getEmailProvider().readMark(e);
				}
			}
		}


		LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext())
				.sendBroadcast(new Intent(EmailListController.MAIL_LIST_UPDATED));
	}
	
	public void setReadMarkForSelectedEmails(boolean read) {
		// Server search results are left as they are: no marks change and nothing is broadcast.
		if (search.searchOnServer) {
			return;
		}

		if (search.folderId.equals("5")) { // Unread folder: read marks are collected instead of applied directly
			setReadMailsInUnreadFolder(model.getSelectedEmails(), read);
		}
		else {
			try {
				for (Email e : model.getSelectedEmails()) {
					Log.i("setReadMarkForSelected", "subject:" + e.subject);
					if (e.read_mark != read) {
						e.read_mark = read;
						e.syncState.setUpdated();
						G.instance.getEmailProvider().readMark(e);
					}
				}


				// The broadcast sits inside the try, so an exception while marking also skips the
				// list update.
				LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext())
						.sendBroadcast(new Intent(EmailListController.MAIL_LIST_UPDATED));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With markAsRead true, the dme ids are only added to readMailsInUnreadFolder, without
	 * duplicates, and read_mark is left alone. With false, each id is removed from that list and
	 * the email is marked unread at once. MAIL_LIST_UPDATED is broadcast in both cases.
	 */
	private void setReadMailsInUnreadFolder(List<Email> emails, boolean markAsRead) {
		if (markAsRead) { // Remember the email as read; applied later by setReadMailsInUnreadFolderAsRead
			if(emails!=null) {
				for (Email e : emails) {
					if (model!=null && e.getDmeId()!=null) {
						if (!model.readMailsInUnreadFolder.contains(e.getDmeId())){
							model.readMailsInUnreadFolder.add(e.getDmeId());
						}

					}

				}
			}
		}
		else {
			// Set read mark to false
			for (Email e : emails) {
				model.readMailsInUnreadFolder.remove(e.getDmeId());
				try {
					if (e.read_mark != markAsRead) {
						e.read_mark = markAsRead;
						e.syncState.setUpdated();
						G.instance.getEmailProvider().readMark(e);
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		// Update list
		LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext())
				.sendBroadcast(new Intent(EmailListController.MAIL_LIST_UPDATED));
	}

	public List<String> getReadMailsInUnreadFolder() {
		return model.readMailsInUnreadFolder;
	}

	public void clearReadMailsInUnreadFolder() {
		model.readMailsInUnreadFolder.clear();
	}

	/**
	 * For each collected id, the first model email with that dme id is marked read, flagged
	 * updated and written through readMark; ids without a matching email are skipped. The id list
	 * is not cleared here; clearReadMailsInUnreadFolder does that.
	 */
	public void setReadMailsInUnreadFolderAsRead() {

		for (String dmeId : model.readMailsInUnreadFolder) {
			for (Email e : model.getEmailList()) {
				if (dmeId.equals(e.getDmeId())) {
					e.read_mark = true;
					e.syncState.setUpdated();
					G.instance.getEmailProvider().readMark(e);
					break;
				}
			}
		}
	}


	
	/**
	 * If any selected email is read, all selected become unread; only when none is read do they
	 * all become read. For example, one read and two unread emails selected gives three unread.
	 */
	public void switchReadMarkForSelectedEmails() {
		try {
			boolean oneIsRead = false;

			for (Email e : model.getSelectedEmails()) {
				if (e.read_mark) {
					oneIsRead = true;
					break;
				}
			}
			if (oneIsRead) {
				setReadMarkForSelectedEmails(false);
			} else {
				setReadMarkForSelectedEmails(true);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * getSelectedEmails builds a new list on each call, so toDelete and mailsToDelete hold the
	 * same emails in separate lists. Clearing mailsToDelete later does not touch this one. The
	 * model's removeEmails does not notify the adapter.
	 */
	public void deleteSelectedEmails() {

		List<Email> toDelete = model.getSelectedEmails();

		// delete
		mailsToDelete= model.getSelectedEmails();
		model.removeEmails(toDelete);
	}

	public void deleteSelectedEmailsFromServer(){
		for(Email email : mailsToDelete) {
			// Server older than 5.2: delete locally and mark for server delete
			if (!GeneralSettings.isVersionAtLeast(DmePreferences.getDmePreferences().getString("SERVER_VERSION", ""), 5, 2)) {
				G.instance.getEmailProvider().delete(email.getDmeId());
				// Queued with state DELETED after the local delete, while the other branch queues
				// UPDATED after moving the email to folder "7".
				G.instance.getSyncTableProvider().add(
						email.getDmeId(), SyncState.DELETED, DmeItem.TYPE_EMAIL, null);
			}
			else {
				// Newer server - just move email to
				// trash
				G.instance.getEmailProvider().moveToFolder(email,
						"7");
				G.instance.getSyncTableProvider().add(
						email.getDmeId(),
						SyncState.UPDATED,
						DmeItem.TYPE_EMAIL, null);
			}
		}
		// Cleared so a repeated call without a new deleteSelectedEmails processes nothing.
		mailsToDelete.clear();
		LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext())
				.sendBroadcast(new Intent(MAIL_LIST_UPDATED));
	}

	// Append the email and notify listeners that the list changed
	public void addEmail(Email email) {
		model.appendEmail(email);
		LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext()).sendBroadcast(new Intent(MAIL_LIST_UPDATED));
	}

	public void moveToFolder(List<Email> emails, String folderId) {
		if (emails != null && emails.size() > 0) {

			// Don't move to same folder
			if (emails.get(0).folderID.equals(folderId)) {
				return;
			}
			G.instance.getEmailProvider().moveToFolder(emails, folderId);
			// After the provider move, the emails leave the model and both the update and
			// selection-change broadcasts are sent.
			model.removeEmails(emails);
			LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext())
					.sendBroadcast(new Intent(MAIL_LIST_UPDATED));
			LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext())
					.sendBroadcast(new Intent(MAIL_LIST_SELECTION_CHANGE));
		}
	}

	public void setFollowUpForSelectedEmails(boolean state) {

		for (Email email : model.getSelectedEmails()) {
			email.followUp= state;
			G.instance.getEmailProvider().followUpEmail(email, state);
		}

		LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext()).sendBroadcast(
				new Intent(EmailListController.MAIL_LIST_UPDATED));

	}

	// if any selected email is flagged, all of them will be unflagged,
	// otherwise all of them will be flagged
	public void switchFollowUpStateForSelectedEmails() {
		boolean anyIsFlagged= false;

		for (Email e : model.getSelectedEmails()) {
			if (e.followUp) {
				anyIsFlagged = true;
				break;
			}
		}
		if (anyIsFlagged) {
			setFollowUpForSelectedEmails(false);
		} else {
			setFollowUpForSelectedEmails(true);
		}
	}

	/**
	 * model.getEmail already tries to replace a simple-fields email with its full header, so this
	 * branch runs only when that reload returned null. The email is written back either way. Any
	 * exception, including a bad position, yields null.
	 */
	public Email getEmail(int position) {

		try {
			Email e = model.getEmail(position);
			if (e.loadedSimpleFieldsOnly) {
				// Load the full header and set loadedSimpleFieldsOnly to false
				Email full = loadHeader(position, true);
				if (full != null) {
					e = full;
				}
				model.setEmail(position, e);
			}
			return e;
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Load the full email header from database if only simple fields are loaded
	 * and update loadedSimpleFieldsOnly accordingly
	 */
	private Email loadHeader(int position, boolean onlySimpleFields) {
		// Load email once
		Email e = null;
		try {
			e = model.getEmailList().get(position);
		}
		catch (IndexOutOfBoundsException ex) {
			return null;
		}

		// Are we already fully loaded - return current email.
		try {
			if (onlySimpleFields && e.loadedSimpleFieldsOnly) {
				// Only simple fields are loaded
				// Fetch the full header:
				e = G.instance.getEmailProvider().loadHeadById(e.getDmeId());
			}
			else {
				return e;
			}
		}
		catch (IndexOutOfBoundsException ex) {
			return e;
		}

		if (e != null) {
			try {
				e.loadedSimpleFieldsOnly = false;
				model.setEmail(position, e);
			}
			catch (IndexOutOfBoundsException ex) {
				return e;
			}
		}

		return e;
	}
	
	/**
	 * Accepts only positions inside the list. The current selection, which is not necessarily this
	 * position, is marked read for local lists. The result is true unless a server search opens an
	 * email that EmailController reports as new, or building the controller throws.
	 */
	public boolean openEmail(int position, int status) {
		if (position >= 0 && position < model.getEmailCount()) {
			// Load email once

			Email e = loadHeader(position, false);

			if (!search.searchOnServer) {
				setReadMarkForSelectedEmails(true);
			}

			EmailController ec;
			try {
				ec = new EmailController(e.getDmeId(), status, search.searchOnServer);
				return !ec.isNew() || !search.searchOnServer;
			} catch (Exception ex) {
				return false;
			}
		}
		else {
			return false;
		}
	}

	private void setEmailList(List<Email> newMailList) {
		this.newMailList = newMailList;
	}

	/**
	 * Keeps the selection across reloads by dme id. It remembers the selected email's id, swaps in
	 * the new list and resets the index to -1, then selects the first email with that id. If no
	 * email matches, the index stays -1. Each real index change broadcasts.
	 */
	public void setEmailListFromActivity() {
		if (newMailList != null) {
			String currentDmeId = null;
			// Remember current index
			if (model.getselectedMailIndex() >= 0) {
				Email current = model.getEmail(model.getselectedMailIndex());
				currentDmeId = current.getDmeId();
			}

			// Set the mails
			model.setEmailList(newMailList);
			newMailList = null;

			// We know which mail was before
			if (currentDmeId != null) {
				setSelectedMailIndex(-1);
				try {
					for (int i = 0; i < model.getEmailCount(); i++) {
						if (model.getEmail(i).getDmeId().equals(currentDmeId)) {
							setSelectedMailIndex(i);
							return;
						}
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs the load off the UI thread and only stores the result through setEmailList;
	 * onPostExecute then broadcasts MAIL_LIST_UPDATED on the UI thread. On failure, an empty list
	 * is stored, the status returns to PASSIVE, and the message is logged and passed to the app
	 * status.
	 */
	private class loadTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// search or load folder
				if (search.searchOnServer) {
					setStatus(status.SEARCHING);
					EmailSearchOnServerProvider searchProvider = new EmailSearchOnServerProvider();
					List<Email> searchResultList = searchProvider.load(search);
					setEmailList(searchResultList);
					setStatus(status.PASSIVE);
				} else {
					setStatus(status.LOADING);
					setEmailList(G.instance
							.getEmailProvider()
							.loadHeaders(search, model.getSortType(),
									countWithEncryptedFields));
					setStatus(status.PASSIVE);
				}
			} catch (Exception e) {
				EmailListController.this.setEmailList(new ArrayList<Email>());
				setStatus(status.PASSIVE);
				logger.log(Level.SEVERE, e.getMessage());
				G.instance.getStatus().setStatus(e.getMessage(), true,
						5);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext())
					.sendBroadcast(new Intent(MAIL_LIST_UPDATED));
		}
	}
	
}
