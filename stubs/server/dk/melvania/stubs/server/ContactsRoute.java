/*
 * Part of the DME server stand-in: the server's own address book (the global address book) and
 * the contact pictures. POST /search answers a <query> with the address book's contacts that
 * match every criterion it gives (a part of the field, in any case); GET /contact_picture?id=..&
 * type=thumb|full serves a picture the server holds (404 when it has none).
 */
package dk.melvania.stubs.server;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

public class ContactsRoute implements DmeServer.Route {
	/** The server address book: each contact as the XML of its fields */
	public final List<String> addressbook = new CopyOnWriteArrayList<String>();
	/** The pictures by id and type, as "id/thumb" or "id/full" */
	public final Map<String, byte[]> pictures = new ConcurrentHashMap<String, byte[]>();

	@Override
	public DmeServer.Response handle(DmeServer.Request request) throws Exception {
		Element criteria = Xml.children(Xml.children(Xml.parse(request.bodyText()), "criteria").get(0), "contact").get(0);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><result>");
		int hits = 0;
		for (String fields : addressbook) {
			Element contact = Xml.parse("<contact>" + fields + "</contact>");
			boolean match = true;
			for (Element criterion : Xml.children(criteria, null)) {
				match &= matches(contact, criterion.getNodeName(), criterion.getTextContent());
			}
			if (match) {
				xml.append("<contact>").append(fields).append("</contact>");
				hits++;
			}
		}
		// No hits: one empty contact, as the server answers
		xml.append(hits == 0 ? "<contact/>" : "").append("</result>");
		return DmeServer.Response.xml(xml.toString());
	}

	/** A name matches first or last name, an email any address, a phone any number */
	private static boolean matches(Element contact, String criterion, String value) {
		String wanted = value.toLowerCase(Locale.ROOT);
		for (Element field : Xml.children(contact, null)) {
			String name = field.getNodeName();
			boolean compared = name.equals(criterion)
					|| criterion.equals("firstname") && name.equals("lastname")
					|| criterion.equals("email") && name.contains("email")
					|| criterion.equals("phone") && (name.contains("phone") || name.contains("mobile"));
			if (compared && field.getTextContent().toLowerCase(Locale.ROOT).contains(wanted)) return true;
		}
		return false;
	}

	public DmeServer.Response picture(DmeServer.Request request) {
		byte[] picture = pictures.get(request.query.get("id") + "/" + request.query.get("type"));
		if (picture == null) return DmeServer.Response.status(404);
		DmeServer.Response response = new DmeServer.Response();
		response.contentType = "image/png";
		response.body = picture;
		return response;
	}
}
