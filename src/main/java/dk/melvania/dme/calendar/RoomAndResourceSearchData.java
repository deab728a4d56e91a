/*
 * Search data type for rooms and resources; adds nothing to SearchData.
 */
package dk.melvania.dme.calendar;

import dk.melvania.dme.email.SearchData;

public class RoomAndResourceSearchData extends SearchData {
}
