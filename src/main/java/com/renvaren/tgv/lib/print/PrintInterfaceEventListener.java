package com.renvaren.tgv.lib.print;

import java.util.EventListener;

/**
 * Receives the results of {@link PrintInterface}, on the main thread.
 */
public interface PrintInterfaceEventListener extends EventListener {

	/**
	 * @param result 0 if the pages were printed, 2 if the printer could not be reached, 1 for any
	 *        other failure.
	 */
	void onPrintComplete(int result);

	/**
	 * @param printers The printers found, or null if none was found.
	 */
	void onSearchForPrintersComplete(PrintInterface.PrinterInfo[] printers);
}
