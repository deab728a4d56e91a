/*
 * Holds one calendar entry. readServerResponse fills its fields from server name/value pairs, and
 * the toServerXml methods write them back as XML tags for create and delete requests. Non-meeting
 * types are handled as all-day: reading the type rounds start and end to whole days, and writing
 * moves a multi-day end back one day when there are participants. Times are kept as epoch
 * milliseconds. They are written through DateTimeUtil.timeToServer with the event's or the
 * proposed time zone, followed by that zone id. Deleted-item details go through
 * CalendarSerializer.
 */
package dk.melvania.dme.calendar;

import android.text.format.DateFormat;

import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.data.DmeItemWithAttachment;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dme.util.XmlUtil;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarEvent extends DmeItemWithAttachment implements Comparable<CalendarEvent>
{
  private static final long serialVersionUID = 5920565572738725179L;

  /**
   * Epoch milliseconds, where 0 means unset: a zero start, end or alarm leaves its tag out of the
   * create XML.
   */
  public long startDateTime;
  public long endDateTime;
  public String timezone;
  public boolean publicflag;
  public CalendarType type;
  /**
   * 0 means no repeat, and then every rpt_ tag is left out when writing.
   */
  public int rpt_type;
  public int rpt_interval;
  public String rpt_occur;
  public long rpt_enddate;
  public String rpt_exceptions;
  public String subject;
  public String location;
  public String rooms;
  public String resources;
  public String requiredParticipants;
  public String optionalParticipants;
  public String fyiParticipants;
  public CalendarAction actions;
  public String chair;
  public boolean isChair;  
  public CalendarResponse response;
  public String delegee;
  public String comment;
  public String description;
  public BusyType busyType;
  
  public long alarmDateTime;
  
  /**
   * Written in place of the real times only when the response is propose-new-time.
   */
  public long proposedStartTime;
  public long proposedEndTime;
  public String proposedTimeZone;
  
  public String displaycolor;
  
  /**
   * The string fields start as empty strings, not null. Actions use the default mask, and isChair
   * and publicflag start true.
   */
  public CalendarEvent()
  {
    super();
    
    parentType = TYPE_CALENDAR;
    
    timezone = "";
    
    subject = "";
    location = "";
    
    rooms     = "";
    resources = "";
    
    requiredParticipants = "";
    optionalParticipants = "";
    fyiParticipants      = "";
    
    chair = "";
    
    delegee = "";
    
    comment = "";
    
    rpt_occur        = "";
    rpt_exceptions   = "";
    
    actions = CalendarAction.createDefault();
    
    isChair = true;
    
    response = new CalendarResponse();
    
    busyType = new BusyType();
    
    publicflag = true;
    
    type = new CalendarType();
    
    proposedTimeZone = "";
    
    description = "";
    
    displaycolor = "";
  }
  
  /**
   * Each tag name is matched exactly, and unmatched names go to the base class. Order matters:
   * "type" rounds only the start and end read before it, and times read after it stay as sent.
   */
  @Override
  public void readServerResponse(String name, String value)
  {
    if (name.equals("subject"))
    {
      subject = value;
    }
    else
    if (name.equals("location"))
    {
      location = value;
    }
    else
    if (name.equals("startdatetime"))
    {
      startDateTime = DateTimeUtil.FORMATTER_FULL.parse(value).getTime();
    }
    else
    if (name.equals("enddatetime"))
    {
      endDateTime = DateTimeUtil.FORMATTER_FULL.parse(value).getTime();
    }
    else
    if (name.equals("alarmdatetime"))
    {
      alarmDateTime = DateTimeUtil.FORMATTER_FULL.parse(value).getTime();
    }
    else
    if (name.equals("timezone"))
    {
      // An empty or missing zone falls back to the device's default zone id.
      timezone = StringUtil.isNullOrEmpty(value) ? TimeZone.getDefault().getID() : value;
    }
    else
    if (name.equals("publicflag"))
    {
      this.publicflag = StringUtil.getBoolean(value);
    }
    else
    if (name.equals("type"))
    {
      type.value = StringUtil.getInt(value);
      if (type.isMeeting() == false)
      {
        // Uses the start and end values held at this moment.
        setAllDayTime();
      }
    }
    else
    if (name.equals("rpt_type"))
    {
      rpt_type = StringUtil.getInt(value);
    }
    else
    if (name.equals("rpt_interval"))
    {
      rpt_interval = StringUtil.getInt(value);
    }
    else
    if (name.equals("rpt_occur"))
    {
      rpt_occur = value;
    }
    else
    if (name.equals("rpt_enddate"))
    {
      rpt_enddate = DateTimeUtil.FORMATTER_FULL.parse(value).getTime();
    }
    else
    if (name.equals("rpt_exceptions"))
    {
      rpt_exceptions = value;
    }
    else
    if (name.equals("actions"))
    {
      actions.setValue(value);
    }
    else
    if (name.equals("rooms"))
    {
      rooms = value;
    }
    else
    if (name.equals("resources"))
    {
      resources = value;
    }
    else
    if (name.equals("requiredparticipants"))
    {
      requiredParticipants = value;
    }
    else
    if (name.equals("optionalparticipants"))
    {
      optionalParticipants = value;
    }
    else
    if (name.equals("fyiparticipants"))
    {
      fyiParticipants = value;
    }
    else
    if (name.equals("chair"))
    {
      chair = value;
    }
    else
    if (name.equals("ischair"))
    {
      isChair = StringUtil.getBoolean(value);
    }
    else
    if (name.equals("response"))
    {
      response.value = StringUtil.getInt(value);
    }
    else
    if (name.equals("delegee"))
    {
      delegee = value;
    }
    else
    if (name.equals("comment"))
    {
      comment = value;
    }
    else
    if (name.equals("description"))
    {
      description = value;
    }
    else
    if (name.equals("busytype"))
    {
      busyType.setValueByName(value);
    }
    else
    {
      super.readServerResponse(name, value);
    }
  }
  
  /**
   * A delete request carries the id, the response code, and the comment only when it is not empty.
   */
  @Override
  public void toServerXmlDelete(StringBuffer sb)
  {
    sb.append("<delete>");
    
      addIdTag(sb);
      
      XmlUtil.appendXmlTag(sb, "response", response.value);
      XmlUtil.appendXmlTagIgnoreEmpty(sb, "comment", this.comment);
      
    sb.append("</delete>");
  }
  
  @Override
  public void toServerXmlCreate(StringBuffer sb)
  {
    addIdTag(sb);
        
    XmlUtil.appendXmlTagIgnoreEmpty(sb, "subject", this.subject);
    XmlUtil.appendXmlTagIgnoreEmpty(sb, "location", this.location);
    
    // When proposing a new time, the proposed times are sent in place of the real ones. They are
    // converted with and labelled with proposedTimeZone.
    if (response.isProposeNewTime() == true)
    {
      XmlUtil.appendXmlTag(sb, "startdatetime",
                           DateTimeUtil.FORMATTER_FULL.format(DateTimeUtil.timeToServer(this.proposedStartTime, this.proposedTimeZone)) + " " + this.proposedTimeZone,
                           false);
      XmlUtil.appendXmlTag(sb, "enddatetime",
                           DateTimeUtil.FORMATTER_FULL.format(DateTimeUtil.timeToServer(this.proposedEndTime, this.proposedTimeZone)) + " " + this.proposedTimeZone,
                           false);
    }
    else
    {
      // A zero start omits the tag instead of sending epoch 0.
      if (this.startDateTime != 0)
      {
        XmlUtil.appendXmlTag(sb, "startdatetime",
                             DateTimeUtil.FORMATTER_FULL.format(DateTimeUtil.timeToServer(this.startDateTime, this.timezone)) + " " + this.timezone,
                             false);
      }
      // This changes endDateTime on the object itself; the original value is restored after the
      // tag is written.
      long savedEndDateTime = this.endDateTime;
      if (!this.type.isMeeting())
      {
        setAllDayEndTimeToServer();
      }
      if (this.endDateTime != 0)
      {
        XmlUtil.appendXmlTag(sb, "enddatetime",
                             DateTimeUtil.FORMATTER_FULL.format(DateTimeUtil.timeToServer(this.endDateTime, this.timezone)) + " " + this.timezone,
                             false);
      }
      this.endDateTime = savedEndDateTime;
    }
    
    if (this.alarmDateTime != 0)
    {
      XmlUtil.appendXmlTag(sb, "alarmdatetime",
                           DateTimeUtil.FORMATTER_FULL.format(DateTimeUtil.timeToServer(this.alarmDateTime, this.timezone)) + " " + this.timezone,
                           false);
    }
    
    XmlUtil.appendXmlTagIgnoreEmpty(sb, "timezone", this.timezone);
    
    XmlUtil.appendXmlTag(sb, "publicflag", this.publicflag);
    XmlUtil.appendXmlTag(sb, "type", this.type.value);
    
    if (this.rpt_type != 0)
    {
      XmlUtil.appendXmlTag(sb, "rpt_type", this.rpt_type);
      if (this.rpt_interval != 0)
      {
        XmlUtil.appendXmlTag(sb, "rpt_interval", this.rpt_interval);
      }
      XmlUtil.appendXmlTagIgnoreEmpty(sb, "rpt_occur", this.rpt_occur);
      if (this.rpt_enddate != 0)
      {
        XmlUtil.appendXmlTagIgnoreEmpty(sb,
                                        "rpt_enddate",
                                        DateTimeUtil.FORMATTER_FULL.format(DateTimeUtil.timeToServer(this.rpt_enddate, this.timezone)) + " " + this.timezone,
                                        false);
      }
      XmlUtil.appendXmlTagIgnoreEmpty(sb, "rpt_exceptions", this.rpt_exceptions);
    }
    
    // Unlike subject and location, these tags are written even when empty.
    XmlUtil.appendXmlTag(sb, "rooms", this.rooms);
    XmlUtil.appendXmlTag(sb, "resources", this.resources);
    XmlUtil.appendXmlTag(sb, "requiredparticipants", this.requiredParticipants);
    XmlUtil.appendXmlTag(sb, "optionalparticipants", this.optionalParticipants);
    XmlUtil.appendXmlTag(sb, "fyiparticipants", this.fyiParticipants);
    
    // The response tag is sent only when a response has been set.
    if (!response.isNone())
    {
      XmlUtil.appendXmlTag(sb, "response", this.response.value);
    }
    XmlUtil.appendXmlTagIgnoreEmpty(sb, "delegee", this.delegee);
    
    XmlUtil.appendXmlTag(sb, "comment", this.comment);
    
    XmlUtil.appendXmlTag(sb, "description", this.description);
    
    if (busyType.value != 0)
    {
      XmlUtil.appendXmlTagIgnoreEmpty(sb, "busytype", busyType.getValueName(), false);
    }
    
    // The attachment ids are appended as built by the base class, after all the tags.
    sb.append(this.getPipedAttachmentsID());
  }
  
  /**
   * Rounds in the device's default time zone, and milliseconds are kept. Example: a start of 14:20
   * becomes 00:00:00 that day, and the end becomes 23:59:59 on the end's own date.
   */
  public void setAllDayTime()
  {
    Calendar startCal = Calendar.getInstance();
    Calendar endCal = Calendar.getInstance();
    
    startCal.setTimeInMillis(this.startDateTime);
    endCal.setTimeInMillis(this.endDateTime);
    
    // round range to days
    startCal.set(Calendar.HOUR_OF_DAY, 0);
    startCal.set(Calendar.MINUTE, 0);
    startCal.set(Calendar.SECOND, 0);
    
    endCal.set(Calendar.HOUR_OF_DAY, 23);
    endCal.set(Calendar.MINUTE, 59);
    endCal.set(Calendar.SECOND, 59);
    
    this.startDateTime = startCal.getTimeInMillis();
    this.endDateTime = endCal.getTimeInMillis();
  }
  
  public void setAllDayEndTimeToServer()
  {
    Calendar endCal = Calendar.getInstance();
    endCal.setTimeInMillis(this.endDateTime);
    
    // One-day events and events without participants keep their end unchanged.
    if (!isOneDayDuration() && hasParticipants())
    { // one day backwards...
      // Example: a Mar 3 – Mar 5 event with participants is sent ending on Mar 4. On Jan 1, day 0
      // rolls back to Dec 31 of the previous year, because the calendar is lenient by default.
      endCal.set(Calendar.DAY_OF_YEAR, endCal.get(Calendar.DAY_OF_YEAR) - 1);
      this.endDateTime = endCal.getTimeInMillis();
    }
    
  }
  
  /**
   * True when start and end fall on the same calendar day in the device's default zone.
   */
  public boolean isOneDayDuration()
  {
    Calendar startCal = Calendar.getInstance();
    Calendar endCal = Calendar.getInstance();
    
    startCal.setTimeInMillis(this.startDateTime);
    endCal.setTimeInMillis(this.endDateTime);
    
    return startCal.get(Calendar.DAY_OF_YEAR)   == endCal.get(Calendar.DAY_OF_YEAR) &&
           startCal.get(Calendar.YEAR)   == endCal.get(Calendar.YEAR);
  }
  
  /**
   * Determine if this contains participants.
   */
  public boolean hasParticipants()
  {
    // Any one of the three non-empty participant lists is enough.
    return StringUtil.isNullOrEmpty(this.requiredParticipants) == false ||
           StringUtil.isNullOrEmpty(this.optionalParticipants) == false ||
           StringUtil.isNullOrEmpty(this.fyiParticipants) == false;
  }
  
  @Override
  public byte[] writeDeletedDetails()
  {
    return CalendarSerializer.writeDetails(this);
  }
  
  @Override
  public void readDeletedDetails(byte[] data)
  {
    CalendarSerializer.readDetails(this, data);
  }
  
  /**
   * The same order as CalendarComparator, ascending start time, using direct comparisons instead
   * of subtraction.
   */
  @Override
  public int compareTo(CalendarEvent item2)
  {
    if (startDateTime > item2.startDateTime)
    {
      return 1;
    }
    else
    if (startDateTime == item2.startDateTime)
    {
      return 0;
    }
    else
    {
      return -1;
    }
  }
  
  /**
   * Formats with the device's current 12- or 24-hour setting, taken from the application context.
   */
  public static String getTimeLabel(long timeInMillis)
  {
    return DateFormat.getTimeFormat(GApp.instance.getBaseContext()).format(timeInMillis);
  }

  /**
   * The check is one-sided: it tests only whether this event ends after item2 starts. For example,
   * with this event at 9:00–10:00, item2 starting at 9:30 gives true, and item2 starting exactly
   * at 10:00 gives false.
   */
  public boolean isOverlapping(CalendarEvent item2)
  {    
    return (this.endDateTime > item2.startDateTime);
  }

}
