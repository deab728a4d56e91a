/*
 * Result of a free-time query: a status flag and the time slots parsed from the reply.
 */
package dk.melvania.dme.calendar;

import java.util.ArrayList;
import java.util.List;

public class FreeTimeResponse {

    public boolean busyStatus;
    public List<TimeSlot> timeSlot = new ArrayList<>();
}
