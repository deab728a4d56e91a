package dk.melvania.dme.pim;

import dk.melvania.dme.G;
import dk.melvania.dme.data.DmeSyncSettings;
import dk.melvania.dme.util.XmlUtil;

/**
 * Settings of a contact (pim) sync. Read from the contact settings when the object is created.
 */
public class PimSyncSettings extends DmeSyncSettings {
	/** The server sends the contact pictures with the contacts */
	public boolean contactPictures = G.instance.getSettings().getContact().getAutoDlContactPicturesEnabled().getValue();

	@Override
	public void toInnerXmlSettings(StringBuffer sb, boolean addSettingsTag) {
		addSettingsTagStart(sb, addSettingsTag);
		XmlUtil.appendXmlTag(sb, "contact_pictures", contactPictures);
		super.toInnerXmlSettings(sb, false);
		addSettingsTagEnd(sb, addSettingsTag);
	}
}
