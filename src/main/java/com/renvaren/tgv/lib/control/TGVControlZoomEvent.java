package com.renvaren.tgv.lib.control;

import java.util.EventObject;

/**
 * Reports the zoom of the view. Zoom values are fixed point, 65536 being 100%.
 */
public class TGVControlZoomEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final long zoom;
    private final long minZoom;
    private final long maxZoom;

    /**
     * The zoom report of the native library carries no limits, so the reported zoom is the only
     * known bound: minimum and maximum are set to it.
     */
    public TGVControlZoomEvent(Object source, long x, long y, long zoom, TGVControlState state) {
        super(source);
        this.zoom = zoom;
        this.minZoom = zoom;
        this.maxZoom = zoom;
    }

    public long getZoom() {
        return zoom;
    }

    public long getMinZoom() {
        return minZoom;
    }

    public long getMaxZoom() {
        return maxZoom;
    }
}
