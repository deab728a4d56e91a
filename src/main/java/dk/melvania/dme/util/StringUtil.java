package dk.melvania.dme.util;

import android.util.Log;

import dk.melvania.dme.exceptions.DmeWrongArgumentException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class which contains collection of static methods,
 * used often throughout the DME client.
 */

public final class StringUtil
  {
  private static final String TAG = StringUtil.class.getSimpleName();

  // Useful constant with System default line-separator
  public static String NEW_LINE = System.getProperty("line.separator");

  // Lookup table for the 16 ascii characters required to display hexademical numbers
  private final static char[] lookup_hex = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

  /**
   * Get a string of the specified number of "linebreaks"
   *
   * This function returns a string of linebreaks (default: system linebreaks).
   */
  public static String getLineSeparators(int numberOfLineBreaks)
    {
    if (0 >= numberOfLineBreaks)
      return "";
    else if (1 == numberOfLineBreaks)
      return NEW_LINE;
    else
      {
      StringBuffer result = new StringBuffer();
      for (int i = 0; i < numberOfLineBreaks; i++)
        result.append(NEW_LINE);
      return result.toString();
      }
    }

  public static String toHexString(byte[] bytes)
    {
    if (bytes == null)
      return "";

    StringBuffer sb = new StringBuffer(bytes.length * 2);
    for (int i = 0; i < bytes.length; i++)
      {
      // The byte is signed, so >> 4 sign-extends and the mask keeps only the high nibble. For
      // example, (byte)0xAB (-85) gives "AB".
      sb.append(lookup_hex[(bytes[i] >> 4) & 0xf]);
      sb.append(lookup_hex[bytes[i]       & 0xf]);
      }
    return sb.toString();
    }

  public static byte[] hexStringToBytes(String hex)
    {
    if (isNullOrEmpty(hex))
      return new byte[0];

    int offset = 0;
    int hexLength = hex.length();

    /*
     * Two hex characters represent one byte, so a string with an odd
     * number of hex characters is rejected.
     */
    if ((hexLength & 1) != 0)
      throw new IllegalArgumentException("hexStringToBytes requires an even number of hex characters");

    byte byteArray[] = new byte[hexLength / 2];
    int j = 0;
    for (int i = 0; i < hexLength; i += 2)
      {
      // The high nibble comes first, so "0aFF" becomes {0x0A, (byte)0xFF}. Upper and lower case
      // are both accepted.
      byte b = (byte) (charToNibble(hex.charAt(i)) << 4 | charToNibble(hex.charAt(i + 1)));
      byteArray[j++] = b;
      }
    return byteArray;
    }

  private static int charToNibble(char c)
    {
    if ('0' <= c && c <= '9')
      return c - '0';
    else if ('a' <= c && c <= 'f')
      return c - 'a' + 0xa;
    else if ('A' <= c && c <= 'F')
      return c - 'A' + 0xA;
    else
      throw new IllegalArgumentException("Invalid hex character: " + c);
    }

  public static String formatDigit2Chars(int digit)
    {
    // Values from -99 to 99 are accepted and anything outside throws; for example 7 becomes "07"
    // while 42 stays "42".
    if (digit > 99 || digit < -99)
      throw new DmeWrongArgumentException("Wrong digit " + digit);
    if (digit <= 9 && digit >= 0)
      return "0" + digit;
    return digit + "";
    }
  
  public static boolean isNullOrEmpty(String s)
    {
    return (s == null || s.length() == 0);
    }
  
  public static boolean isFirstCharacterLeftToRight(String str)
    {
    // Null and whitespace-only strings count as left-to-right.
    if (str == null || str.trim().isEmpty())
      return true;

    // Scans forward past characters with no strong direction, such as digits, spaces and
    // punctuation, until it meets the first strong left-to-right or right-to-left character.
    byte directionality = Character.getDirectionality(str.charAt(0));
    int i = 1;
    while (directionality != Character.DIRECTIONALITY_LEFT_TO_RIGHT &&
           directionality != Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING &&
           directionality != Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE &&
           directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT &&
           directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC &&
           directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING &&
           directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE &&
           i < str.length())
      {
      directionality = Character.getDirectionality(str.charAt(i));
      i++;
      }

    switch (directionality)
      {
    case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
    case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
    case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
      return true;
    case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
      return false;
    default:
      // Nothing strong was found, for example "123 ...", so left-to-right is assumed.
      return true;
      }
    }

  /**
   * Returns true if string is NULL, "", "0" or "-1", false otherwise
   * @param value
   * @return
   */
  public static boolean stringUnspecified(String value)
    {
    // Only the blank check trims; "0" and "-1" must match exactly, so " 0" counts as specified.
    return (value == null || value.trim().equals("") || value.equals("0") || value.equals("-1")) ? true : false;
    }

  /**
   * Checks if two strings are equals, it treats null strings as empty string "" for simplifying compares.
   * @param string1
   * @param string2
   * @return
   */
  public static boolean stringEquals(String string1, String string2)
    {
    if(string1 == null) string1 = "";
    if(string2 == null) string2 = "";
    return string1.equals(string2);
    }

  /**
   * Returns a long value of the string argument. Returns 0 if the string is null. If the string can't be
   * converted to a long value, 0 is returned.
   * @param value
   * @return
   */
  public static long getLong(String value)
    {
    return getLong(value, 0);
    }

  /**
   * Returns a long value of the string argument. Returns defaultvalue if the string is null. If the string can't be
   * converted to a long value, defaultvalue is returned.
   * @param value
   * @return
   */
  public static long getLong(String value, long defaultValue)
    {
    if (value == null)
      return defaultValue;
    value = value.trim();
    if (isNullOrEmpty(value))
      return defaultValue;
    try
      {
      return Long.parseLong(value);
      }
    catch (Exception e)
      {
      return defaultValue;
      }
    }

  public static boolean getBoolean(String value)
    {
    // Only null, "" and exactly "0" are false, so strings like "false" or "00" return true.
    return !isNullOrEmpty(value) && !value.equals("0");
    }

  /**
   * Returns a integer value of the string argument. Returns 0 if the string is null. If the string can't be
   * converted to a integer value, 0 is returned.
   * @param value
   * @return
   */
  public static int getInt(String value)
    {
    return getInt(value, 0);
    }

  /**
   * Returns a integer value of the string argument. Returns defaultvalue if the string is null. If the string can't be
   * converted to a integer value, defaultvalue is returned.
   * @param value
   * @return
   */
  public static int getInt(String value, int defaultValue)
    {
    if (value == null)
      return defaultValue;
    value = value.trim();
    if (isNullOrEmpty(value))
      return defaultValue;
    try
      {
      return Integer.parseInt(value);
      }
    catch (NumberFormatException nfe)
      {
      return defaultValue;
      }
    }

  /**
   * Returns a float value of the string argument. Returns 0 if the string is null. If the string can't be
   * converted to a float value, 0 is returned.
   * @param value
   * @return
   */
  public static float getFloat(String value)
    {
    return getFloat(value, 0);
    }

  /**
   * Returns a float value of the string argument. Returns defaultvalue if the string is null. If the string can't be
   * converted to a float value, defaultvalue is returned.
   * @param value
   * @return
   */
  public static float getFloat(String value, float defaultValue)
    {
    try
      {
      if (!isNullOrEmpty(value))
        return Float.parseFloat(value);
      }
    catch (NumberFormatException e)
      {
      Log.e(TAG, "Error parsing value", e);
      }
    return defaultValue;
    }

  /**
   * Returns a double value of the string argument. Returns 0 if the string is null. If the string can't be
   * converted to a double value, 0 is returned.
   * @param value
   * @return
   */
  public static double getDouble(String value)
    {
    return getDouble(value, 0);
    }

  /**
   * Returns a double value of the string argument. Returns defaultvalue if the string is null. If the string can't be
   * converted to a double value, defaultvalue is returned.
   * @param value
   * @return
   */
  public static double getDouble(String value, double defaultValue)
    {
    try
      {
      if (!isNullOrEmpty(value))
        return Double.parseDouble(value);
      }
    catch (NumberFormatException e)
      {
      Log.e(TAG, "Error parsing value", e);
      }
    return defaultValue;
    }

  /**
   * Returns a BigDecimal value of the string argument. Returns 0 if the string is null. If the string can't be
   * converted to a BigDecimal value, 0 is returned.
   * @param value
   * @return
   */
  public static BigDecimal getBigDecimal(String value)
    {
    return getBigDecimal(value, 0);
    }

  /**
   * Returns a BigDecimal value of the string argument. Returns defaultvalue if the string is null. If the string can't be
   * converted to a BigDecimal value, defaultvalue is returned.
   * @param value
   * @return
   */
  public static BigDecimal getBigDecimal(String value, float defaultValue)
    {
    try
      {
      if (!isNullOrEmpty(value))
        return new BigDecimal(value);
      }
    catch (NumberFormatException e)
      {
      Log.e(TAG, "Error parsing value", e);
      }
    return new BigDecimal(defaultValue);
    }

  public static String trimEnd(String value, String endStr)
    {
    if(isNullOrEmpty(value) || isNullOrEmpty(endStr))
      return value;

    while(value.endsWith(endStr))
      value = value.substring(0, value.lastIndexOf(endStr));

    return value;
    }

  public static String trimStart(String value, String startStr)
    {
    if (isNullOrEmpty(value) || startStr == null)
      return value;
    int startStrLength = startStr.length();
    if (startStrLength == 0)
      return value;
    while (value.startsWith(startStr))
      {
      if (startStrLength == value.length())
        return "";
      // Removes every leading copy, for example "xxab" with "x" gives "ab".
      value = value.substring(startStrLength);
      }
    return value;
    }

  public static String trimStartAny(String value, String anyCharsToTrim)
    {
    if(isNullOrEmpty(value) || isNullOrEmpty(anyCharsToTrim))
      return value;

    // Drops leading characters that appear anywhere in anyCharsToTrim, one at a time.
    while(value.length() > 0 && -1 != anyCharsToTrim.indexOf(value.charAt(0)))
      value = value.substring(1);
    return value;
    }

  public static String removeParams(String value)
    {
    if(isNullOrEmpty(value))
      return value;
    String[] searchs = new String[] { "(", ")", "%1", "%2" };
    // Each marker cuts at its first occurrence, and later markers search the already shortened
    // text. For example, "Reply (%1)" gives "Reply ".
    for(String search : searchs)
      {
      int index = value.indexOf(search);
      if(index != -1)
        value = value.substring(0, index);
      }
    return value;
    }

  public static boolean containsString(String string, String stringToSearchFor, boolean caseSensitive)
    {
    if(isNullOrEmpty(string) || isNullOrEmpty(stringToSearchFor))
      return false;

    if(caseSensitive)
      return string.indexOf(stringToSearchFor) > -1;

    // Lower-casing uses the default locale.
    string = string.toLowerCase();
    stringToSearchFor = stringToSearchFor.toLowerCase();
    return string.indexOf(stringToSearchFor) > -1;
  }

  public static int indexOfNonSpace(String value, int startIndex)
    {
    int length = value.length();
    while(startIndex < length)
      {
      char ch = value.charAt(startIndex);
      // Only the plain space character is skipped, not tabs or other whitespace.
      if (ch != ' ')
        return startIndex;
      startIndex++;
      }
    return -1;
    }

  public static int indexOf(String value, char[] chars, int startIndex)
    {
    int index = -1;
    int first = -1;
    // Returns the smallest index at which any of the chars occurs, or -1 when none occurs or chars
    // is empty.
    for (char ch : chars)
      {
      index = value.indexOf(ch, startIndex);
      if (index != -1)
        {
        if (first == -1)
          {
          first = index;
          }
        else if (index < first)
          first = index;
        }
      }
    return first;
    }
  
  public static int indexOf(String value, char[] chars)
    {
    return indexOf(value, chars, 0);
    }

  public static int lastIndexOf(String value, char[] chars, int startIndex)
    {
    int index = -1;
    int first = -1;
    for (char ch : chars)
      {
      // Returns the largest index at or before startIndex at which any of the chars occurs, or -1.
      index = value.lastIndexOf(ch, startIndex);
      if (index != -1)
        {
        if (first == -1)
          {
          first = index;
          }
        else if (index > first)
          first = index;
        }
      }
    return first;
    }
  
  public static int lastIndexOf(String value, char[] chars)
    {
    // A fromIndex equal to the length makes String.lastIndexOf search the whole string.
    return lastIndexOf(value, chars, value.length());
    }

  public static String getHumanFriendlySize(long size)
    {
    // Zero gives an empty string, not "0KB".
    if(size == 0)
      return "";

    String value;
    if (size >= (1024 * 1024))
      {
      // Formats in the default locale. For example, 1048576 gives "1.0MB" and 1536 gives "2KB".
      value = String.format("%.1fMB", size / (1024.0 * 1024.0));
      }
    else if (size > 0 && size < 1024)
      value = "1KB";
    else
      {
      value = String.format("%.0fKB", size / 1024.0);
      }
    return value;
  }

  public static String getStringDublicated(String string, int times)
    {
    StringBuffer buffer = new StringBuffer();
    for(int i=0; i<times; i++)
      buffer.append(string);
    return buffer.toString();
    }

  public static String combine(String[] strings, String separator)
    {
    StringBuffer stringBuffer = new StringBuffer();
    for (String s : strings)
      {
      if (s != null)
        {
        // Entries are trimmed, and null or blank entries are skipped, so separators appear only
        // between kept entries. For example, {"a", null, " b "} with ", " gives "a, b".
        s = s.trim();
        if (!isNullOrEmpty(s))
          {
          if (stringBuffer.length() != 0)
            stringBuffer.append(separator);
          stringBuffer.append(s);
          }
        }
      }
    return stringBuffer.toString().trim();
    }

  /**
   * Check if a text contains any RTL character i.e arabic, hebrew...
   * @param text to check
   * @return true if text contains any RTL character otherwise false
   */
  public static boolean containsRTLCharacters(String text)
    {
    if (text == null)
      return false;

    // unicode of Arabic character start 0x0600 -> 0x06FF
    // unicode of Hebrew character start 0x0590 -> 0x05FF
    Pattern p = Pattern.compile("[\u0590-\u05ff\u0600-\u06ff]");
    Matcher matcher = p.matcher(text);

    return matcher.find();
 }



  /**
   * Returns a subset of a string, like 'right' in visual basic.
   * For instance, 'right("abcdefg",3)" will return the string "efg"<p>
   * <p>If the subset is greater than the length of the input string the whole input string will be the result</p>
   */
  public static String right(String aText, int aLength)
    {
    // A null text or a negative length gives "". A length greater than the text returns the whole
    // text.
    if (aText == null || aLength < 0)
      return "";
    else
      return aText.substring(aText.length() - (Math.min(aText.length(), aLength)));
   }

  public static boolean containsNetworkResources(String htmlbody)
    {
    // TODO: Also, this method currently just checks for prefixed src with http, a more intelligent approach could be used in the future
    if (isNullOrEmpty(htmlbody))
      return false;
    // Recognises only src attributes whose value begins with http, in single, double or no quotes.
    return htmlbody.contains("src='http") || htmlbody.contains("src=\"http") || htmlbody.contains("src=http");
    }

  /**
   * Cuts the string to its first 64511 characters if it is 64512 characters or longer.
   * Returns "" for a null or empty string.
   * @param trimString
   * @return
   */

  public static String cutStringTo64K(String trimString)
    {
    if (isNullOrEmpty(trimString))
        return "";

    // Strings of length 64512 or more are cut to 64511 characters.
    if (trimString.length() >= 64512)
      return trimString.substring(0, 64511);

    return trimString;
    }

  /**
   * Splits a comma separated string of e-mail addresses. A part that starts with a quote but has no closing
   * quote is joined with the following part, so a comma inside a quoted display name does not split an address.
   * Empty parts are skipped.
   * @param emails comma separated e-mail addresses
   * @return the split e-mail addresses
   */
  public static String[] splitEmails(String emails)
    {
    List<String> splittedEmails = new ArrayList<String>();

    String preSplit = "";
    // Throws on a null argument, because split is called directly.
    for(String email : emails.split(","))
      {
      if("".equals(email.trim()))
        continue;

      // A part that opens a quote and has no closing quote is held back with its comma restored.
      // For example, "\"Doe, J\" <j@x>,k@y" gives "\"Doe, J\" <j@x>" and "k@y". Parts are kept
      // untrimmed.
      if(email.trim().startsWith("\"") && !email.trim().substring(1).contains("\""))
        preSplit = email + ",";
      else
        {
        splittedEmails.add(preSplit + email);
        preSplit = "";
        }
      }

    return splittedEmails.toArray(new String[splittedEmails.size()]);
    }

  public static String injectTextToHtml(String htmlBody, String classTagToInjectTo, String textToInject)
    {
    // Only the body is lower-cased for the search, so classTagToInjectTo must be given in lower
    // case to match.
    int startIndex = htmlBody.toLowerCase().indexOf(classTagToInjectTo);
    // Insertion point is just after the '>' that closes the matched tag. For example, "<div
    // class='x'>hi" with "class='x'" and "N" gives "<div class='x'>Nhi".
    startIndex = htmlBody.indexOf(">", startIndex + 1) +1;
    return htmlBody.substring(0, startIndex) + textToInject + htmlBody.substring(startIndex);
    }

  public static String extractEmail(String emailString)
    {
    int start = emailString.indexOf("<", 0);
    if(start == -1)
      return emailString;

    start++;
    // "Name <a@b>" gives "a@b". Input with no '<' is returned unchanged.
    int end = emailString.indexOf(">", start);
    if(end == -1)
      return emailString.substring(start);
    return emailString.substring(start,  end);
    }

  public static String nullToEmpty(String value)
    {
    if(value == null)
      return "";
    return value;
    }
  }
