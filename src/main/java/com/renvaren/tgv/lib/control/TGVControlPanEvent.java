package com.renvaren.tgv.lib.control;

import java.util.EventObject;

/**
 * Reports the pan position of the view.
 */
public class TGVControlPanEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final long xScroll;
    private final long yScroll;
    private final int layoutWidth;
    private final int pageNumber;
    private final int xContent;
    private final int yContent;
    private final TGVControlState state;

    public TGVControlPanEvent(Object source, long xScroll, long yScroll, int layoutWidth,
            int pageNumber, int xContent, int yContent, TGVControlState state) {
        super(source);
        this.xScroll = xScroll;
        this.yScroll = yScroll;
        this.layoutWidth = layoutWidth;
        this.pageNumber = pageNumber;
        this.xContent = xContent;
        this.yContent = yContent;
        this.state = state;
    }

    public long getXScroll() {
        return xScroll;
    }

    public long getYScroll() {
        return yScroll;
    }

    public int getLayoutWidth() {
        return layoutWidth;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getXContent() {
        return xContent;
    }

    public int getYContent() {
        return yContent;
    }

    public TGVControlState getState() {
        return state;
    }
}
