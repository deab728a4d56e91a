package dk.melvania.dme.android.core.data.provider.database;

import java.util.List;

/**
 * Local storage of one kind of synced item. The int results are the number of rows changed.
 */
public interface DatabaseAdapter<T> {

	public int add(T item);

	public int addMultiple(List<T> items);

	public int update(T item);

	public int updateMultiple(List<T> items);

	public int delete(T item);

	public int deleteMultiple(List<T> items);

	public int deleteByDmeId(T item);

	public void clear();

	/**
	 * Loads the items in the given sync state and appends their request XML to sb. Loading stops
	 * once more than maxCount items are read or sb grows past maxBufferSize.
	 */
	public List<T> loadSync(StringBuffer sb, int syncState, int maxCount, int maxBufferSize);

	public void updateSyncState(String dmeId, int syncState);
}
