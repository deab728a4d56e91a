/*
 * Two-way contact sync between the device address book and the server, built on SyncServiceBase's
 * request/response cycle. loadSyncItems compares device contacts with the sync table to find
 * created, updated and deleted contacts, and loadItems sends them in batches as XML. After a
 * request, handleRequest_Items records what was sent in the sync table. handleResponse_Items
 * applies the server's changes to the native address book through AddressbookRouter, keeping
 * pictures and sync table hashes in step. The sync table, keyed by device row id, DME id and
 * content hash, is the shared state that decides what counts as changed on the next run.
 */
package dk.melvania.dme.addressbook;

import android.util.Log;

import com.google.inject.Inject;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.cmd.DmeCommand;
import dk.melvania.dme.cmd.DmeCommandSyncAddressBook;
import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.data.Function;
import dk.melvania.dme.data.Picture;
import dk.melvania.dme.data.StatusMessage;
import dk.melvania.dme.pim.PimSyncSettings;
import dk.melvania.dme.sync.SyncServiceBase;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

public class AddressbookSync 
extends SyncServiceBase<
	Addressbook, 
	AddressbookCollection, 
	PimSyncSettings, 
	AddressbookSearchData, 
	AddressbookSaxHandler, 
	AddressbookProvider> {	
	
	private final AddressbookRouter addressbookRouter;

	@Inject
	public AddressbookSync(AddressbookRouter addressbookRouter){
		super();
		this.addressbookRouter = addressbookRouter;
	}
	
	@Override
	protected AddressbookCollection createCollection(){
		return new AddressbookCollection();
	}

	@Override
	protected AddressbookSaxHandler createSaxHandler(){
		return new AddressbookSaxHandler();
	}

	@Override
	protected PimSyncSettings createSyncSettings(){
		return new PimSyncSettings();
	}

	@Override
	protected String getSchema(){
		return "pim_sync";
	}

	@Override
	protected String getUrlSufix(){
		return "/pim";
	}
	
	@Deprecated
	@Override
	protected AddressbookProvider getProvider(){
		return G.instance.getDmeAddressbookProvider();
	}
	
	protected AddressbookRouter getAddressbookRouter(){
		return addressbookRouter;
	}

	@Override
	protected boolean getSyncInit(){
		return G.instance.getSettings().getMain().getSyncInitAddressBook().getValue();
	}
	
	/**
	 * Static, so any code can see whether an address book sync is in progress; it is set only
	 * around the base class sync.
	 */
	public static boolean running_sync = false;
	@Override
	public void sync(Function fn){
		running_sync = true;
		super.sync(fn);
		running_sync = false;
	}

	@Override
	protected void setSyncInit(){
		G.instance.getSettings().getMain().getSyncInitAddressBook().setValue(true);
		G.instance.getSettings().getMain().save();		
	}
	
	
	
	/**
	 * Filled on the first loadItems call and reused by later calls, so each batch continues with
	 * the items not yet marked synchronized.
	 */
	private AddressbookCollection syncItems;
	

	@Override
	protected AddressbookCollection loadItems(StringBuffer s, PimSyncSettings settings, int maxSyncRows) {
		
		Log.i("AddressbookCollection", "loadItems start");
		
		if( syncItems == null)
			syncItems = loadSyncItems();
		
		final int serverMaxBatchSize = G.instance.getDevice().getMaxBatchSize();
		final AddressbookCollection v = new AddressbookCollection();
		s.append("<" + v.tagName + ">");
		Log.i("AddressbookCollection", "loadItems tag name:: " + v.tagName);
		// Each sent item is marked synchronized so the next batch skips it. The loop stops when
		// the row budget runs out or the buffer reaches the device batch size. The size check
		// comes after appending, so a batch can exceed the limit by one item. Example: with
		// maxSyncRows 2, the loop stops after the second unsynchronized item.
		for(Addressbook addressbook : syncItems.getAllDeletedCreatedUpdated()){
			if( ! addressbook.syncState.isSynchronized()){
				v.toServerXmlItem(s, addressbook);
				v.addItem(addressbook, addressbook.syncState.value);
				addressbook.syncState.setSynchronized();
				maxSyncRows--;
				if( maxSyncRows <= 0 ) break;  
				if( s.length() >= serverMaxBatchSize ) break;
			}
		}
		// Sync settings are written inside the same element, after the items.
		settings.toInnerXmlSettings(s, true);
		s.append("</" + v.tagName + ">");
		return v;
	}
	
	/**
	 * Rebuilds the contact's picture list from its picture id and deletes every local picture file
	 * in it.
	 */
	private static void deletePicture(Addressbook addressbook){

		Log.i("AddressbookCollection::deletePicture", "firstname="+addressbook.firstName);
		Log.i("AddressbookCollection::deletePicture", "picture id="+addressbook.tag_picture_id);
		
		addressbook.readServerResponse("pictureid", addressbook.tag_picture_id); 
		
		addressbook.readTags();
		List<Picture> pictures = addressbook.GetPictures();

		for(Picture picture : pictures){
			Picture.delete(picture.pictureid);
		}
	}
	
	/**
	 * Indexes the address book sync table rows by device row id and by content hash; a later row
	 * with the same key replaces the earlier one.
	 */
	private static void loadSyncTable(	
			final Hashtable<Long, DmeItem> deviceMap,
			final Hashtable<String, DmeItem> serverMap
			){

		final List<DmeItem>dmeItemList = G.instance.getSyncTableProvider().loadByType(DmeItem.TYPE_ADDRESSBOOK);
		for(DmeItem dmeItem: dmeItemList){				
			deviceMap.put(dmeItem.rowId, dmeItem);
			serverMap.put(dmeItem.hash, dmeItem);
		}
	}
	
	private static AddressbookCollection loadSyncItems(){
		Log.i("AddressbookCollection", "loadSyncItems start");
		
		final Hashtable<Long, DmeItem> deviceMap = new Hashtable<Long, DmeItem>();
		final Hashtable<String, DmeItem> serverMap = new Hashtable<String, DmeItem>();
		loadSyncTable(deviceMap, serverMap);
		
		final AddressbookCollection v = new AddressbookCollection();
		final HashSet<Long> processedIds = new HashSet<Long>();
		
		List<Addressbook> addressbookList = G.instance.getDmeAddressbookProvider().load();
		for(Addressbook addressbook : addressbookList){
			
			Log.i("AddressbookCollection", "ITEM name="+addressbook.firstName);
			Log.i("AddressbookCollection", "ITEM name="+addressbook.getDmeId());
			processedIds.add(addressbook.rowId);
			addressbook.hash = addressbook.computeHash(true);
			// A matching hash means the contact is unchanged since the last sync. An unknown row
			// id means a new contact. Otherwise the contact was edited and keeps its known DME id,
			// so the server can match it.
			if(serverMap.containsKey(addressbook.hash)){
				continue;
			}else if(!deviceMap.containsKey(addressbook.rowId)){
				addressbook.syncState.setCreated();
				v.createList.add(addressbook);
			}else{
				addressbook.setDmeId(deviceMap.get(addressbook.rowId).getDmeId());
				addressbook.syncState.setUpdated();
				v.updateList.add(addressbook);
			}
		}
		
		// Any sync table row whose device row id was not among the loaded contacts was deleted on
		// the device. Unchanged contacts were added to processedIds as well, so they are not
		// caught here. Only the DME id is needed to tell the server which contact to delete.
		for(Long rid : deviceMap.keySet()){
			if(!processedIds.contains(rid)){
				Addressbook addressbook = new Addressbook();
				addressbook.setDmeId((deviceMap.get(rid)).getDmeId());
				addressbook.syncState.setDeleted();
				List<Addressbook> ab = G.instance.getDmeAddressbookProvider().load();
				for(Addressbook a : ab){
					if(addressbook.getDmeId().equalsIgnoreCase(a.id)){
						Log.i("AddressbookCollection", "ITEM name="+a.firstName);
						Log.i("AddressbookCollection", "ITEM id="+a.id);
						deletePicture(a);
					}
				}
				v.deleteList.add(addressbook);
			}
		}
		
		G.instance.getEmailHistoryProvider().addAndSaveAddressbook(
				v.getCreatedUpdated(), 
				System.currentTimeMillis()-25920000000L, false);
		
		return v;
	}

	@Override
	protected void handleRequest_Items(AddressbookCollection collection) {
		// After the request is sent, sent creates and updates are recorded in the sync table and
		// sent deletes are removed from it.
		if(collection.isEmpty()){
			return;
		}else{
			for(Addressbook addressbook : collection.getCreatedUpdated())
				G.instance.getSyncTableProvider().add(addressbook);
			for(Addressbook addressbook : collection.deleteList)
				G.instance.getSyncTableProvider().delete(addressbook.getDmeId());
		}
	}

	@Override
	protected void handleResponse_Items(AddressbookCollection collection){
		
		
		
		// The pending-change flag is cleared first, even when the response carries no items.
		G.instance.getDmeAddressbookProvider().SetStatusUpdate(false);
		
		if(collection.isEmpty()){
			return;
		}
		Hashtable<String, DmeItem> deviceMap = new Hashtable<String, DmeItem>();
		List<DmeItem> itemsOfType = G.instance.getSyncTableProvider().loadByType(DmeItem.TYPE_ADDRESSBOOK);
		for(DmeItem item : itemsOfType){
			deviceMap.put(item.getDmeId(), item);
		}
		
		// Server items carry only DME ids, so device row ids are filled in from the sync table;
		// update and delete below act on these row ids.
		if(!deviceMap.isEmpty()){
			List<Addressbook> addressbooks = collection.getAll();
			for(Addressbook address : addressbooks){
				if(deviceMap.containsKey(address.getDmeId())){
					address.rowId = deviceMap.get(address.getDmeId()).rowId;
				}
			}
		}
		
		ArrayList<Addressbook> list = collection.getCreatedUpdated();
		G.instance.getEmailHistoryProvider().addAndSaveAddressbook(
				list, 
				System.currentTimeMillis()-25920000000L, false);
		
		if( G.instance.getSettings().getContact().getAutoDlContactPicturesEnabled().getValue() )
			synccontactPicture(collection);
		
		int securityMode = G.instance.getSettings().getContact().getSecurityMode().getValue();
		// Inserts complete before the updates and deletes below are applied.
		new InsertTask(collection.createList, securityMode).run();
		
		for(Addressbook addressbook : collection.updateList){
			
			List<Addressbook> ab = G.instance.getDmeAddressbookProvider().load();
			for(Addressbook a : ab){
				// The old local picture is deleted only when the server's picture id differs from
				// the one stored on the device.
				if(addressbook.id.equalsIgnoreCase(a.id) 
						&& !StringUtil.nullToEmpty(addressbook.tag_picture_id).equalsIgnoreCase(StringUtil.nullToEmpty(a.tag_picture_id))){
					deletePicture(a);
				}
			}
			
			addressbookRouter.update(securityMode, addressbook);
			// The hash is recomputed after updating the device, so the next loadSyncItems sees
			// this contact as unchanged instead of sending it back.
			addressbook.hash = addressbook.computeHash(true);
			G.instance.getSyncTableProvider().update(addressbook);
		}
		for(Addressbook addressbook : collection.deleteList){
			
			Log.i("AddressbookSync::handleResponse_Items", "DELETE");
			
			AddressbookSearchData data = new AddressbookSearchData();
			data.rowId = addressbook.rowId;
			
			List<Addressbook> ab = G.instance.getDmeAddressbookProvider().load();
			for(Addressbook a : ab ){
				if( addressbook.getDmeId().equalsIgnoreCase(a.id) )
					deletePicture(a);
			}
			
			addressbookRouter.delete(addressbook.rowId);
			G.instance.getSyncTableProvider().delete(addressbook.getDmeId());
		}
		
	}
	
	/**
	 * Inserts the batch into the native address book, then stores each contact's hash in the sync
	 * table so a later scan sees it as already synced.
	 */
	private class InsertTask implements Runnable{
		private final int mode;
		private final List<Addressbook> items;
		
		public InsertTask(List<Addressbook> items, int mode) {
			this.mode = mode;
			this.items = items;
		}
		
		@Override
		public void run() {
			addressbookRouter.insert(mode, items);
			for(Addressbook addressbook : items){
				addressbook.hash = addressbook.computeHash(true);
				G.instance.getSyncTableProvider().add(addressbook);
			}
		}
	}

	@Override
	protected String getSyncStatus(boolean isReceive, boolean fastSync){
		return isReceive ? GApp.instance.getString(R.string.qtn_G_LOGTXT_IMPORT_CONTACTS) : GApp.instance.getString(R.string.qtn_G_LOGTXT_SYNC_CONTACTS);
	}

	@Override
	protected void notifyChanged() {
	}

	@Override
	protected DmeCommand createCommand() {
		return new DmeCommandSyncAddressBook();
	}

	@Override
	protected void onBefore(Function function) {
		
		// A flush without keeping data wipes the application's device contacts. Keeping data
		// instead clears the sync table for this type, so the next loadSyncItems finds no known
		// row ids and treats every device contact as created.
		if (function.flush) {
			if (!function.keepDataOnFlush) {
				logger.log(Level.INFO, "Flushing items");
				addressbookRouter.wipeContacts();
				notifyChanged();
			} else {
				logger.log(Level.INFO, "Keep data on phone");
				G.instance.getSyncTableProvider().clearByParentType(createCollection().createItem().parentType);
			}
		}
		
	}

	private void uploadAttachments(List<Addressbook> createList){
		for(Addressbook addressbook : createList){
			if( ! addressbook.hasAttachments())
				continue;
			G.instance.getStatus().setStatusById(StatusMessage.STATUS_SENDING_ATTACHMENTS);
			addressbook.uploadAttachments();
		}
	}

	/**
	 * Downloads pictures only for created and updated contacts that carry a non-empty picture id.
	 */
	private void synccontactPicture(AddressbookCollection v){
		for(  Addressbook  contact :  v.createList )  {
			if( StringUtil.nullToEmpty(contact.tag_picture_id).length()>0){	//contact has an picture
				downloadPicture(contact);
			}
		}
	
		for( Addressbook contact :  v.updateList )  {
			if( StringUtil.nullToEmpty(contact.tag_picture_id).length()>0){	//contact has an picture
				downloadPicture(contact);
			}
		}
	}
	
	private void downloadPicture(Addressbook contact)
	{
		 contact.readTags() ;
		 contact.GetPictures() ;
	
		 List<Picture> list = contact.GetPictures() ;
		 Picture pic = list.get(0);
				 
		// Only the first picture is used. Whichever of the "thumb" and "full" variants is not yet
		// a local file is downloaded, and nothing is downloaded when both exist.
		if (pic.IsFile("full") && pic.IsFile("thumb") ) 
		{
			//already downloaded
		}else{
			if( pic.IsFile("thumb") )
			{
				pic.SetCurrentType("full");
				Picture.downloadAttachment(pic, false);
			}
			else if(pic.IsFile("full"))
			{  
				pic.SetCurrentType("thumb");
				Picture.downloadAttachment(pic,false);
			}else { //download both
				pic.SetCurrentType("thumb");
				Picture.downloadAttachment(pic,false);				
				pic.SetCurrentType("full");
				Picture.downloadAttachment(pic,false);
			}
		}
	}
	
}
