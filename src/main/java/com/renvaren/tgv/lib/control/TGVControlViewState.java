package com.renvaren.tgv.lib.control;

import com.renvaren.tgv.lib.flow.TGVFlowMode;

/**
 * The view state of one document: where it is, how it is shown and where it is scrolled to.
 */
public class TGVControlViewState {

    private final String url;
    private final TGVFlowMode flowMode;
    private final int zoomValue;
    private final int pageNumber;
    private final int xScroll;
    private final int yScroll;
    private final int layoutWidth;

    public TGVControlViewState(String url, TGVFlowMode flowMode, int zoomValue, int pageNumber,
            int xScroll, int yScroll, int layoutWidth) {
        this.url = url;
        this.flowMode = flowMode;
        this.zoomValue = zoomValue;
        this.pageNumber = pageNumber;
        this.xScroll = xScroll;
        this.yScroll = yScroll;
        this.layoutWidth = layoutWidth;
    }

    public String getUrl() {
        return url;
    }

    public TGVFlowMode getFlowMode() {
        return flowMode;
    }

    public int getZoomValue() {
        return zoomValue;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getXScroll() {
        return xScroll;
    }

    public int getYScroll() {
        return yScroll;
    }

    public int getLayoutWidth() {
        return layoutWidth;
    }
}
