package dk.melvania.dme.sysinfo;

import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.util.XmlUtil;

/**
 * An application of the phone: installed, running as process or as service.
 */
public class Application extends DmeItem {
	private static final long serialVersionUID = 3466071938633837127L;

	/** Package (image) name */
	public String name = "";
	/** Label shown to the user */
	public String label = "";
	public String version = "";
	public boolean installed;
	public boolean running;

	public Application(String name, String label) {
		this.name = name == null ? "" : name;
		this.label = label == null ? "" : label;
	}

	@Override
	protected String generateDmeId() {
		return name;
	}

	@Override
	public void toServerXmlCreate(StringBuffer sb) {
		addIdTag(sb);
		XmlUtil.appendXmlTag(sb, "name", name);
		XmlUtil.appendXmlTag(sb, "label", label);
		XmlUtil.appendXmlTag(sb, "version", version);
		XmlUtil.appendXmlTag(sb, "installed", installed);
		XmlUtil.appendXmlTag(sb, "running", running);
	}

	@Override
	public void readServerResponse(String key, String value) {
		if (key.equals("name")) name = value;
		else if (key.equals("label")) label = value;
		else if (key.equals("version")) version = value;
		else super.readServerResponse(key, value);
	}
}
