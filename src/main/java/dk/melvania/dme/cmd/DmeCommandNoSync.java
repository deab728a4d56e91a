package dk.melvania.dme.cmd;

/** a DmeCommand that can be executed without preceding synchronisation*/
public abstract class DmeCommandNoSync extends DmeCommand {

	public DmeCommandNoSync(int commandId) {
		super(commandId);
	}
	
}
