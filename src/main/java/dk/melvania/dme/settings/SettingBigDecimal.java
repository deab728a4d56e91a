/*
 * Setting that holds a BigDecimal. It is copied from a SettingString by parsing the text, and
 * written as a value tag between the shared start and end tags.
 */
package dk.melvania.dme.settings;

import dk.melvania.dme.util.StringUtil;
import dk.melvania.dme.util.XmlUtil;

import java.math.BigDecimal;

public class SettingBigDecimal extends Setting {
	private static final long serialVersionUID = 6314600067987510559L;

	private BigDecimal value;
	
	/**
	 * Converts the int exactly, so 5 becomes a BigDecimal of 5 with scale 0.
	 */
	public SettingBigDecimal(String name, int value) {
		this.name = name;
		this.value = new BigDecimal(value);
	}

	public SettingBigDecimal(String name, BigDecimal value) {
		this.name = name;
		this.value = value;
	}
	
	@Override
	public synchronized void cloneFromSetting(SettingString item, boolean updateExtraProperties) {
		super.cloneFromSetting(item, updateExtraProperties);
		value = StringUtil.getBigDecimal(item.getValueAsString());
	}
	
	@Override
	public void readServerResponse(String tagName, String value) {
		if (tagName.equals("value")) { this.value = StringUtil.getBigDecimal(value);	}
		else {
			super.readServerResponse(tagName, value);
		}
	}
	
	public synchronized BigDecimal getValue() { return value; }
	public void setValue(String value) {
		setValue(value, 0.0F);
	}
	/**
	 * Both string setters parse with StringUtil.getBigDecimal; the one-argument form passes 0.0F
	 * as the fallback.
	 */
	public void setValue(String value, float defaultValue) { setValue(StringUtil.getBigDecimal(value, defaultValue)); }
	
	/**
	 * A null on only one side counts as a change (for example, null to 0), while null to null does
	 * nothing.
	 */
	public synchronized void setValue(BigDecimal value) {
		// Equal amounts count as unchanged, whatever their scale.
		if (this.value == null || value == null ? this.value != value : this.value.compareTo(value) != 0) {
			// If validation rejects the change, the old value stays and the sync state is not
			// marked updated.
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
		// String concatenation turns a null value into the text null.
		return "" + value;
	}

	@Override
	public void toServerXmlCreate(StringBuffer sb) {
		addStartTags(sb);
		sb.append(XmlUtil.createXmlTag("value", value));
		addEndTags(sb);
	}
	
	@Override
	public int getSettingType() { return SettingType.BIGDECIMAL; }
}
