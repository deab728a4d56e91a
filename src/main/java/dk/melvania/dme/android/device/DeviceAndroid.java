package dk.melvania.dme.android.device;

import dk.melvania.dme.data.Device;

import java.io.File;

/**
 * The Android phone: adds the name of the cellular network interface, whose byte counters the
 * wireless traffic logger reads.
 */
public class DeviceAndroid extends Device {

	private static final String SYS_CLASS_NET = "/sys/class/net";

	/** Name prefixes of the mobile data interfaces of the usual radio drivers */
	private static final String[] CELL_PREFIXES = { "rmnet", "ccmni", "pdp", "ppp", "wwan" };

	private String cell;

	/**
	 * @return the name of the cellular interface (e.g. "rmnet0"), or "" when the phone has none
	 */
	public synchronized String getCell() {
		if (cell == null) {
			cell = findCellInterface();
		}
		return cell;
	}

	private static String findCellInterface() {
		String[] names = new File(SYS_CLASS_NET).list();
		if (names == null)
			return "";
		for (String prefix : CELL_PREFIXES) {
			String found = null;
			for (String name : names) {
				// The lowest numbered interface of a driver is the primary one.
				if (name.startsWith(prefix) && (found == null || name.compareTo(found) < 0))
					found = name;
			}
			if (found != null)
				return found;
		}
		return "";
	}
}
