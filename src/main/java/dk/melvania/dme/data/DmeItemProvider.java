package dk.melvania.dme.data;

import dk.melvania.dme.email.SearchData;

import java.util.List;

/**
 * Storage contract for items of type E. The attachment code here deletes by an attachment's
 * getDmeId() and loads by SearchData.parentId.
 */
public interface DmeItemProvider<E extends DmeItem, TSearchData extends SearchData> {
	public int getCount();
	public List<E> load(TSearchData searchData);
	public void add(E item);
	public void add(List<E> list);
	public void update(E item);
	public void delete(String dbid, boolean deleteFiles);
	public void delete(E item, boolean deleteFiles);
	public void clear();
	/**
	 * Set the sync state of the given id
	 * 
	 * @param id
	 * @param syncState
	 */
	public void updateSyncState(String id, int syncState);
	/**
	 * Loads items to be synchronized
	 * 
	 * @param parentId
	 * @param parentType
	 * @param syncState
	 * @param value
	 * @return the loaded items
	 */
	public List<E> loadSync(StringBuffer parentId, int parentType, int syncState, int value);
}
