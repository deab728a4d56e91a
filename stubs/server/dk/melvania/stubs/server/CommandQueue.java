/*
 * Part of the DME server stand-in: the commands the server has for one user's phone. A queued
 * command goes to the phone as a <doSync> line of the server's next XML answer; the same text is
 * what the server pushes or sends by SMS. Command texts are keyed by the phone's terminal id,
 * which the server learns from the terminal-id header of the phone's calls.
 */
package dk.melvania.stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class CommandQueue {
	/** The terminal id of the user's phone, from its last call */
	public volatile String terminalId = "";
	private final List<String> pending = new ArrayList<String>();

	/**
	 * The text of command key 1 (new mail) to 16 for the phone: "DME: New mail arrived. " or
	 * "DME: command. " followed by the upper-case hex MD5 of the key and the terminal id.
	 */
	public String text(int key) throws Exception {
		byte[] hash = MessageDigest.getInstance("MD5").digest((key + terminalId).getBytes(StandardCharsets.UTF_8));
		StringBuilder text = new StringBuilder(key == 1 ? "DME: New mail arrived. " : "DME: command. ");
		for (byte b : hash) {
			text.append(String.format("%02X", b));
		}
		return text.toString();
	}

	/** Queues a command text for the next XML answer */
	public synchronized void add(String text) {
		pending.add(text);
	}

	/** Writes the queued commands into an XML answer, before the end tag of its root */
	synchronized void deliver(DmeServer.Response response) {
		if (pending.isEmpty() || !response.contentType.startsWith("text/xml") || response.body.length == 0) return;
		String xml = new String(response.body, StandardCharsets.UTF_8);
		int end = xml.lastIndexOf("</");
		if (end < 0) return;
		StringBuilder doSync = new StringBuilder();
		for (String text : pending) {
			doSync.append(Xml.tag("doSync", text));
		}
		pending.clear();
		response.body = (xml.substring(0, end) + doSync + xml.substring(end)).getBytes(StandardCharsets.UTF_8);
	}
}
