/*
 * Holds the email list shown on screen, its selection, folder name, sort type and filter flags,
 * and tells the attached adapter to redraw after most changes. Single-select mode tracks one
 * index, multi-select mode uses each Email's selected flag, and getSelectedEmails reads whichever
 * the current mode names. Emails holding only simple fields are replaced by full headers when read
 * through getEmail. setEmailList filters each new list by the flag or meeting-booking setting, so
 * those flags must be set before the list.
 */
package dk.melvania.dme.android.email.listing;

import android.util.Log;

import dk.melvania.dme.G;
import dk.melvania.dme.android.email.Email;
import dk.melvania.dme.android.email.EmailSortType;
import dk.melvania.dme.android.email.folders.EmailFolder;
import dk.melvania.dme.android.email.folders.EmailFolderType;

import java.util.ArrayList;
import java.util.List;

public class EmailListModel {
	
	// Vars
	public static final String MODE_MULTI_SELECT  = "email_list_multi_select";
	public static final String MODE_SINGLE_SELECT = "email_list_single_select";

	private List<Email> items;
	private String 		selectedMode;
	private int    		selectedMailIndex;
	/**
	 * Optional; while it is null, notifyAdapter does nothing.
	 */
	private EmailListAdapter adapter;
	public  String			folderId;
	private EmailSortType	sortType;
	private String 			folderName;
	public boolean 			bFlagedmail = false;
	public boolean 			bMeetingBooking = false;
	/**
	 * Dme ids gathered by the controller for emails marked read in the unread folder; the
	 * controller checks contains before adding, so entries are unique.
	 */
	public List<String>		readMailsInUnreadFolder;


	public EmailListModel() {
		readMailsInUnreadFolder = new ArrayList<>();
		selectedMode = MODE_SINGLE_SELECT;
		items = new ArrayList<>();
	}

	// methods
	public void setAdapter(EmailListAdapter listAdapter) {
		adapter = listAdapter;
	}

	private void notifyAdapter(){
		if (adapter != null) {
			try {
				adapter.notifyDataSetChanged();
			}
			catch (Exception e) {
				// Failures to notify the adapter are ignored
			}
		}
	}

	public String getSelectionMode() {
		return selectedMode;
	}

	public void setSelectionMode(String mode) {
		// Any other string is logged and ignored, keeping the old mode and selections; a valid
		// call clears every selected flag.
		if(mode.equals(MODE_MULTI_SELECT) || mode.equals(MODE_SINGLE_SELECT)){
			selectedMode = mode;
			clearSelections();
			notifyAdapter();
		}
		else 
			Log.e("EmailListController", "SetSelectionmode accepts only [MODE_MULTI_SELECT | MODE_SINGLE_SELECT] as parameters");
	}
	
	public void setSelectedEmailIndex(int index) {
		selectedMailIndex = index;
		notifyAdapter();
	}
	public int getselectedMailIndex(){
		return selectedMailIndex;
	}

	public List<Email> getSelectedEmails() {
		List<Email> emails = new ArrayList<Email>();

		// Single select yields at most one email, none when the index is -1 or past the end; multi
		// select yields every email with its selected flag set, in list order.
		if(selectedMode == MODE_SINGLE_SELECT){
			if(selectedMailIndex >= 0 && items.size() > selectedMailIndex)
				emails.add(items.get(selectedMailIndex));
		}
		else if(selectedMode == MODE_MULTI_SELECT)
			for (Email e : items)
				if(e.selected)
					emails.add(e);
		return emails;
	}
	
	public void clearSelections() {
		for (Email e : items)
			if(e.selected)
				e.selected = false;
		notifyAdapter();
	}

	/**
	 * An out-of-range position throws from items.get. If the full header cannot be loaded, the
	 * simple-fields email is returned.
	 */
	public Email getEmail(int listPosition) {
		Email e = items.get(listPosition);
		if (e == null) {
			return null;
		}
		if (e.loadedSimpleFieldsOnly) {
			// Load the full header and set loadedSimpleFieldsOnly to false
			Email full = loadHeader(listPosition, true);
			if (full != null) {
				e = full;
				setEmail(listPosition, e);
			}
		}
		return e;
	}

