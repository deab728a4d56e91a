/*
 * Part of the DME server stand-in: /genericsearch, the server search of the user's mails. A search
 * (select/criteria) answers the header fields of the mails that match every criterion given: text
 * (in the subject, the subject or body, or anywhere), person (sender or recipients), start and end
 * dates, folder (with its subfolders when recursive). A data request (record_ids) answers all the
 * fields of those mails. Each record is written without whitespace between its elements.
 */
package dk.melvania.stubs.server;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

public class MailSearchRoute implements DmeServer.Route {
	private static final String[] BODY_FIELDS = { "body", "htmlbody", "attachment_id", "attachment_name", "attachment_size" };

	@Override
	public DmeServer.Response handle(DmeServer.Request request) throws Exception {
		Element root = Xml.parse(request.bodyText());
		MailCollection mails = MailCollection.of(request.user);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><records>");
		for (Element data : Xml.children(root, "datarequest")) {
			for (Element ids : Xml.children(data, "record_ids")) {
				for (Element id : Xml.children(ids, "record_id")) {
					if (mails.get(id.getTextContent()) != null) {
						record(xml, id.getTextContent(), mails.fields(id.getTextContent()), true);
					}
				}
			}
		}
		for (Element select : Xml.children(root, "select")) {
			Map<String, String> criteria = new HashMap<String, String>();
			for (Element param : Xml.children(Xml.children(select, "criteria").get(0), null)) {
				criteria.put(Xml.text(param, "name"), Xml.text(param, "value"));
			}
			for (String id : mails.items().keySet()) {
				Map<String, String> fields = mails.fields(id);
				if (matches(fields, criteria, request.user)) {
					record(xml, id, fields, false);
				}
			}
		}
		xml.append("</records></response>");
		return DmeServer.Response.xml(xml.toString());
	}

	private static boolean matches(Map<String, String> mail, Map<String, String> criteria, UserState user) throws Exception {
		String date = get(mail, "sentDate").length() >= 10 ? mail.get("sentDate").substring(0, 10) : "";
		if (criteria.containsKey("start") && date.compareTo(criteria.get("start")) < 0) return false;
		if (criteria.containsKey("end") && date.compareTo(criteria.get("end")) > 0) return false;
		if (criteria.containsKey("person") && !contains(criteria.get("person"), mail, "sender", "recipients", "cc")) return false;
		if (criteria.containsKey("text")) {
			String fields = criteria.getOrDefault("textfields", "0");
			boolean found = fields.equals("1") ? contains(criteria.get("text"), mail, "subject")
					: fields.equals("2") ? contains(criteria.get("text"), mail, "subject", "body", "htmlbody")
					: contains(criteria.get("text"), mail, "subject", "body", "htmlbody", "sender", "recipients", "cc");
			if (!found) return false;
		}
		String folder = criteria.get("folder_id");
		if (folder == null) return true;
		PimCollection folders = user.collection("emailfolder");
		for (String id = get(mail, "folder_id"); !id.isEmpty(); ) {
			if (id.equals(folder)) return true;
			if (!"1".equals(criteria.get("recursivesearch")) || folders.get(id) == null) return false;
			id = Xml.text(Xml.parse("<f>" + folders.get(id) + "</f>"), "parent_id");
			id = id == null ? "" : id;
		}
		return false;
	}

	private static boolean contains(String text, Map<String, String> mail, String... fields) {
		for (String field : fields) {
			if (get(mail, field).toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) return true;
		}
		return false;
	}

	private static String get(Map<String, String> mail, String field) {
		String value = mail.get(field);
		return value == null ? "" : value;
	}

	private static void record(StringBuilder xml, String id, Map<String, String> fields, boolean all) {
		xml.append("<record>").append(Xml.tag("record_id", id));
		for (Map.Entry<String, String> field : fields.entrySet()) {
			if (field.getKey().equals("id") || field.getValue().isEmpty()) continue;
			if (!all && java.util.Arrays.asList(BODY_FIELDS).contains(field.getKey())) continue;
			xml.append("<field>").append(Xml.tag("name", field.getKey())).append(Xml.tag("value", field.getValue())).append("</field>");
		}
		if (!all && !get(fields, "attachment_id").isEmpty()) {
			xml.append("<field>").append(Xml.tag("name", "hasAttachments")).append(Xml.tag("value", "1")).append("</field>");
		}
		xml.append("</record>");
	}
}
