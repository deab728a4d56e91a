package dk.melvania.dme.data;

import dk.melvania.dme.G;
import dk.melvania.dme.cmd.DmeCommand;
import dk.melvania.dme.cmd.DoSyncParser;
import dk.melvania.dme.traffic.Message;
import dk.melvania.dme.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles the commands the DME server sends by text message ("DME: ..."), e.g. sync, flush or a
 * new server address. A received message is handled at once; after login the inbox is read for
 * commands that arrived while DME was not running.
 */
public class SMSProviderNative {
	private static final Logger logger = Logger.getLogger(SMSProviderNative.class.getSimpleName());

	/** Text every DME server message starts with */
	public static final String DME_SMS_KEYWORD = "DME";

	/**
	 * Reads the inbox for DME commands and queues them.
	 */
	public void startHandling() {
		List<Message> inbox = new ArrayList<Message>();
		for (Message message : G.instance.getMessageCollectionProvider().loadInbox()) {
			if (isDmeMessage(message.body)) inbox.add(message);
		}
		if (inbox.isEmpty()) return;

		List<DmeCommand> commands = new ArrayList<DmeCommand>();
		try {
			DoSyncParser.parseSmsInbox(inbox, commands);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to parse the inbox: " + e);
			return;
		}
		addCommands(commands);
	}

	/**
	 * Handles one received message.
	 *
	 * @param pushAction true when the message is part of a push
	 * @param from the sender
	 * @param body the text
	 */
	public void startHandling(boolean pushAction, String from, String body) {
		if (!isDmeMessage(body)) return;
		logger.log(Level.INFO, "DME message received from " + from);
		List<DmeCommand> commands = new ArrayList<DmeCommand>();
		try {
			DoSyncParser.parseSmsCommands(from, body.trim(), commands, pushAction);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to parse the message: " + e);
			return;
		}
		addCommands(commands);
	}

	protected static boolean isDmeMessage(String body) {
		return !StringUtil.isNullOrEmpty(body) && body.trim().startsWith(DME_SMS_KEYWORD);
	}

	private static void addCommands(List<DmeCommand> commands) {
		if (commands.isEmpty()) return;
		DmeLogger.userlogTime("Commands received by text message: " + commands.size());
		G.instance.getCommandHandler().addCommand(commands);
	}
}
