package dk.melvania.dme.android.outofoffice;

import dk.melvania.dme.cmd.DmeCommandSync;

/**
 * Command 1015, which the command handler runs through OutOfOfficeSync.
 */
public class DmeCommandOutOfOffice extends DmeCommandSync {

	public DmeCommandOutOfOffice(boolean manual, boolean flush) {
		this();
		function.manual = manual;
		function.flush = flush;
	}

	public DmeCommandOutOfOffice() {
		super(1015);
	}
}
