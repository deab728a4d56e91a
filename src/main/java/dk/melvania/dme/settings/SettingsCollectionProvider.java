package dk.melvania.dme.settings;

import java.util.List;

/**
 * Storage of the settings, grouped by the collection type of their SettingsCollection.
 */
public interface SettingsCollectionProvider {
	public void clear();
	public List<Setting> load(int collection);
	public void delete(Setting item);
	public void deleteBatch(List<Setting> items);
	public void deleteByCollectionType(int type);
	/**
	 * Removes the settings of the user profile; the server address and the SYNC_INIT flags stay.
	 */
	public void eraseUserProfile();
	public void add(Setting setting, int collection);
	public void addBatch(List<Setting> list, int collection);
}
