/*
 * Base type for one named setting that is exchanged with a server as XML. It holds the name, block
 * state, min/max strings and the two flags, while each subclass holds its own typed value.
 * Subclasses write their XML as addStartTags, then a value tag, then addEndTags. They read it back
 * through readServerResponse, which handles the shared tags here and passes any other tag on to
 * DmeItem.
 */
package dk.melvania.dme.settings;

import dk.melvania.dme.G;
import dk.melvania.dme.data.Blocks;
import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.exceptions.DmeWrongArgumentException;
import dk.melvania.dme.util.ObjectUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dme.util.XmlUtil;

public abstract class Setting extends DmeItem {
	private static final long serialVersionUID = -6775798330728184029L;

	public String name;
	public Blocks block = new Blocks();
	public boolean supportedByServer;
	public boolean supportsMinMax;
	public String valueMin = "";
	public String valueMax = "";
	public abstract int getSettingType();
	public abstract String getValueAsString();
	public boolean hasUnsavedChanges = false;

	public SettingsCollection parent;

	@Override
	protected String generateDmeId() {
		// An id cannot be built without a name: a null or empty name throws
		// DmeWrongArgumentException.
		if (name == null || name.length() == 0) {
			throw new DmeWrongArgumentException("Unable to generate id for setting. Name is not specified.");
		}
		/*
		 * IMPORTANT:
		 * Settings ID is based on a terminal ID and the settings key
		 * Together these values is unique, and should be calculated the same way from each client.
		 */
		return ObjectUtil.computeUseHash(G.instance.getDevice().terminalId + name);
	}
	
	/**
	 * The source is a SettingString, the text form of a setting. This base copies only the shared
	 * fields, and each subclass override parses the value itself.
	 */
	public void cloneFromSetting(SettingString fromSetting, boolean updateExtraProperties) {
		name = fromSetting.name;
		block.setStatus(fromSetting.block.getState());
		valueMin = fromSetting.valueMin;
		valueMax = fromSetting.valueMax;
		syncState = fromSetting.syncState;
		
		if (updateExtraProperties) {
			Setting.updateExtraProperties(this, fromSetting);
		}
	}
	
	/**
	 * With no parent, every change is accepted. Otherwise the parent collection decides whether
	 * the change goes through.
	 */
	protected boolean onItemChangedValidation(Object oldValue, Object newValue) {
		return parent == null || parent.onItemChangedValidation(this, oldValue, newValue);
	}
	
	public static void updateExtraProperties(Setting targetSetting, Setting sourceSetting) {
		targetSetting.supportedByServer = sourceSetting.supportedByServer;
		targetSetting.supportsMinMax = sourceSetting.supportsMinMax;
	}
	
	protected void addStartTags(StringBuffer sb) {
		addIdTag(sb);
		sb.append(XmlUtil.createXmlTag("name", name, false));
	}
	
	protected void addEndTags(StringBuffer sb) {
		sb.append(XmlUtil.createXmlTag("block", block.getState()));
		// Min and max tags are written only when supportsMinMax is set, although
		// readServerResponse accepts them either way.
		if (supportsMinMax) {
			sb.append(XmlUtil.createXmlTag("valuemin", valueMin, true));
			sb.append(XmlUtil.createXmlTag("valuemax", valueMax, true));
		}
	}
	
	@Override
	public void readServerResponse(String tagName, String value) {
		if (tagName.equals("name")) { name = value; }
		else if (tagName.equals("block")) { block.setStatus(StringUtil.getInt(value)); }
		else if (tagName.equals("valuemin")) { valueMin = value; }
		else if (tagName.equals("valuemax")) { valueMax = value; }
		else {
			super.readServerResponse(tagName, value);
		}
	}

	@Override
	public void toServerXmlUpdate(StringBuffer sb) {
		// An update sends exactly the same XML as a create.
		toServerXmlCreate(sb);
	}
}
