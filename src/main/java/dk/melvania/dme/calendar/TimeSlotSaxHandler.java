/*
 * Sets up the generic SAX handler to gather TimeSlots, with timeslots as the list tag and timeslot
 * as the item tag.
 */
package dk.melvania.dme.calendar;

import dk.melvania.dme.data.DmeSaxHandler;

public class TimeSlotSaxHandler extends DmeSaxHandler<TimeSlot, TimeSlotCollection> {
    public TimeSlotSaxHandler() {
        super(new TimeSlotCollection());
        itemsTagName = "timeslots";
        items.tagNameCreate = "timeslot";
    }
}
