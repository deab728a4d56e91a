package dk.melvania.dme.data;

import dk.melvania.dme.util.XmlUtil;

import java.io.Serializable;

/**
 * How a sync command was started and what it does. The source is the user (manual), a server
 * push or the schedule; flush replaces the data on the phone with the server's.
 */
public class Function implements Serializable {
	private static final long serialVersionUID = -2297066457611018569L;

	/** Started by the user */
	public boolean manual;
	/** Started by a server push */
	public boolean push;
	/** Started by the schedule */
	public boolean schedule;
	/** Delete the data on the phone and import everything again */
	public boolean flush;
	/** A flush that keeps the data on the phone until the import replaces it */
	public boolean keepDataOnFlush;
	/** Set while a sync repeats because the server has more items */
	public boolean sync;
	/** The server sends no items back; only the phone's changes are sent */
	public boolean nooutput;
	/** The server may answer without items when it finds that best */
	public boolean canSetNoOutput;

	/**
	 * A fast sync sends the phone's changes and gets no items back.
	 */
	public void setFastSync() {
		nooutput = true;
	}

	/**
	 * @return a new function with the same source (manual, push, schedule) and nothing else set
	 */
	public Function cloneSetSourceOnly() {
		Function function = new Function();
		function.manual = manual;
		function.push = push;
		function.schedule = schedule;
		return function;
	}

	/**
	 * @return true when the source (manual, push or schedule) is known
	 */
	public boolean sourceSpecified() {
		return manual || push || schedule;
	}

	/**
	 * Writes the function as sent to the server inside the settings.
	 */
	public void toServerXml(StringBuffer sb) {
		sb.append("<" + XmlUtil.TAGNAME_FUNCTION + ">");
		XmlUtil.appendXmlTag(sb, "manual", manual);
		XmlUtil.appendXmlTag(sb, "push", push);
		XmlUtil.appendXmlTag(sb, "schedule", schedule);
		XmlUtil.appendXmlTag(sb, "flush", flush);
		XmlUtil.appendXmlTag(sb, "sync", sync);
		XmlUtil.appendXmlTag(sb, "nooutput", nooutput);
		XmlUtil.appendXmlTag(sb, "cansetnooutput", canSetNoOutput);
		sb.append("</" + XmlUtil.TAGNAME_FUNCTION + ">");
	}

	@Override
	public String toString() {
		return "manual=" + manual + " push=" + push + " schedule=" + schedule + " flush=" + flush
				+ " keepDataOnFlush=" + keepDataOnFlush + " sync=" + sync + " nooutput=" + nooutput;
	}
}
