package dk.melvania.dme.sysinfo;

import java.io.Serializable;

/**
 * The fields of one method (create, update or delete) of a supported field, each flag telling
 * whether the phone supports that field. Written to the server as
 * {@code <param id="name" />} for each supported field.
 */
public abstract class CreateUpdateDeleteListBase implements Serializable {
	private static final long serialVersionUID = 6004916745346325561L;

	/** The hash of the item is supported */
	public boolean hash;

	/**
	 * Writes the supported fields of a create.
	 */
	public abstract void toServerXml(StringBuffer sb);

	/**
	 * Writes the fields a delete takes; by default those of a create.
	 */
	public void deleteParamToServerXml(StringBuffer sb) {
		toServerXml(sb);
	}

	/**
	 * Writes the fields an update takes; by default those of a create.
	 */
	public void updateParamToServerXml(StringBuffer sb) {
		toServerXml(sb);
	}

	/**
	 * Writes one field when it is supported.
	 */
	protected void add(StringBuffer sb, boolean supported, String tag) {
		if (supported) {
			sb.append("<param id=\"").append(tag).append("\" />");
		}
	}
}
