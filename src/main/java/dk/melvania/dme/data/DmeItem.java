package dk.melvania.dme.data;

import dk.melvania.dme.exceptions.DmeNotImplementedException;
import dk.melvania.dme.util.ObjectUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dme.util.XmlUtil;

import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base for synced items. toServerXmlCreate throws here, so toServerXml, toServerXmlUpdate and
 * computeHash only work in subclasses that override it.
 */
public class DmeItem implements Serializable {
	private static final long serialVersionUID = 2463092121019276656L;
	
	public byte[] details;
	
	public boolean isNull;
	//set to true if information was loaded from storage
	public boolean loadedFromStorage;
	public long rowId; 
	public boolean selected;
	
	public SyncState syncState = new SyncState();

	public String hash = "";
	public int parentType; //used by attachments to refer to the type of their parent item
	
	private String dmeId;
	public String getDmeId() {
		// The id is assigned lazily, so this getter never returns null or empty. Setting "" makes
		// the next read generate a fresh id.
		if (dmeId == null || dmeId.length() == 0) dmeId = generateDmeId();
		return dmeId;
	}
	public void setDmeId(String dmeId) {
		this.dmeId = dmeId;
	}
	
	protected String generateDmeId() {
		return ObjectUtil.createId();
	}
	
	protected void addHashTag(StringBuffer sbXML) {
		//an empty hash value is not added
		XmlUtil.appendXmlTagIgnoreEmpty(sbXML, "hash", hash, false);
	}
	
	protected void addIdTag(StringBuffer sbXML) {
		sbXML.append(XmlUtil.createXmlTag("id", getDmeId(), false));
	}
	
	/**
	 * Calculates hash value by creating a fake dmeid and empty hash value<br>
	 * <b>This method creates a new xml and tend to be slow</b>
	 * 
	 * @param useFakeId If set to true, a fake id wil be used instead of id and the hash value is left out
	 * @return hash string value
	 */
	public String computeHash(boolean useFakeId) {
		// This goes through the getter rather than the field, so an item without an id gets one
		// generated here, and that generated id is the one restored afterwards.
		String dbid = getDmeId(); 
		String hash = this.hash;
		
		if (useFakeId) {
			// With an empty hash the hash tag is left out, and a fixed id replaces the real one,
			// so items with equal data but different ids produce the same hash.
			this.hash = ""; 
			this.dmeId = "FAKE_DMEID"; 
		}
		
		StringBuffer sb = new StringBuffer();
		toServerXmlCreate(sb);
		
		//reset values
		this.dmeId = dbid; 
		this.hash = hash;
		
		return ObjectUtil.compute(sb.toString());
	}
	
	public final static int TYPE_EMAIL = 1;
	public final static int TYPE_CALENDAR = 2;
	public final static int TYPE_ROOM = 3;
	public final static int TYPE_RESOURCE = 4;
	public final static int TYPE_ADDRESSBOOK = 5;
	public final static int TYPE_TODO = 6;
	public final static int TYPE_OUTOFOFFICE = 7;
	
	/**
	 * Generate the XML data to be parsed to the server
	 * 
	 * @param sbXML String bulder to hold the XML
	 */
	public void toServerXmlCreate(StringBuffer sbXML) {
		throw new DmeNotImplementedException("toServerXml method is not implemented");
	}
	
	public void toServerXmlUpdate(StringBuffer sbXML) {
		toServerXmlCreate(sbXML);
	}
	
	public void toServerXmlDelete(StringBuffer sbXML) {
		sbXML.append("<delete>" + XmlUtil.createXmlTag("id", getDmeId(), false) + "</delete>");
	}
	
	/**
	 * Generate the XML data to be parsed to the server, depending on the sync state
	 * (1 = create, 2 = update, -1 = delete)
	 * 
	 * @param sbXML
	 */
	public void toServerXml(StringBuffer sbXML) {
		     // Sync state codes are 1 create, 2 update and -1 delete. Any other value, including 0
		     // (synchronized), throws.
		     if (syncState.value == SyncState.CREATED)  { toServerXmlCreate(sbXML); }
		else if (syncState.value == SyncState.UPDATED)  { toServerXmlUpdate(sbXML); }
		else if (syncState.value == SyncState.DELETED) { toServerXmlDelete(sbXML); }
		else                            { throw new DmeNotImplementedException("Unknown sync state " + syncState); }
	}
	
	public byte[] writeDeletedDetails() {
		return null; 
	}
	
	public void readDeletedDetails(byte[] serialized) {
	}
	
	public void readTags() {}
	/**
	 * <DmeItem>
	 * <id>value</id>
	 * <hash></hash>
	 * 
	 */
	public void readServerResponse(Node nodeDmeItem) {
		NodeList nodes = nodeDmeItem.getChildNodes();
        int length = nodes.getLength();
        if (length == 0) {
        	return;
        }
        
        //read parse values of node
        for (int a = 0; a < length; a++) {
            Node node = nodes.item(a);
            String keyName = node.getNodeName();
            if (StringUtil.isNullOrEmpty(keyName)) continue;
            
            // Text and whitespace nodes between elements are skipped; only element children become
            // key/value pairs.
            if (node.getNodeType() != Node.ELEMENT_NODE) continue;
            
            Node firstChild = node.getFirstChild();
            String keyValue;
            
            // An empty element such as <hash/> yields "" rather than null. Only the first child's
            // value is read.
            if (firstChild == null) {
				keyValue = "";
			} else {
				keyValue = firstChild.getNodeValue();
				if (keyValue == null) keyValue = "";
			}
            
            readServerResponse(keyName, keyValue);
        }
	}
	
	public void readServerResponse(String key, String value) {
		// Unknown keys are printed and ignored, not thrown. Subclasses handle their own keys and
		// pass the rest here.
		if(key.equals("id"   )) { dmeId = value;   } else
        if(key.equals("hash" )) { hash = value;  } else 
        {
			System.out.println("Method " + getClass().getSimpleName() + ".readServerResponse failed. Unable to parse key '" + key + "'");
		}
	}
}
