/*
 * Flags that choose EmailHistoryComparator's order. Each factory returns an anonymous subclass
 * whose initializer sets exactly one flag. A plain instance has no flag set, which makes the
 * comparator throw.
 */
package dk.melvania.dme.email.history;

public class EmailHistorySortType {
    public static EmailHistorySortType createByFrequency() {
        return new EmailHistorySortType() {
            {
                frequency = true;
            }
        };
    }

    public static EmailHistorySortType createByDate() {
        return new EmailHistorySortType() {
            {
                date = true;
            }
        };
    }

    public static EmailHistorySortType createByText() {
        return new EmailHistorySortType() {
            {
                text = true;
            }
        };
    }

    public boolean date;
    public boolean frequency;
    public boolean text;
}
