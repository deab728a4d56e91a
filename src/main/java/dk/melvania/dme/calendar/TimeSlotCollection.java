/*
 * Supplies new empty TimeSlot instances to the generic item collection.
 */
package dk.melvania.dme.calendar;

import dk.melvania.dme.data.DmeItemCollection;

public class TimeSlotCollection extends DmeItemCollection<TimeSlot> {
    @Override
    public TimeSlot createItem() {
        return new TimeSlot();
    }
}
