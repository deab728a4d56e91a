/*
 * Part of the DME server stand-in: a user's calendar. The events are a PimCollection; besides them
 * the server holds the rooms and resources its search finds, the busy times of the people the
 * user invites (by address, or by room or resource id), and the responses the phone sent to
 * meeting requests. FreeTimeRoute and RoomSearchRoute answer from this state.
 */
package dk.melvania.stubs.server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

public class ServerCalendar extends PimCollection {
	public static final String NAME = "calendar";

	/** A room or resource of the server's list */
	public static class Room {
		public final String id;
		public final String name;
		/** The site it belongs to, empty for none */
		public final String site;
		public final int capacity;
		public final boolean resource;

		public Room(String id, String name, String site, int capacity, boolean resource) {
			this.id = id;
			this.name = name;
			this.site = site;
			this.capacity = capacity;
			this.resource = resource;
		}
	}

	public final List<Room> rooms = new CopyOnWriteArrayList<Room>();
	/** Busy periods {start, end} in ms of other people, rooms and resources */
	private final Map<String, List<long[]>> busy = new ConcurrentHashMap<String, List<long[]>>();
	/** The fields of each item the phone sent with a response, in order, with "action" */
	public final List<Map<String, String>> responses = new CopyOnWriteArrayList<Map<String, String>>();

	public ServerCalendar() {
		super(NAME);
	}

	/** The user's calendar */
	public static ServerCalendar of(UserState user) {
		return (ServerCalendar) user.collection(NAME);
	}

	/** Marks an address, room or resource id busy from start to end (ms) */
	public void busy(String who, long start, long end) {
		busy.computeIfAbsent(who.trim().toLowerCase(), key -> new CopyOnWriteArrayList<long[]>()).add(new long[] { start, end });
	}

	/** The busy periods of those named, and the user's own events when self is true */
	List<long[]> busyTimes(List<String> who, boolean self) throws Exception {
		List<long[]> times = new ArrayList<long[]>();
		for (String name : who) {
			List<long[]> periods = busy.get(name.trim().toLowerCase());
			if (periods != null) times.addAll(periods);
		}
		if (self) {
			for (String fields : items().values()) {
				Element event = Xml.parse("<item>" + fields + "</item>");
				String start = Xml.text(event, "startdatetime");
				String end = Xml.text(event, "enddatetime");
				if (start != null && end != null) times.add(new long[] { time(start), time(end) });
			}
		}
		return times;
	}

	/** A time as the app writes it: "yyyy-MM-ddTHH:mm", in the server's zone, any zone name after it ignored */
	static long time(String text) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse(text.trim()).getTime();
	}

	static String format(long time) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").format(time);
	}

	/** A response to a meeting request is recorded, then the item is kept or removed as sent */
	@Override
	protected synchronized void clientChange(String action, Element item) throws Exception {
		if (Xml.text(item, "response") != null) {
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("action", action);
			for (Element field : Xml.children(item, null)) {
				fields.put(field.getNodeName(), field.getTextContent());
			}
			responses.add(fields);
		}
		super.clientChange(action, item);
	}
}
