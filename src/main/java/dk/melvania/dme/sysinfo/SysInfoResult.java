package dk.melvania.dme.sysinfo;

import java.util.HashSet;

/**
 * What a system info sync received: the names of the settings the server sent.
 */
public class SysInfoResult {
	/** Names of the settings received from the server */
	public final HashSet<String> settingsReceivedSet = new HashSet<String>();
}
