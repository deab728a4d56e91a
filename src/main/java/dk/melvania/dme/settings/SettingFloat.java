/*
 * Setting that holds a float. It is parsed from text with StringUtil.getFloat and sent as a value
 * tag.
 */
package dk.melvania.dme.settings;

import dk.melvania.dme.util.StringUtil;
import dk.melvania.dme.util.XmlUtil;

public class SettingFloat extends Setting {
	private static final long serialVersionUID = -3243010433015071319L;

	private float value;
	
	public SettingFloat(String name, float value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public synchronized void cloneFromSetting(SettingString item, boolean updateExtraProperties) {
		super.cloneFromSetting(item, updateExtraProperties);
		// Copies and server reads use the getFloat overload with no fallback, while
		// setValue(String) passes 0.0F.
		value = StringUtil.getFloat(item.getValueAsString());
	}
	
	@Override
	public void readServerResponse(String tagName, String value) {
		if (tagName.equals("value")) { this.value = StringUtil.getFloat(value);	}
		else {
			super.readServerResponse(tagName, value);
		}
	}
	
	public synchronized float getValue() { return value; }
	public void setValue(String value) {
		setValue(value, 0.0F);
	}
	public void setValue(String value, float defaultValue) { setValue(StringUtil.getFloat(value, defaultValue)); }
	
	public synchronized void setValue(float value) {
		// Only a real change is validated and marks the sync state updated. A rejected change
		// keeps the old value.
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
		// String.valueOf gives Java's float text, so 2f becomes 2.0.
		return String.valueOf(value);
	}

	@Override
	public void toServerXmlCreate(StringBuffer sb) {
		addStartTags(sb);
		sb.append(XmlUtil.createXmlTag("value", value));
		addEndTags(sb);
	}
	
	@Override
	public int getSettingType() { return SettingType.FLOAT; }
}
