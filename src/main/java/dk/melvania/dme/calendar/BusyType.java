/*
 * Holds a busy/free status as a small integer code and converts it to and from the text names. The
 * setters and is-checks each assign or compare one index constant. setValueByName clears the code
 * before matching, so a null, empty or unknown name leaves no status. getValueName turns 0 or any
 * unknown code back into an empty string.
 */
package dk.melvania.dme.calendar;

import dk.melvania.dme.util.StringUtil;

import java.io.Serializable;

public class BusyType implements Serializable {

  private static final long serialVersionUID = -8884972369947853054L;
  
  public static final int INDEX_BUSY = 1;
  public static final int INDEX_TENTATIVE = 2;
  public static final int INDEX_FREE = 3;
  public static final int INDEX_OFF = 4;

  public static final String BUSY = "BUSY";
  public static final String TENTATIVE = "TENTATIVE";
  public static final String FREE = "FREE";
  /**
   * The text name for the off index is "OOF", so setValueByName("OFF") matches nothing and leaves
   * the value at 0.
   */
  public static final String OFF = "OOF";

  /**
   * 0 means no status, both by default and after an unmatched name.
   */
  public int value;
  
  public boolean isBusy()
  {
    return value == INDEX_BUSY;
  }
  
  public void setBusy()
  {
    value = INDEX_BUSY;
  }
  
  public boolean isTentative()
  {
    return value == INDEX_TENTATIVE;
  }
  
  public void setTentative()
  {
    value = INDEX_TENTATIVE;
  }
  
  public boolean isFree()
  {
    return value == INDEX_FREE;
  }

  public void setFree()
  {
    value = INDEX_FREE;
  }
  
  public boolean isOff()
  {
    return value == INDEX_OFF;
  }
  
  public void setOff()
  {
    value = INDEX_OFF;
  }

  public void setValueByName(String name)
  {
    // Cleared first so that a failed match does not keep the earlier status. Matching is
    // case-sensitive, so "busy" also ends at 0.
    value = 0;
    
    if (StringUtil.isNullOrEmpty(name))
      return;
    
    if (name.equals(BUSY))
      setBusy();
    else
    if (name.equals(TENTATIVE))
      setTentative();
    else
    if (name.equals(FREE))
      setFree();
    else
    if (name.equals(OFF))
      setOff();
  }
  
  public String getValueName()
  {
    switch (value)
    {
    case INDEX_BUSY:
      return BUSY;
      
    case INDEX_TENTATIVE:
      return TENTATIVE;
      
    case INDEX_FREE:
      return FREE;
    
    case INDEX_OFF:
      return OFF;
    }
    
    return "";
  }

}
