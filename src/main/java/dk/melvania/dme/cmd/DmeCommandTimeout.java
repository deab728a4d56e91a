package dk.melvania.dme.cmd;

/** dme command carrying a timeout value */
public class DmeCommandTimeout extends DmeCommandNoSync {

	public int timeout = 3;
	
	public DmeCommandTimeout(int timeout) {
		super(1013);
		this.clearDuplicated = true;
		this.timeout = timeout;
	}

	@Override
	public String toString() {
		return "Timeout=" + timeout;
	}
	
	
}
