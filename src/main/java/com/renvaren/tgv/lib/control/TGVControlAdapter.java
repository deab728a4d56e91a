package com.renvaren.tgv.lib.control;

/**
 * A {@link TGVControlListener} that ignores every report; extend it and override the reports of
 * interest.
 */
public class TGVControlAdapter implements TGVControlListener {

    @Override
    public void onPan(TGVControlPanEvent event) {
    }

    @Override
    public void onZoom(TGVControlZoomEvent event) {
    }

    @Override
    public void onViewStateInfo(TGVControlViewStateInfoEvent event) {
    }

    @Override
    public void onViewStateResult(TGVControlViewStateResultEvent event) {
    }
}
