/*
 * Part of the DME server stand-in: a user's out-of-office auto reply and its path /oof. The phone
 * posts a <query> holding the state it sets (collaboration.oof_status, collaboration.oof_start_date
 * and collaboration.oof_end_date in milliseconds, collaboration.oof_reply_msg); the server keeps it
 * and answers with the state it then holds.
 */
package dk.melvania.stubs.server;

import org.w3c.dom.Element;

public class OutOfOffice {
	public static final String STATUS = "collaboration.oof_status";
	public static final String START = "collaboration.oof_start_date";
	public static final String END = "collaboration.oof_end_date";
	public static final String MESSAGE = "collaboration.oof_reply_msg";

	public volatile boolean enabled;
	public volatile long start;
	public volatile long end;
	public volatile String message = "";

	static DmeServer.Response route(DmeServer.Request request) throws Exception {
		OutOfOffice state = request.user.outOfOffice;
		Element query = Xml.parse(request.bodyText());
		synchronized (state) {
			state.enabled = "1".equals(Xml.text(query, STATUS));
			state.start = Long.parseLong(Xml.text(query, START));
			state.end = Long.parseLong(Xml.text(query, END));
			state.message = Xml.text(query, MESSAGE);
			return DmeServer.Response.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><outOfOffice>" + Xml.tag(STATUS, state.enabled ? "1" : "0")
					+ Xml.tag(START, String.valueOf(state.start)) + Xml.tag(END, String.valueOf(state.end)) + Xml.tag(MESSAGE, state.message)
					+ "</outOfOffice>");
		}
	}
}
