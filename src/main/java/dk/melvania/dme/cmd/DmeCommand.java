package dk.melvania.dme.cmd;

import dk.melvania.dme.G;
import dk.melvania.dme.data.Function;
import dk.melvania.dme.util.ObjectUtil;

/**
 * The base of every command the command handler queues. A command is identified by its id
 * (1001 system info, 1003 email, 1005 calendar, 1007 flush, ...); its function flags tell how
 * the command was requested (manual, flush, push, schedule).
 * priority_level: 1 = highest (runs without a preceding system info sync), 2 = high, 3 = normal.
 */
public class DmeCommand {

	public static final int PRIORITY_HIGHEST = 1;
	public static final int PRIORITY_HIGH = 2;
	public static final int PRIORITY_NORMAL = 3;

	public int commandId;
	public Function function = new Function();
	/** Replaces queued copies of the same command id instead of being merged into them */
	public boolean clearDuplicated = false;
	public int priority_level = PRIORITY_NORMAL;

	public DmeCommand(int commandId) {
		this.commandId = commandId;
	}

	public void setPriority_High() {
		priority_level = PRIORITY_HIGH;
	}

	public void setPriority_Low() {
		priority_level = PRIORITY_NORMAL;
	}

	/**
	 * Commands that run by themselves (DmeCommandNoSync) override this. A synchronisation command
	 * is run by handing it to the command handler's queue.
	 */
	public void run() {
		G.instance.getCommandHandler().addCommand(this);
	}

	/**
	 * The text of the server's flush command (key 2 of DoSyncParser) for the given terminal id.
	 */
	public static String getFlushCommand(String terminalId) {
		return "DME: command. " + ObjectUtil.compute(("2" + terminalId).getBytes());
	}

	@Override
	public String toString() {
		return "Command id=" + commandId + " " + function + " priority=" + priority_level;
	}
}
