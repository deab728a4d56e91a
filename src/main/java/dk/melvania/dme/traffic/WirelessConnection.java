package dk.melvania.dme.traffic;

import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.util.XmlUtil;

/**
 * The traffic of one wireless interface: bytes sent and received in total.
 */
public class WirelessConnection extends DmeItem {
	private static final long serialVersionUID = -1402406218226633702L;

	public static final int INTERFACE_WLAN = 0;
	public static final int INTERFACE_GPRS = 1;

	public int interfaceType;
	public long bytesSent;
	public long bytesReceived;

	public WirelessConnection(int interfaceType, long bytesSent, long bytesReceived) {
		this.interfaceType = interfaceType;
		this.bytesSent = bytesSent;
		this.bytesReceived = bytesReceived;
	}

	@Override
	protected String generateDmeId() {
		return "wireless_" + interfaceType;
	}

	@Override
	public void toServerXmlCreate(StringBuffer sb) {
		addIdTag(sb);
		XmlUtil.appendXmlTag(sb, "interface", interfaceType == INTERFACE_GPRS ? "gprs" : "wlan", false);
		XmlUtil.appendXmlTag(sb, "sent", bytesSent);
		XmlUtil.appendXmlTag(sb, "received", bytesReceived);
	}
}
