/*
 * Holds one flag per sort key, plus a flag for ascending or descending order.
 */
package dk.melvania.dme.android.email;

public class EmailSortType {
    public boolean date;
    public boolean flagged;
    public boolean importance;
    public boolean recipients;
    public boolean sender;
    public boolean subject;
    public boolean sortOrderAscending;
}
