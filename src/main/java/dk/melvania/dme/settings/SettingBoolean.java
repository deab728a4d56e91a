/*
 * Setting that holds a boolean. It is parsed from text with StringUtil.getBoolean and sent as a
 * value tag between the shared start and end tags.
 */
package dk.melvania.dme.settings;

import dk.melvania.dme.util.StringUtil;
import dk.melvania.dme.util.XmlUtil;

public class SettingBoolean extends Setting {
	private static final long serialVersionUID = -5261407030160827948L;

	private boolean value;
	
	public SettingBoolean(String name, boolean value) {
		this.name = name;
		this.value = value;
	}
	
	@Override
	public synchronized void cloneFromSetting(SettingString item, boolean updateExtraProperties) {
		super.cloneFromSetting(item, updateExtraProperties);
		value = StringUtil.getBoolean(item.getValueAsString());
	}
	
	@Override
	public void readServerResponse(String tagName, String value) {
		if (tagName.equals("value")) { this.value = StringUtil.getBoolean(value);	}
		else {
			super.readServerResponse(tagName, value);
		}
	}
	
	public synchronized boolean getValue() { return value; }
	public void setValue(String value) { setValue(StringUtil.getBoolean(value)); }
	
	public synchronized void setValue(boolean value) {
		// Only a real change is validated and marks the sync state updated. Setting the same value
		// does nothing, and a rejected change keeps the old value.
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
		// The text form is 1 or 0, not true or false.
		return value ? "1" : "0";
	}

	@Override
	public void toServerXmlCreate(StringBuffer sb) {
		addStartTags(sb);
		sb.append(XmlUtil.createXmlTag("value", value));
		addEndTags(sb);
	}
	
	/**
	 * True only when the value is true and the block state is not hidden.
	 */
	public boolean valueIsTrueBlockNotHidden() { return value && !block.isHidden(); }
	
	@Override
	public int getSettingType() { return SettingType.BOOLEAN; }
}
