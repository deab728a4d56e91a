package com.renvaren.tgv.lib.control;

import java.util.EventObject;

/**
 * Sent with the view states requested by TGVControl.getViewState.
 */
public class TGVControlViewStateInfoEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final TGVControlViewStateResult result;

    private final TGVControlViewListState viewListState;

    public TGVControlViewStateInfoEvent(Object source, TGVControlViewStateResult result,
            TGVControlViewListState viewListState) {
        super(source);
        this.result = result;
        this.viewListState = viewListState;
    }

    public TGVControlViewStateResult getResult() {
        return result;
    }

    public TGVControlViewListState getViewListState() {
        return viewListState;
    }
}
