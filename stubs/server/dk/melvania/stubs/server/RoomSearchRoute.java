/*
 * Part of the DME server stand-in: /search for rooms and resources (criteria rnr). The answer
 * lists the user's calendar's rooms and resources, each under its site when it has one.
 */
package dk.melvania.stubs.server;

import org.w3c.dom.Element;

public class RoomSearchRoute implements DmeServer.Route {
	@Override
	public DmeServer.Response handle(DmeServer.Request request) throws Exception {
		Element criteria = Xml.children(Xml.parse(request.bodyText()), "criteria").get(0);
		if (Xml.children(criteria, "rnr").isEmpty()) {
			return DmeServer.Response.status(404);
		}
		ServerCalendar calendar = ServerCalendar.of(request.user);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>");
		for (boolean resources : new boolean[] { false, true }) {
			String tag = resources ? "resource" : "room";
			xml.append('<').append(tag).append("s>");
			for (ServerCalendar.Room room : calendar.rooms) {
				if (room.resource != resources) continue;
				if (!room.site.isEmpty()) xml.append("<site name=\"").append(room.site).append("\">");
				xml.append('<').append(tag).append('>').append(Xml.tag("name", room.name))
						.append(Xml.tag("capacity", String.valueOf(room.capacity))).append(Xml.tag("id", room.id))
						.append("</").append(tag).append('>');
				if (!room.site.isEmpty()) xml.append("</site>");
			}
			xml.append("</").append(tag).append("s>");
		}
		xml.append("</result>");
		return DmeServer.Response.xml(xml.toString());
	}
}
