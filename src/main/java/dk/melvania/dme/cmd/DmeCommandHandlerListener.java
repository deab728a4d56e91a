package dk.melvania.dme.cmd;

/** Listener to be used when a command handler finishes running*/
public interface DmeCommandHandlerListener {
	
	public static enum E_STATUS { RESET_YES, RESET_NO }
	
	public void onCommandHandlerReturn(E_STATUS status);
}
