package dk.melvania.dme.traffic;

import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.util.XmlUtil;

/**
 * A phone call of the call log.
 */
public class PhoneCall extends DmeItem {
	private static final long serialVersionUID = -4520129860426005542L;

	public String phone_number = "";
	public long date;
	/** Duration in seconds */
	public long duration;
	public boolean incoming;

	public PhoneCall(String phone_number, long date, long duration, boolean incoming) {
		this.phone_number = phone_number == null ? "" : phone_number;
		this.date = date;
		this.duration = duration;
		this.incoming = incoming;
	}

	@Override
	public void toServerXmlCreate(StringBuffer sb) {
		addIdTag(sb);
		XmlUtil.appendXmlTag(sb, "phone_number", phone_number);
		XmlUtil.appendXmlTag(sb, "date", date);
		XmlUtil.appendXmlTag(sb, "duration", duration);
		XmlUtil.appendXmlTag(sb, "incoming", incoming);
	}
}
