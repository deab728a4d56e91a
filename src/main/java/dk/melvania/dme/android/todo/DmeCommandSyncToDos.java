package dk.melvania.dme.android.todo;

import dk.melvania.dme.cmd.DmeCommandSync;

/**
 * Command 1006, which the command handler runs through ToDoSync.
 */
public class DmeCommandSyncToDos extends DmeCommandSync {

	public DmeCommandSyncToDos(boolean manual, boolean flush) {
		super(1006);
		function.manual = manual;
		function.flush = flush;
	}
}
