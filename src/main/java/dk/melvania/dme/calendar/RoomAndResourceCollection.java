/*
 * Supplies new RoomAndResource items to the inherited collection machinery, and splits a given
 * list into rooms or resources by parentType.
 */
package dk.melvania.dme.calendar;

import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.data.DmeItemCollection;

import java.util.ArrayList;
import java.util.List;

public class RoomAndResourceCollection extends DmeItemCollection<RoomAndResource> {
	@Override
	public RoomAndResource createItem() {
		return new RoomAndResource();
	}
	
	public List<RoomAndResource> getResources(List<RoomAndResource> randrDM) {
		return getByType(randrDM, DmeItem.TYPE_RESOURCE);
	}
	
	public List<RoomAndResource> getRooms(List<RoomAndResource> randrDM) {
		return getByType(randrDM, DmeItem.TYPE_ROOM);
	}
	
	/**
	 * Builds a new list of the items whose parentType equals type, in input order. The input list
	 * is left as it was, and an empty input gives an empty list.
	 */
	public List<RoomAndResource> getByType(List<RoomAndResource> randrDM, int type) {
		ArrayList<RoomAndResource> list = new ArrayList<RoomAndResource>();
        for (RoomAndResource randr : randrDM) {
            if (randr.parentType == type) {
                list.add(randr);
            }
        }
        return list;
	}
}
