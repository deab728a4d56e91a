package dk.melvania.dme.traffic;

import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.util.XmlUtil;

/**
 * A text message (SMS) of the phone.
 */
public class Message extends DmeItem {
	private static final long serialVersionUID = 7736125937839357081L;

	public String phone_number = "";
	public String body = "";
	public long date;
	/** Received (true) or sent (false) */
	public boolean incoming;

	public Message(String phone_number, String body, long date, boolean incoming) {
		this.phone_number = phone_number == null ? "" : phone_number;
		this.body = body == null ? "" : body;
		this.date = date;
		this.incoming = incoming;
	}

	@Override
	public void toServerXmlCreate(StringBuffer sb) {
		addIdTag(sb);
		XmlUtil.appendXmlTag(sb, "phone_number", phone_number);
		XmlUtil.appendXmlTag(sb, "date", date);
		XmlUtil.appendXmlTag(sb, "incoming", incoming);
	}
}
