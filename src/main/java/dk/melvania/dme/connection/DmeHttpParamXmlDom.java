/*
 * Reads an XML response into a DOM Document and then collects server extra commands from it.
 * readResponse stores the raw text in xmlData, replacing any request text, and logs it in debug
 * builds. It parses the text with a namespace-aware factory and hands the document to the
 * ServerExtraCommands object. Read and parse failures become DmeIOException when memory runs out
 * and DmeWrongArgumentException otherwise.
 */
package dk.melvania.dme.connection;

import dk.melvania.dme.DmeBuildInfo;
import dk.melvania.dme.G;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dme.data.ServerExtraCommands;
import dk.melvania.dme.exceptions.DmeIOException;
import dk.melvania.dme.exceptions.DmeWrongArgumentException;
import dk.melvania.dme.util.FileUtil;
import dk.melvania.dme.util.StringUtil;

import java.io.File;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * HTTP communication parameters for DOM usage
 *
 */
public class DmeHttpParamXmlDom extends DmeHttpParamXml
{
  private static Logger logger = Logger.getLogger(DmeHttpParamXmlDom.class.getSimpleName());

  /**
   * Parsed response. Empty response text gives an empty Document rather than null.
   */
  public Document doc;

  @Override
  public ServerExtraCommands getServerExtraCommands()
  {
    return serverExtraCommands;
  }

  /**
   * Created together with the object and never reassigned, so getServerExtraCommands never returns
   * null.
   */
  private ServerExtraCommands serverExtraCommands = new ServerExtraCommands();

  public DmeHttpParamXmlDom(String xml)
  {
    this.xmlData = xml;
  }

  public DmeHttpParamXmlDom()
  {
  }

  public void readResponse(HttpResponse response)
  {
    try
    {
      // The test flag is cleared on first use, so only one response is replaced by the contents of
      // xml.txt in the external path.
      if (DmeBuildInfo.XML_TEST)
      {
        DmeBuildInfo.XML_TEST = false;

        xmlData = getTestData();
      }
      else
      {
        xmlData = EntityUtils.toString(response.getEntity());
      }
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

    //Parse xml
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setIgnoringElementContentWhitespace(true);

    // Reject DOCTYPE declarations where the parser supports it
    try
    {
      // Setting the feature throws when the parser does not support it. The exception is logged
      // and parsing continues without the feature.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    }
    catch (ParserConfigurationException e)
    {
      logger.log(Level.FINE, e.toString());
    }

    try
    {
      // Null or empty text yields a new empty Document instead of a parse error.
      if (StringUtil.isNullOrEmpty(xmlData))
      {
        doc = factory.newDocumentBuilder().newDocument();
      }
      else
      {
        doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xmlData)));
      }
    }
    catch (OutOfMemoryError e)
    {
      throw new DmeIOException("Unable to parse xml document. No memory available.", e);
    }
    catch (Exception e)
    {
      throw new DmeWrongArgumentException("Unable to parse xml document", e);
    }

    if (doc == null)
      throw new DmeWrongArgumentException("Unable to parse xml document");


    // Runs after every successful parse, including when the document is empty.
    getServerExtraCommands().readServerExtraCommands(doc);
  }

  private String getTestData()
  {
    return FileUtil.getTextFileData(new File(FileUtil.getExternalPath(), "xml.txt"));
  }
}
