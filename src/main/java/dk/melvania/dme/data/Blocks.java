package dk.melvania.dme.data;

import java.io.Serializable;

/**
 * Administrator block state of a setting, as sent by the server in the block tag:
 * 0 unlocked (the user may change it), 1 locked (shown but read only), 2 hidden.
 */
public class Blocks implements Serializable {
	private static final long serialVersionUID = 8915240531730961721L;

	public static final int UNLOCKED = 0;
	public static final int LOCKED = 1;
	public static final int HIDDEN = 2;

	private int state = UNLOCKED;

	public synchronized int getState() { return state; }

	/**
	 * An unknown value counts as unlocked.
	 */
	public synchronized void setStatus(int status) {
		state = (status == LOCKED || status == HIDDEN) ? status : UNLOCKED;
	}

	public synchronized boolean isUnlocked() { return state == UNLOCKED; }
	public synchronized boolean isLocked() { return state == LOCKED; }
	public synchronized boolean isHidden() { return state == HIDDEN; }

	public synchronized void setHidden() { state = HIDDEN; }

	@Override
	public String toString() {
		return String.valueOf(state);
	}
}
