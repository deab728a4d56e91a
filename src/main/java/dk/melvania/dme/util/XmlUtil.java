/*
 * Reads values out of parsed DOM documents by tag name and builds XML element text by string
 * concatenation. The readers search the whole document with getElementsByTagName, and they fall
 * back to "" or an empty list when the document is null or the tag is missing. The writers funnel
 * into the createXmlTag overloads, and the appendXmlTag variants append that output to a
 * caller-owned StringBuffer. String values are wrapped in CDATA unless the caller passes false.
 * Empty strings become self-closing tags, except in the IgnoreEmpty variants, which emit nothing
 * for them.
 */
package dk.melvania.dme.util;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlUtil
  {
  public static final String TAGNAME_DMEID = "id";
  public static final String TAGNAME_RESULT = "result";
  public static final String TAGNAME_MAIL = "mail";
  public static final String TAGNAME_SESSIONID = "sessionID";
  public static final String TAGNAME_VERSION = "version";
  public static final String TAGNAME_TIMEZONE = "timezone";
  public static final String TAGNAME_LANGUAGE = "language";
  public static final String TAGNAME_EMAIL_FOLDER = "emailfolder";
  public static final String TAGNAME_LOCALE = "locale";
  public static final String TAGNAME_CREATE = "create";
  public static final String TAGNAME_UPDATE = "update";
  public static final String TAGNAME_DELETE = "delete";
  public static final String TAGNAME_EXCEPTION = "exception";
  public static final String TAGNAME_EXCEPTION_CODE = "code";
  public static final String TAGNAME_EXCEPTION_MESSAGE = "message";
  public static final String TAGNAME_HASH = "hash";
  public static final String TAGNAME_FUNCTION = "function";
  public static final String TAGNAME_MORE = "more";
  public static final String TAGNAME_DOSYNC = "doSync";

  public static final String TAGNAME_INITIMPORTFINISHED = "initImportFinished";
  public static final String XMLHEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

  /**
   * Returns true when at least one element named "more" appears anywhere in the document, at any
   * depth.
   */
  public static boolean hasMoreTag(Document document)
    {
    if (document == null)
      return false;

    return hasTag(document, TAGNAME_MORE);
    }
  
  public static ArrayList<String> getDoSyncCommands(Document document)
    {
    if (document == null)
      return new ArrayList<String>();

    return nodesToArray(document, TAGNAME_DOSYNC);
    }

  public static String getSessionID(Document document)
    {
    if (document == null)
      return "";

    return getNodeValue(document, TAGNAME_SESSIONID);
    }

  /**
   * Returns "" when the node has no attribute with this name, so callers cannot tell a missing
   * attribute from an empty one.
   */
  public static String getAttributeValue( final Node node, final String attrName) 
    {
    final Node result = node.getAttributes().getNamedItem(attrName);
    if (result == null)
      return "";
    else 
      return result.getNodeValue();
    }

  public static boolean hasTag(Document document, String tagName)
    {
    return document.getElementsByTagName(tagName).getLength() != 0;
    }

  public static String getNodeValue(Document document, String tagName)
    {
    NodeList nodes = document.getElementsByTagName(tagName);

    if (nodes.getLength() == 0)
      return "";

    // Only the first matching element is read, and only its first child, so
    // <sessionID>abc</sessionID> yields "abc". A first child that is an element has a null node
    // value, which is turned into "".
    Node node = nodes.item(0).getFirstChild();
    
    if (node != null)
      {
      String value = node.getNodeValue();
      return value == null ? "" : value;
      }
    else
      return "";
    }

  /**
   * Builds one entry per matching element, in document order. An element with no children adds "".
   * Unlike getNodeValue, a first child whose node value is null adds null here.
   */
  public static ArrayList<String> nodesToArray(Document document, String tagname)
    {
    NodeList nodes = document.getElementsByTagName(tagname);
    int i = nodes.getLength();
    if (i == 0)
      return new ArrayList<String>();

    ArrayList<String> result = new ArrayList<String>();
    for (int n = 0; n < i; n++)
      {
      Node node = nodes.item(n).getFirstChild();
      if (node == null)
        result.add("");
      else
        {
        String value = node.getNodeValue();
        result.add(value);
        }
      }
    return result;
    }

  public static void appendXmlTag(StringBuffer stringBuffer, String tagName, boolean value)
    {
    stringBuffer.append(XmlUtil.createXmlTag(tagName, value));
    }

  public static void appendXmlTag(StringBuffer stringBuffer, String tagName, long value)
    {
    stringBuffer.append(XmlUtil.createXmlTag(tagName, value));
    }

  /**
   * String values default to CDATA wrapping.
   */
  public static void appendXmlTag(StringBuffer stringBuffer, String tagName, String value)
    {
      stringBuffer.append(createXmlTag(tagName, value, true));
    }
  
  public static void appendXmlTag(StringBuffer stringBuffer, String tagName, String value, boolean useCData)
    {
    stringBuffer.append(createXmlTag(tagName, value, useCData));
    }

  /**
   * When supported is false, nothing is appended, whatever the value.
   */
  public static void appendXmlTagIfSupportedIgnoreEmpty(StringBuffer stringBuffer, String tagName, String value, boolean supported)
    {
    if (supported)
      appendXmlTagIgnoreEmpty(stringBuffer, tagName, value, true);
    }

  public static void appendXmlTagIgnoreEmpty(StringBuffer stringBuffer, String tagName, String value)
    {
    appendXmlTagIgnoreEmpty(stringBuffer, tagName, value, true);
    }

  public static void appendXmlTagIgnoreEmpty(StringBuffer stringBuffer, String tagName, String value, boolean useCData)
    {
    // Null and "" are skipped entirely here, whereas createXmlTag would emit <tagName/> for them.
    if(StringUtil.isNullOrEmpty(value)) return;
    stringBuffer.append(createXmlTag(tagName, value, useCData));
    }

  public static String createXmlTag(String tagName, String value)
    {
    return createXmlTag(tagName, value, true);
    }

  public static String createXmlTag(String tagName, long value)
    {
      return "<" + tagName + ">" + value + "</" + tagName + ">";
    }

  public static String createXmlTag(String tagName, float value)
    {
      return "<" + tagName + ">" + value + "</" + tagName + ">";
    }

  public static String createXmlTag(String tagName, double value)
    {
      return "<" + tagName + ">" + value + "</" + tagName + ">";
    }

  public static String createXmlTag(String tagName, BigDecimal value)
    {
      return "<" + tagName + ">" + value + "</" + tagName + ">";
    }

  public static String createXmlTag(String tagName, boolean value)
    {
      // Booleans are written as 1 or 0 through the long overload, so true gives <tag>1</tag>.
      return createXmlTag(tagName, value ? 1 : 0);
    }

  public static String createXmlTag(String tagName, String value, boolean useCdata)
    {
    if (value == null)
      value = "";

    // Null has been turned into "" above, so null and "" both produce a self-closing <tagName/>.
    if(value.length() == 0)
      return "<" + tagName + "/>";

    // Without CDATA, the value is inserted as is, with no escaping of characters such as < or &.
    if(useCdata)
      {
      // A literal "]]>" would close the CDATA section early. Inserting a space keeps the section
      // intact but changes the text, so "a]]>b" is sent as "a] ]>b".
      if (value.indexOf("]]>") > -1)
        value = value.replace("]]>", "] ]>");

      return "<" + tagName + ">" + "<![CDATA[" + value + "]]>" + "</" + tagName + ">";
      }
      else
        return "<" + tagName + ">" + value + "</" + tagName + ">";
    }
  }
