/*
 * One remembered address entry, which holds the full address text, its use count and its latest
 * use time. It reads and writes the stored XML through one-letter tags in the DmeItem hooks. name,
 * emailSplitted, source and ui_type are never written.
 */
package dk.melvania.dme.email.history;

import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dme.util.XmlUtil;

public class EmailHistory extends DmeItem
{	
	private static final long serialVersionUID = 1689675679750884734L;
	public static final int SOURCE_DME = 0;
	public static final int SOURCE_NATIVE = 1;
	
	public static final int TYPE_ONE_LINE = 0;
	public static final int TYPE_TWO_LINE = 1;
	public static final int TYPE_SEARCH = 2;
	
	public String email = "";
	public String name = "";
	public long frequency;
	public long date;
	
	// UI
	public String emailSplitted = "";
	public int source = SOURCE_DME;
	public int ui_type = TYPE_ONE_LINE;
		
	public EmailHistory(String email) { this.email = email; }

	public EmailHistory() { }

	@Override
	public void readServerResponse(String tag, String value)
	{
		// Tags other than f, d and e are ignored.
		if (tag.equals("f"))
			frequency = StringUtil.getLong(value);
		else if (tag.equals("d"))
			date = StringUtil.getLong(value);
		else if (tag.equals("e"))
			email = value;
	}

	@Override
	public void toServerXml(StringBuffer xml)
	{
		XmlUtil.appendXmlTag(xml, "e", email);
		// Zero values are omitted, and reading them back leaves the default 0.
		if (frequency != 0)
			XmlUtil.appendXmlTag(xml, "f", frequency);
		if (date != 0)
			XmlUtil.appendXmlTag(xml, "d", date);
	}
	
	/**
	 * True when name or emailSplitted is empty, or when the name matches the start of
	 * emailSplitted once dots become spaces: name "ann.b" and emailSplitted "ann b" both become
	 * "ann b".
	 */
	public boolean isBetterDisplayEmailOnly()
	{
		if (StringUtil.isNullOrEmpty(name) || StringUtil.isNullOrEmpty(emailSplitted))
			return true;
		
		String localEmail = emailSplitted.replace(".", " ");
		String localName = name.replace(".", " ");
		return localEmail.startsWith(localName) || localEmail.equalsIgnoreCase(localName);
	}
}
