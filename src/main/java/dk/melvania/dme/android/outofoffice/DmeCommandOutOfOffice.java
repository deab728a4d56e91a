package dk.melvania.dme.android.outofoffice;

import dk.melvania.dme.cmd.DmeCommandSync;

/**
 * Command 1015, which the command handler runs through OutOfOfficeSync.
 */
public class DmeCommandOutOfOffice extends DmeCommandSync {

	public DmeCommandOutOfOffice(boolean manual, boolean flush) {
		super(1015);
		function.manual = manual;
		function.flush = flush;
	}
}
