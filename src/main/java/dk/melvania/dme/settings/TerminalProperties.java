package dk.melvania.dme.settings;

import dk.melvania.dme.G;

import java.util.ArrayList;
import java.util.List;

/**
 * Properties of the phone reported to the server.
 */
public class TerminalProperties extends SettingsCollection {

	public static final String TERMINAL_PHONE_IS_ROAMING = "terminal.phone_is_roaming";

	/**
	 * True while the phone is roaming. Once the server has received the value (the setting is
	 * synchronized) scheduled and manual syncs are held back while roaming.
	 */
	public SettingBoolean getPhoneIsRoamingSetting() {
		return getSettingBoolean(TERMINAL_PHONE_IS_ROAMING);
	}

	/**
	 * Reads the roaming state of the phone; a change is sent to the server with the next system
	 * info sync.
	 */
	@Override
	public void updateSettings() {
		getPhoneIsRoamingSetting().setValue(G.instance.getSimInfo().isRoaming());
	}

	@Override
	protected List<Setting> createSettings() {
		List<Setting> list = new ArrayList<Setting>();
		Setting s = new SettingBoolean(TERMINAL_PHONE_IS_ROAMING, false);
		s.supportedByServer = true;
		list.add(s);
		return list;
	}

	@Override
	protected int getSettingsCollectionType() {
		return 15;
	}

	@Override
	public boolean supportedFullVersionOnly() {
		return false;
	}
}
