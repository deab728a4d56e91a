/*
 * Setting that holds text, stored as is with no parsing. Other setting types copy their value from
 * this type by parsing its text in cloneFromSetting.
 */
package dk.melvania.dme.settings;

import dk.melvania.dme.util.XmlUtil;

public class SettingString extends Setting {
	private static final long serialVersionUID = -5222534715492240314L;

	private String value = "";
	
	/**
	 * Leaves name null, so an id cannot be generated until name is set.
	 */
	public SettingString() {
	}

	public SettingString(String name, String value) {
		this.name = name;
		// A null argument is stored as an empty string.
		this.value = value != null ? value : "";
	}
	
	@Override
	public synchronized void cloneFromSetting(SettingString item, boolean updateExtraProperties) {
		super.cloneFromSetting(item, updateExtraProperties);
		// Copies the source value directly, with no parsing.
		value = item.value;
	}
	
	@Override
	public void readServerResponse(String tagName, String value) {
		if (tagName.equals("value")) { this.value = value;	}
		else {
			super.readServerResponse(tagName, value);
		}
	}
	
	public synchronized String getValue() { return value; }
	
	@Override
	public String getValueAsString() {
		return value;
	}

	public synchronized void setValue(String value) {
		// Null is stored as an empty string, so setting null over an empty value is no change.
		if (value == null) { value = ""; }
		if (!this.value.equals(value)) {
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
	public int getSettingType() { return SettingType.STRING; }

	@Override
	public void toServerXmlCreate(StringBuffer sb) {
		addStartTags(sb);
		// Uses the three-argument createXmlTag with true, as the base does for valuemin and
		// valuemax.
		sb.append(XmlUtil.createXmlTag("value", value, true));
		addEndTags(sb);
	}
}
