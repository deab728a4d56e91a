/*
 * Part of the DME server stand-in: /trafficlog. The phone posts the traffic it logged since its
 * last post (wireless bytes, text messages, phone calls); the server keeps each item with its
 * kind and answers with an empty traffic log.
 */
package dk.melvania.stubs.server;

import org.w3c.dom.Element;

public class TrafficLogRoute implements DmeServer.Route {
	@Override
	public DmeServer.Response handle(DmeServer.Request request) throws Exception {
		Element root = Xml.parse(request.bodyText());
		for (Element kind : Xml.children(root, null)) {
			for (Element item : Xml.children(kind, "create")) {
				request.user.traffic.add(kind.getNodeName() + ": " + Xml.inner(item));
			}
		}
		return DmeServer.Response.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><trafficlog/>");
	}
}
