/*
 * Keeps items of one kind in three lists by pending action (create, update, delete) and converts
 * between them and the server's XML. Outgoing, toServerXml wraps the lists in a tagName element,
 * writes them in the order chosen by requestSequence and lets each item write its own body.
 * Incoming, readServerResponse parses a string, takes the first tagName element and sorts its
 * create, update and delete children into the same lists, building each item with createItem.
 * Parsing only appends to the lists and never clears them first.
 */
package dk.melvania.dme.data;

import dk.melvania.dme.exceptions.DmeIOException;
import dk.melvania.dme.exceptions.DmeNotImplementedException;
import dk.melvania.dme.exceptions.DmeWrongArgumentException;
import dk.melvania.dme.util.StringUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public abstract class DmeItemCollection<E extends DmeItem> {
	
	/**
	 * delete -> create -> update
	 */
	public static final int REQUEST_SEQUENCE_DELETED_CREATED_UPDATED = 1;
	/**
	 * create -> update -> delete
	 */
	public static final int REQUEST_SEQUENCE_CREATED_UPDATED_DELETED = 2;
	
	public List<E> createList = new ArrayList<E>();
	public List<E> updateList = new ArrayList<E>();
	public List<E> deleteList = new ArrayList<E>();
	
	/**
	 * Encloses the whole collection in both directions. toServerXml throws if it is null or empty,
	 * and readServerResponse changes nothing when no element has this name.
	 */
	public String tagName;
	/**
	 * Matched exactly against child node names when parsing, so these must equal what the server
	 * sends.
	 */
	public String tagNameCreate = "create";
	public String tagNameUpdate = "update";
	public String tagNameDelete = "delete";
	
	/**
	 * Used to parse extra response commands back
	 * from the server
	 */
	public ServerExtraCommands serverExtraCommands = new ServerExtraCommands();
	
	/**
	 * If server have problems with some request sequences, this parameter 
	 * allow changing the sequence to server for arrays
	 */
	public int requestSequence = REQUEST_SEQUENCE_DELETED_CREATED_UPDATED;
	
	/**
	 * readServerResponse calls this once for every child node, including text nodes and unmatched
	 * names, before deciding which list, if any, gets the item.
	 */
	public abstract E createItem();
	
	/**
	 * Read XML collection response from server
	 * 
	 * @param xmlFromServer xml document containing the tag element and subsequent create/update/delete tags
	 */
	public void readServerResponse(String xmlFromServer) {
		// Null or empty input leaves all three lists untouched.
		if (StringUtil.isNullOrEmpty(xmlFromServer)) return;
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setIgnoringElementContentWhitespace(true);
        //do not resolve document type declarations or external entities
        try {
        	// Rejecting DOCTYPE declarations keeps the parser from reading DTDs or expanding
        	// entities. If the parser does not support this feature, entity expansion is switched
        	// off instead.
        	factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ex) {
        	factory.setExpandEntityReferences(false);
        }
        
        Document document;
        InputSource source;
        try {
        	DocumentBuilder builder = factory.newDocumentBuilder();
        	
        	source = new InputSource(new StringReader(xmlFromServer));
        	document = builder.parse(source);
        } catch (OutOfMemoryError ex) {
        	/**
        	 * An error may occur due to memory
        	 */
        	throw new DmeIOException("Unable to parse xml document. No memory available.", ex);
        } catch (Exception ex) {
        	throw new DmeWrongArgumentException("Unable to parse xml document", ex);
        }
        
        // Searches the whole document at any depth. Only the first match is read, and further
        // elements with the same name are ignored.
        NodeList nodes = document.getElementsByTagName(tagName);
        
        if (nodes == null || nodes.getLength() == 0) return;
        
        Node nodeCollection = nodes.item(0);
        
        NodeList nodesUntilValue = nodeCollection.getChildNodes();
        
        readServerResponse(nodesUntilValue);
	}
	
	/**
	 * Read xml collection response from server
	 * 
	 * @param nodesUntilValue create/update/delete nodes of the collection
	 */
	public void readServerResponse(NodeList nodesUntilValue) {
		if (nodesUntilValue == null) return;
		
		int length = nodesUntilValue.getLength();
		if (length == 0) return;
        
        // Text nodes between elements are named #text and match no tag, so they fall through all
        // three branches.
        for (int a = 0; a < length; a++) {
            Node nodeAction = nodesUntilValue.item(a);
            String tag = nodeAction.getNodeName();
            
            E item = createItem();
            // The item parses its own children, so a delete entry is read the same way as a create
            // entry. The tag only selects the target list.
            if (tag.equals(tagNameCreate)) {
            	item.readServerResponse(nodeAction);
            	createList.add(item);
            } else
            if (tag.equals(tagNameUpdate)) {
            	item.readServerResponse(nodeAction);
            	updateList.add(item);
            } else
            if (tag.equals(tagNameDelete)) {
            	item.readServerResponse(nodeAction);
            	deleteList.add(item);
            }
        }
	}
	
	public final void toServerXmlDelete(StringBuffer sbXML) {
		toServerXmlDelete(sbXML, deleteList);
	}
	
	/**
	 * An empty list appends nothing, so that action's wrapper is left out entirely rather than
	 * written empty.
	 */
	public void toServerXmlDelete(StringBuffer sbXML, List<E> deleteList) {
		int count = deleteList.size();
		if (count == 0) return;
		
		for (int a = 0; a < count; a++) {
			E item = deleteList.get(a);
	    	
			toServerXmlDelete(sbXML, item);
		}
	}
	
	/**
	 * No tagNameDelete wrapper is added here. The item writes its own element, and the default
	 * DmeItem writes a literal delete element around the id, so tagNameDelete only affects
	 * parsing.
	 */
	public void toServerXmlDelete(StringBuffer sbXML, E item) {
		item.toServerXmlDelete(sbXML);
	}
	
	public final void toServerXmlCreate(StringBuffer sbXML) {
		toServerXmlCreate(sbXML, createList);
	}
	
	public void toServerXmlCreate(StringBuffer sbXML, List<E> createList) {
		int count = createList.size();
		if (count == 0) return;
		
		for (int a = 0; a < count; a++) {
			E item = createList.get(a);
	    	
			toServerXmlCreate(sbXML, item);
		}
	}
	
	/**
	 * Example: with default names, an item writing <id>7</id> becomes <create><id>7</id></create>.
	 */
	public void toServerXmlCreate(StringBuffer sbXML, E item) {
		sbXML.append("<" + tagNameCreate + ">");
			item.toServerXmlCreate(sbXML);
		sbXML.append("</" + tagNameCreate + ">");
	}
	
	public final void toServerXmlUpdate(StringBuffer sbXML) {
		toServerXmlUpdate(sbXML, updateList);
	}
	
	public void toServerXmlUpdate(StringBuffer sbXML, List<E> updateList) {
		int count = updateList.size();
		if (count == 0) return;
		
		for (int a = 0; a < count; a++) {
			E item = updateList.get(a);
	    	
			toServerXmlUpdate(sbXML, item);
		}
	}
	
	public void toServerXmlUpdate(StringBuffer sbXML, E item) {
		sbXML.append("<" + tagNameUpdate + ">");
			item.toServerXmlUpdate(sbXML);
		sbXML.append("</" + tagNameUpdate + ">");
	}
	
	/**
	 * Picks the wrapper from the item's own sync state, not from the list it sits in. Any other
	 * state writes nothing and does not throw.
	 */
	public void toServerXmlItem(StringBuffer sbXML, E item) {
			 if (item.syncState.value == SyncState.CREATED) {
			toServerXmlCreate(sbXML, item);
		} else if (item.syncState.value == SyncState.UPDATED) {
			toServerXmlUpdate(sbXML, item);
		} else if (item.syncState.value == SyncState.DELETED) {
			toServerXmlDelete(sbXML, item);
		}
	}
	
	/**
	 * Creates a client xml
	 * 
	 * @param sbXML
	 */
	public void toServerXml(StringBuffer sbXML) {
		toServerXml(sbXML, null);
	}
	
	/**
	 * Creates a client xml but adds processing settings on the server
	 * 
	 * @param sbXML
	 * @param processingSettings
	 */
	public void toServerXml(StringBuffer sbXML, DmeSyncSettings processingSettings) {
		if (StringUtil.isNullOrEmpty(tagName)) throw new RuntimeException(getClass().getSimpleName() + " class. Unknown tag name");
		
		//special case when only processing settings is submitted
		if (this.isEmpty()) {
			if (processingSettings != null) {
				sbXML.append("<" + tagName + ">");
					processingSettings.toInnerXmlSettings(sbXML, true);
				sbXML.append("</" + tagName + ">");
			}
			
			return;
		}
		
		sbXML.append("<" + tagName + ">");
		
		//values can have relations and must be processed in the correct sequence
		switch (requestSequence) {
			case REQUEST_SEQUENCE_DELETED_CREATED_UPDATED: {
				this.toServerXmlDelete(sbXML);
				this.toServerXmlCreate(sbXML);
				this.toServerXmlUpdate(sbXML);
				break;
			}
			case REQUEST_SEQUENCE_CREATED_UPDATED_DELETED: {
				this.toServerXmlCreate(sbXML);
				this.toServerXmlUpdate(sbXML);
				this.toServerXmlDelete(sbXML);
				break;
			}
			default: {
				throw new DmeNotImplementedException("Unknown sequence " + requestSequence);
			}
		}
		
		
		if (processingSettings != null) {
			processingSettings.toInnerXmlSettings(sbXML, true);
		}
		sbXML.append("</" + tagName + ">");
	}
	
	public boolean isEmpty() {
		return createList.isEmpty() && updateList.isEmpty() && deleteList.isEmpty();
	}
	
	public int getCount() {
		return createList.size() + updateList.size() + deleteList.size();
	}
	
	/**
	 * Builds a new list on every call, in create, update, delete order. Changing it leaves the
	 * collection's lists alone, but the items themselves are shared.
	 */
	public ArrayList<E> getAll() {
		ArrayList<E> all = new ArrayList<E>();
		all.addAll(createList);
		all.addAll(updateList);
		all.addAll(deleteList);
		
		return all;
	}
	
	/**
	 * First deleted then created then updated
	 * 
	 * @return all elements in sequence
	 */
	public ArrayList<E> getAllDeletedCreatedUpdated() {
		ArrayList<E> all = new ArrayList<E>();
		all.addAll(deleteList);
		all.addAll(createList);
		all.addAll(updateList);
		
		return all;
	}
	
	public ArrayList<E> getCreatedUpdated() {
		ArrayList<E> all = new ArrayList<E>();
		all.addAll(createList);
		all.addAll(updateList);
		
		return all;
	}
	
	/**
	 * Returns the first match in getAll order, or null. getDmeId generates an id for an item whose
	 * id is empty, so searching can assign ids as a side effect.
	 */
	public E findByDmeId(String dbid) {
		return findByDmeId(dbid, getAll());
	}
	
	public E findByDmeId(String dbid, List<E> list) {
		for (E item : list) if (item.getDmeId().equals(dbid)) return item;
		return null;
	}
	
	public ArrayList<E> filterByDmeId(String dbid) {
		return filterByDmeId(dbid, getAll());
	}
	
	public ArrayList<E> filterByDmeId(String dbid, List<E> list) {
		ArrayList<E> filtered = new ArrayList<E>();
		for (E item : list) if (item.getDmeId().equals(dbid)) filtered.add(item);
		return filtered;
	}
	
	public String getLogInfo() {
		return getLogInfo(tagName);
	}
	
	/**
	 * Example: tag "mail" with two creates and one delete gives "mail Created:2 Deleted:1 ", with
	 * a trailing space. An empty collection gives "".
	 */
	public String getLogInfo(String tag) {
		if (isEmpty()) return "";
		return tag + " " + 
		(createList.isEmpty() ? "" : "Created:" + createList.size() + " ") + 
		(updateList.isEmpty() ? "" : "Updated:" + updateList.size() + " ") +
		(deleteList.isEmpty() ? "" : "Deleted:" + deleteList.size() + " ");
	}
	
	public HashMap<String, E> listToHashMap(List<E> list) { 
		return listToHashMap(list, new HashMap<String, E>());
	}
	
	/**
	 * Keys on getDmeId, so among duplicate ids only the last item in the list survives. The given
	 * map is filled in place and returned, so several lists can be merged into one map.
	 */
	public HashMap<String, E> listToHashMap(List<E> list, HashMap<String, E> map) { 
		if (list == null) return map;
		
		int count = list.size();
		if (count == 0) return map;
		
		for (int a = 0; a < count; a++) {
			DmeItem item = list.get(a);
			map.put(item.getDmeId(), (E) item);
		}
		
		return map;
	}
	
	public void setSyncState_Synchronized(ArrayList<E> items) {
		setSyncState(items, SyncState.SYNCHRONIZED);
	}
	
	/**
	 * Set the sync state of the given list
	 * 
	 * @param items
	 * @param syncState
	 */
	public void setSyncState(ArrayList<E> items, int syncState) {
		// Changes only the state value, not the list an item sits in. toServerXml still writes
		// items by list, while toServerXmlItem follows the new state.
		if (items == null) return;

		int count = items.size();
		if (count == 0) return;

		for (int a = 0; a < count; a++) {
			DmeItem item = items.get(a);
			item.syncState.value = syncState;
		}
	}
	
	/**
	 * Adds an item to the correct list depending on its sync state
	 * 
	 * @param item    Item which will be added to any one of the lists
	 * @param syncState Synchronization state (1 = create, 2 = update, -1 = delete)
	 */
	public void addItem(E item, int syncState) {
			 // Any other state throws, and the item is not added.
			 if (syncState == SyncState.CREATED)  { createList.add(item); } 
		else if (syncState == SyncState.UPDATED)  { updateList.add(item); } 
		else if (syncState == SyncState.DELETED) { deleteList.add(item); } 
		else                      { throw new DmeNotImplementedException("Unable to add item. Unknown sync state " + syncState); }
	}
}
