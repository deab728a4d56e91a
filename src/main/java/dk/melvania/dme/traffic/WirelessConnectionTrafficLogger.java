package dk.melvania.dme.traffic;

/**
 * Counts the bytes sent and received over the wireless connections while DME runs.
 */
public interface WirelessConnectionTrafficLogger {
	/** Starts counting */
	void run();

	/** Stops counting and saves the counters */
	void stop();

	/**
	 * Reads the counters.
	 *
	 * @param saveNow true saves the totals at once
	 */
	void update(boolean saveNow);
}
