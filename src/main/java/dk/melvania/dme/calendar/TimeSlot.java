/*
 * A time span whose start and end are set by the constructor or from server start and end tags,
 * which are parsed with the full date-time formatter.
 */
package dk.melvania.dme.calendar;

import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.util.DateTimeUtil;

import java.io.Serializable;

public class TimeSlot extends DmeItem implements Serializable {
    private static final long serialVersionUID = 2849680359833298128L;
    public long start;
    public long end;

    public TimeSlot() {
    }

    public TimeSlot(long start, long end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public void readServerResponse(String tag, String text) {
        if (tag.equals("start")) {
            start = DateTimeUtil.FORMATTER_FULL.parse(text).getTime();
        } else if (tag.equals("end")) {
            end = DateTimeUtil.FORMATTER_FULL.parse(text).getTime();
        } else {
            // Every tag other than start and end goes to DmeItem.
            super.readServerResponse(tag, text);
        }
    }
}
