/*
 * Setting that holds a double. It is parsed from text through StringUtil.getDouble with a fallback
 * and sent as a value tag.
 */
package dk.melvania.dme.settings;

import dk.melvania.dme.util.StringUtil;
import dk.melvania.dme.util.XmlUtil;

public class SettingDouble extends Setting {
	private static final long serialVersionUID = -2982729319606633245L;

	private double value;
	
	public SettingDouble(String name, double value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public synchronized void cloneFromSetting(SettingString item, boolean updateExtraProperties) {
		super.cloneFromSetting(item, updateExtraProperties);
		// Passes 0.0 as the fallback to StringUtil.getDouble, the same as readServerResponse does.
		value = StringUtil.getDouble(item.getValueAsString(), 0.0D);
	}
	
	@Override
	public void readServerResponse(String tagName, String value) {
		if (tagName.equals("value")) { this.value = StringUtil.getDouble(value, 0.0D);	}
		else {
			super.readServerResponse(tagName, value);
		}
	}
	
	public synchronized double getValue() { return value; }
	public void setValue(String value) {
		setValue(value, 0.0D);
	}
	/**
	 * Lets the caller choose the fallback; the one-argument form above uses 0.0.
	 */
	public void setValue(String value, double defaultValue) { setValue(StringUtil.getDouble(value, defaultValue)); }
	
	public synchronized void setValue(double value) {
		// Exact comparison: any difference, however small, is validated and marks the sync state
		// updated. A rejected change keeps the old value.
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
		// Concatenation gives Java's default text, so 2 becomes 2.0 and 1.5 stays 1.5.
		return "" + value;
	}

	@Override
	public void toServerXmlCreate(StringBuffer sb) {
		addStartTags(sb);
		sb.append(XmlUtil.createXmlTag("value", value));
		addEndTags(sb);
	}
	
	@Override
	public int getSettingType() { return SettingType.DOUBLE; }
}
