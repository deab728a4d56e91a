package dk.melvania.dme.android.todo;

import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.data.DmeItemWithAttachment;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dme.util.XmlUtil;

import java.util.TimeZone;

/**
 * A to-do exchanged with the server under the tags named by SupportedFieldTodos. Dates are device
 * times in milliseconds, and 0 means "none". Status 1 is completed, 0 not completed. Priority 1 is
 * high, 2 normal and 3 low.
 */
public class ToDoItem extends DmeItemWithAttachment {
	private static final long serialVersionUID = 4810364409183950771L;

	private String subject = "";
	private String description = "";
	private long startDateTime;
	private long dueDateTime;
	private long alarmDateTime;
	private int status;
	private int priority = 2;
	private boolean publicflag = true;

	public ToDoItem() {
		super();
		parentType = DmeItem.TYPE_TODO;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getStartDateTime() {
		return startDateTime;
	}

	public void setStartDateTime(long startDateTime) {
		this.startDateTime = startDateTime;
	}

	public long getDueDateTime() {
		return dueDateTime;
	}

	public void setDuedatetime(long dueDateTime) {
		this.dueDateTime = dueDateTime;
	}

	public long getAlarmDateTime() {
		return alarmDateTime;
	}

	public void setAlarmdatetime(long alarmDateTime) {
		this.alarmDateTime = alarmDateTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean getPublicflag() {
		return publicflag;
	}

	public void setPublicflag(boolean publicflag) {
		this.publicflag = publicflag;
	}

	@Override
	public void toServerXmlCreate(StringBuffer sb) {
		addIdTag(sb);
		XmlUtil.appendXmlTagIgnoreEmpty(sb, "subject", subject);
		XmlUtil.appendXmlTagIgnoreEmpty(sb, "description", description);
		appendDateTag(sb, "startdatetime", startDateTime);
		appendDateTag(sb, "duedatetime", dueDateTime);
		appendDateTag(sb, "alarmdatetime", alarmDateTime);
		XmlUtil.appendXmlTag(sb, "status", status);
		XmlUtil.appendXmlTag(sb, "publicflag", publicflag);
		XmlUtil.appendXmlTag(sb, "priority", priority);
		sb.append(getPipedAttachmentsID());
		addHashTag(sb);
	}

	/**
	 * Dates are sent like calendar dates: "yyyy-MM-dd'T'HH:mm" followed by the device time zone.
	 * An unset date (0) is left out.
	 */
	private static void appendDateTag(StringBuffer sb, String tagName, long value) {
		if (value != 0) {
			XmlUtil.appendXmlTag(sb, tagName, DateTimeUtil.FORMATTER_FULL.format(value) + " " + TimeZone.getDefault().getID(), false);
		}
	}

	/**
	 * Reads "yyyy-MM-dd'T'HH:mm" with an optional time zone id after a space, and gives device
	 * time. An empty value gives 0.
	 */
	private static long readDate(String value) {
		if (StringUtil.isNullOrEmpty(value)) return 0;
		String text = value.trim();
		String zone = null;
		int space = text.indexOf(' ');
		if (space > 0) {
			zone = text.substring(space + 1).trim();
			text = text.substring(0, space);
		}
		long time = DateTimeUtil.FORMATTER_FULL.parse(text).getTime();
		if (!StringUtil.isNullOrEmpty(zone)) {
			time = DateTimeUtil.timeToDeviceTimeZone(time, zone);
		}
		return time;
	}

	@Override
	public void readServerResponse(String key, String value) {
		if (key.equals("subject"))       { subject = value; } else
		if (key.equals("description"))   { description = value; } else
		if (key.equals("startdatetime")) { startDateTime = readDate(value); } else
		if (key.equals("duedatetime"))   { dueDateTime = readDate(value); } else
		if (key.equals("alarmdatetime")) { alarmDateTime = readDate(value); } else
		if (key.equals("status"))        { status = StringUtil.getInt(value); } else
		if (key.equals("publicflag"))    { publicflag = StringUtil.getBoolean(value); } else
		if (key.equals("priority"))      { priority = StringUtil.getInt(value, 2); } else
		{
			super.readServerResponse(key, value);
		}
	}

	/**
	 * The list's search filter matches on this text.
	 */
	@Override
	public String toString() {
		return StringUtil.nullToEmpty(subject) + " " + StringUtil.nullToEmpty(description);
	}
}
