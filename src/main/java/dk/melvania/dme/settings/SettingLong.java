/*
 * Setting that holds a long. It is parsed from text with StringUtil.getLong and sent as a value
 * tag between the shared start and end tags.
 */
package dk.melvania.dme.settings;

import dk.melvania.dme.util.StringUtil;
import dk.melvania.dme.util.XmlUtil;

public class SettingLong extends Setting {
	private static final long serialVersionUID = 3492455041107882899L;

	private long value;
	
	public SettingLong(String name, long value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public synchronized void cloneFromSetting(SettingString item, boolean updateExtraProperties) {
		super.cloneFromSetting(item, updateExtraProperties);
		// Uses the getLong overload with no fallback, as readServerResponse does; only
		// setValue(String) passes 0L.
		value = StringUtil.getLong(item.getValueAsString());
	}
	
	@Override
	public void readServerResponse(String tagName, String value) {
		if (tagName.equals("value")) { this.value = StringUtil.getLong(value);	}
		else {
			super.readServerResponse(tagName, value);
		}
	}
	
	public synchronized long getValue() { return value; }
	public void setValue(String value) {
		setValue(value, 0L);
	}
	/**
	 * Lets the caller choose the fallback; the one-argument form above uses 0L.
	 */
	public void setValue(String value, long defaultValue) { setValue(StringUtil.getLong(value, defaultValue)); }
	
	public synchronized void setValue(long value) {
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
		// Concatenation gives plain decimal text, with no L suffix.
		return "" + value;
	}

	@Override
	public void toServerXmlCreate(StringBuffer sb) {
		addStartTags(sb);
		sb.append(XmlUtil.createXmlTag("value", value));
		addEndTags(sb);
	}
	
	@Override
	public int getSettingType() { return SettingType.LONG; }
}
