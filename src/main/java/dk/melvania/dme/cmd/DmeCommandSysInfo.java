package dk.melvania.dme.cmd;

import dk.melvania.dme.data.Function;

public class DmeCommandSysInfo extends DmeCommandSync {

    public DmeCommandSysInfo(Function function)
    {
        this();
        this.function = function;
    }

	public DmeCommandSysInfo() {
		
		super(1001);
	}
	
	public DmeCommandSysInfo(boolean manual, boolean flush) {
        this();
        function.manual = manual;
        function.flush = flush;
    }

}
