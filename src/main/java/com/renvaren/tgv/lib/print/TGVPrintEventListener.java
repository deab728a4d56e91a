package com.renvaren.tgv.lib.print;

import java.util.EventListener;

/**
 * Receives the print events of {@link TGVPrint}, on the main thread.
 */
public interface TGVPrintEventListener extends EventListener {

	/** The page sizes requested by TGVPrint.getPageSizes are available. */
	void onPageSize(TGVPrintPageSizeEvent event);

	/**
	 * A page has been initialised for printing by TGVPrint.printPageInitialise. When its
	 * initialisation failed, the band requests that follow fail.
	 */
	void onInitialised();

	/** The page has been finished by TGVPrint.printPageFinalise. */
	void onFinalised();

	/** A band requested by TGVPrint.printBand has been rendered into the page buffer. */
	void onBandAvailable(TGVPrintBandEvent event);
}
