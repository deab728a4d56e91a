/*
 * Parses a string of '0'/'1' characters into nineteen boolean flags and writes them back in the
 * same order. Each index constant gives one flag's character position. setValue reads every
 * position through parseAction, and getValue rebuilds the string from getAllActions. That list's
 * order must match the index constants, or a round trip moves flags to the wrong positions. A null
 * or empty string, and any missing position, read as false.
 */
package dk.melvania.dme.calendar;

import dk.melvania.dme.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CalendarAction implements Serializable
{

  private static final long serialVersionUID = 3864936439962679575L;

  /**
   * Traced through the index constants, this sets only positions 10, 12 and 14 to 18. Those are
   * reschedule, cancel, modifyParticipants, modifyDescription, modifyAttachemts,
   * convertMeetingAllDayEvent and modifyRoomsAndResources.
   */
  private static final String DEFAULT_ACTION_MASK = "0000000000101011111";
  
  /**
   * These are character positions in the string. A new flag needs a constant here, a line in
   * setValue and an entry in getAllActions at the same position.
   */
  private static final int ACCEPT = 0;                          
  private static final int ACCEPT_WITH_COMMENT = 1;             
  private static final int DECLINE = 2;                         
  private static final int DECLINE_WITH_COMMENT = 3;            
  private static final int TENTATIVE_ACCEPT = 4;                
  private static final int TENTATIVE_ACCEPT_WITH_COMMENT = 5;   
  private static final int PROPOSE_NEW_TIME = 6;                
  private static final int PROPOSE_NEW_TIME_WITH_COMMENT = 7;   
  private static final int DELEGATE = 8;                        
  private static final int DELEGATE_WITH_COMMENT = 9;           
  private static final int RESCHEDULE = 10;                     
  private static final int RESCHEDULE_WITH_COMMENT = 11;        
  private static final int CANCEL = 12;                          
  private static final int CANCEL_WITH_COMMENT = 13;            
  private static final int MODIFY_PARTICIPANTS = 14;            
  private static final int MODIFY_DESCRIPTION = 15;             
  private static final int MODIFY_ATTACHMENTS = 16;             
  private static final int CONVERT_MEETING_ALL_DAY_EVENT = 17;  
  private static final int MODIFY_ROOMS_AND_RESOURCES = 18;     
  
  public boolean accept;
  public boolean acceptWithComment;
  public boolean decline;
  public boolean declineWithComment;
  public boolean tentativeAccept;
  public boolean tentativeAcceptWithComment;
  public boolean proposeNewTime;
  public boolean proposeNewTimeWithComment;
  public boolean delegate;
  public boolean delegateWithComment;
  public boolean reschedule;
  public boolean rescheduleWithComment;
  public boolean cancel;
  public boolean cancelWithComment;
  public boolean modifyParticipants;
  public boolean modifyDescription;
  public boolean modifyAttachemts;
  public boolean convertMeetingAllDayEvent;
  public boolean modifyRoomsAndResources;

  public static CalendarAction createDefault()
  {
    return new CalendarAction(DEFAULT_ACTION_MASK);
  }
  
  /**
   * Leaves every flag false, unlike createDefault, which applies the default mask.
   */
  public CalendarAction()
  {
    
  }
  
  public CalendarAction(String value)
  {
    setValue(value);
  }
  
  /**
   * Every flag is overwritten on each call. For example, "11" sets accept and acceptWithComment to
   * true and all the others to false.
   */
  public void setValue(String value)
  {    
    accept = parseAction(value, ACCEPT);
    acceptWithComment = parseAction(value, ACCEPT_WITH_COMMENT);
    decline = parseAction(value, DECLINE);
    declineWithComment = parseAction(value, DECLINE_WITH_COMMENT);
    tentativeAccept = parseAction(value, TENTATIVE_ACCEPT);
    tentativeAcceptWithComment = parseAction(value, TENTATIVE_ACCEPT_WITH_COMMENT);
    proposeNewTime = parseAction(value, PROPOSE_NEW_TIME);
    proposeNewTimeWithComment = parseAction(value, PROPOSE_NEW_TIME_WITH_COMMENT);
    delegate = parseAction(value, DELEGATE);
    delegateWithComment = parseAction(value, DELEGATE_WITH_COMMENT);
    reschedule = parseAction(value, RESCHEDULE);
    rescheduleWithComment = parseAction(value, RESCHEDULE_WITH_COMMENT);
    cancel = parseAction(value, CANCEL);
    cancelWithComment = parseAction(value, CANCEL_WITH_COMMENT);
    modifyParticipants = parseAction(value, MODIFY_PARTICIPANTS);
    modifyDescription = parseAction(value, MODIFY_DESCRIPTION);
    modifyAttachemts = parseAction(value, MODIFY_ATTACHMENTS);
    convertMeetingAllDayEvent = parseAction(value, CONVERT_MEETING_ALL_DAY_EVENT);
    modifyRoomsAndResources = parseAction(value, MODIFY_ROOMS_AND_RESOURCES);
  }

  /**
   * The result always has 19 characters. A shorter input comes back padded with '0', characters
   * beyond position 18 are dropped, and any character other than '1' is written as '0'.
   */
  public String getValue()
  {
    List<Boolean> actions = getAllActions();
    
    StringBuffer sb = new StringBuffer();
    
    int count = actions.size();
    for (int i = 0; i < count; i++)
      sb.append(actions.get(i) ? "1" : "0");
    
    String value = sb.toString();
    
    return value;
  }
  
  /**
   * The order here is the output order of getValue and must follow the index constants 0 to 18.
   */
  private List<Boolean> getAllActions()
  {
    List<Boolean> actions = new ArrayList<Boolean>();
    
    actions.add(accept);
    actions.add(acceptWithComment);
    actions.add(decline);
    actions.add(declineWithComment);
    actions.add(tentativeAccept);
    actions.add(tentativeAcceptWithComment);
    actions.add(proposeNewTime);
    actions.add(proposeNewTimeWithComment);
    actions.add(delegate);
    actions.add(delegateWithComment);
    actions.add(reschedule);
    actions.add(rescheduleWithComment);
    actions.add(cancel);
    actions.add(cancelWithComment);
    actions.add(modifyParticipants);
    actions.add(modifyDescription);
    actions.add(modifyAttachemts);
    actions.add(convertMeetingAllDayEvent);
    actions.add(modifyRoomsAndResources);
    
    return actions;
  }
  
  private static boolean parseAction(String value, int index)
  {
    if (StringUtil.isNullOrEmpty(value))
      return false;

    // This is index < length. Only the exact character '1' counts as true.
    if ((value.length() - 1) >= index)
      return value.charAt(index) == '1';
    else
      return false;
  }

}
