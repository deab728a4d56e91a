package dk.melvania.dme.android.todo.sync;

import dk.melvania.dme.G;
import dk.melvania.dme.data.DmeSyncSettings;

public class ToDoSyncSettings extends DmeSyncSettings
{
	private int daysback = G.instance.getSettings().getToDo().getSyncDaysBack().getValue();
	private int daysforward = G.instance.getSettings().getToDo().getSyncDaysForward().getValue();

	public int getDaysback()
	{
		return daysback;
	}

	public void setDaysback(int daysback)
	{
		this.daysback = daysback;
	}

	public int getDaysforward()
	{
		return daysforward;
	}

	public void setDaysforward(int daysforward)
	{
		this.daysforward = daysforward;
	}

	/**
	 * Writes both window values between the start and end tags, then lets the base class add its
	 * inner settings with viewIsModified false.
	 */
	@Override
	public void toInnerXmlSettings(StringBuffer sb, boolean viewIsModified)
	{
		addSettingsTagStart(sb, viewIsModified);

		sb.append("<daysback>" + daysback + "</daysback>");
		sb.append("<daysforward>" + daysforward + "</daysforward>");
		super.toInnerXmlSettings(sb, false);

		addSettingsTagEnd(sb, viewIsModified);
	}
}
