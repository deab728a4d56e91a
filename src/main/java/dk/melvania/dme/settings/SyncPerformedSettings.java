package dk.melvania.dme.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * State of the last sync with the server. Kept on the phone only.
 */
public class SyncPerformedSettings extends SettingsCollection {

	public static final String SYNC_LAST_SESSION_ID = "SyncLastSessionId";

	/**
	 * The session id of a sync that is not yet committed; empty when none is pending.
	 */
	public SettingString getSyncLastSessionId() {
		return getSettingString(SYNC_LAST_SESSION_ID);
	}

	@Override
	protected List<Setting> createSettings() {
		List<Setting> list = new ArrayList<Setting>();
		list.add(new SettingString(SYNC_LAST_SESSION_ID, ""));
		return list;
	}

	@Override
	protected int getSettingsCollectionType() {
		return 17;
	}

	@Override
	public boolean supportedFullVersionOnly() {
		return false;
	}
}
