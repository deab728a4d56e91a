package dk.melvania.dme.cmd;

/** command that takes part in synchronisation*/
public class DmeCommandSync extends DmeCommand {
	
	public DmeCommandSync(int commandId) {
		super(commandId);
	}

	/**Indicates silent mode */
	public boolean silent = false;

}
