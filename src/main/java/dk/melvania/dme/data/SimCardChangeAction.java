package dk.melvania.dme.data;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

/**
 * What DME does when it finds another SIM card in the phone (setting profile.sim_change_flush).
 * The values match the flush levels of DmeCommandFlush.
 */
public class SimCardChangeAction {
	public static final int NO_ACTION = 0;
	/** Delete the DME data */
	public static final int FLUSH_DME = 1;
	/** Delete the DME data and the DME files on the memory card */
	public static final int FLUSH_DME_AND_MEMORY_CARD = 2;
	/** Delete the DME data and reset the phone */
	public static final int WIPE_DEVICE = 3;

	private static final int[] ACTIONS = { NO_ACTION, FLUSH_DME, FLUSH_DME_AND_MEMORY_CARD, WIPE_DEVICE };

	public static CharSequence[] getEntries() {
		CharSequence[] entries = new CharSequence[ACTIONS.length];
		for (int i = 0; i < ACTIONS.length; i++) entries[i] = getActionText(ACTIONS[i]);
		return entries;
	}

	public static CharSequence[] getEntryValues() {
		CharSequence[] values = new CharSequence[ACTIONS.length];
		for (int i = 0; i < ACTIONS.length; i++) values[i] = String.valueOf(ACTIONS[i]);
		return values;
	}

	public static String getActionText(int action) {
		switch (action) {
			case FLUSH_DME: return GApp.instance.getString(R.string.qtn_sim_change_flush_dme);
			case FLUSH_DME_AND_MEMORY_CARD: return GApp.instance.getString(R.string.qtn_sim_change_flush_dme_and_card);
			case WIPE_DEVICE: return GApp.instance.getString(R.string.qtn_sim_change_wipe_device);
			default: return GApp.instance.getString(R.string.qtn_sim_change_no_action);
		}
	}

	/**
	 * @return true when an action is set and the SIM card differs from the one DmeRunner recorded
	 * when DME last started (profile.imsi). A phone without a readable SIM id never counts as
	 * changed.
	 */
	public static boolean needFlushOnBoot() {
		int action = G.instance.getSettings().getGeneral().getSimChangeAction().getValue();
		if (action == NO_ACTION) return false;
		String storedSimId = G.instance.getSettings().getGeneral().getIMSI().getValue();
		String currentSimId = G.instance.getSimInfo().getSimId();
		if (StringUtil.isNullOrEmpty(storedSimId) || StringUtil.isNullOrEmpty(currentSimId)) return false;
		return !storedSimId.equals(currentSimId);
	}
}
