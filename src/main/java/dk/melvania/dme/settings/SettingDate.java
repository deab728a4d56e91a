/*
 * Setting that holds a Date. The text form, the copied value, the server value and the XML value
 * all go through DateTimeUtil.FORMATTER_FULL, so one pattern covers both reading and writing.
 */
package dk.melvania.dme.settings;

import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dme.util.XmlUtil;

import java.util.Date;

public class SettingDate extends Setting {
	private static final long serialVersionUID = 6105140552756957286L;

	private Date value;
	
	public SettingDate(String name, Date value) {
		this.name = name;
		this.value = value;
	}
	
	@Override
	public synchronized void cloneFromSetting(SettingString item, boolean updateExtraProperties) {
		super.cloneFromSetting(item, updateExtraProperties);
		// Reads the source's raw text through getValue and parses it with the same formatter used
		// on output.
		value = DateTimeUtil.FORMATTER_FULL.parse(item.getValue());
	}
	
	@Override
	public void readServerResponse(String tagName, String value) {
		if (tagName.equals("value")) { this.value = DateTimeUtil.FORMATTER_FULL.parse(value);	}
		else {
			super.readServerResponse(tagName, value);
		}
	}
	
	public synchronized Date getValue() { return value; }

	/**
	 * Needs a non-null value; a null Date throws NullPointerException here.
	 */
	public synchronized long getMillis() { return value.getTime(); }

	public synchronized void setValue(Date value) {
		// The current value must not be null, because equals is called on it. A null argument
		// counts as a change.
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
	public String getValueAsString() {
		return DateTimeUtil.FORMATTER_FULL.format(value);
	}

	@Override
	public void toServerXmlCreate(StringBuffer sb) {
		addStartTags(sb);
		sb.append(XmlUtil.createXmlTag("value", DateTimeUtil.FORMATTER_FULL.format(value)));
		addEndTags(sb);
	}

	@Override
	public int getSettingType() { return SettingType.DATE; }
}
