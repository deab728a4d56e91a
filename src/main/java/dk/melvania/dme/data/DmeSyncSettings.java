package dk.melvania.dme.data;

import dk.melvania.dme.G;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dme.util.XmlUtil;

/**
 * Settings of a sync request. The root settings (phone, version, language, time zone) go into
 * the request's own settings tag; the inner settings into the collection tag, with the function
 * of the sync.
 */
public class DmeSyncSettings {
	public Function function = new Function();

	public void setFunction(Function function) {
		this.function = function;
	}

	/**
	 * Writes the settings that describe the phone, inside the request's settings tag.
	 */
	public void toRootXmlSettings(StringBuffer sb) {
		XmlUtil.appendXmlTag(sb, "terminal_id", G.instance.getDevice().terminalId);
		XmlUtil.appendXmlTag(sb, XmlUtil.TAGNAME_VERSION, G.instance.getDmeInfo().getAppUniqueName());
		XmlUtil.appendXmlTag(sb, XmlUtil.TAGNAME_LANGUAGE, LanguageUtil.getLanguageSupportedByDme());
		XmlUtil.appendXmlTag(sb, XmlUtil.TAGNAME_LOCALE, LanguageUtil.getSystemLanguage());
		XmlUtil.appendXmlTag(sb, XmlUtil.TAGNAME_TIMEZONE, DateTimeUtil.getTimeZoneID());
		function.toServerXml(sb);
	}

	/**
	 * Writes the settings of the collection.
	 *
	 * @param addSettingsTag true writes the settings start and end tag around them
	 */
	public void toInnerXmlSettings(StringBuffer sb, boolean addSettingsTag) {
		addSettingsTagStart(sb, addSettingsTag);
		addTagFunction(sb);
		addSettingsTagEnd(sb, addSettingsTag);
	}

	protected void addSettingsTagStart(StringBuffer sb, boolean addSettingsTag) {
		if (addSettingsTag) sb.append("<settings>");
	}

	protected void addSettingsTagEnd(StringBuffer sb, boolean addSettingsTag) {
		if (addSettingsTag) sb.append("</settings>");
	}

	protected void addTagFunction(StringBuffer sb) {
		function.toServerXml(sb);
	}
}
