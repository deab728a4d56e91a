/*
 * Free-time query input: a millisecond window, zone names for its ends, participant, room and
 * resource lists, and two flags; FreeTimeSearchService turns it into the request XML.
 */
package dk.melvania.dme.calendar;

import dk.melvania.dme.email.SearchData;

import java.util.ArrayList;
import java.util.List;

public class FreeTimeSearchData extends SearchData {

    public long startDate;
    public long endDate;

    public String startTimeZone = "";
    public String endTimeZone = "";

    public List<String> participants = new ArrayList<>();
    public List<String> rooms = new ArrayList<>();
    public List<String> resources = new ArrayList<>();

    public boolean returnTimeSlots;
    public boolean includeSelf;
}
