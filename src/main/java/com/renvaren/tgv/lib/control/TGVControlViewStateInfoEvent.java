package com.renvaren.tgv.lib.control;

import java.util.EventObject;

/**
 * Sent with the view states requested by TGVControl.getViewState.
 */
public class TGVControlViewStateInfoEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public TGVControlViewStateInfoEvent(Object source, TGVControlViewStateResult result,
            TGVControlViewListState viewListState) {
        super(source);
    }
}
