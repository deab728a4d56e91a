/*
 * Extends an item with attachments that travel as three pipe-separated tags: id, name and size.
 * readServerResponse stores the raw tag strings, and readTags or downloadAttachments splits them
 * into Attachment objects. getPipedAttachmentsID joins the list back into the same three tags.
 * getAttachments stamps each attachment with this item's id and parentType, and the upload and
 * provider methods all read the list through it.
 */
package dk.melvania.dme.data;

import dk.melvania.dme.G;
import dk.melvania.dme.email.SearchData;
import dk.melvania.dme.security.SecureFileStore;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dme.util.XmlUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DmeItemWithAttachment extends DmeItem {
	private static final String TAG = "DmeItemWithAttachment";
	private static final Logger logger = Logger.getLogger(TAG);
	private static final long serialVersionUID = 7468529038992202939L;
	
	public boolean hasAttachments() { return !attachments.isEmpty(); }
	
	private List<Attachment> attachments = 
			new ArrayList<Attachment>();
	
	/**
	 * Raw values as last read from the server. They become attachments only when readTags or
	 * downloadAttachments splits them.
	 */
	private String tag_attachment_id = "";
	private String tag_attachment_name = "";
	
	/**
	 * Size of attachment. The tag has this name;
	 * <pre>{@code
	 * <attachment_size>4556|51128|362420</attachment_size> }</pre> 
	 */
	private String tag_attachment_size = "";
	private List<Picture> picture_ids = new ArrayList<Picture>();
	
	@Override
	public void readTags() {
		attachments = tagsToAttachments(this);
		super.readTags();
	}
	
	/**
	 * Example: ids a1 and b2, sizes 10 and 20, and names x.pdf and y.png give attachment_id a1|b2,
	 * attachment_size 10|20 and attachment_name x.pdf|y.png. A name containing a pipe splits into
	 * extra parts when read back.
	 */
	public String getPipedAttachmentsID() {
		if(!hasAttachments()) return "";
		
		List<String> attachId = new ArrayList<String>();
		List<String> attachSize = new ArrayList<String>();
		List<String> attachName = new ArrayList<String>();
		for (Attachment x : attachments) {
			attachId.add(x.getCurrentId());
			attachSize.add("" + x.size);
			attachName.add("" + x.getName());
		}
		
		StringBuffer sb = new StringBuffer();
		XmlUtil.appendXmlTag(sb, "attachment_id",   getPiped(attachId));
		XmlUtil.appendXmlTag(sb, "attachment_size", getPiped(attachSize));
		XmlUtil.appendXmlTag(sb, "attachment_name", getPiped(attachName));
		
		return sb.toString();
	}
	
	/**
	 * Whether to add a separator depends on the text built so far, so leading empty entries
	 * vanish. For example, ["", "b"] gives "b".
	 */
	private static String getPiped(List<String> list) {
		String piped = "";
		for (String x : list) {
			if(piped.length()!=0) piped += "|";
			piped += x;
		}
		return piped;
	}
	
	public int getNumberOfAttachments(){
		return (attachments!=null ? attachments.size() : 0);
	}
	
	/**
	 * Sets the parent id and type on each attachment before returning them
	 * 
	 * @return the attachments
	 */
	public List<Attachment> getAttachments() {
		// Because the parent link is set here, the upload and provider methods below always see
		// this item's current id.
		if (attachments != null && !attachments.isEmpty()) {
			for (Attachment attachment : attachments) {
				attachment.parentId = getDmeId();
				attachment.parentType = parentType;
			}
		}
		
		return attachments;
	}
	
	/**
	 * @param attachmentId
	 * @return "" If attachmentid not found
	 */
	public String getAttachmentNameByAttachmentId(String attachmentId) {
		if (attachments != null && !attachments.isEmpty()) {
			for (Attachment attachment : attachments) {
				//check id and get file name
				if(attachment.getCurrentId().equals(attachmentId)){
					return attachment.getName();
				}
			}
		}
		
		return "";
	}
	
	public void setAttachments(List<Attachment> attachments){
		setAttachments(attachments, false);
	}
	
	/**
	 * With clearId, each attachment keeps its old id in originalId and gets an empty one, so its
	 * next getDmeId call generates a fresh id.
	 */
	public void setAttachments(List<Attachment> attachments, boolean clearId){
		this.attachments = attachments;
		if (clearId) {
			for (Attachment x : this.attachments) {
				x.originalId = x.getDmeId();
				x.setDmeId("");
			}
		}
	}
	
	public void uploadAttachments() {
		for (Attachment x : getAttachments()) {
			Attachment.uploadAttachment(x);
		}
	}
	
	public void downloadAttachments() {
		// Empties the current list in place, then rebuilds it from the stored tags, downloading
		// each attachment before adding it.
		getAttachments().clear();
		
		List<Attachment> list = tagsToAttachments(this);
		for (Attachment a : list) {
			Attachment.downloadAttachment(a, false);
			getAttachments().add(a);
		}
	}

	private static List<Attachment> tagsToAttachments( DmeItemWithAttachment item ) {
		List<Attachment> attachments = new ArrayList<Attachment>();
		
		if(StringUtil.isNullOrEmpty(item.tag_attachment_id)) return attachments;
		
		String[] id   = item.tag_attachment_id.split("\\|");
		String[] name = item.tag_attachment_name.split("\\|");
		String[] size = item.tag_attachment_size.split("\\|");
		
		// A count mismatch is only logged. The id count decides how many attachments are made,
		// with missing names set to null and missing sizes to 0. Example: ids a|b with size 5 give
		// sizes 5 and 0.
		if( (id.length != name.length) || (id.length != size.length) ){
			logger.log(Level.WARNING, "Incorrect Attachment Size");
		}
		
		for (int i = 0; i < id.length; i++) {
			Attachment x = new Attachment();
			x.setDmeId( id[i] );
			x.originalId = id[i];
			
			if(i < name.length && name.length > 0){
				x.setName(name[i]);
			}else{
				x.setName(null);
			}
		    
			if(i < size.length && size.length > 0){
				try{
					x.size = Long.parseLong(size[i]);
				}catch(NumberFormatException e){
					logger.log(Level.WARNING, "Attachment Size has an incorrect value; Changing value to 0");
					x.size = 0;
				}
			}else{
				x.size = 0;
			}
			
			attachments.add(x);
		}
		
		return attachments;
	}

	public void addAttachmentsToProvider() {
		int count = getAttachments().size();
		for (int i = 0; i < count; i++) {
			Attachment attachment = getAttachments().get(i);
			attachment.parentId = getDmeId();
			attachment.parentType = parentType;
			attachment.index = i;
			
			// Deletes any stored row with this id before adding, so a repeated call replaces the
			// row rather than adding beside it.
			G.instance.getAttachmentProvider().delete(attachment.getDmeId(), false);
			G.instance.getAttachmentProvider().add(attachment);
		}
	}
	
	/**
	 * Files are cleaned up first. Stored rows whose getDmeId is missing from the list are then
	 * deleted, and every listed attachment is updated.
	 */
	public void updateAttachmentsToProvider() {
		List<Attachment> list = getAttachments();
		
		//delete files that are no longer referenced
		removeNonReferencedFiles(list);
		
		//update db, first delete entries that are no longer referenced and then update the rest
		SearchData searchData = new SearchData();
		searchData.parentId = getDmeId();
		List<Attachment> listDb = G.instance.getAttachmentProvider().load(searchData);

		for (Attachment db : listDb) {
			boolean found = false;
			for (Attachment memory : list) {
				if(db.getDmeId().equals(memory.getDmeId())) {
					found = true;
					break;
				}
			}
			
			if(!found) {
				G.instance.getAttachmentProvider().delete(db, false);
			}
		}
		
		for (Attachment x : list) {
			G.instance.getAttachmentProvider().update(x);
		}
	}
	
	/**
	 * @see SecureFileStore#removeNonReferencedFiles(String, String, ArrayList)
	 * @param list attachments whose files are kept
	 */
	private void removeNonReferencedFiles(List<Attachment> list) {
		ArrayList<String> ids = new ArrayList<String>();
		
		for (Attachment x : list) {
			//ids of the files that are still referenced
			ids.add(x.getCurrentId());
		}
		
		// Cleanup failures are printed and ignored, so the database reconciliation still runs.
		try {
			SecureFileStore.removeNonReferencedFiles(Integer.toString(parentType), getDmeId(), ids);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void readServerResponse(String key, String value) {
		// Only the three attachment tags are caught here. id and hash go on to DmeItem, which also
		// reports any unknown key.
		if (key.equals("attachment_id"))        { tag_attachment_id = value;   } else 
        if(key.equals("attachment_name" ))      { tag_attachment_name = value; } else
		if(key.equals("attachment_size" ))      { tag_attachment_size = value; } else
		{
			super.readServerResponse(key, value);
		}
	}
}
