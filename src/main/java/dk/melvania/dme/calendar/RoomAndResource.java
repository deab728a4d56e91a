/*
 * Holds one room or resource with its name, capacity and site, and keeps its kind in the inherited
 * parentType. It fills name and capacity from server tag/value pairs and prints itself as a
 * one-line summary.
 */
package dk.melvania.dme.calendar;

import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.util.StringUtil;

public class RoomAndResource extends DmeItem {
    private static final long serialVersionUID = 7278317604666571588L;
    public String name;
    public int capacity;
	public String site;
	
	public boolean isRoom() {
		return parentType == DmeItem.TYPE_ROOM;
	}
	
	public void readServerResponse(String tag, String value) {
		if (tag.equals("name")) {
			name = value;
		} else if (tag.equals("capacity")) {
			capacity = StringUtil.getInt(value);
		} else {
			// Every other tag, site included, is handed to DmeItem, so site is not set by this
			// method.
			super.readServerResponse(tag, value);
		}
	}
	
	public String toString() {
		return (isRoom() ? "Room" : "Resource") + " name=" + name + " " + 
				"id=" + getDmeId() + " " +
				"capacity=" + capacity + " " +
				"site=" + site;
	}
}
