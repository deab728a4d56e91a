/*
 * Event kind as a public int code: 0 meeting (the default), 1 anniversary, 2 all-day.
 * CalendarSerializer stores the raw value in the header block, so any other int read back makes
 * all three checks false.
 */
package dk.melvania.dme.calendar;

import java.io.Serializable;

public class CalendarType implements Serializable {

    private static final long serialVersionUID = -7845843208674922462L;

    private static final int MEETING = 0;
    private static final int ANNIVERSARY = 1;
    private static final int ALLDAY = 2;

    public int value = MEETING;

    public boolean isMeeting() {
        return value == MEETING;
    }

    public void setMeeting() {
        value = MEETING;
    }

    public boolean isAnniverary() {
        return value == ANNIVERSARY;
    }

    public void setAnniverary() {
        value = ANNIVERSARY;
    }

    public boolean isAllDay() {
        return value == ALLDAY;
    }

    public void setAllDay() {
        value = ALLDAY;
    }

}
