package dk.melvania.dme.connection;

import dk.melvania.dme.G;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dme.data.DmeResponseHandler;
import dk.melvania.dme.data.DmeSaxHandler;
import dk.melvania.dme.data.ServerExtraCommands;
import dk.melvania.dme.exceptions.DmeIOException;
import dk.melvania.dme.exceptions.DmeWrongArgumentException;
import dk.melvania.dme.util.StringUtil;

import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * HTTP communication parameters for SAX usage: the response is parsed by the given handler. The
 * extra commands of the response are those the handler collected when it is a
 * DmeResponseHandler.
 */
public class DmeHttpParamXmlSax extends DmeHttpParamXml
{
  private static Logger logger = Logger.getLogger(DmeHttpParamXmlSax.class.getSimpleName());

  public final DefaultHandler saxHandler;

  private final ServerExtraCommands serverExtraCommands = new ServerExtraCommands();

  public DmeHttpParamXmlSax(DefaultHandler saxHandler)
  {
    this.saxHandler = saxHandler;
  }

  @Override
  public ServerExtraCommands getServerExtraCommands()
  {
    if (saxHandler instanceof DmeResponseHandler)
    {
      return ((DmeResponseHandler) saxHandler).getServerExtraCommands();
    }
    return serverExtraCommands;
  }

  @Override
  public void readResponse(HttpResponse response)
  {
    try
    {
      xmlData = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
    }
    catch (OutOfMemoryError e)
    {
      throw new DmeIOException("Unable to read xml response. No memory available.", e);
    }
    catch (Exception e)
    {
      throw new DmeWrongArgumentException("Unable to read xml response", e);
    }

    if (G.instance.debugVersion)
    {
      logger.log(Level.INFO, "response: " + xmlData);

      DmeLogger.writeDebugLog("XML IN: ");
      DmeLogger.writeDebugLog(xmlData);
    }

    if (StringUtil.isNullOrEmpty(xmlData) || saxHandler == null)
      return;

    DmeSaxHandler.parse(saxHandler, new InputSource(new StringReader(xmlData)));
  }
}
