/*
 * Sync settings for calendars, adding day ranges back and forward taken from the calendar settings
 * when the object is built.
 */
package dk.melvania.dme.calendar;

import dk.melvania.dme.G;
import dk.melvania.dme.data.DmeSyncSettings;
import dk.melvania.dme.data.Function;

public class CalendarSyncSettings extends DmeSyncSettings {
    public int daysback = G.instance.getSettings().getCalendar().getDaysBack().getValue();
    public int daysforward = G.instance.getSettings().getCalendar().getDaysForward().getValue();

    public CalendarSyncSettings(final Function function) {
        this();
        this.function = function;
    }

    public CalendarSyncSettings() {
    }

    @Override
    public void toInnerXmlSettings(final StringBuffer xml, boolean addDeviceAndVersionTag) {
        // Calendar tags go in before the base settings; e.g. daysback 30 yields
        // <daysback>30</daysback>. The base call gets false, leaving the start and end tags to
        // this method.
        addSettingsTagStart(xml, addDeviceAndVersionTag);
        xml.append("<daysback>" + daysback + "</daysback>");
        xml.append("<daysforward>" + daysforward + "</daysforward>");
        super.toInnerXmlSettings(xml, false);
        addSettingsTagEnd(xml, addDeviceAndVersionTag);
    }
}
