/*
 * Represents one day header of the expandable list, with its name, formatted date text and child
 * rows. Its identity is the day's midnight timestamp, so groups made separately for one day
 * compare equal.
 */
package dk.melvania.dme.android.calendar.adapter;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class ExpandListGroup
{
	public String description;
    public String name = "";
    public boolean isToday = false;
    private ArrayList<ExpandListChild> children = new ArrayList<ExpandListChild>();
    private long date;
    
    public ExpandListGroup(){
    }
    
    public ExpandListGroup(String name, String description)
    {
        this.name = name;
        this.description = description;
    }

    public ArrayList<ExpandListChild> getItems()
    {
        return children;
    }

    public void setItems(ArrayList<ExpandListChild> items)
    {
        this.children = items;
    }

    public void setDate(long date) {
		// Truncated to midnight in the default time zone, so 14:30 on a day becomes 00:00 that
		// day, and every event on one day gives the same date.
		this.date = new DateTime(date).toDateMidnight().getMillis();
	}

	public long getDate() {
		return date;
	}

	@Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (!(obj instanceof ExpandListGroup))
        {
            return false;
        }
        // Only the date counts; name, description and children are ignored.
        return ((ExpandListGroup) obj).getDate()==this.getDate();
    }
}
