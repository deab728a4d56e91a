package dk.melvania.dme.data;

import dk.melvania.dme.addressbook.Addressbook;

import java.util.List;

/**
 * Storage of the sync state of items that must still be sent to the server (mainly deletes), keyed
 * by dmeid. The type is the item's parent type (DmeItem.TYPE_*).
 */
public interface SyncTableProvider {
	public void add(String dmeId, int syncState, int parentType, byte[] details);
	public void add(DmeItem item);
	public void clear();
	public void delete(String dmeId);
	public List<DmeItem> load(int syncState, int parentType, Integer limit);
	public List<DmeItem> loadByType(int type);
	public void clearByParentType(int parentType);
	public DmeItem loadByDmeId(String dmeId);
	public int getCountByType(int parentType);
	public void update(Addressbook ab);
}
