package com.renvaren.tgv.lib.control;

import java.util.EventObject;

/**
 * Reports the result of TGVControl.setViewState.
 */
public class TGVControlViewStateResultEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient TGVControlViewStateResult result;

    public TGVControlViewStateResultEvent(Object source, TGVControlViewStateResult result) {
        super(source);
        this.result = result;
    }

    public TGVControlViewStateResult getResult() {
        return result;
    }
}
