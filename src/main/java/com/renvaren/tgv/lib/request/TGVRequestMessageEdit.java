package com.renvaren.tgv.lib.request;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the application to compose a message, for example to send the document by e-mail.
 * <p>
 * The message text is a mailto URI:
 * <code>mailto:to?cc=..&amp;bcc=..&amp;subject=..&amp;attachment=path</code>. The recipients and
 * the subject are decoded; attachment paths (the parameter may repeat) are kept URI-encoded.
 * </p>
 */
public class TGVRequestMessageEdit extends TGVRequestEvent
{
  private static final long serialVersionUID = 1L;

  private static final String MAILTO = "mailto:";

  private String to = "";
  private String cc = "";
  private String bcc = "";
  private String subject = "";
  private final List<String> attachments = new ArrayList<String>();

  private String resultMessage;

  public TGVRequestMessageEdit(Object source, TGVUserRequest userRequest, int messageCode,
      String text, String title, String positiveLabel, String negativeLabel,
      String neutralLabel, String extension, String[] autoSuggestTerms,
      String[] autoSuggestType)
  {
    super(source, userRequest);
    parseMessage(text);
  }

  /**
   * Splits the mailto text into recipients, subject and attachments.
   */
  private void parseMessage(String message)
  {
    if (message == null || !message.regionMatches(true, 0, MAILTO, 0, MAILTO.length()))
    {
      return;
    }
    String rest = message.substring(MAILTO.length());
    int query = rest.indexOf('?');
    to = Uri.decode(query < 0 ? rest : rest.substring(0, query));
    if (query < 0)
    {
      return;
    }
    for (String param : rest.substring(query + 1).split("&"))
    {
      int eq = param.indexOf('=');
      if (eq < 0)
      {
        continue;
      }
      String name = param.substring(0, eq);
      String value = param.substring(eq + 1);
      if (name.equalsIgnoreCase("to"))
      {
        to = to.length() == 0 ? Uri.decode(value) : to + "," + Uri.decode(value);
      }
      else if (name.equalsIgnoreCase("cc"))
      {
        cc = Uri.decode(value);
      }
      else if (name.equalsIgnoreCase("bcc"))
      {
        bcc = Uri.decode(value);
      }
      else if (name.equalsIgnoreCase("subject"))
      {
        subject = Uri.decode(value);
      }
      else if (name.equalsIgnoreCase("attachment"))
      {
        attachments.add(value);
      }
    }
  }

  /**
   * @return the recipients, comma separated; empty if none.
   */
  public String getTo()
  {
    return to;
  }

  public String getCc()
  {
    return cc;
  }

  public String getBcc()
  {
    return bcc;
  }

  public String getSubject()
  {
    return subject;
  }

  /**
   * @return the URI-encoded paths of the attachments; empty if none.
   */
  public String[] getAttachments()
  {
    return attachments.toArray(new String[attachments.size()]);
  }

  public String getResultMessage()
  {
    return resultMessage;
  }

  public void setResultMessage(String resultMessage)
  {
    this.resultMessage = resultMessage;
  }
}
