/*
 * Holds one row of the expandable list: a display name and the object the row stands for, which
 * the calendar adapter sets to a CalendarEvent.
 */
package dk.melvania.dme.android.calendar.adapter;

public class ExpandListChild
{
    public String name = "";
    private Object object=null;
    
    public ExpandListChild(String name)
    {
        this.name = name;
    }

    public Object get()
    {
        return object;
    }

    public void set(Object object)
    {
        this.object = object;
    }
}
