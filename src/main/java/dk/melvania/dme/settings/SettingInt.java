/*
 * Setting that holds an int. It is parsed from text with StringUtil.getInt and sent as a value tag
 * between the shared start and end tags.
 */
package dk.melvania.dme.settings;

import dk.melvania.dme.util.StringUtil;
import dk.melvania.dme.util.XmlUtil;

public class SettingInt extends Setting {
	private static final long serialVersionUID = -1638479597550209685L;

	private int value;
	
	public SettingInt(String name, int value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public synchronized void cloneFromSetting(SettingString item, boolean updateExtraProperties) {
		super.cloneFromSetting(item, updateExtraProperties);
		// Uses the getInt overload with no fallback, as readServerResponse does; only
		// setValue(String) passes 0.
		value = StringUtil.getInt(item.getValueAsString());
	}
	
	@Override
	public void readServerResponse(String tagName, String value) {
		if (tagName.equals("value")) { this.value = StringUtil.getInt(value);	}
		else {
			super.readServerResponse(tagName, value);
		}
	}
	
	public synchronized int getValue() { return value; }
	public void setValue(String value) {
		setValue(value, 0);
	}
	/**
	 * Lets the caller choose the fallback; the one-argument form above uses 0.
	 */
	public void setValue(String value, int defaultValue) { setValue(StringUtil.getInt(value, defaultValue)); }
	
	public synchronized void setValue(int value) {
		// Equal values are a no-op. A different value goes to validation and, if accepted, marks
		// the sync state updated.
		if (this.value != value) {
			if (onItemChangedValidation(this.value, value)) {
				this.value = value;
				syncState.setUpdated();
			}
			else {
				return;
			}
		}
	}
	
	@Override
	public String getValueAsString() {
		// Concatenation gives plain decimal text, so 42 becomes 42.
		return "" + value;
	}

	@Override
	public void toServerXmlCreate(StringBuffer sb) {
		addStartTags(sb);
		sb.append(XmlUtil.createXmlTag("value", value));
		addEndTags(sb);
	}
	
	@Override
	public int getSettingType() { return SettingType.INT; }
}
