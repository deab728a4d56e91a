/*
 * Part of the DME server stand-in: /Freetime. The phone asks whether a meeting time is free for
 * its participants, rooms and resources (and the user, with includeself). The answer is busy
 * (freeStatus 1) when any of their busy times, or the user's own events, overlaps the time; with
 * returntimeslots it lists the free periods of that day long enough for the meeting.
 */
package dk.melvania.stubs.server;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Element;

public class FreeTimeRoute implements DmeServer.Route {
	@Override
	public DmeServer.Response handle(DmeServer.Request request) throws Exception {
		Element query = Xml.parse(request.bodyText());
		long start = ServerCalendar.time(Xml.text(query, "start"));
		long end = ServerCalendar.time(Xml.text(query, "end"));
		List<String> who = new ArrayList<String>();
		for (Element element : Xml.children(query, null)) {
			String name = element.getNodeName();
			if ((name.equals("participant") || name.equals("room") || name.equals("resource")) && !element.getTextContent().trim().isEmpty()) {
				who.add(element.getTextContent());
			}
		}
		ServerCalendar calendar = ServerCalendar.of(request.user);
		List<long[]> busy = calendar.busyTimes(who, "1".equals(Xml.text(query, "includeself")));

		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><freetime>");
		xml.append(Xml.tag("freeStatus", overlaps(busy, start, end) ? "1" : "0"));
		if ("1".equals(Xml.text(query, "returntimeslots"))) {
			xml.append("<timeslots>");
			Calendar day = Calendar.getInstance();
			day.setTimeInMillis(start);
			day.set(Calendar.HOUR_OF_DAY, 0);
			day.set(Calendar.MINUTE, 0);
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MILLISECOND, 0);
			long from = day.getTimeInMillis();
			day.add(Calendar.DATE, 1);
			long dayEnd = day.getTimeInMillis();
			// Walks the day: a free period ends where the next busy time begins
			while (from < dayEnd) {
				long to = dayEnd;
				for (long[] period : busy) {
					if (period[1] > from && period[0] < to) to = Math.max(from, period[0]);
				}
				if (to - from >= end - start && to > from) {
					xml.append("<timeslot>").append(Xml.tag("start", ServerCalendar.format(from)))
							.append(Xml.tag("end", ServerCalendar.format(to))).append("</timeslot>");
				}
				from = to == from ? endOfBusy(busy, from) : to;
			}
			xml.append("</timeslots>");
		}
		xml.append("</freetime>");
		return DmeServer.Response.xml(xml.toString());
	}

	private static boolean overlaps(List<long[]> busy, long start, long end) {
		for (long[] period : busy) {
			if (period[0] < end && period[1] > start) return true;
		}
		return false;
	}

	/** The end of the busy times running at that time */
	private static long endOfBusy(List<long[]> busy, long time) {
		long end = time;
		for (long[] period : busy) {
			if (period[0] <= time && period[1] > end) end = period[1];
		}
		return end;
	}
}
