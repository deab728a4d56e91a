/*
 * Sets up the generic SAX handler with a fresh RoomAndResourceCollection for the parsed rooms and
 * resources.
 */
package dk.melvania.dme.calendar;

import dk.melvania.dme.data.DmeSaxHandler;

public class RoomAndResourceSaxHandler extends DmeSaxHandler<RoomAndResource, RoomAndResourceCollection> { 
	protected RoomAndResourceSaxHandler () {
		super(new RoomAndResourceCollection());
	}
}
