package com.renvaren.tgv.lib.control;

import java.util.EventListener;

/**
 * Receives the pan, zoom and view state reports of {@link TGVControl}, on the main thread.
 */
public interface TGVControlListener extends EventListener {

    void onPan(TGVControlPanEvent event);

    void onZoom(TGVControlZoomEvent event);

    void onViewStateInfo(TGVControlViewStateInfoEvent event);

    void onViewStateResult(TGVControlViewStateResultEvent event);
}
