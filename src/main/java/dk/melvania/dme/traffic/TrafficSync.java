package dk.melvania.dme.traffic;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.connection.WebMethod;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dme.util.XmlUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends the traffic log (wireless traffic, text messages and calls since the last send) to the
 * server, when the profile enables the traffic log.
 */
public class TrafficSync {
	private static final Logger logger = Logger.getLogger(TrafficSync.class.getSimpleName());

	/** Preference holding the time of the last traffic log sent */
	public static final String LAST_TRAFFIC_SYNC = "LAST_TRAFFIC_SYNC";

	public void sync(String serverUrl) {
		if (!G.instance.getSettings().getSecurityGeneral().getEnableTrafficLog().getValue()) return;

		long since = DmePreferences.getDmePreferences().getLong(LAST_TRAFFIC_SYNC, 0);
		long now = System.currentTimeMillis();

		G.instance.getWirelessConnectionTrafficLogger().update(true);

		StringBuffer xml = new StringBuffer();
		xml.append(XmlUtil.XMLHEAD);
		xml.append("<trafficlog>");
		xml.append("<wireless>");
		for (WirelessConnection connection : G.instance.getWirelessConnectionTrafficProvider().load()) {
			xml.append("<create>");
			connection.toServerXmlCreate(xml);
			xml.append("</create>");
		}
		xml.append("</wireless>");
		xml.append("<messages>");
		List<Message> messages = G.instance.getMessageCollectionProvider().load();
		for (Message message : messages) {
			if (message.date <= since) continue;
			xml.append("<create>");
			message.toServerXmlCreate(xml);
			xml.append("</create>");
		}
		xml.append("</messages>");
		xml.append("<calls>");
		for (PhoneCall call : G.instance.getPhoneCallCollectionProvider().load(since)) {
			xml.append("<create>");
			call.toServerXmlCreate(xml);
			xml.append("</create>");
		}
		xml.append("</calls>");
		xml.append("</trafficlog>");

		logger.log(Level.INFO, "Sending traffic log");
		DmeLogger.userlogTime("Sending traffic log");
		new WebMethod().execute(serverUrl + "/trafficlog", xml.toString());

		DmePreferences.getDmePreferences().edit().putLong(LAST_TRAFFIC_SYNC, now).commit();
	}
}
