package dk.melvania.dme.settings;

import dk.melvania.dme.G;
import dk.melvania.dme.exceptions.DmeWrongArgumentException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A group of settings stored under one collection type. The subclass lists the settings with
 * their defaults in createSettings; values saved earlier are read back over the defaults when the
 * collection is built. A changed value is marked as unsaved until save is called.
 */
public abstract class SettingsCollection {
	private static final Logger logger = Logger.getLogger(SettingsCollection.class.getSimpleName());

	private final LinkedHashMap<String, Setting> items = new LinkedHashMap<String, Setting>();

	public SettingsCollection() {
		for (Setting setting : createSettings()) {
			setting.parent = this;
			items.put(setting.name, setting);
		}
		load();
	}

	/**
	 * @return the settings of this collection with their default values
	 */
	protected abstract List<Setting> createSettings();

	/**
	 * @return the collection type under which the settings are stored
	 */
	protected abstract int getSettingsCollectionType();

	/**
	 * @return true when every setting of the collection is hidden from the limited (MDM only)
	 * version. A collection is available in both versions unless it says otherwise.
	 */
	public boolean supportedFullVersionOnly() {
		return false;
	}

	/**
	 * Refreshes values that the phone itself computes, before the settings are sent to the server.
	 */
	public void updateSettings() {
	}

	/**
	 * Called before a setting of this collection takes a new value. The change is accepted and the
	 * setting is marked as unsaved.
	 */
	public boolean onItemChangedValidation(Setting setting, Object oldValue, Object newValue) {
		setting.hasUnsavedChanges = true;
		return true;
	}

	private synchronized void load() {
		List<Setting> stored;
		try {
			stored = G.instance.getSettingsCollectionProvider().load(getSettingsCollectionType());
		} catch (RuntimeException e) {
			logger.log(Level.SEVERE, "Unable to load settings of " + getClass().getSimpleName() + ": " + e);
			return;
		}
		if (stored == null) return;

		for (Setting storedSetting : stored) {
			Setting setting = items.get(storedSetting.name);
			if (setting == null) continue;

			SettingString value = new SettingString(storedSetting.name, storedSetting.getValueAsString());
			value.block.setStatus(storedSetting.block.getState());
			value.valueMin = storedSetting.valueMin;
			value.valueMax = storedSetting.valueMax;
			value.syncState = storedSetting.syncState;
			setting.cloneFromSetting(value, false);
			setting.loadedFromStorage = true;
			setting.hasUnsavedChanges = false;
		}
	}

	/**
	 * Saves the changed settings.
	 */
	public void save() {
		save(false);
	}

	/**
	 * Saves the settings.
	 *
	 * @param saveAll true writes every setting of the collection, false only the changed ones
	 */
	public synchronized void save(boolean saveAll) {
		List<Setting> toSave = new ArrayList<Setting>();
		for (Setting setting : items.values()) {
			if (saveAll || setting.hasUnsavedChanges) toSave.add(setting);
		}
		if (toSave.isEmpty()) return;

		SettingsCollectionProvider provider = G.instance.getSettingsCollectionProvider();
		provider.deleteBatch(toSave);
		provider.addBatch(toSave, getSettingsCollectionType());

		for (Setting setting : toSave) {
			setting.hasUnsavedChanges = false;
			setting.loadedFromStorage = true;
		}
	}

	/**
	 * @return all settings of this collection in the order of createSettings
	 */
	public synchronized List<Setting> getItems() {
		return new ArrayList<Setting>(items.values());
	}

	/**
	 * @return the setting with the given name, or null when this collection has none
	 */
	public synchronized Setting findSetting(String name) {
		return items.get(name);
	}

	protected synchronized Setting getSetting(String name) {
		Setting setting = items.get(name);
		if (setting == null) {
			throw new DmeWrongArgumentException("Setting " + name + " does not exist in " + getClass().getSimpleName());
		}
		return setting;
	}

	protected SettingBoolean getSettingBoolean(String name) { return (SettingBoolean) getSetting(name); }
	protected SettingString getSettingString(String name) { return (SettingString) getSetting(name); }
	protected SettingInt getSettingInt(String name) { return (SettingInt) getSetting(name); }
	protected SettingLong getSettingLong(String name) { return (SettingLong) getSetting(name); }
	protected SettingDate getSettingDate(String name) { return (SettingDate) getSetting(name); }

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + getSettingsCollectionType() + ")";
	}
}
