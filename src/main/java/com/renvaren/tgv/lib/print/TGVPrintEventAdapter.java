package com.renvaren.tgv.lib.print;

/**
 * A {@link TGVPrintEventListener} that ignores every event; extend it and override the events of
 * interest.
 */
public class TGVPrintEventAdapter implements TGVPrintEventListener {

	@Override
	public void onPageSize(TGVPrintPageSizeEvent event) {
	}

	@Override
	public void onInitialised() {
	}

	@Override
	public void onFinalised() {
	}

	@Override
	public void onBandAvailable(TGVPrintBandEvent event) {
	}
}
