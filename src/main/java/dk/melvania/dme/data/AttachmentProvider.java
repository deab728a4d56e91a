package dk.melvania.dme.data;

import dk.melvania.dme.email.SearchData;

/**
 * Storage of the attachment records (not their files). load(SearchData) returns the attachments of
 * SearchData.parentId.
 */
public interface AttachmentProvider extends DmeItemProvider<Attachment, SearchData> {
	/**
	 * Deletes the attachments of a parent item.
	 */
	public void delete(String parentDmeId, int parentType);

	/**
	 * Deletes the attachments of every parent of the type.
	 */
	public void clear(int parentType);
}