	/**
	 * Load the full email header from database if only simple fields are loaded
	 * and update loadedSimpleFieldsOnly accordingly
	 */
	private Email loadHeader(int position, boolean onlySimpleFields) {
		// Load email once
		Email e = null;
		try {
			e = getEmailList().get(position);
		}
		catch (IndexOutOfBoundsException ex) {
			return e;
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
				setEmail(position, e);
			}
			catch (IndexOutOfBoundsException ex) {
				return e;
			}
		}
		return e;
	}

	public void setEmail(int listPosition, Email e) {
		items.set(listPosition, e);
		notifyAdapter();
	}

	public void appendEmail(Email e) {
		items.add(e);
		notifyAdapter();
	}
	
	public void removeEmail(Email e) {
		items.remove(e);
		notifyAdapter();
	}

	public void removeEmails(List<Email> emails) {
		// Unlike the other mutators, this sends no adapter notification.
		items.removeAll(emails);
	}
	
	/**
	 * Without a filter, the given list is kept as is. With a filter, each entry is re-read by dme
	 * id from the provider and only fresh headers that pass are kept, so emails the provider no
	 * longer returns drop out. The flagged filter wins when both flags are set.
	 */
	public void setEmailList(List<Email> emails) {
		items = emails;

		// Filter flag mail or meeting booking
		if(bFlagedmail == true){
			List<Email> tmpList = new ArrayList<Email>();
			for(int i=0;i < emails.size(); i++){
				Email e =G.instance.getEmailProvider().loadHeadById(items.get(i).getDmeId());
				if (e != null && e.followUp)
					tmpList.add(e);
			}
			items = tmpList;
		}
		else if(bMeetingBooking == true){
			List<Email> tmpList = new ArrayList<Email>();
			for(int i=0;i < emails.size(); i++){
				Email e =G.instance.getEmailProvider().loadHeadById(items.get(i).getDmeId());
				// Keeps folder "1" or any id longer than one character, e.g. "12" is kept and "3"
				// is dropped. A mail deleted meanwhile is skipped.
				if(e != null && (e.folderID.equals("1") || e.folderID.length() > 1)){
					if (e.isMeetingBooking || e.isMeetingRequest) {
						tmpList.add(e);
					}
				}
			}
			items = tmpList;
		}

		notifyAdapter();
	}
	
	public List<Email> getEmailList() {
		return items;
	}
	
	/**
	 * A null list yields an empty result; an invalid index throws from items.get.
	 */
	public List<Email> getEmailsByIndexes(List<Integer> indexes) {
		List<Email> emails = new ArrayList<Email>();
		if(indexes == null) 
			return emails;
		for (int index : indexes)
			emails.add(items.get(index));
		return emails;
	}


	/**
	 * General folder ids take their name from EmailFolderType; any other id is looked up in the
	 * folder provider, with "Unknown" when it is not found.
	 */
	public void setFolderName(String folderId_)
	{
		folderId = folderId_;

		/* try if the folder is a general folder */
		if (EmailFolderType.isGeneralFolder(folderId))
		{
			folderName = EmailFolderType.getFolderName(folderId);
		}
		else
		{
			EmailFolder folder = G.instance.getEmailFolderProvider().loadById(folderId_);
			if (folder != null)
			{
				folderName = folder.name;
			}
			else
			{
				folderName = "Unknown";
			}
		}


	}

	public String getFolderName() {
		return folderName;
	}

	public void setSortType(EmailSortType sortType) {
		this.sortType = sortType;
		notifyAdapter();
	}
	public EmailSortType getSortType() {
		return this.sortType;
	}

	public int getEmailCount() {
		return items.size();
	}

	public void clear() {
		items.clear();
		notifyAdapter();
	}

	public void setFlaged(boolean bFlagedmail){
		this.bFlagedmail = bFlagedmail;
	}

	public void setBooking(boolean bMeetingBooking){
		this.bMeetingBooking = bMeetingBooking;
	}

}
