package dk.melvania.dme.traffic;

import android.content.SharedPreferences;

import dk.melvania.dme.android.data.DmePreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The wireless traffic totals counted by the WirelessConnectionTrafficLogger, kept in the DME
 * preferences under WIRELESS_CONNECTION_TRAFFIC_{interface}_TX and _RX.
 */
public class WirelessConnectionTrafficProvider {

	private static final int[] INTERFACES = { WirelessConnection.INTERFACE_WLAN, WirelessConnection.INTERFACE_GPRS };

	public static String getKey(int interfaceType, boolean sent) {
		return DmePreferences.WIRELESS_CONNECTION_TRAFFIC + "_" + interfaceType + (sent ? "_TX" : "_RX");
	}

	public WirelessConnection load(int interfaceType) {
		SharedPreferences prefs = DmePreferences.getDmePreferences();
		return new WirelessConnection(interfaceType, prefs.getLong(getKey(interfaceType, true), 0), prefs.getLong(getKey(interfaceType, false), 0));
	}

	/**
	 * @return the totals of every interface that has traffic
	 */
	public List<WirelessConnection> load() {
		List<WirelessConnection> list = new ArrayList<WirelessConnection>();
		for (int type : INTERFACES) {
			WirelessConnection connection = load(type);
			if (connection.bytesSent > 0 || connection.bytesReceived > 0) list.add(connection);
		}
		return list;
	}
}
