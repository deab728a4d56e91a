/*
 * Stores a meeting reply as a single public int code, with an is/set pair for each of the eight
 * codes from -1 (none) to 6 (canceled). CalendarSerializer writes and reads the raw value as an
 * int, so the code numbers define the stored format and must not be renumbered.
 */
package dk.melvania.dme.calendar;

import java.io.Serializable;

public class CalendarResponse implements Serializable {
    private static final long serialVersionUID = 4463117537349082022L;

    /**
     * The codes are private, so outside code tests and sets them through the methods; a stored int
     * outside -1..6 makes every isX method return false.
     */
    private static final int NONE = -1;
    private static final int DECLINED = 0;
    private static final int ACCEPTED = 1;
    private static final int DELEGATED = 2;
    private static final int PROPOSED_NEW_TIME = 3;
    private static final int TENTATIVELY_ACCEPTED = 4;
    private static final int RESCHEDULED = 5;
    private static final int CANCELED = 6;

    public int value = NONE;

    public CalendarResponse() {
    }

    /**
     * Accepts any int without checking; for example new CalendarResponse(3) reports
     * isProposeNewTime().
     */
    public CalendarResponse(int value) {
        this.value = value;
    }

    public boolean isNone() {
        return value == NONE;
    }

    public void setNone() {
        value = NONE;
    }

    public boolean isDeclined() {
        return value == DECLINED;
    }

    public void setDeclined() {
        value = DECLINED;
    }

    public boolean isAccepted() {
        return value == ACCEPTED;
    }

    public void setAccepted() {
        value = ACCEPTED;
    }

    public boolean isDelegated() {
        return value == DELEGATED;
    }

    public void setDelegated() {
        value = DELEGATED;
    }

    public boolean isProposeNewTime() {
        return value == PROPOSED_NEW_TIME;
    }

    public void setProposeNewTime() {
        value = PROPOSED_NEW_TIME;
    }

    public boolean isTentativelyAccepted() {
        return value == TENTATIVELY_ACCEPTED;
    }

    public void setTentativelyAccepted() {
        value = TENTATIVELY_ACCEPTED;
    }

    public boolean isRescheduled() {
        return value == RESCHEDULED;
    }

    public void setRescheduled() {
        value = RESCHEDULED;
    }

    public boolean isCanceled() {
        return value == CANCELED;
    }

    public void setCanceled() {
        value = CANCELED;
    }
}
