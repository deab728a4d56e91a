/*
 * Part of the DME server stand-in: the "mail" collection of a user, doing with what the phone
 * sends what the mail server does. A mail the phone creates in the outbox (folder 4) is sent: it
 * is kept in Sent (folder 2), dated now, and the mail it answers or forwards is marked replied or
 * forwarded. An update changes only the fields it carries (folder, read mark, flag, ...). The collection also holds
 * the attachments' bytes by mail and attachment id.
 */
package dk.melvania.stubs.server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

public class MailCollection extends PimCollection {
	public static final String NAME = "mail";

	/** The attachments' bytes by "mailId/attachmentId" */
	public final Map<String, byte[]> attachments = new ConcurrentHashMap<String, byte[]>();

	public MailCollection() {
		super(NAME);
	}

	/** The mail collection of the user */
	public static MailCollection of(UserState user) {
		return (MailCollection) user.collection(NAME);
	}

	/** The fields of a mail by tag name, as text */
	public synchronized Map<String, String> fields(String id) throws Exception {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		String xml = get(id);
		if (xml != null) {
			for (Element field : Xml.children(Xml.parse("<m>" + xml + "</m>"), null)) {
				fields.put(field.getNodeName(), field.getTextContent());
			}
		}
		return fields;
	}

	/** Creates or replaces a mail from its fields */
	public synchronized void put(String id, Map<String, String> fields) {
		put(id, write(fields));
	}

	@Override
	protected synchronized void clientChange(String action, Element item) throws Exception {
		String id = Xml.text(item, "id");
		if (action.equals("delete") || id == null) {
			super.clientChange(action, item);
			return;
		}
		Map<String, String> fields = fields(id);
		for (Element field : Xml.children(item, null)) {
			fields.put(field.getNodeName(), field.getTextContent());
		}
		if (action.equals("create") && "4".equals(fields.get("folder_id"))) {
			fields.put("folder_id", "2");
			fields.put("sentDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").format(new Date()));
			String original = fields.get("referenceEmailSyncId");
			if (original != null && get(original) != null) {
				Map<String, String> answered = fields(original);
				answered.put("FORWARD".equals(fields.get("responseType")) ? "forwarded" : "repliedTo", "1");
				put(original, answered);
			}
		}
		super.clientChange(action, Xml.parse("<" + action + ">" + write(fields) + "</" + action + ">"));
	}

	private static String write(Map<String, String> fields) {
		StringBuilder xml = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			xml.append(Xml.tag(field.getKey(), field.getValue()));
		}
		return xml.toString();
	}
}
