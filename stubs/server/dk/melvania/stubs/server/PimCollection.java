/*
 * Part of the DME server stand-in: one PIM collection of a user (e.g. "calendar", "addressbook"),
 * its items by id, each kept as the XML of its fields. The server remembers which version of each
 * item the phone has committed, so a sync sends only what changed since (create, update, delete).
 * An area whose server does more with what the phone sends overrides clientChange.
 */
package dk.melvania.stubs.server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class PimCollection {
	public final String name;
	/** The items by id: the XML of their fields, as the phone reads and writes them */
	private final Map<String, String> items = new LinkedHashMap<String, String>();
	private final Map<String, Long> versions = new HashMap<String, Long>();
	/** The version of each item the phone holds */
	private final Map<String, Long> known = new HashMap<String, Long>();
	private long clock;

	public PimCollection(String name) {
		this.name = name;
	}

	/** Creates or replaces an item on the server's side */
	public synchronized void put(String id, String fieldsXml) {
		items.put(id, fieldsXml);
		versions.put(id, ++clock);
	}

	public synchronized void remove(String id) {
		items.remove(id);
		versions.remove(id);
	}

	public synchronized String get(String id) {
		return items.get(id);
	}

	public synchronized Map<String, String> items() {
		return new LinkedHashMap<String, String>(items);
	}

	/**
	 * What the phone sent: "create", "update" or "delete" with the item's element. The item is kept
	 * (or removed) as it is, and counts as known to the phone.
	 */
	protected synchronized void clientChange(String action, Element item) throws Exception {
		String id = Xml.text(item, "id");
		if (id == null) return;
		if (action.equals("delete")) {
			remove(id);
			known.remove(id);
		} else {
			put(id, Xml.inner(item));
			known.put(id, versions.get(id));
		}
	}

	/**
	 * Writes the changes the phone has not got into xml, and records them in sent until the phone
	 * commits the session (a deleted item is recorded as -1).
	 */
	synchronized void changes(StringBuilder xml, Map<String, Long> sent) {
		for (Map.Entry<String, String> item : items.entrySet()) {
			Long version = versions.get(item.getKey());
			Long phone = known.get(item.getKey());
			if (phone != null && phone.equals(version)) continue;
			String action = phone == null ? "create" : "update";
			xml.append('<').append(action).append('>').append(item.getValue()).append("</").append(action).append('>');
			sent.put(item.getKey(), version);
		}
		for (String id : known.keySet()) {
			if (!items.containsKey(id)) {
				xml.append("<delete>").append(Xml.tag("id", id)).append("</delete>");
				sent.put(id, -1L);
			}
		}
	}

	/** The phone's import starts from nothing: every item counts as unknown to it */
	synchronized void forget() {
		known.clear();
	}

	synchronized void commit(Map<String, Long> sent) {
		for (Map.Entry<String, Long> entry : sent.entrySet()) {
			if (entry.getValue() < 0) known.remove(entry.getKey());
			else known.put(entry.getKey(), entry.getValue());
		}
	}
}
