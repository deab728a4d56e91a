package dk.melvania.dme.connection;

import dk.melvania.dme.G;
import dk.melvania.dme.cmd.DmeCommand;
import dk.melvania.dme.data.DmeResponseHandler;
import dk.melvania.dme.data.ServerExtraCommands;
import dk.melvania.dme.exceptions.DmeIOException;
import dk.melvania.dme.util.StringUtil;

import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

public abstract class DmeHttpParamXml extends DmeHttpParam implements
        DmeResponseHandler
{
  // Used for requests data
  public String xmlData;

  // If true then an empty response is OK
  public boolean allowedEmptyResponse = false;

  // Used to determine if doSync commands should be sent to the main handler
  // when handling the response, or if the caller sends them later (addDoSync).
  public boolean handleDoSync = true;

  @Override
  public HttpEntity getRequestEntity()
  {
    if (!StringUtil.isNullOrEmpty(xmlData))
    {
      StringEntity entity;

      try
      {
        entity = new StringEntity(xmlData, "UTF-8");
      }
      catch (UnsupportedCharsetException e)
      {
        e.printStackTrace();
        throw new DmeIOException("Unable create xml request", e);
      }
      entity.setContentType("text/xml");
      return entity;
    }

    return null;
  }

  public void throwOnXmlExceptionReceived()
  {
    ServerExtraCommands extraCommands = getServerExtraCommands();

    if (extraCommands == null)
    {
      return;
    }

    if (extraCommands.containsError())
    {
      if (!extraCommands.doSyncCommands.isEmpty())
      {
        addDoSync(true, null);
      }
      extraCommands.throwOnError();
    }
  }

  private boolean addDoSync(boolean priority_high,
                            HashSet<Integer> alreadyHandleIdSet)
  {
    ArrayList<DmeCommand> commands = getServerExtraCommands().doSyncCommands;

    if (commands.isEmpty())
      return false;

    // Set priority
    for (DmeCommand cmd : commands)
    {
      if (priority_high)
        cmd.setPriority_High();
      else
        cmd.setPriority_Low();
    }

    if (priority_high)
    {
      G.instance.getCommandHandler().addCommand(commands);
      return true;
    }

    // With handleDoSync false the response handling skips this call and the caller makes it
    // later, possibly with the ids it already handled.
    G.instance.getCommandHandler().addCommand(commands, alreadyHandleIdSet,
            false);
    return true;
  }

  public void addDoSync()
  {
    addDoSync(false, null);
  }

  public void addDoSync(HashSet<Integer> alreadyHandleIdSet)
  {
    addDoSync(false, alreadyHandleIdSet);
  }
}
