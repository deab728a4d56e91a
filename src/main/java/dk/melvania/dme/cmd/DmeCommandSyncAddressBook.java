package dk.melvania.dme.cmd;

public class DmeCommandSyncAddressBook extends DmeCommandSync {	
	
	public DmeCommandSyncAddressBook(boolean manual, boolean flush) {
		this();
		function.manual = manual;
		function.flush = flush;
	}
	
	public DmeCommandSyncAddressBook() {
		
		super(1004);
	}
}
