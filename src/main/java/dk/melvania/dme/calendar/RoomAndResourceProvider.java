/*
 * Binds the generic item provider to rooms/resources and their search data.
 */
package dk.melvania.dme.calendar;

import dk.melvania.dme.data.DmeItemProvider;

public interface RoomAndResourceProvider extends DmeItemProvider<RoomAndResource, RoomAndResourceSearchData> {

}
