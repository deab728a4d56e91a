/*
 * Part of the DME server stand-in: /pim and /commit. A sync posts its schema root (pim_sync) with
 * settings, a sessionID and one element per collection holding the phone's delete, create and
 * update items. The server applies them to the user's collections, answers each collection with
 * what the phone has not got, under a new session id, and counts that as delivered when the phone
 * calls /commit?sessionID=... .
 */
package dk.melvania.stubs.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

public class PimRoute implements DmeServer.Route {
	/** What each session sent, by collection, until its commit */
	private final Map<String, Map<PimCollection, Map<String, Long>>> sessions = new ConcurrentHashMap<String, Map<PimCollection, Map<String, Long>>>();

	@Override
	public DmeServer.Response handle(DmeServer.Request request) throws Exception {
		Element root = Xml.parse(request.bodyText());
		String sessionId = UUID.randomUUID().toString();
		Map<PimCollection, Map<String, Long>> sent = new HashMap<PimCollection, Map<String, Long>>();
		// An import (flush) gets every item again; a fast sync (nooutput) gets none
		String flush = "", noOutput = "";
		for (Element settings : Xml.children(root, "settings")) {
			for (Element function : Xml.children(settings, "function")) {
				flush = Xml.text(function, "flush");
				noOutput = Xml.text(function, "nooutput");
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root.getNodeName() + ">");
		xml.append(Xml.tag("sessionID", sessionId));
		for (Element part : Xml.children(root, null)) {
			String name = part.getNodeName();
			if (name.equals("settings") || name.equals("sessionID")) continue;
			PimCollection collection = request.user.collection(name);
			request.user.synced.add(name);
			for (Element change : Xml.children(part, null)) {
				String action = change.getNodeName();
				if (action.equals("create") || action.equals("update") || action.equals("delete")) {
					collection.clientChange(action, change);
				}
			}
			Map<String, Long> items = new HashMap<String, Long>();
			xml.append('<').append(name).append('>');
			if ("1".equals(flush)) collection.forget();
			if (!"1".equals(noOutput)) collection.changes(xml, items);
			xml.append("</").append(name).append('>');
			sent.put(collection, items);
		}
		// The server holds every item at once, so an import is finished when it is answered
		if ("1".equals(flush)) xml.append("<initImportFinished/>");
		xml.append("</").append(root.getNodeName()).append('>');
		sessions.put(sessionId, sent);
		return DmeServer.Response.xml(xml.toString());
	}

	public DmeServer.Response commit(DmeServer.Request request) {
		Map<PimCollection, Map<String, Long>> sent = sessions.remove(String.valueOf(request.query.get("sessionID")));
		if (sent != null) {
			for (Map.Entry<PimCollection, Map<String, Long>> entry : sent.entrySet()) {
				entry.getKey().commit(entry.getValue());
			}
		}
		return DmeServer.Response.status(200);
	}
}
