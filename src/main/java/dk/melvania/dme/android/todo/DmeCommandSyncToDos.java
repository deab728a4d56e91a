package dk.melvania.dme.android.todo;

import dk.melvania.dme.cmd.DmeCommandSync;

/**
 * Command 1006, which the command handler runs through ToDoSync.
 */
public class DmeCommandSyncToDos extends DmeCommandSync {

	public DmeCommandSyncToDos(boolean manual, boolean flush) {
		this();
		function.manual = manual;
		function.flush = flush;
	}

	public DmeCommandSyncToDos() {
		super(1006);
	}
}
