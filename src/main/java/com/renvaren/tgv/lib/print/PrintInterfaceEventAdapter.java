package com.renvaren.tgv.lib.print;

/**
 * A {@link PrintInterfaceEventListener} that ignores every result; extend it and override the
 * results of interest.
 */
public class PrintInterfaceEventAdapter implements PrintInterfaceEventListener {

	@Override
	public void onPrintComplete(int result) {
	}

	@Override
	public void onSearchForPrintersComplete(PrintInterface.PrinterInfo[] printers) {
	}
}
