package com.renvaren.tgv.lib.control;

import java.util.EventObject;

/**
 * Reports the pan position of the view.
 */
public class TGVControlPanEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public TGVControlPanEvent(Object source, long xScroll, long yScroll, int layoutWidth,
            int pageNumber, int xContent, int yContent, TGVControlState state) {
        super(source);
    }
}
