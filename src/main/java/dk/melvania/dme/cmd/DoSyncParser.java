package dk.melvania.dme.cmd;

import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import dk.melvania.dme.G;
import dk.melvania.dme.ServerUrl;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dme.exceptions.DmeWrongArgumentException;
import dk.melvania.dme.traffic.Message;
import dk.melvania.dme.util.ObjectUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class DoSyncParser 
{
	
	private static Logger logger = Logger.getLogger(DoSyncParser.class.getSimpleName());
	
	
	private static HashMap<String, Integer> dmeHashDoSync = new HashMap<String, Integer>();
	/** The terminal id the keys were built for; the id can change (Login's Wi-Fi address) */
	private static String dmeHashTerminalId;
	
	private static HashMap<String, Integer> getDoSyncCommands() {
	    
	    String terminalId = G.instance.getDevice().terminalId;
	    if(StringUtil.isNullOrEmpty(terminalId))
	        throw new DmeWrongArgumentException("Terminal-id is not specified!");
	    
	    
	    synchronized (dmeHashDoSync) {
	        if(dmeHashDoSync.isEmpty() || !terminalId.equals(dmeHashTerminalId)) {
	            dmeHashDoSync.clear();
	            dmeHashTerminalId = terminalId;
	            
	            String hashStr = "";

	            for(int i = 1; i < 17; i++) { 

	                hashStr = new String(i +  terminalId);
	                hashStr = ObjectUtil.compute(hashStr.getBytes());
	                if (i == 1)
	                    dmeHashDoSync.put("DME: New mail arrived. "  + hashStr, i);
	                else
	                    dmeHashDoSync.put("DME: command. " + hashStr, i);
	            }
	            
	            dmeHashDoSync.put("DME_SERVER_PATH|", 1012);
	            dmeHashDoSync.put("DME Software Installation :", 1008);
	        }
	        return new HashMap<String, Integer>(dmeHashDoSync);
	    }
	}


	public static void parseSmsInbox(List<Message> smsInbox, List<DmeCommand> commands) {
	    
	    for(Message m : smsInbox) {
	        if(!StringUtil.isNullOrEmpty(m.phone_number) && !StringUtil.isNullOrEmpty(m.body)) {
	            parseSmsCommands(m.phone_number, m.body, commands, false);
	        }
	    }
	    
	}
	
	/**
	 * Parse a text message's command and add it to the commands list. A server path change
	 * carries no terminal hash, so it is taken only from the server's phone number.
	 * @param from the sender
	 * @param pushAction true if this sync-do is part of a push-action
	 */
	public static void parseSmsCommands(String from, String sb, List<DmeCommand> commands, boolean pushAction) {
	    List<DmeCommand> smsCommands = new ArrayList<DmeCommand>();
	    parseCommands(sb, smsCommands, pushAction);
	    String serverPhoneNumber = G.instance.getSettings().getMain().getServerPhoneNumber().getValue();
	    for(DmeCommand c : smsCommands) {
	        if(!(c instanceof DmeCommandChangeUrl) || (!StringUtil.isNullOrEmpty(serverPhoneNumber) && PhoneNumberUtils.compare(from, serverPhoneNumber)))
	            commands.add(c);
	    }
	}
	
	public static void parseCommands(List<String> syncs, List<DmeCommand> commands) {
	    if (syncs == null || syncs.isEmpty())
	        return;
		     for (String c : syncs)
		     {
		         parseCommands(c, commands, false);
		     }
	}
	
	public static void parseCommands(String[] syncs, List<DmeCommand> commands) {
	    if (syncs == null || syncs.length == 0)
	        return;
	    for (String c : syncs)
             parseCommands(c, commands, false);
	}
	
	/**
	 * Parse a command string and add a DmeCommand to the commands list
	 * on the basis of this command value 
	 * @param sb String command to parse
	 * @param pushAction true if this sync-do is part of a push-action
	 */
    public static void parseCommands(String sb, List<DmeCommand> commands, boolean pushAction)
    {
        if(StringUtil.isNullOrEmpty(sb))
            return;
        
        HashMap<String, Integer> syncs = getDoSyncCommands();
        
        Set<String> keys = syncs.keySet();
        for(String key : keys) {
            if (sb.indexOf(key) != 0)
                continue;

            int commandsKey = syncs.get(key);
            DmeCommand newCommand = null;
            switch (commandsKey)
            {
                case 1:
                    newCommand = new DmeCommandSync(1003);

                    //Raise notification to show new email has arrived
                    raiseEmailNotification();
                    break;
                case 2: {
                    if (sb.length() > key.length()) {
                        String num = sb.substring(key.length());
                        int nCount = StringUtil.getInt(num);
                        if (nCount > 0) {
                            newCommand = new DmeCommandFlush(nCount);
                            DmeLogger.addFlushLogText("parseCommands");
                        }
                    }
                } break;
                case 3:
                case 4:
                    newCommand = new DmeCommandSync(1001);
                    break;
                case 5:
                case 10:
                    newCommand = new DmeCommandSync(1002);
                    break;
                case 6:
                    newCommand = new DmeCommandSync(1005);
                    break;
                case 7:
                    newCommand = new DmeCommandSync(1004);
                    break;
                case 8:
                    newCommand = new DmeCommandSync(1006);
                    break;
                case 9: {
                    String serverPhoneNumber = G.instance.getSettings().getMain().getServerPhoneNumber().getValue();
                    if(!StringUtil.isNullOrEmpty(serverPhoneNumber)) {
                        newCommand = new DmeCommandDiagnostic(serverPhoneNumber);
                    } else {
                        logger.log(Level.SEVERE, "Unable to send diagnostic info. Unknown server phone number");
                        DmeLogger.userlog("Unable to send diagnostic info. Unknown server phone number");
                    }
                } break;
                case 11:
                    newCommand = new DmeCommandSync(1001);
                    newCommand.function.flush = true;
                    break;
                case 12:
                {
                    if (G.instance.getSettings().getMain().getSyncInitEmail().getValue())
                        Log.i("DoSyncParser", "SyncInitEmail TRUE");
                    else
                        Log.i("DoSyncParser", "SyncInitEmail FALSE");

                    if (pushAction && G.instance.getSettings().getMain().getSyncInitEmail().getValue() == false)//need flush of email
                    {
                        Log.i("DoSyncParser", "push import");
                        newCommand = new DmeCommandSync(1016);
                        newCommand.function.push = true;
                        newCommand.function.flush = true;
                        newCommand.function.manual = false;
                    }
                    else
                    {
                        Log.i("DoSyncParser", "flush email from server");
                        newCommand = new DmeCommandSync(1003);
                        newCommand.function.flush = true;
                        newCommand.function.push = false;
                        newCommand.function.manual = true;
                    }
                    break;
                }
                case 13:
                {
                    if (G.instance.getSettings().getMain().getSyncInitCalendar().getValue())
                        Log.i("DoSyncParser", "SyncInitCalendar TRUE");
                    else
                        Log.i("DoSyncParser", "SyncInitCalendar FALSE");

                    if (pushAction && G.instance.getSettings().getMain().getSyncInitCalendar().getValue() == false)//need flush of calendar
                    {
                        Log.i("DoSyncParser", "push import");
                        newCommand = new DmeCommandSync(1018);
                        newCommand.function.push = true;
                        newCommand.function.flush = true;
                        newCommand.function.manual = false;
                    }
                    else
                    {
                        Log.i("DoSyncParser", "flush calendar from server");
                        newCommand = new DmeCommandSync(1005);
                        newCommand.function.flush = true;
                        newCommand.function.push = false;
                        newCommand.function.manual = true;
                    }
                    break;
                }
                case 14:
                    newCommand = new DmeCommandSync(1004);
                    newCommand.function.flush = true;
                    break;
                case 15:
                    newCommand = new DmeCommandSync(1006);
                    newCommand.function.flush = true;
                    break;
                case 16:
                    newCommand = new DmeCommandSync(1002);
                    newCommand.function.flush = true;
                    break;

                case 1012: {
                    DmeCommandChangeUrl ccUrl = new DmeCommandChangeUrl(sb);
                    if(!StringUtil.isNullOrEmpty(ccUrl.url)) {
                        newCommand = ccUrl;
                    }
                } break;

                case 1008: {
                    DmeCommandSoftwareUpdate softUp = new DmeCommandSoftwareUpdate(sb);

                    //create a change server url command instead to allow the server to initiate dme update
                    if(ServerUrl.isValidUrl(softUp.serverUrl)) {
                        DmeCommandChangeUrl ccUrl = new DmeCommandChangeUrl();
                        ccUrl.url = softUp.serverUrl;
                        ccUrl.devicePhoneNumber = softUp.devicePhoneNumber;
                        newCommand = ccUrl;
                    }
                } break;

                default:
                    break;
            }

            if (newCommand != null) {

                if (commandsKey != 12 && commandsKey != 13)
                    newCommand.function.push = true;
                if(G.instance.getSupportedField().isEnabled(newCommand.commandId)) {
                    logger.log(Level.INFO, "Adding command:" + newCommand.toString());
                    commands.add(newCommand);
                } else {
                    logger.log(Level.WARNING, "Unsupported command:" + newCommand.toString());
                    DmeLogger.userlog("Unsupported command:" + newCommand.toString());
                }

            } else {
                logger.log(Level.WARNING, "Unknown command:" + key);
                DmeLogger.userlog("Unknown command:" + key);
            }

            break;
        }
    }


    private static void raiseEmailNotification() {
        
        String notificationText = GApp.instance.getString(R.string.youHaveNewEmail);
        Bundle bundle = new Bundle();
        bundle.putString("open_mail", "");
        G.instance.getStatus().raiseSystemNotification(1002, notificationText, "DME", notificationText, bundle);
        //play preview sound
        G.instance.getStatus().playNewEmailSound();
    }
    
    
    private static void parse_set_initImport(String subject) {
    	XmlPullParser parser;
		try
		{
			parser = XmlPullParserFactory.newInstance().newPullParser();

			parser.setInput(new StringReader(subject));

			int eventType = parser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				//check tags
				if(eventType == XmlPullParser.START_TAG)
				{
					String nodeName = parser.getName();
					if (nodeName.equals("initImportFinished"))
					{
						eventType = parser.next();
						String initfinished = parser.getText();
						setInitImportFinished(initfinished);
					}
				}
				
				eventType = parser.next();
			}
		}
		catch (XmlPullParserException e)
		{
			
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
    
 	private static void setInitImportFinished(String data)
 	{
 		G.instance.getSettings().getMain().getSyncInitEmail().setValue(StringUtil.getBoolean(data));
 		G.instance.getSettings().getMain().save();
 	}
}
